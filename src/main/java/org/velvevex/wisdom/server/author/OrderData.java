/*
 * Holds an ordered list of slug strings; the no-argument constructor leaves it null.
 */
package org.velvevex.wisdom.server.author;

import java.util.List;

public class OrderData {
    public List<String> slugs;

    public OrderData() {
    }

    public OrderData(List<String> slugs) {
        this.slugs = slugs;
    }
}
