/*
 * Data holder for one update: its payload string, timestamp, update id, type and user id.
 */
package org.velvevex.wisdom.server.updates;

public class DataUpdatePacked {
    public String data;
    long timestamp;
    int updateId;
    public String updateType;
    String userId;
}
