package org.velvevex.wisdom.data.progress;

import org.velvevex.wisdom.facilities.FacilityConfig;

/** Configuration for the progress storage.
 *
 */
public class EpisodeProgressDaoConfig extends FacilityConfig {
    /** The score to use if a user has not started yet. */
    public int initialRecentPlayScore = 80;

    /** Whether to use aborted episodes to estimate the current score. */
    public boolean considerAbortsInRecentPlayScore = true;

    /** Score counted for an aborted problem if considerAbortsInRecentPlayScore is true. */
    public int countAbortAs = 60;

    /** Minimum number of plays needed to compute the recent play score. */
    public int minPlaysForRecentPlayScore = 1;
}
