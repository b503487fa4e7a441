/*
 * Holds one public list of items, which stays null until assigned.
 */
package org.velvevex.wisdom.utils;

import java.util.List;

public class ItemsDescriptor<T> {

    public List<T> items;
}
