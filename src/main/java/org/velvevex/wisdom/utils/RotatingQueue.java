package org.velvevex.wisdom.utils;

import java.util.List;

/**
 * A fixed-capacity queue: once full, adding an item drops the oldest one. Methods are
 * synchronized, as Debug logs into one from any thread.
 */
public class RotatingQueue<T> {

    private final Object[] items;
    /** Index of the oldest item. */
    private int first = 0;
    private int length = 0;

    public RotatingQueue(int capacity) {
        this.items = new Object[capacity];
    }

    public synchronized void add(T item) {
        if (items.length == 0) {
            return;
        }
        if (length < items.length) {
            items[(first + length) % items.length] = item;
            length++;
        } else {
            // Full: the newest item takes the oldest one's slot.
            items[first] = item;
            first = (first + 1) % items.length;
        }
    }

    public synchronized void clear() {
        for (int i = 0; i < items.length; ++i) {
            items[i] = null;
        }
        first = 0;
        length = 0;
    }

    public synchronized int length() {
        return length;
    }

    /**
     * 0 is the newest item, 1 the one before it. Null when out of range.
     */
    public synchronized T getRelativeToLast(int index) {
        if (index < 0 || index >= length) {
            return null;
        }
        return get(length - 1 - index);
    }

    /**
     * 0 is the oldest item, 1 the one after it. Null when out of range.
     */
    public synchronized T getRelativeToFirst(int index) {
        if (index < 0 || index >= length) {
            return null;
        }
        return get(index);
    }

    /**
     * Appends the items to out, oldest first, and returns out.
     */
    public synchronized List<T> getItems(List<T> out) {
        for (int i = 0; i < length; ++i) {
            out.add(get(i));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private T get(int indexFromFirst) {
        return (T) items[(first + indexFromFirst) % items.length];
    }
}
