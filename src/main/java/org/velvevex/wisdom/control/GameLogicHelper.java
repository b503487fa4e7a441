/*
 * Picks which episode of a map to suggest next, and provides helpers that search, count and test
 * episode progress states by position. Every helper turns a position into an anchor id, then into
 * an instance id, then reads that instance's state from the progress store. States match by enum
 * ordinal within an inclusive low-to-high range, so the enum's declaration order decides what a
 * range covers.
 */
package org.velvevex.wisdom.control;

import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;

public class GameLogicHelper {
    // Given id of a map
    // suggests the index of episode for a user to play next
    public static int suggestNextIndex(String mapId) {
        MapDao mapsDao = MapDao.getInstance();
        int clipsCount = mapsDao.getAnchorCount(mapId);
        // No anchors yields -1 as the no-episode signal, and a single anchor can only be index 0,
        // so the state searches below run only for two or more anchors.
        if (clipsCount <= 0)
            return -1;
        // Past this guard, the first index in REVEALED..VIEWED wins at once when it lies in the
        // last four positions: with 10 anchors, index 6 gives 10-6=4<5 and is returned.
        if (clipsCount == 1)
            return 0;

        // The minimum index revealed or viewed
        int revealedIndex = findIndexByStateUp(mapId, EpisodeInstanceState.REVEALED,
                EpisodeInstanceState.VIEWED, 0);

        // revealed index near the end
        if (revealedIndex >= 0 && clipsCount - revealedIndex < 5)
            return revealedIndex;

        // Find explored nodes
        int maxPlayedIndex = findIndexByStateDown(mapId, EpisodeInstanceState.PLAYED,
                EpisodeInstanceState.COMPLETED, -1);
        // This is the last index in VIEWED..COMPLETED, searched down from the end. It is used only
        // in the final jump check against revealedIndex, which may be -1 when nothing matched, so
        // viewedIndex 4 then gives 4-(-1)=5 and jumps.
        int viewedIndex = findIndexByStateDown(mapId, EpisodeInstanceState.VIEWED,
                EpisodeInstanceState.COMPLETED, -1);

        // We first check the maxPlayedIndex and see if the next one is still open
        if (maxPlayedIndex >= 0) {
            // When the furthest played-or-completed index is the last position, there is no next
            // one, so the last index is returned.
            if (maxPlayedIndex >= clipsCount - 1) // all explored
                return clipsCount - 1;
            else {
                int suggestedIndex = maxPlayedIndex + 1;
                // The next position is suggested only if its state lies in REVEALED..PLAYED;
                // otherwise control falls through to the viewed/revealed choice below.
                if (GameLogicHelper.isStateBetween(mapId, suggestedIndex, EpisodeInstanceState.REVEALED,
                        EpisodeInstanceState.PLAYED))
                    return suggestedIndex;
            }
        }

        // jump to the furthest viewed index when it is far ahead of the revealed one
        if (viewedIndex >= 0 && viewedIndex - revealedIndex >= 5)
            return viewedIndex;
        else
            return Math.max(revealedIndex, 0);
    }

    public static int findIndexByStateUp(String mapId, EpisodeInstanceState targetState, int startIndex) {
        // Passing the same state as both bounds matches only that state, as in the other one-state
        // overloads.
        return findIndexByStateUp(mapId, targetState, targetState, startIndex);
    }

    public static int findIndexByStateUp(String mapId, EpisodeInstanceState lowestState,
                                         EpisodeInstanceState highestState, int startIndex) {
        MapDao mapsDao = MapDao.getInstance();
        EpisodeProgressDao dao = EpisodeProgressDao.getInstance();

        int foundIndex = -1;
        int clipsCount = mapsDao.getAnchorCount(mapId);
        // Negative starts are clamped to 0. A start at or beyond the anchor count skips the loop
        // and returns -1.
        int minIndex = Math.max(0, startIndex);

        // index to start from:
        for (int i = minIndex; i < clipsCount; i++) {
            EpisodeInstanceState state = dao.getStateForInstance(
                    mapsDao.getInstanceId(mapId,
                            mapsDao.getAnchorId(mapId, i)));
            // The ordinal range is inclusive. If lowestState is declared after highestState, no
            // state can match and the search returns -1.
            if (state.ordinal() >= lowestState.ordinal()
                    && state.ordinal() <= highestState.ordinal()) {
                foundIndex = i;
                break;
            }
            foundIndex = -1;
        }

        return foundIndex;
    }

    public static int findIndexByStateDown(String mapId, EpisodeInstanceState targetState, int startIndex) {
        return findIndexByStateDown(mapId, targetState, targetState, startIndex);
    }

    public static int findIndexByStateDown(String mapId, EpisodeInstanceState lowestState,
                                           EpisodeInstanceState highestState, int startIndex) {
        MapDao mapsDao = MapDao.getInstance();
        EpisodeProgressDao dao = EpisodeProgressDao.getInstance();

        int clipsCount = mapsDao.getAnchorCount(mapId);
        // The search starts at the last index, or at startIndex when that is non-negative and
        // smaller; with 10 anchors, startIndex 20 starts at 9 and -1 means from the end. With no
        // anchors this is -1, the loop never runs and -1 is returned.
        int foundIndex = clipsCount - 1;
        if (startIndex >= 0)
            foundIndex = Math.min(startIndex, foundIndex);

        for (int i = foundIndex; i >= 0; i--) {
            EpisodeInstanceState state = dao.getStateForInstance(
                    mapsDao.getInstanceId(mapId,
                            mapsDao.getAnchorId(mapId, i)));

            if (state.ordinal() >= lowestState.ordinal()
                    && state.ordinal() <= highestState.ordinal()) {
                foundIndex = i;
                break;
            }
            foundIndex = -1;
        }

        return foundIndex;
    }

    public static int countByStatus(String mapId, EpisodeInstanceState targetState) {
        return countByStatus(mapId, targetState, targetState);
    }

    public static int countByStatus(String mapId, EpisodeInstanceState lowestState,
                                    EpisodeInstanceState highestState) {
        MapDao mapsDao = MapDao.getInstance();
        EpisodeProgressDao dao = EpisodeProgressDao.getInstance();

        int clipsCount = mapsDao.getAnchorCount(mapId);
        int totalCount = 0;

        // Every anchor is read, with one state lookup each, so the cost grows with the map size.
        for (int i = 0; i < clipsCount; i++) {
            EpisodeInstanceState state = dao.getStateForInstance(
                    mapsDao.getInstanceId(mapId,
                            mapsDao.getAnchorId(mapId, i)));

            if (state.ordinal() >= lowestState.ordinal()
                    && state.ordinal() <= highestState.ordinal()) {
                ++totalCount;
            }
        }

        return totalCount;
    }

    public static boolean isStateBetween(String mapId, int index,
                                         EpisodeInstanceState targetState1, EpisodeInstanceState targetState2) {
        MapDao mapsDao = MapDao.getInstance();
        EpisodeProgressDao dao = EpisodeProgressDao.getInstance();
        int clipsCount = mapsDao.getAnchorCount(mapId);

        // Out-of-range positions, including -1 from the search helpers, report false before any
        // state lookup.
        if (index < 0 || index >= clipsCount)
            return false;

        EpisodeInstanceState state = dao.getStateForInstance(
                mapsDao.getInstanceId(mapId,
                        mapsDao.getAnchorId(mapId, index)));

        if (state.ordinal() >= targetState1.ordinal() && state.ordinal() <= targetState2
                .ordinal())
            return true;
        return false;
    }
}
