package org.velvevex.wisdom.updates;

/**
 * One handler instance may serve several update types. Returning false keeps the update from being
 * numbered and stored.
 */
public interface DataUpdateHandler {

    /***
     * Implemented by classes that execute updates.
     * A DataUpdatesManager implementation accepts user actions presented as DataUpdates and calls a DataUpdateHandler instance per update.
     *
     * @param dataUpdate the update to execute
     * @return whether the update was handled
     */
    public boolean handleUpdate(DataUpdate dataUpdate);

}
