/*
 * Authorized request carrying an array of packed updates, with the username and session token
 * passed to AuthorizedRequest.
 */
package org.velvevex.wisdom.server.updates;

import org.velvevex.wisdom.server.AuthorizedRequest;

public class StoreUpdatesRequest extends AuthorizedRequest {
    public DataUpdatePacked[] updates;

    public StoreUpdatesRequest(String username, String sessionToken, DataUpdatePacked[] updates) {
        super(username, sessionToken);
        this.updates = updates;
    }
}
