package org.velvevex.wisdom.updates;

/**
 * Base of every update. Subclasses add the payload fields, which Gson fills when unpacking.
 */
public class DataUpdate {

    // Update type - the update is directed to the concrete handler by it
    public String type;

    // An ID that is assigned by the DataUpdatesManager when the update is applied
    public int clientId;

    // Time in ms in which the update happened (physical time).
    public long clientTimestamp;

}
