package org.velvevex.wisdom.utils;

import java.util.List;
import java.util.Set;

public class CollectionUtils {

    /**
     * Creates a set from the given elements; duplicates collapse and order is not kept.
     */
    @SafeVarargs
    public static <T> Set<T> set(T... elements) {
        return DataUtils.set(elements);
    }

    /**
     * The array's length, 0 for null.
     */
    public static <T> int length(T[] array) {
        return array == null ? 0 : array.length;
    }

    /**
     * The element at index, or null for a null list or an index out of range.
     */
    public static <T> T getOrNull(List<T> list, int index) {
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }
}
