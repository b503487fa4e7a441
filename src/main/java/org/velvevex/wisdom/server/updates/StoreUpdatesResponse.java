/*
 * Response holding a single integer field, the last update id.
 */
package org.velvevex.wisdom.server.updates;

public class StoreUpdatesResponse {
    public int lastUpdateId;
}
