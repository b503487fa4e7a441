package org.velvevex.wisdom.data.maps;

/**
 * Map data for a user data snapshot.
 */
public class MapSnapshot {
    public String mapId;
    /**
     * Ordered from tail to head; each anchorId must match its position for recovery.
     */
    public MapAnchorSnapshotRecord[] anchors;
}
