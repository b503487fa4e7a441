/*
 * Authorized request carrying an array of user ids. The full constructor passes the credentials to
 * AuthorizedRequest, while the no-argument one leaves userIds null.
 */
package org.velvevex.wisdom.server.updates;

import org.velvevex.wisdom.server.AuthorizedRequest;

public class GetUsersUpdateIdsRequest extends AuthorizedRequest {
    public String[] userIds;

    public GetUsersUpdateIdsRequest(String username, String sessionToken, String[] userIds) {
        super(username, sessionToken);
        this.userIds = userIds;
    }

    public GetUsersUpdateIdsRequest() {}

    public String[] getUserIds() {
        return userIds;
    }
}
