/*
 * Static lookup tables used when turning JSON updates back into objects. One maps each type string
 * to the DataUpdate subclass Gson should build, and the other lists retired type names that
 * DataUpdateUnpacker drops without logging. Both are filled once in static initializers, and the
 * class map is read by DataUpdateUnpacker and DataUpdateDeserializer.
 */
package org.velvevex.wisdom.updates;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.velvevex.wisdom.updates.concrete.AdaptiveRangeUpdate;
import org.velvevex.wisdom.updates.concrete.AvatarChangeUpdate;
import org.velvevex.wisdom.updates.concrete.InstanceAssignmentUpdate;
import org.velvevex.wisdom.updates.concrete.InstanceCreationUpdate;
import org.velvevex.wisdom.updates.concrete.InstanceStateUpdate;
import org.velvevex.wisdom.updates.concrete.RewardsUpdate;

public class DataUpdateTypes {
    public static final Map<String, Class<? extends DataUpdate>> CLASS_BY_TYPE = new HashMap<>();
    static {
        CLASS_BY_TYPE.put("InstanceCreated", InstanceCreationUpdate.class);
        CLASS_BY_TYPE.put("InstanceAssigned", InstanceAssignmentUpdate.class);
        // These five keys all decode into InstanceStateUpdate, so their JSON must fit that one
        // class; the type string is what later tells the events apart.
        CLASS_BY_TYPE.put("InstanceStatusUpdate", InstanceStateUpdate.class);
        CLASS_BY_TYPE.put("EpisodeStarted", InstanceStateUpdate.class);
        CLASS_BY_TYPE.put("EpisodeFailure", InstanceStateUpdate.class);
        CLASS_BY_TYPE.put("EpisodeCompleted", InstanceStateUpdate.class);
        CLASS_BY_TYPE.put("EpisodeAborted", InstanceStateUpdate.class);
        CLASS_BY_TYPE.put("AvatarChangeUpdate", AvatarChangeUpdate.class);
        CLASS_BY_TYPE.put("RewardsUpdate", RewardsUpdate.class);
        CLASS_BY_TYPE.put("AdaptiveRangeUpdate", AdaptiveRangeUpdate.class);
    }

    /**
     * The unpacker checks this set before CLASS_BY_TYPE, so a name here never reaches the
     * unknown-type error; the manager keeps its own set with the same three names.
     */
    public static final Set<String> DEPRECATED_UPDATES = new HashSet<>();
    static {
        DEPRECATED_UPDATES.add("Login");
        DEPRECATED_UPDATES.add("Logout");
        DEPRECATED_UPDATES.add("Maintenance");
    }


}
