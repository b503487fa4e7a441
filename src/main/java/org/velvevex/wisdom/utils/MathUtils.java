package org.velvevex.wisdom.utils;

public class MathUtils {

    /**
     * Clamps value into [min..max].
     */
    public static int fitToRange(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Clamps value into [min..max].
     */
    public static double fitToRange(double value, double min, double max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Rounds half up to the given number of decimals, e.g. roundTo(0.756, 2) gives 0.76.
     */
    public static double roundTo(double value, int decimals) {
        double factor = Math.pow(10, decimals);
        return Math.round(value * factor) / factor;
    }

    /**
     * Thresholds run from highest to lowest. The first threshold that score reaches picks the value
     * at the same position; with {90, 80} and {0.9, 0.7}, 85 gives 0.7. A score below every
     * threshold gives fallback.
     */
    public static double pickByRangeFromTop(double score, double[] descThresholds, double[] values, double fallback) {
        int count = Math.min(descThresholds.length, values.length);
        for (int i = 0; i < count; ++i) {
            if (score >= descThresholds[i]) {
                return values[i];
            }
        }
        return fallback;
    }
}
