/*
 * Turns a packed update, a type string plus JSON text, into a typed DataUpdate. Deprecated types
 * yield null, unknown types are logged and yield null, and known types are parsed by Gson into the
 * class found in DataUpdateTypes.CLASS_BY_TYPE.
 */
package org.velvevex.wisdom.updates;

import com.google.gson.Gson;

import org.velvevex.wisdom.server.updates.DataUpdatePacked;
import org.velvevex.wisdom.utils.Debug;

public class DataUpdateUnpacker {

    private final Gson gson = new Gson();

    public DataUpdateUnpacker() {
    }

    public DataUpdate unpack(DataUpdatePacked packedUpdate) {
        String dataUpdateType = packedUpdate.updateType;
        DataUpdate dataUpdate = unpackData(dataUpdateType, packedUpdate.data);
        if (dataUpdate == null) {
            return null;
        }

        // The packed type overwrites any type field parsed from the JSON, so later routing follows
        // the outer type.
        dataUpdate.type = dataUpdateType;
        return dataUpdate;
    }

    private DataUpdate unpackData(String dataUpdateType, String data) {
        if (DataUpdateTypes.DEPRECATED_UPDATES.contains(dataUpdateType)) {
            // Deprecated updates are ignored
            return null;
        }
        Class<? extends DataUpdate> dataUpdateClass = DataUpdateTypes.CLASS_BY_TYPE.get(dataUpdateType);
        if (dataUpdateClass == null) {
            Debug.errorOnce("LOGIN", "UNKNOWN_DATA_UPDATE_TYPE_" + dataUpdateType,
                            "Unknown update '" + dataUpdateType + "'");
            return null;
        }
        return gson.fromJson(data, dataUpdateClass);
    }
}
