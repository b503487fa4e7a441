package org.velvevex.wisdom.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.velvevex.wisdom.facilities.FacilityDescriptor;

public class PreferencesUtils {

    private static final String FACILITY_PREFERENCES_PREFIX = "facility_";

    /**
     * The facility's own preferences: the descriptor's preferencesName when set, otherwise
     * "facility_" followed by the facility name.
     */
    public static SharedPreferences getFacilityPreferences(Context context, FacilityDescriptor descriptor) {
        String name = descriptor.preferencesName != null
                ? descriptor.preferencesName
                : FACILITY_PREFERENCES_PREFIX + descriptor.name;
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Reads key with the type of defaultValue (Boolean, Integer, Long, Float or String); a missing
     * key gives defaultValue. A null or other-typed default returns whatever is stored, or the
     * default when nothing is. A stored value of another type than the default's throws
     * ClassCastException.
     */
    public static Object getValue(SharedPreferences preferences, String key, Object defaultValue) {
        if (defaultValue instanceof Boolean) {
            return preferences.getBoolean(key, (Boolean) defaultValue);
        }
        if (defaultValue instanceof Integer) {
            return preferences.getInt(key, (Integer) defaultValue);
        }
        if (defaultValue instanceof Long) {
            return preferences.getLong(key, (Long) defaultValue);
        }
        if (defaultValue instanceof Float) {
            return preferences.getFloat(key, (Float) defaultValue);
        }
        if (defaultValue instanceof String) {
            return preferences.getString(key, (String) defaultValue);
        }
        Object stored = preferences.getAll().get(key);
        return stored != null ? stored : defaultValue;
    }

    /**
     * Stores a Boolean, Integer, Long, Float or String under key (a Double is stored as a Float);
     * null removes the key. The write is asynchronous (apply). Other types throw.
     */
    public static void putValue(SharedPreferences preferences, String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Double) {
            editor.putFloat(key, ((Double) value).floatValue());
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else {
            throw new IllegalArgumentException("Unsupported preference type: " + value.getClass().getName());
        }
        editor.apply();
    }
}
