/*
 * Anchor on a map: its id, its ordinal and its assigned instance id.
 */
package org.velvevex.wisdom.data.maps;

/**
 * Anchor on the map.
 */
class AnchorRecord {
    String anchorId,
            instanceId;
    int index;

    public AnchorRecord(String anchorId, int index) {
        this.anchorId = anchorId;
        this.index = index;
    }
}
