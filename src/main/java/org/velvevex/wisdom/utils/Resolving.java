package org.velvevex.wisdom.utils;

/**
 * Helpers that fall back to a default when a configured value is missing (zero, null or empty),
 * and table lookups used by the adaptive policy.
 */
public class Resolving {

    /**
     * Returns value unless it is 0, in which case defaultValue is returned.
     */
    public static int nonZero(int value, int defaultValue) {
        return value != 0 ? value : defaultValue;
    }

    /**
     * Returns value unless it is 0, in which case defaultValue is returned.
     */
    public static float nonZero(float value, float defaultValue) {
        return value != 0f ? value : defaultValue;
    }

    /**
     * Returns value unless it is null or empty, in which case the default entries are returned.
     */
    public static int[] intArray(int[] value, int... defaultValue) {
        return (value != null && value.length > 0) ? value : defaultValue;
    }

    /**
     * Returns value unless it is null or empty, in which case the default entries are returned.
     */
    public static float[] floatArray(float[] value, float... defaultValue) {
        return (value != null && value.length > 0) ? value : defaultValue;
    }

    /**
     * Returns the table entry of the bin value falls in, where each bin is step wide: with step 3,
     * values 0-2 give table[0], 3-5 give table[1] and so on. Values past the end give the last
     * entry and negative values the first. A step below 1 counts as 1.
     */
    public static int valueByBin(int value, int step, int[] table) {
        return table[binIndex(value, step, table.length)];
    }

    /**
     * Returns the table entry of the bin value falls in, where each bin is step wide: with step 3,
     * values 0-2 give table[0], 3-5 give table[1] and so on. Values past the end give the last
     * entry and negative values the first. A step below 1 counts as 1.
     */
    public static float valueByBin(int value, int step, float[] table) {
        return table[binIndex(value, step, table.length)];
    }

    private static int binIndex(int value, int step, int length) {
        int index = value / Math.max(1, step);
        return Math.max(0, Math.min(index, length - 1));
    }

    /**
     * Bins are bounded by the ascending bounds: the first bound that value is below picks the
     * value at the same position. With bounds {1, 2, 3} and values {25, 20, 15}, 0.5 gives 25 and
     * 2.5 gives 15. A value at or above the last bound gives the last value.
     */
    public static float valueByUnevenBins(float value, float[] bounds, float[] values) {
        int count = Math.min(bounds.length, values.length);
        for (int i = 0; i < count; ++i) {
            if (value < bounds[i]) {
                return values[i];
            }
        }
        return values[values.length - 1];
    }

    /**
     * A Boolean is returned as is and a String is read as "true" or "false" (any case); anything
     * else, including null, gives defaultValue.
     */
    public static boolean resolveBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            if (text.equalsIgnoreCase("true")) return true;
            if (text.equalsIgnoreCase("false")) return false;
        }
        return defaultValue;
    }

    /**
     * Parses text as a float, e.g. "1.25" gives 1.25. Null or unparsable text gives defaultValue.
     */
    public static float resolveFloat(String text, float defaultValue) {
        if (text == null) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(text.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
