package org.velvevex.wisdom.data.progress;

import java.util.List;
import java.util.Set;

import org.velvevex.wisdom.data.DynamicDao;
import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.updates.UserDataSnapshot;

/** User progress storage interface.
 *
 */
public interface EpisodeProgressDao extends DynamicDao {
    /** Facility name. */
    String FACILITY_NAME = "EpisodeProgressDao";

    /** A special domain for storing statistics for all episodes (i.e. combined). */
    String ALL_EPISODES = "AllEpisodes";

    /** A special domain for storing statistics for all worksheet plays. */
    String WORKSHEETS = "Worksheets";

    /** A special domain for storing statistics for all special challenges. */
    String SPECIAL_CHALLENGES = "SpecialChallenges";

    /** A special domain for storing statistics for all extra practice plays. */
    String EXTRA_PRACTICE = "ExtraPractice";

    /** Returns the instance. */
    static EpisodeProgressDao getInstance() {
        // The object registered under FACILITY_NAME must implement this interface, or the cast
        // throws ClassCastException.
        return (EpisodeProgressDao)Facilities.getFacility(FACILITY_NAME);
    }

    // Snapshot storage.

    /** {@inheritDoc} */
    @Override
    void updateSnapshot(UserDataSnapshot snapshot);

    /** {@inheritDoc} */
    @Override
    void recoverFromSnapshot(UserDataSnapshot userData);

    /** {@inheritDoc} */
    @Override
    void reset();

    /** Returns the user state for the specified episode. */
    EpisodeInstanceState getStateForInstance(String instanceId);

    /** Updates the state of the instance. Returns true on success. */
    boolean updateEpisodeState(String instanceId, EpisodeInstanceState state);

    /** Indicates the user has started solving. */
    boolean updateEpisodeStarted(String slug, String episodeName, String instanceId);

    /** Indicates that the user has solved the problem, updating play statistics.
     * episodeName is the episode series name, slug - problem ID, or worksheet name.
     */
    boolean updateEpisodeFinished(String slug, String episodeName, String instanceId, int starCount,
                                  int playDuration, int solutionSubmissions);

    void updateInstanceStars(String instanceId, int starCount);

    /** Indicates that the user aborted the problem.
     * episodeName is the episode series name, slug - problem ID, or worksheet name.
     */
    boolean updateEpisodeAborted(String slug, String episodeName, String instanceId,
                                 int playDuration, int solutionSubmissions);

    /** Indicates that the instance has failed. */
    boolean updateEpisodeFailure(String instanceId);

    /** Returns true if the instance was started. */
    boolean wasInstanceStarted(String instanceId);

    /**
     * A maximum kept per instance ID, separate from the per-scope maxStars in
     * PlayStatisticsRecord.
     */
    int getMaxStarsForInstance(String instanceId);

    /** Returns true if the instance was completed. */
    boolean wasInstanceCompleted(String instanceId);

    /** Returns true if the slug has failed. */
    boolean hasSlugFailed(String slug);

    /** Returns true if the episode series / worksheet has failed. */
    boolean hasEpisodeFailed(String episodeName);

    /** Returns the current start index. */
    int getStartIndex();

    /** Returns the slug for the last played problem. */
    String getLastPlayedSlug();

    /** Returns up to limit slugs that have been played recently. */
    Set<String> getRecentlyPlayedSlugsAsSet(int limit);

    /** Returns the set of failed slugs. */
    Set<String> getFailedSlugs();

    /** Returns the general proficiency. */
    float getGeneralProficiency();
    /**
     * Head counterpart of getGeneralProficiency. ProgressDaoSnapshot holds head statistics in a
     * separate list, playStatisticsRecordsHead.
     */
    float getGeneralProficiencyHead();

    /** Returns the number of recently played problems. */
    int getRecentPlayCount();

    /** Returns the most recent playScore, or the default value if no progress information yet. */
    float getRecentPlayScore();

    /** Returns the most recent playScore, or the default value if no progress information yet.
     * @param defaultScore the initial score to return if no progress yet.
     * @param includeAborts if true then look at aborted episodes to estimate the score.
     * @param abortPlayScore count this score for an aborted problem.
     * @param minPresentCount minimum number of plays required, otherwise defaultScore is returned.
     */
    float getRecentPlayScore(float defaultScore, boolean includeAborts, float abortPlayScore,
                             int minPresentCount);

    /** Returns the average for the last N values (defaulting to defaultValue if not
     * enough values present to compute a reliable average).
     */
    float getLastNAverage(int count, float defaultValue, float minusInfinity);

    /** Returns a list of skills proficiency in which is less than minProficiency, sorted in the proficiency
     * increasing order.
     */
    List<String> findSkillsForImprovement(float minProficiency);

    /**
     * Index fields in PlayStatisticsRecord start at -1000, so a slug with no recorded allocation
     * lies far behind the current start index.
     */
    int getInvocationsSinceLastAllocated(String slug);

    /**
     * ProgressDaoSnapshot stores instance states as Integer. EpisodeInstanceState numbers HIDDEN 0
     * to COMPLETED 7 in declaration order, so reordering its constants changes what saved numbers
     * mean.
     */
    ProgressDaoSnapshot createMinimalSnapshot();

    /** Returns the adjusted play score average */
    float getAdjustedAverageForScope(String scope);

    /** Returns the average stars. */
    float getAverageStarsForScope(String scope);
    /**
     * Head variant of getAverageStarsForScope, read from the separate head records.
     */
    float getAverageStarsForScopeHead(String scope);

    /** Returns the max stars. */
    int getMaxStarsForScope(String scope);

    /** Returns the recent stars. */
    int getRecentStarsForScope(String scope);

    /** Returns the average number of solution submissions. */
    float getAverageSubmissionsForScope(String scope);

    /** Returns the average play duration. */
    float getAverageDurationForScope(String scope);

    /**
     * scope is a key such as a slug, an episode name, or one of the special domains above, e.g.
     * ALL_EPISODES.
     */
    int getInvocationsSinceLastFinishForScope(String scope);
    int getInvocationsSinceLastStartForScope(String scope);
    int getInvocationsSinceLastAbortForScope(String scope);
    int getInvocationsSinceLastImmediateAbortForScope(String scope);
    /**
     * Returns elapsed seconds, while getLastFinishTimeForScope returns the raw long time. A
     * record's lastFinishTime stays 0 until its first finish.
     */
    float getTimeSinceLastFinishSecondsForScope(String scope);
    int getFinishCountForScope(String scope);
    int getStartCountForScope(String scope);
    long getLastFinishTimeForScope(String scope);
}
