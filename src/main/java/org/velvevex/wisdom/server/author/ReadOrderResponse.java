package org.velvevex.wisdom.server.author;

/**
 * Holds one OrderData in a public field, which stays null until set.
 */
public class ReadOrderResponse {
    public OrderData order;
}
