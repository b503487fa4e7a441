/*
 * An integer range with both ends inclusive, so [2..4] contains 2, 3 and 4; its fields are public
 * and mutable.
 */
package org.velvevex.wisdom.utils;

public class IntRange {

    public int from, till;

    public IntRange(int from, int till) {
        this.from = from;
        this.till = till;
    }

    @Override
    public String toString() {
        return "[" + from + ".." + till + "]";
    }

    public boolean contains(int index) {
        return index >= from && index <= till;
    }
}
