package org.velvevex.wisdom.server.author;

import java.util.List;

import org.velvevex.wisdom.server.AuthorizedRequest;

/**
 * Authorized request that wraps the given slug list in a new OrderData; the list is stored by
 * reference, not copied.
 */
public class StoreOrderRequest extends AuthorizedRequest {
    public OrderData order;

    public StoreOrderRequest(String userId, String authenticationToken,
                             List<String> slugs) {
        super(userId, authenticationToken);
        this.order = new OrderData(slugs);
    }

}
