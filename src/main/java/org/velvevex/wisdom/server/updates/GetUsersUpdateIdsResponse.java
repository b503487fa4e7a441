/*
 * Response holding a map from each user id to an integer update id.
 */
package org.velvevex.wisdom.server.updates;

import java.util.Map;

public class GetUsersUpdateIdsResponse {
    public Map<String, Integer> updateIdByUserId;
}
