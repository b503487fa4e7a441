/*
 * Named per-run values for an action, with typed getters that fall back to zero, false or null for
 * absent keys.
 */
package org.velvevex.wisdom.actions;

import java.util.HashMap;
import java.util.Map;

public class ActionParameters {
    private final Map<String, Object> parameters;
    public ActionParameters() {
        this(new HashMap<>());
    }
    public ActionParameters(Map<String, Object> parameters) {
        // Keeps the caller's map itself, so set writes into it.
        this.parameters = parameters;
    }
    public Object get(String key) {
        return parameters.get(key);
    }
    public Object get(String key, Object defaultValue) {
        Object value = parameters.get(key);
        if (value == null) {
            return defaultValue;
        } else {
            return value;
        }
    }
    public void set(String key, Object value) {
        parameters.put(key, value);
    }

    /**
     * Each cast needs the stored value's matching boxed type; an Integer read by getFloat throws
     * ClassCastException.
     */
    public int getInt(String key) { return (int) get(key, 0); }
    public float getFloat(String key) { return (float) get(key, 0f); }
    public double getDouble(String key) { return (double) get(key, 0.0); }
    public boolean getBoolean(String key) { return (boolean) get(key, false); }
    public String getString(String key) { return (String) get(key, null); }
}
