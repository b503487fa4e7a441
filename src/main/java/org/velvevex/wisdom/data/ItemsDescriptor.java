package org.velvevex.wisdom.data;

import java.util.List;

// Metadata format for SCHOOLS or REGIONS
@SuppressWarnings("ALL")
public class ItemsDescriptor<T> {
    /**
     * Entries of a parsed list; the element type is set by the caller.
     */
    public List<T> items;
}
