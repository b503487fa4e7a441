/*
 * Reads typed values from a Gson JsonObject. When a key is missing or JSON null, the resolve
 * methods write the default back into the object. setValue and getValue move single primitive
 * values in and out, choosing the JSON form by runtime type.
 */
package org.velvevex.wisdom.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public class JsonResolving {

    /**
     * Changes jo: with {} and key "size" with default 10, it returns 10 and jo becomes
     * {"size":10}. A present value is read with getAsInt, which throws if the value is not
     * numeric.
     */
    public static int resolveInt(JsonObject jo, String key, int defaultValue) {
        JsonElement e = jo.get(key);
        if (e == null || e.isJsonNull()) {
            jo.addProperty(key, defaultValue);
            return defaultValue;
        }
        return e.getAsInt();
    }
    public static float resolveFloat(JsonObject jo, String key, float defaultValue) {
        JsonElement e = jo.get(key);
        if (e == null || e.isJsonNull()) {
            jo.addProperty(key, defaultValue);
            return defaultValue;
        }
        return e.getAsFloat();
    }
    public static boolean resolveBoolean(JsonObject jo, String key, boolean defaultValue) {
        JsonElement e = jo.get(key);
        if (e == null || e.isJsonNull()) {
            jo.addProperty(key, defaultValue);
            return defaultValue;
        }
        return e.getAsBoolean();
    }
    /**
     * A null default is stored by addProperty as JSON null, so the next call again finds null and
     * returns the default.
     */
    public static String resolveString(JsonObject jo, String key, String defaultValue) {
        JsonElement e = jo.get(key);
        if (e == null || e.isJsonNull()) {
            jo.addProperty(key, defaultValue);
            return defaultValue;
        }
        return e.getAsString();
    }

    /**
     * Dispatches on the exact class name, so any type other than the six listed, such as Short or
     * Character, throws IllegalArgumentException. A null value is stored as JSON null.
     */
    public static void setValue(JsonObject jo, String key, Object value) {
        if (value == null) {
            jo.add(key, JsonNull.INSTANCE);
            return;
        }

        Class<?> cl = value.getClass();
        String className = cl.getName();

        switch (className) {
            case "java.lang.String":
                jo.addProperty(key, (String) value);
                break;
            case "java.lang.Integer":
                jo.addProperty(key, (Integer) value);
                break;
            case "java.lang.Long":
                jo.addProperty(key, (Long) value);
                break;
            case "java.lang.Float":
                jo.addProperty(key, (Float) value);
                break;
            case "java.lang.Double":
                jo.addProperty(key, (Double) value);
                break;
            case "java.lang.Boolean":
                jo.addProperty(key, (Boolean) value);
                break;
            default:
                throw new IllegalArgumentException("Unsupported type: " + className);
        }
    }

    public static Object getValue(JsonObject jo, String key) {
        // A missing key and a JSON null both return null, while objects and arrays throw
        // IllegalArgumentException.
        if (!jo.has(key)) return null;

        JsonElement element = jo.get(key);
        if (element == null || element.isJsonNull()) return null;
        if (!element.isJsonPrimitive()) {
            throw new IllegalArgumentException("Value is not a primitive: " + key);
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();

        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        if (primitive.isNumber()) {
            String numStr = primitive.getAsString();
            // A number text containing '.', 'e' or 'E' is returned as a Float, so "2.0" gives 2.0f
            // and "1e3" gives 1000.0f.
            if (numStr.contains(".") || numStr.contains("e") || numStr.contains("E")) {
                return primitive.getAsFloat();
            } else {
                // Integer or Long
                try {
                    long l = primitive.getAsLong();
                    // Integer when the value fits in int, otherwise Long: "5" gives Integer 5 and
                    // "3000000000" gives Long.
                    if (l == (int) l) return (int) l;
                    return l;
                } catch (NumberFormatException e) {
                    return primitive.getAsLong();
                }
            }
        }

        throw new IllegalArgumentException("Unsupported JSON type for key: " + key);
    }

}
