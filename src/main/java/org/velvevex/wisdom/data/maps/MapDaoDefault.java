/*
 * Keeps each map in memory as an ordered list of anchors bound to episode instance ids, plus the
 * last triggered and suggested anchor ids. In this class anchors are only appended, by
 * assignInstanceToNextAnchor, which names each after its index ("0", "1", ...), so the last anchor
 * is the map head. Head-relative queries walk the list from the end and ask EpisodeProgressDao for
 * each instance's progress. Snapshots copy anchors in order, and recovery clears all maps and
 * replays the appends, so regenerated ids must match stored ones. Tile names are looked up in
 * MapStaticData.
 */
package org.velvevex.wisdom.data.maps;

import android.content.Context;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.updates.UserDataSnapshot;
import org.velvevex.wisdom.utils.AssociativeArray;
import org.velvevex.wisdom.utils.DumpingUtils;

/**
 * MapDao implementation using local variables.
 */
public class MapDaoDefault extends WisdomFacility implements MapDao {
    /**
     * Map records keyed by map id; as a HashMap its iteration order, used by createMapSnapshots
     * and dumpState, is unspecified.
     */
    private final Map<String, MapRecord> mapById = new HashMap<>();

    /**
     * Creates the DAO.
     *
     * @param context context
     */
    public MapDaoDefault(Context context) {
        super(FACILITY_NAME, context);
    }

    /**
     * Wraps a non-negative row and column onto the reference table (30 rows, 6 columns), flipping
     * rows inside each block of 30: row 0 reads reference row 29, row 29 reads row 0, row 30 reads
     * row 29 again. For row 0, column 8: column becomes 2, reference[29][2] is 25, so names[25] is
     * returned.
     */
    @Override
    public String getTileResourceName(int row, int column) {
        String[] names = MapStaticData.TILE_NAMES;
        int[][] reference = MapStaticData.TILES;
        // Reference rows are read bottom-up
        row = ((row / reference.length + 1) * reference.length - 1 - row) % reference.length;
        // Each reference row has only 6 columns
        column %= 6;
        // The modulo keeps any table entry a valid index into TILE_NAMES.
        return names[reference[row][column] % names.length];
    }

    /**
     * An unknown map counts as zero anchors and no record is created for it.
     */
    @Override
    public int getAnchorCount(String mapId) {
        MapRecord r = mapById.get(mapId);
        if (r == null) {
            return 0;
        }
        return r.anchors.size();
    }

    /**
     * An unknown map or an out-of-range index gives null through getAnchorByIndex.
     */
    @Override
    public String getAnchorId(String mapId, int anchorIndex) {
        final AnchorRecord anchor = getAnchorByIndex(mapId, anchorIndex);
        return anchor == null ? null : anchor.anchorId;
    }

    /**
     * Gives -1 for an unknown map or anchor id.
     */
    @Override
    public int getAnchorIndex(String mapId, String anchorId) {
        final AnchorRecord anchor = getAnchorById(mapId, anchorId);
        return anchor == null ? -1 : anchor.index;

    }

    /**
     * Appends a new anchor, which becomes the head, and creates the map if needed. Its id is its
     * index as a decimal string: on a map with 3 anchors the new one gets index 3 and id "3".
     * recoverFromSnapshot relies on this numbering. The same instance id may be given to several
     * anchors, since nothing checks for duplicates.
     */
    @Override
    public String assignInstanceToNextAnchor(String mapId, String instanceId) {
        MapRecord mapRecord = getOrCreateMap(mapId);
        AssociativeArray<String, AnchorRecord> anchors = mapRecord.anchors;
        int index = anchors.size();
        String nextAnchorId = index + "";
        AnchorRecord anchor = new AnchorRecord(nextAnchorId, index);
        anchor.instanceId = instanceId;
        anchors.add(nextAnchorId, anchor);
        return nextAnchorId;
    }

    /**
     * Null for an unknown map or anchor, and also when the anchor was assigned a null instance id.
     */
    @Override
    public String getInstanceId(String mapId, String anchorId) {
        AnchorRecord a = getAnchorById(mapId, anchorId);
        return a == null ? null : a.instanceId;
    }

    /**
     * Ids come in anchor order, index 0 first and head last; a map that exists but has no anchors
     * gives an empty array, not null.
     */
    @Override
    public String[] getInstanceIds(String mapId) {
        MapRecord map = mapById.get(mapId);
        if (map == null) {
            return null;
        }

        AssociativeArray<String, AnchorRecord> anchors = map.anchors;
        int n = anchors.size();
        String[] instances = new String[n];
        for (int i = 0; i < n; i++) {
            instances[i] = anchors.get(i).instanceId;
        }
        return instances;
    }

    /**
     * True only for the last anchor; an unknown map or anchor yields -1 and so false.
     */
    @Override
    public boolean isHeadOfMap(String mapId, String anchorId) {
        int h = getDistanceFromHead(mapId, anchorId);
        switch (h) {
            case 0:
                return true;
            default:
                return false;
        }
    }

    /**
     * Scans back from the head and returns the number of hops from it: with 5 anchors, index 4
     * gives 0 and index 1 gives 3. anchorId must not be null when the map has anchors, because
     * equals is called on it.
     */
    @Override
    public int getDistanceFromHead(String mapId, String anchorId) {
        MapRecord map = mapById.get(mapId);
        if (map == null) {
            return -1;
        }

        AssociativeArray<String, AnchorRecord> anchors = map.anchors;
        int n = anchors.size();
        for (int i = n - 1; i >= 0; i--) {
            AnchorRecord r = anchors.get(i);
            if (anchorId.equals(r.anchorId)) {
                return n - i - 1;
            }
        }
        return -1;
    }

    /**
     * Creates the map record if absent, so the map then appears in snapshots even with zero
     * anchors.
     */
    @Override
    public void setLastTriggeredAnchor(String mapId, String anchorId) {
        MapRecord m = getOrCreateMap(mapId);
        m.lastInvokedAnchor = anchorId;
    }

    /**
     * Read-only, so an unknown map gives null without creating a record.
     */
    @Override
    public String getLastTriggeredAnchor(String mapId) {
        MapRecord map = mapById.get(mapId);
        return map == null ? null : map.lastInvokedAnchor;
    }

    @Override
    public void setNextSuggestedAnchor(String mapId, String anchorId) {
        MapRecord map = getOrCreateMap(mapId);
        map.suggestedAnchor = anchorId;
    }

    /**
     * Unlike getLastTriggeredAnchor, reading an unknown map creates an empty record for it, which
     * then shows up in snapshots and dumps.
     */
    @Override
    public String getNextSuggestedAnchor(String mapId) {
        return getOrCreateMap(mapId).suggestedAnchor;
    }

    /**
     * Treats any state whose ordinal is below VIEWED as not started.
     */
    @Override
    public int countNotStartedAroundHead(String mapId, int since) {
        return countBelowStateAroundHead(mapId, since, EpisodeInstanceState.VIEWED);
    }

    /**
     * Checks indexes from max(0, head - since) to head inclusive. With 10 anchors and since 3,
     * indexes 6 to 9 are checked, 4 anchors in all. An empty map or a negative since gives an
     * empty range and 0. States are compared by enum ordinal, and each instance must have a
     * non-null state.
     */
    @Override
    public int countBelowStateAroundHead(String mapId, int since, EpisodeInstanceState referenceState) {
        MapRecord map = mapById.get(mapId);
        if (map == null) {
            return 0;
        }
        EpisodeProgressDao p = EpisodeProgressDao.getInstance();
        AssociativeArray<String, AnchorRecord> anchors = map.anchors;
        int head = anchors.size() - 1;
        int maxHops = Math.max(0, head - since);
        return (int) IntStream.rangeClosed(maxHops, head)
            .mapToObj(i -> anchors.get(i))
            .map(r -> p.getStateForInstance(r.instanceId))
            .filter(s -> s.ordinal() < referenceState.ordinal())
            .count();
    }

    /**
     * Walks down from the head and returns the first anchor whose instance was not started. Gives
     * null for an unknown or empty map, or when every instance was started.
     */
    @Override
    public String getTopmostNotStartedAnchor(String mapId) {
        MapRecord map = mapById.get(mapId);
        if (map == null) {
            return null;
        }
        EpisodeProgressDao p = EpisodeProgressDao.getInstance();
        AssociativeArray<String, AnchorRecord> anchors = map.anchors;

        // Head of the map is last element on the collection
        int head = anchors.size() - 1;
        for (int i = head; i >= 0; i--) {
            AnchorRecord r = anchors.get(i);
            if (!p.wasInstanceStarted(r.instanceId)) {
                return r.anchorId;
            }
        }
        return null;
    }

    /**
     * Returns first not started anchor at or after given index.
     *
     * @param mapId map name
     * @param indexOffset index to start the search from
     * @return anchor ID
     */
    @SuppressWarnings("unused")
    public String getFirstNotStartedAnchor(String mapId, int indexOffset) {
        MapRecord map = mapById.get(mapId);
        if (map == null) {
            return null;
        }
        EpisodeProgressDao p = EpisodeProgressDao.getInstance();
        AssociativeArray<String, AnchorRecord> anchors = map.anchors;

        // Search from the given offset towards the head of the map
        int tail = anchors.size();
        // A negative offset is clamped to 0, and an offset at or past the end returns null.
        for (int i = Math.max(0, indexOffset); i < tail; i++) {
            AnchorRecord r = anchors.get(i);
            if (!p.wasInstanceStarted(r.instanceId)) {
                return r.anchorId;
            }
        }
        return null;
    }

    /**
     * Null for an unknown map; callers treat a null from getByKey as no such anchor.
     */
    private AnchorRecord getAnchorById(String mapId, String anchorId) {
        MapRecord r = mapById.get(mapId);
        if (r == null || r.anchors == null) {
            return null;
        }
        return r.anchors.getByKey(anchorId);
    }

    /**
     * Bounds-checks before positional access, so callers get null instead of an exception.
     */
    private AnchorRecord getAnchorByIndex(String mapId, int anchorIndex) {
        MapRecord r = mapById.get(mapId);
        if (r == null || anchorIndex < 0 || anchorIndex >= r.anchors.size()) {
            return null;
        }
        return r.anchors.get(anchorIndex);
    }

    /**
     * Drops every map record; recoverFromSnapshot calls this first.
     */
    @Override
    public void reset() {
        mapById.clear();
    }

    /**
     * Replays assignments in stored order so anchors regain their indexes and ids. A stored id
     * that differs from the regenerated one, such as a list reading "0" then "2", throws and
     * leaves the maps recovered so far in place.
     */
    @Override
    public void recoverFromSnapshot(UserDataSnapshot userData) {
        reset();
        MapSnapshot[] maps = userData.maps;
        if (maps == null) {
            return;
        }

        for (MapSnapshot i : maps) {
            String mapId = i.mapId;
            // Created even when the map has no anchors, so empty maps survive a snapshot round
            // trip.
            getOrCreateMap(mapId);
            for (MapAnchorSnapshotRecord a : i.anchors) {
                String id = assignInstanceToNextAnchor(mapId, a.instanceId);
                if (!id.equals(a.anchorId)) {
                    // Anchor assignments must match
                    throw new RuntimeException("Failed to recover map '" + mapId + "', id mismatch, expected " + id
                        + " but read " + a.anchorId);
                }
            }
        }
    }

    @Override
    public void updateSnapshot(UserDataSnapshot userData) {
        // Replaces userData.maps wholesale with a fresh snapshot of every map.
        userData.maps = createMapSnapshots();
    }

    @Override
    public MapSnapshot[] createMapSnapshots() {
        int n = mapById.size();
        String[] names = mapById.keySet().toArray(new String[n]);
        MapSnapshot[] data = new MapSnapshot[n];
        for (int i = 0; i < n; i++) {
            String mapId = names[i];
            data[i] = createMapSnapshot(mapId, mapById.get(mapId));
        }
        return data;
    }

    /**
     * Writes only anchor and instance ids. Last triggered and suggested anchors are not written,
     * so after recovery they are null.
     */
    private MapSnapshot createMapSnapshot(String mapId, MapRecord map) {
        MapSnapshot md = new MapSnapshot();
        md.mapId = mapId;
        AssociativeArray<String, AnchorRecord> anchors = map.anchors;
        int n = anchors.size();
        MapAnchorSnapshotRecord[] anchorData = new MapAnchorSnapshotRecord[n];
        for (int i = 0; i < n; i++) {
            AnchorRecord a = anchors.get(i);
            MapAnchorSnapshotRecord d = new MapAnchorSnapshotRecord();
            d.anchorId = a.anchorId;
            d.instanceId = a.instanceId;
            anchorData[i] = d;
        }
        md.anchors = anchorData;
        return md;
    }

    /**
     * Every write path, and getNextSuggestedAnchor, goes through here, so these calls register
     * unknown maps.
     */
    private MapRecord getOrCreateMap(String mapId) {
        MapRecord r = mapById.get(mapId);
        if (r == null) {
            r = new MapRecord(mapId);
            mapById.put(mapId, r);
        }
        return r;
    }

    /**
     * Prints one table per map with each anchor's id, instance id and the slug EpisodeInstanceDao
     * resolves at dump time.
     */
    @Override
    public void dumpState(PrintWriter writer) {
        Set<String> keys = mapById.keySet();
        if (keys.isEmpty()) {
            writer.println("No maps are defined");
            return;
        }

        String[] headers = new String[] {
            "anchorId",
            "instanceId",
            "slug",
        };

        EpisodeInstanceDao dao = EpisodeInstanceDao.getInstance();

        for (String mapName : keys) {
            MapRecord m = mapById.get(mapName);
            writer.println(mapName + ':');
            List<AnchorRecord> anchors = m.anchors.orderedValues();
            if (anchors.isEmpty()) {
                writer.println("  No anchors are defined.");
            } else {
                DumpingUtils.printTable(writer, headers, anchors, a -> new String[] {
                    a.anchorId,
                    a.instanceId,
                    dao.getSlugByInstanceId(a.instanceId),
                });
            }
            writer.println();
        }
    }
}
