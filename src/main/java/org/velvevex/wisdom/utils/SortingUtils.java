package org.velvevex.wisdom.utils;

import java.util.List;

public class SortingUtils {

    /**
     * Sorts in place by value, ascending or descending. The sort is stable, so items with equal
     * values keep their order. Null values are not allowed.
     */
    public static <T> void sortItemsByFloat(List<ItemWithValue<T, Float>> items, boolean ascending) {
        if (ascending) {
            items.sort((a, b) -> Float.compare(a.value, b.value));
        } else {
            items.sort((a, b) -> Float.compare(b.value, a.value));
        }
    }
}
