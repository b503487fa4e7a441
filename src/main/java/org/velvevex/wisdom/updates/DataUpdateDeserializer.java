/*
 * Gson deserializer for the DataUpdate base type. It reads the JSON 'type' field and looks up the
 * concrete subclass in DataUpdateTypes.CLASS_BY_TYPE. It then hands the same object back to Gson's
 * context to build that subclass.
 */
package org.velvevex.wisdom.updates;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class DataUpdateDeserializer implements JsonDeserializer<DataUpdate> {

    @Override
    public DataUpdate deserialize(JsonElement jsonElement, Type type,
                                  JsonDeserializationContext context) throws JsonParseException {

        JsonObject jsonObject = jsonElement.getAsJsonObject();

        JsonElement typeElement = jsonObject.get("type");
        if (typeElement == null) {
            throw new JsonParseException("Missing 'type' field in DataUpdate JSON");
        }

        String dataUpdateType = typeElement.getAsString();
        Class<? extends DataUpdate> dataUpdateClass = DataUpdateTypes.CLASS_BY_TYPE.get(dataUpdateType);
        if (dataUpdateClass == null) {
            // A type with no entry in the table yields null rather than an error, while a missing
            // type field throws, so callers must handle both outcomes.
            return null;
        }

        // Deserialize the JSON object to the appropriate DataUpdate subclass using the context
        return context.deserialize(jsonObject, dataUpdateClass);
    }
}
