package org.velvevex.wisdom.data.maps;

/**
 * Map anchor data for a map snapshot.
 */
public class MapAnchorSnapshotRecord {
    /**
     * On recovery this must equal the anchor's position as a decimal string, or recovery throws.
     */
    public String anchorId;
    public String instanceId;
}
