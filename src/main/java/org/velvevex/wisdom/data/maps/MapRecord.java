/*
 * Per-map state for MapDaoDefault: anchors keyed by id in index order, plus the last triggered and
 * suggested anchor ids.
 */
package org.velvevex.wisdom.data.maps;

import org.velvevex.wisdom.utils.AssociativeArray;

/**
 * Internal data object for a map.
 */
class MapRecord {
    String mapId,
            lastInvokedAnchor,
            suggestedAnchor;
    /**
     * Insertion order gives each anchor's index; the last entry is the head of the map.
     */
    AssociativeArray<String, AnchorRecord> anchors;

    public MapRecord(String mapId) {
        this.mapId = mapId;
        this.anchors = new AssociativeArray<>();
        this.lastInvokedAnchor = null;
        this.suggestedAnchor = null;
    }

    public void reset() {
        this.anchors.clear();
        this.lastInvokedAnchor = null;
    }
}
