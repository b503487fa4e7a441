/*
 * A mutable pair that attaches a value of any type to an item.
 */
package org.velvevex.wisdom.utils;

public class ItemWithValue<Item, Value> {

    public Item item;
    public Value value;

    public ItemWithValue(Item item, Value value) {
        this.item = item;
        this.value = value;
    }
}
