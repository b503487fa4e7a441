package org.velvevex.wisdom.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for various data manipulation and generation tasks.
 * Provides methods for hashing, string encoding, and collection operations.
 */
public class DataUtils {

    // Base62 character set for encoding
    private static final String BASE62_CHARACTERS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    /**
     * Computes a 4-digit base62 hash of the given input string.
     * Uses the FNV-1a hash algorithm for generating the hash value.
     *
     * @param input The string to be hashed.
     * @return A 4-digit base62 encoded hash string.
     */
    public static String hashToBase62(String input) {
        // A constant for Fowler–Noll–Vo hash
        int hash = 0x811c9dc5;

        // Hashes UTF-16 chars one at a time, not encoded bytes.
        for (int idx = 0; idx < input.length(); ++idx) {
            // XOR comes before multiply, which is the FNV-1a order.
            hash ^= input.charAt(idx);
            // imul yields the low 32 bits of the product, the same as Java int multiplication.
            hash = (int) DataUtils.imul(hash, 0x01000193);
        }

        // Conversion to unsigned
        long positiveHash = hash & 0xFFFFFFFFL;
        // 62^4 = 14,776,336 fits in an int. The remainder lies in [0, 14,776,335], so the encoding
        // never exceeds 4 digits.
        positiveHash %= (int) Math.pow(62, 4);  // To map it within 4 characters in base62
        String base62Hash = encodeBase62((int) positiveHash);

        // '0' is digit zero in the alphabet, so padding keeps the value. For example, 61 encodes
        // to "Z" and pads to "000Z".
        return padLeft(base62Hash, '0', 4);
    }

    /**
     * Encodes an integer to its base62 string representation.
     *
     * @param value The integer to encode.
     * @return The base62 encoded string.
     */
    public static String encodeBase62(int value) {
        // Without this case the loop below would produce an empty string. Callers pass a
        // non-negative value.
        if (value == 0) {
            return "0";
        }
        StringBuilder encoded = new StringBuilder();
        while (value > 0) {
            int remainder = value % 62;
            // Each digit is inserted at the front, so the most significant digit ends up first.
            // For example, 62 gives "10".
            encoded.insert(0, BASE62_CHARACTERS.charAt(remainder));
            value /= 62;
        }
        return encoded.toString();
    }

    /**
     * Left pads the given input string with the specified character to achieve a certain length.
     *
     * @param input The string to pad.
     * @param paddingChar The character used for padding.
     * @param requiredLength The desired length of the resulting string.
     * @return The left-padded string.
     */
    public static String padLeft(String input, char paddingChar, int requiredLength) {
        // Input that is already long enough is returned unchanged, never truncated.
        if (input.length() >= requiredLength) {
            return input;
        }
        StringBuilder paddingBuilder = new StringBuilder();
        for (int repeat = input.length(); repeat < requiredLength; ++repeat) {
            paddingBuilder.append(paddingChar);
        }
        return paddingBuilder.append(input).toString();
    }

    /**
     * Computes an integer hash of the given input string using a multiplier of 31.
     * The sign bit is cleared so the result is non-negative.
     *
     * @param input The string to hash.
     * @return The computed hash value.
     */
    public static int knuthHash(String input) {
        int hash = 0;
        for (int idx = 0; idx < input.length(); ++idx) {
            // Overflow wraps. This is the same recurrence as String.hashCode().
            hash = (hash * 31) + input.charAt(idx);
        }
        // (1 << 31) - 1 is 0x7FFFFFFF, which clears the sign bit. For example, a hash of -1
        // becomes 2147483647.
        return ((1 << 31) - 1) & hash;
    }

    /**
     * Computes a Knuth hash and maps it to a given range by taking the remainder with respect to the ranage size.
     *
     * @param input The string to hash.
     * @param maxValue The upper bound for the hash value.
     * @return The hash value within the specified range.
     */
    public static int knuthHashForRange(String input, int maxValue) {
        // maxValue must be positive, or 0 throws ArithmeticException. The result lies in [0,
        // maxValue).
        return knuthHash(input) % maxValue;
    }

    /**
     * Creates a set from a list of elements.
     *
     * @param elements The elements to include in the set.
     * @param <T> The type of elements.
     * @return A set containing the specified elements.
     */
    @SafeVarargs
    public static <T> Set<T> set(T... elements) {
        // First, create the set of items of the correct type
        Set<T> s = new HashSet<>();

        // Second, insert the items into the set
        Collections.addAll(s, elements);
        // Duplicates collapse, and element order is not kept.
        return s;
    }

    /**
     * Creates a list from a list of elements.
     *
     * @param elements The elements to include in the set.
     * @param <T> The type of elements.
     * @return A list containing the specified elements.
     */
    @SafeVarargs
    public static <T> List<T> list(T... elements) {
        // First, create the list of items of the correct type
        List<T> l = new ArrayList<>();

        // Second, insert the items into the list
        Collections.addAll(l, elements);
        return l;
    }

    /**
     * Retrieves an integer value from a map with Integer values, return a default (unified) value if this key is not found in the table.
     *
     * @param map A table mapping items to ints.
     * @param key The key to lookup in the table.
     * @param defaultValue The default value to return if the item is not in the table.
     * @param <T> The type of the key in the given table.
     * @return Returns the value in the table for the given key or defaultValue, if no such key is found in the table
     */
    public static <T> int mapGetInt(Map<T, Integer> map, T key, int defaultValue) {
        // A key mapped to null and an absent key both give defaultValue.
        Integer value = map.get(key);
        return (value == null) ? defaultValue : value;
    }

    /**
     * Retrieves a long value from a map with Long values, return a default (unified) value if this key is not found in the table.
     *
     * @param map A table mapping items to longs.
     * @param key The key to lookup in the table.
     * @param defaultValue The default value to return if the item is not in the table.
     * @param <T> The type of the key in the given table.
     * @return Returns the value in the table for the given key or defaultValue, if no such key is found in the table
     */
    public static <T> long mapGetLong(Map<T, Long> map, T key, long defaultValue) {
        Long value = map.get(key);
        return (value == null) ? defaultValue : value;
    }

    /**
     * Increments the value of an item stored in the map.
     * The benefit of this method is that it updates the table with the incremented value before it returns.
     *
     * @param map A table mapping items to ints.
     * @param key The key to lookup in the table, whose value should be incremented.
     * @param increment The amount to add; a missing item counts as 0.
     * @param <T> The type of the key in the given table.
     * @return Returns the new value of the key, after the increment operation.
     */
    public static <T> int mapIncrement(Map<T, Integer> map, T key, int increment) {
        Integer current = map.get(key);
        int currentCount = (current == null) ? 0 : current;
        // Integer overflow wraps without an error.
        int newCount = currentCount + increment;
        map.put(key, newCount);
        return newCount;
    }

    /**
     * Increments the value of an item stored in the map -- by 1.
     *
     * @param map A table mapping items to ints.
     * @param key The key to lookup in the table, whose value should be incremented.
     * @param <T> The type of the key in the given table.
     * @return Returns the new value of the key, after the increment operation.
     */
    public static <T> int mapIncrement(Map<T, Integer> map, T key) {
        return mapIncrement(map, key, 1);
    }

    /**
     * Multiplies two integers by 16-bit halves, like Math.imul.
     * @param a The first integer to multiply.
     * @param b The second integer to multiply.
     * @return Returns a * b, as 32 bit integers.
     */
    public static int imul(int a, int b) {
        // Splitting into 16-bit halves keeps every partial product within int range.
        int ah = (a >>> 16) & 0xffff;
        int al = a & 0xffff;
        int bh = (b >>> 16) & 0xffff;
        int bl = b & 0xffff;
        // ah*bh is left out because it only affects bits above 32. Masking the cross terms to 16
        // bits before shifting keeps just their low contribution.
        return ((al * bl) + (((ah * bl + al * bh) & 0xffff) << 16)) | 0;
    }
}
