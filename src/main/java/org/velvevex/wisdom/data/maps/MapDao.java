package org.velvevex.wisdom.data.maps;

import org.velvevex.wisdom.data.DynamicDao;
import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.updates.UserDataSnapshot;

/**
 * A repository of maps and anchors.
 */
public interface MapDao extends DynamicDao {
    /**
     * Facility name of the facility providing an instance of this DAO.
     */
    String FACILITY_NAME = "MapDao";
    /**
     * Default map name.
     */
    String MAIN_MAP = "Main";

    /**
     * Gets same instance of the facility throughout the app.
     *
     * @return instance
     */
    static MapDao getInstance() {
        // The facility registered under FACILITY_NAME must implement this interface, or the cast
        // throws ClassCastException.
        return (MapDao) Facilities.getFacility(FACILITY_NAME);
    }

    /**
     * Returns a name of resource for tile with given row and column.
     *
     * @param row tile row
     * @param column tile column
     * @return resource name
     */
    String getTileResourceName(int row, int column);

    /**
     * Returns number of anchors in a map.
     *
     * @param mapId map name
     * @return number of anchors
     */
    int getAnchorCount(String mapId);

    /**
     * Returns anchor ID for given map by ordinal.
     *
     * @param mapId map name
     * @param anchorIndex anchor's ordinal
     * @return anchor ID
     */
    String getAnchorId(String mapId, int anchorIndex);

    /**
     * Returns ordinal of given anchor on the map.
     *
     * @param mapId map name
     * @param anchorId anchor ID
     * @return ordinal, or negative value if no anchor exists
     */
    int getAnchorIndex(String mapId, String anchorId);

    /**
     * Returns instance ID previously assigned to an anchor.
     *
     * @param mapId map name
     * @param anchorId anchor ID
     * @return instance ID
     */
    String getInstanceId(String mapId, String anchorId);

    /**
     * Returns all instance ids assigned to anchors in the map, or {@code null} if no map is defined.
     *
     * @param mapId map name
     * @return instance IDs
     */
    String[] getInstanceIds(String mapId);

    /**
     * Appends a new anchor at the head of the map and binds the instance to it. The map is created
     * if absent. Returns the new anchor ID, which in the default implementation is the anchor's
     * index as a string, e.g. "3" for the fourth anchor.
     */
    String assignInstanceToNextAnchor(String mapId, String instanceId);

    /**
     * Checks if given anchor is at the head of a map, that is the anchor must not have any followers.
     *
     * @param mapId map name
     * @param anchorId anchor ID
     * @return {@code true} if given anchor is on map head
     */
    boolean isHeadOfMap(String mapId, String anchorId);

    /**
     * Returns distance from the head of a map.
     *
     * @param mapId map name
     * @param anchorId anchor ID
     * @return distance from map head, or negative value if not found
     */
    int getDistanceFromHead(String mapId, String anchorId);

    /**
     * Sets an anchor ID of recently triggered interaction on the map.
     *
     * @param mapId map name
     * @param anchorId anchor ID
     */
    void setLastTriggeredAnchor(String mapId, String anchorId);

    /**
     * Gets an anchor ID set with {@link #setLastTriggeredAnchor(String, String)}.
     *
     * @param mapId map name
     * @return anchor ID
     */
    String getLastTriggeredAnchor(String mapId);

    /**
     * Stores the anchor to suggest next. The map is created if absent, so this works before any
     * anchor exists.
     */
    void setNextSuggestedAnchor(String mapId, String anchorId);
    /**
     * Returns null until a suggestion has been stored for the map.
     */
    String getNextSuggestedAnchor(String mapId);

    /**
     * Counts number of episodes which haven't been started within highest {@code count} instances.
     *
     * @param mapId map name
     * @param count maximum number of instances starting from the head to count in
     * @return number of episodes not started
     */
    int countNotStartedAroundHead(String mapId, int count);

    /**
     * Count number of episodes which are in state below {@code referenceState} within highest {@code count} instances.
     *
     * @param mapId map name
     * @param count maximum depth in number of instances starting from the head
     * @param referenceState below this state
     * @return number of episodes below reference state
     */
    int countBelowStateAroundHead(String mapId, int count, EpisodeInstanceState referenceState);

    /**
     * Finds anchor ID belonging to a highest map instance which has not been started yet.
     *
     * @param mapId map name
     * @return anchor ID, or {@code null} if none exists
     */
    String getTopmostNotStartedAnchor(String mapId);

    /**
     * Creates snapshots of all maps.
     *
     * @return an array of data
     */
    MapSnapshot[] createMapSnapshots();

    /**
     * Updates serialized data snapshot.
     *
     * @param userData data object
     */
    @Override
    void updateSnapshot(UserDataSnapshot userData);
}
