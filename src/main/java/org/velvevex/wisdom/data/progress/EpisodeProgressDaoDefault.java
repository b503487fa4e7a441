/*
 * Keeps the player's progress in in-memory maps and answers queries over them. The update methods
 * run as an episode instance is revealed, started, finished, aborted or marked failed. Each
 * resolves the instance to its slug and applies the change to one statistics record per scope:
 * slug, episode, skill, topic and all episodes, plus worksheet, special-challenge and
 * extra-practice scopes when the slug's meta-data matches. A second set of records is updated only
 * for plays near the head of the Main map. A counter advanced by every start serves as the clock
 * for the "invocations since" queries, finished and aborted plays feed a short history read by the
 * recent-score methods, and snapshots copy the maps out and rebuild them.
 */
package org.velvevex.wisdom.data.progress;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.velvevex.wisdom.data.DynamicDaoBase;
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.facilities.FacilityConfig;
import org.velvevex.wisdom.facilities.adaptive.AdaptiveHelper;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.updates.UserDataSnapshot;
import org.velvevex.wisdom.utils.DataUtils;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DumpingUtils;
import org.velvevex.wisdom.utils.JsonResolving;
import org.velvevex.wisdom.utils.RotatingQueue;

/**
 * A dynamic DAO with info about the user's progression through episodes.
 * Including overall stats (stars, starts, finishes, aborts per scope)
 * and a play history of recently played episodes.
 */

public class EpisodeProgressDaoDefault
        extends DynamicDaoBase
        implements EpisodeProgressDao {


    /**
     * Capacity given to both recent play queues, which bounds the history the recent-score and
     * in-a-row methods can read.
     */
    private static final int RECENT_PLAYS_CAPACITY = 8;
    /**
     * Returned by the "invocations since" queries for a scope with no record, so an unseen scope
     * reads as 1000 starts old rather than 0.
     */
    private static final int LONG_AGO = 1000;
    // Max distance from the head of the main map for a play to count towards head statistics.
    private static final int HEAD_SIZE = 4;

    /**
     * General statistics keyed by scope id: a slug, an episode name, a skill, a topic, or one of
     * the fixed ids such as AllEpisodes. Records are created on their first update and removed
     * only by reset.
     */
    private final Map<String, PlayStatisticsRecord> playStatisticsById = new HashMap<>();
    /**
     * Same keys and record shape, but updated only for plays whose anchor lies within HEAD_SIZE of
     * the head of the Main map. Only the head average-star queries read it.
     */
    private final Map<String, PlayStatisticsRecord> playStatisticsByIdForHead = new HashMap<>();
    /**
     * Per-instance state, moved only forward in enum order; an absent instance reads as HIDDEN.
     */
    private final Map<String, EpisodeInstanceState> instanceStateById = new HashMap<>();
    /**
     * Best star result per instance, raised by updateInstanceStars and never lowered.
     */
    private final Map<String, Integer> maxStarsByInstanceId = new HashMap<>();
    /**
     * Finished and aborted plays in the order they ended; starts alone are not recorded here.
     */
    private final RotatingQueue<SinglePlayRecord> recentPlays =
            new RotatingQueue<>(RECENT_PLAYS_CAPACITY);
    private final RotatingQueue<SinglePlayRecord> recentPlaysForHead =
            new RotatingQueue<>(RECENT_PLAYS_CAPACITY);
    /**
     * Slugs reported by updateEpisodeFailure, and the episode names they belong to. A start clears
     * the entry of the started slug and of its episode.
     */
    private final Set<String> failedSlugs = new HashSet<>();
    private final Set<String> failedEpisodes = new HashSet<>();

    /**
     * Serves as the clock for every *Index field of the statistics records, so the "invocations
     * since" queries count starts, not time.
     */
    private int startIndex = 0;  // how many *startEpisode* calls so far.

    public EpisodeProgressDaoDefault(Context context) {
        super("EpisodeProgressDao", context, new EpisodeProgressDaoConfig());
    }

    @Override
    public void reset() {
        // Clears every field, including the start counter and both recent play queues;
        // recoverFromSnapshot relies on this to begin from empty.
        startIndex = 0;
        playStatisticsById.clear();
        playStatisticsByIdForHead.clear();
        instanceStateById.clear();
        maxStarsByInstanceId.clear();
        recentPlays.clear();
        recentPlaysForHead.clear();
        failedSlugs.clear();
        failedEpisodes.clear();
    }

    @Override
    public FacilityConfig resolveConfiguration(JsonObject root) {
        // Missing keys fall back to 80, true, 60 and 1; with a null root the fields keep whatever
        // the config constructor sets.
        EpisodeProgressDaoConfig config = new EpisodeProgressDaoConfig();
        if (root != null) {
            config.initialRecentPlayScore = JsonResolving.resolveInt(root,
                    "initialRecentPlayScore", 80);
            config.considerAbortsInRecentPlayScore = JsonResolving.resolveBoolean(root,
                    "considerAbortsInRecentPlayScore", true);
            config.countAbortAs = JsonResolving.resolveInt(root,
                    "countAbortAs", 60);
            config.minPlaysForRecentPlayScore = JsonResolving.resolveInt(root,
                    "minPlaysForRecentPlayScore", 1);
        }
        return config;
    }

    @Override
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Returns the max stars ever gained for this episode instance.
     *
     * @param instanceId the episode in question
     * @return max star score for this episode
     */
    @Override
    public int getMaxStarsForInstance(String instanceId) {
        // Instances that never finished read as 0.
        return DataUtils.mapGetInt(maxStarsByInstanceId, instanceId, 0);
    }

    @Override
    public EpisodeInstanceState getStateForInstance(String instanceId) {
        EpisodeInstanceState value = instanceStateById.get(instanceId);
        return value == null ? EpisodeInstanceState.HIDDEN : value;
    }

    @Override
    public boolean wasInstanceStarted(String instanceId) {
        // Relies on the enum's declaration order: VIEWED and every later state count as started,
        // so an unknown instance, read as HIDDEN, does not.
        return getStateForInstance(instanceId).ordinal() >= EpisodeInstanceState.VIEWED.ordinal();
    }

    @Override
    public boolean wasInstanceCompleted(String instanceId) {
        return getStateForInstance(instanceId).ordinal() >= EpisodeInstanceState.COMPLETED.ordinal();
    }

    @Override
    public float getAverageStarsForScopeHead(String id) {
        PlayStatisticsRecord record = playStatisticsByIdForHead.get(id);
        // Returns 0 when no head play of this scope ever finished, which avoids dividing by zero.
        if (record == null || record.finishCount == 0) return 0.0f;
        return record.totalStars / (float) record.finishCount;
    }

    @Override
    public float getGeneralProficiencyHead() {
        // Divides the head average of the AllEpisodes scope by 5, so an average of 4 stars gives
        // 0.8.
        return getAverageStarsForScopeHead("AllEpisodes") / 5;
    }

    @Override
    public int getMaxStarsForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        return record == null ? 0 : record.maxStars;
    }

    @Override
    public float getAverageStarsForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        if (record == null || record.finishCount == 0) return 0.0f;
        return record.totalStars / (float) record.finishCount;
    }

    @Override
    public float getAverageDurationForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        if (record == null || record.startCount == 0) return 0.0f;
        // Divides by starts, not finishes: finished and aborted plays both add duration, while a
        // start that neither finished nor aborted adds to the count only.
        return record.totalPlayDuration / (float) record.startCount;
    }

    @Override
    public float getAverageSubmissionsForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        if (record == null || record.startCount == 0) return 0.0f;
        return record.totalSolutionSubmissions / (float) record.startCount;
    }

    @Override
    public int getRecentStarsForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        // -1 means either that there is no record or, as set by updateEpisodeStarted, that the
        // latest start of this scope has not finished.
        if (record == null) return -1;
        return record.recentStars;
    }

    @Override
    public int getStartCountForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        return record == null ? 0 : record.startCount;
    }

    @Override
    public int getFinishCountForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        return record == null ? 0 : record.finishCount;
    }

    @Override
    public boolean hasSlugFailed(String slug) {
        return failedSlugs.contains(slug);
    }

    @Override
    public boolean hasEpisodeFailed(String episodeName) {
        return failedEpisodes.contains(episodeName);
    }

    @Override
    public Set<String> getFailedSlugs() {
        // Returns a copy, so callers cannot change the stored set.
        return new HashSet<>(failedSlugs);
    }

    @Override
    public float getAdjustedAverageForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        if (record == null) return 0.0f;
        return record.adjustedAverage;
    }

    @Override
    public long getLastFinishTimeForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        if (record == null) return 0;
        return record.lastFinishTime;
    }

    @Override
    public int getInvocationsSinceLastAllocated(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        if (record == null) return LONG_AGO;
        // Counts starts since the scope was last revealed; e.g. revealed at start 12 and now at 15
        // gives 3.
        return startIndex - record.lastAllocatedIndex;
    }

    @Override
    public int getInvocationsSinceLastStartForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        if (record == null) return LONG_AGO;
        return startIndex - record.lastStartIndex;
    }

    @Override
    public int getInvocationsSinceLastFinishForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        if (record == null) return LONG_AGO;
        return startIndex - record.lastFinishIndex;
    }

    @Override
    public int getInvocationsSinceLastAbortForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        if (record == null) return LONG_AGO;
        return startIndex - record.lastAbortIndex;
    }

    @Override
    public int getInvocationsSinceLastImmediateAbortForScope(String id) {
        PlayStatisticsRecord record = playStatisticsById.get(id);
        if (record == null) return LONG_AGO;
        return startIndex - record.lastImmediateAbortIndex;
    }

    @Override
    public float getTimeSinceLastFinishSecondsForScope(String id) {
        // A scope with no finish has time 0, so the result is the seconds since the epoch.
        long ms = System.currentTimeMillis() - getLastFinishTimeForScope(id);
        return ms / 1000.0f;
    }

    @Override
    public float getGeneralProficiency() {
        return getAverageStarsForScope("AllEpisodes") / 5;
    }

    @Override
    public String getLastPlayedSlug() {
        // Offset 0 from the last entry is the newest play; null when the history is empty.
        SinglePlayRecord record = recentPlays.getRelativeToLast(0);
        return record == null ? null : record.slug;
    }

    public boolean atLeastNWorksheetsInARow(int toConsider) {
        return atLeastNInARow(toConsider, AdaptiveHelper::isWorksheet);
    }

    /**
     * Scans all recent plays newest first and counts those matching the predicate. A non-matching
     * play resets the count. An unknown slug or an empty history yields false.
     */
    public boolean atLeastNInARow(int toConsider, Predicate<SlugMetaData> predicate) {
        EpisodeRegistry registry = EpisodeRegistry.getInstance();
        int total = recentPlays.length();
        int inARow = 0;
        // E.g. with toConsider 2 and plays, newest first, worksheet, other, worksheet, worksheet,
        // the count runs 1, 0, 1, 2 and returns true at the fourth.
        for (int i = 0; i < total; i++) {
            SinglePlayRecord record = recentPlays.getRelativeToLast(i);
            if (record == null) return false;  // shouldn't happen
            SlugMetaData metaData = registry.getSlugMetaData(record.slug);
            if (metaData == null) return false;  // should also not happen
            if (predicate.test(metaData)) inARow++;
            else inARow = 0;
            // A toConsider of 0 or less returns true on the first play, but an empty history still
            // gives false.
            if (inARow >= toConsider) return true;
        }
        return false;
    }

    @Override
    public float getRecentPlayScore() {
        // Reads the current configuration, so values from resolveConfiguration apply.
        EpisodeProgressDaoConfig config = (EpisodeProgressDaoConfig) getConfig();
        return getRecentPlayScore(
                config.initialRecentPlayScore,
                config.considerAbortsInRecentPlayScore,
                config.countAbortAs,
                config.minPlaysForRecentPlayScore);
    }

    @Override
    public float getLastNAverage(int maxToConsider, float initialScore, float countAbortAs) {
        int total = recentPlays.length();
        float sum = 0;
        // Only the newest maxToConsider plays are looked at.
        int used = Math.min(maxToConsider, total);
        for (int i = 0; i < used; i++) {
            SinglePlayRecord record = recentPlays.getRelativeToLast(i);
            if (record == null) break;  // shouldn't happen
            float score;
            if (record.finished) {
                score = record.stars * 20;
            } else {
                // Included aborted episodes with score of countAbortAs
                score = countAbortAs;
            }
            sum += score;
        }
        if (used < maxToConsider) {
            // We had fewer entries than initially assumed. Assign the rest with initial score.
            sum += (maxToConsider - used) * initialScore;
        }
        // E.g. maxToConsider 4 with two plays, a 3-star finish (60) and an abort scored 60, plus
        // two slots padded with initialScore 80: (60+60+80+80)/4 = 70.
        return sum / maxToConsider;
    }

    @Override
    public float getRecentPlayScore(
            float initialScore,
            boolean respectAborts,
            float countAbortAs,
            int minPlaysForRecentPlayScore) {
        int total = recentPlays.length();
        // With too little history the initial score is returned unchanged.
        if (total < minPlaysForRecentPlayScore) return initialScore;
        float sum = 0;
        // If we don't count aborts we don't count them at all.
        if (!respectAborts) countAbortAs = 0;
        int count = 0;
        for (int i = 0; i < total; i++) {
            // Walks the whole history oldest first; the order does not change a plain average.
            SinglePlayRecord record = recentPlays.getRelativeToFirst(i);
            if (record == null) break;  // shouldn't happen
            float score;
            if (!record.finished) {
                // Included aborted episodes with score of countAbortAs
                score = countAbortAs;
                // Without respectAborts an abort adds 0 to both the sum and the count, so it drops
                // out entirely.
                count += respectAborts ? 1 : 0;
            } else {
                // We get success score of  20 * #stars.
                score = 20 * record.stars;
                count++;
            }
            sum += score;
        }
        // E.g. a 5-star finish, an abort and a 2-star finish with countAbortAs 60 give
        // (100+60+40)/3 ≈ 66.7 when aborts count, and 140/2 = 70 when not. If every play is an
        // ignored abort, count stays 0 and initialScore is returned.
        return count > 0 ? sum / count : initialScore;
    }

    @Override
    public int getRecentPlayCount() {
        return recentPlays.length();
    }

    @Override
    public Set<String> getRecentlyPlayedSlugsAsSet(int max) {
        int total = recentPlays.length();
        Set<String> result = new HashSet<>();
        // Takes the newest max plays; repeated slugs collapse, so the set may hold fewer than max
        // entries.
        int safeMax = Math.min(max, total);
        for (int i = 0; i < safeMax; i++) {
            result.add(recentPlays.getRelativeToLast(i).slug);
        }
        return result;
    }

    @Override
    public boolean updateEpisodeState(String instanceId, EpisodeInstanceState newState) {
        EpisodeInstanceState oldState = instanceStateById.get(instanceId);
        // State can only go forward...
        if (oldState != null && oldState.ordinal() > newState.ordinal()) return true;
        // An equal state passes the check and is rewritten, and a backward request still returns
        // true.
        instanceStateById.put(instanceId, newState);
        // If we reached "REVEALED" mark start index as being when this was allocated, last allocated
        // index is used to balance time of backlog instances and thus should be time of become
        // available when a new item is created, *not* time of player playing it.
        if (newState == EpisodeInstanceState.REVEALED) {
            // Only the general records get lastAllocatedIndex, since forHead is false. An instance
            // whose slug is unknown keeps its new state but updates no statistics. Sending
            // REVEALED again moves the allocation index to the current start.
            String slug = EpisodeInstanceDao.getInstance().getSlugByInstanceId(instanceId);
            if (slug != null) {
                updateStatisticRecordsCombined(false, slug,
                        record -> record.lastAllocatedIndex = startIndex);
            }
        }
        return true;
    }

    @Override
    public boolean updateEpisodeStarted(String episodeId, String mapId, String anchorId) {
        EpisodeInstanceDao episodeDao = EpisodeInstanceDao.getInstance();
        String slug = episodeDao.getSlugByInstanceId(episodeId);
        if (slug == null) return false;
        // Incremented before the record update, so lastStartIndex equals this start's number. An
        // unknown slug returns before this, leaving the counter untouched.
        startIndex++;
        // Starting a slug again clears its failure flag.
        clearEpisodeFailure(slug);
        // Moves the instance to at least VIEWED; a later state is kept.
        updateInstanceState(episodeId, EpisodeInstanceState.VIEWED);
        boolean isHead = shouldConsideredAsHead(episodeId, mapId, anchorId);
        final long now = System.currentTimeMillis();
        updateStatisticRecordsCombined(isHead, slug, record -> {
            record.lastStartTime = now;
            record.startCount++;
            // recentStars reads -1 until this play finishes.
            record.recentStars = -1;
            record.lastStartIndex = startIndex;
        });
        return true;
    }

    @Override
    public boolean updateEpisodeFailure(String slug) {
        // Takes a slug directly, unlike the other updates, which take an instance id. The episode
        // flag is set only when the slug has meta-data.
        if (slug == null) return false;
        failedSlugs.add(slug);
        String episodeName = resolveEpisodeName(slug);
        if (episodeName != null) {
            failedEpisodes.add(episodeName);
        }
        return true;
    }

    @Override
    public boolean updateEpisodeFinished(String episodeId, String mapId, String anchorId,
                                         int stars, int durationSeconds, int submissionCount) {
        String slug = EpisodeInstanceDao.getInstance().getSlugByInstanceId(episodeId);
        if (slug == null) return false;
        // Completion and per-instance stars are stored before the statistics, and they are kept
        // even when the slug has no meta-data and no record is updated.
        updateInstanceState(episodeId, EpisodeInstanceState.COMPLETED);
        updateInstanceStars(episodeId, stars);
        boolean isHead = shouldConsideredAsHead(episodeId, mapId, anchorId);
        final long now = System.currentTimeMillis();
        updateStatisticRecordsCombined(isHead, slug, record -> {
            // The weight of the old average halves every ten starts since this record's last
            // finish. E.g. 10 starts, an average of 3 and a new 5-star result give alpha 0.5 and
            // 3*0.5 + 0.5*5 = 4. Each record uses its own lastFinishIndex, so scopes decay
            // differently.
            float alpha = (float) Math.pow(0.5, (startIndex - record.lastFinishIndex) / 10.0f);
            record.adjustedAverage = record.adjustedAverage * alpha + (1 - alpha) * stars;
            record.lastFinishTime = now;
            record.finishCount++;
            record.recentStars = stars;
            record.maxStars = Math.max(record.maxStars, stars);
            record.totalStars += stars;
            // Must stay after the alpha computation, which needs the previous finish index.
            record.lastFinishIndex = startIndex;
            record.totalPlayDuration += durationSeconds;
            record.totalSolutionSubmissions += submissionCount;
        });
        // Only finishes and aborts enter the history.
        recentPlays.add(new SinglePlayRecord(slug, true, stars));
        return true;
    }

    @Override
    public boolean updateEpisodeAborted(String episodeId, String mapId, String anchorId,
                                        int durationSeconds, int submissionCount) {
        String slug = EpisodeInstanceDao.getInstance().getSlugByInstanceId(episodeId);
        if (slug == null) return false;
        // Aborting leaves the instance state and stars untouched.
        boolean isHead = shouldConsideredAsHead(episodeId, mapId, anchorId);
        recentPlays.add(new SinglePlayRecord(slug, false, 0));
        updateStatisticRecordsCombined(isHead, slug, record -> {
            // Takes the current start counter, since aborts do not advance it.
            record.lastAbortIndex = startIndex;
            record.abortCount++;
            record.totalPlayDuration += durationSeconds;
            record.totalSolutionSubmissions += submissionCount;
            if (submissionCount == 0) {
                // Aborting without a single submission counts as an immediate abort.
                record.lastImmediateAbortIndex = startIndex;
                record.immediateAbortCount++;
            }
        });
        return true;
    }

    private boolean shouldConsideredAsHead(String episodeId, String mapId, String achorId) {
        // Only plays on the Main map with a non-null anchor whose distance from the head is below
        // HEAD_SIZE count as head plays.
        return "Main".equals(mapId) &&
                achorId != null &&
                MapDao.getInstance().getDistanceFromHead(mapId, achorId) < HEAD_SIZE;
    }

    private void updateStatisticRecords(
            boolean head, String slug,
            Consumer<PlayStatisticsRecord> transform) {
        // Null when the slug has no meta-data, in which case nothing is updated.
        PlayStatisticsRecord[] records = getOrCreatePlayStatisticsRecords(head, slug);
        if (records != null) {
            for (PlayStatisticsRecord record : records) {
                transform.accept(record);
            }
        }
    }

    private void updateStatisticRecordsCombined(
            boolean forHead, String slug,
            Consumer<PlayStatisticsRecord> transform) {
        // The general set is always updated and the head set only in addition. The same transform
        // runs once per record, so every increment happens separately in each.
        updateStatisticRecords(false, slug, transform);
        if (forHead) {
            updateStatisticRecords(true, slug, transform);
        }
    }

    /**
     * Creates or retrieves statistics records corresponding to input slug, which include fields for
     * aggregated data (e.g., episode, topic, etc) if they don't exist.
     *
     * @param forHead whether we are for head. If so, we keep track of different "head" statistics.
     * @param slug    the slug in question.
     * @return statistic records, or null if the slug has no meta-data.
     */
    private PlayStatisticsRecord[] getOrCreatePlayStatisticsRecords(
            boolean forHead, String slug) {
        SlugMetaData metaData = EpisodeRegistry.getInstance().getSlugMetaData(slug);
        if (metaData == null) {
            Debug.error("PROGRESS", "Failed to find meta-data for slug " + slug);
            return null;
        }
        // ids and scopes are parallel lists and must be extended together, since the loop below
        // pairs them by index.
        List<String> ids = DataUtils.list(
                slug, metaData.episodeName, metaData.skill, metaData.topic, "AllEpisodes");
        List<PlayStatisticsScope> scopes = DataUtils.list(
                PlayStatisticsScope.SLUG,
                PlayStatisticsScope.EPISODE,
                PlayStatisticsScope.SKILL,
                PlayStatisticsScope.TOPIC,
                PlayStatisticsScope.GENERAL);
        // A slug can match several of the optional scopes, and then it gets each matching record.
        if (AdaptiveHelper.isWorksheet(metaData)) {
            ids.add("Worksheets");
            scopes.add(PlayStatisticsScope.WORKSHEETS);
        }
        if (AdaptiveHelper.isSpecialChallenge(metaData)) {
            ids.add("SpecialChallenges");
            scopes.add(PlayStatisticsScope.SPECIAL_CHALLENGES);
        }
        if (AdaptiveHelper.isExtraPracticeEpisode(metaData)) {
            ids.add("ExtraPractice");
            scopes.add(PlayStatisticsScope.EXTRA_PRACTICE);
        }
        int count = ids.size();
        PlayStatisticsRecord[] records = new PlayStatisticsRecord[count];
        for (int i = 0; i < count; i++) {
            records[i] = getOrCreatePlayStatisticsRecord(forHead, scopes.get(i), ids.get(i));
        }
        return records;
    }

    private PlayStatisticsRecord getOrCreatePlayStatisticsRecord(
            boolean forHead, PlayStatisticsScope scope, String id) {
        Map<String, PlayStatisticsRecord> finRecords = forHead
                ? playStatisticsByIdForHead : playStatisticsById;
        // Records are created lazily, so a scope appears in the maps only after its first update;
        // its scope type is fixed at creation.
        PlayStatisticsRecord record = finRecords.get(id);
        if (record == null) {
            record = new PlayStatisticsRecord(scope, id);
            finRecords.put(id, record);
        }
        return record;
    }

    /**
     * Removes the failure flags of the slug and of its episode. Called when the slug is started.
     */
    private void clearEpisodeFailure(String slug) {
        failedSlugs.remove(slug);
        // The episode flag is cleared when any slug of that episode starts, not only the slug that
        // failed.
        String episodeName = resolveEpisodeName(slug);
        if (episodeName != null) {
            failedEpisodes.remove(episodeName);
        }
    }

    private String resolveEpisodeName(String slug) {
        SlugMetaData metaData = EpisodeRegistry.getInstance().getSlugMetaData(slug);
        return metaData == null ? null : metaData.episodeName;
    }

    @Override
    public void updateInstanceStars(String episodeId, int stars) {
        // Keeps the maximum; a lower or equal result leaves the entry as it is.
        int was = DataUtils.mapGetInt(maxStarsByInstanceId, episodeId, 0);
        if (stars > was) {
            maxStarsByInstanceId.put(episodeId, stars);
        }
    }

    private void updateInstanceState(String episodeId, EpisodeInstanceState state) {
        // Only moves forward in enum order. Unlike updateEpisodeState, this never touches
        // lastAllocatedIndex.
        if (!instanceStateById.containsKey(episodeId)) {
            // Episode wasn't marked until now, so mark it now.
            instanceStateById.put(episodeId, state);
        } else {
            EpisodeInstanceState currentState = instanceStateById.get(episodeId);
            if (state.ordinal() > currentState.ordinal()) {
                instanceStateById.put(episodeId, state);
            }
        }
    }

    /**
     * @param maxAverage the max average in terms of stars that still counts as needing improvement.
     * @return list of skills that the user needs help with, and thus might need more episodes
     * from.
     */
    @Override
    public List<String> findSkillsForImprovement(float maxAverage) {
        return findImproveTargets(PlayStatisticsScope.SKILL, maxAverage);
    }

    public List<String> findImproveTargets(PlayStatisticsScope scopeType, float maxAverage) {
        // Reads only the general records. A matching scope with no finishes averages 0, so it is
        // included for any non-negative maxAverage. Result order follows the HashMap and is
        // unspecified.
        Set<String> allIds = playStatisticsById.keySet();
        List<String> result = new ArrayList<>();
        for (String id : allIds) {
            PlayStatisticsRecord record = playStatisticsById.get(id);
            if (record.scopeType != scopeType) continue;
            float avg = record.finishCount > 0
                    ? record.totalStars / (float) record.finishCount
                    : 0;
            if (avg <= maxAverage) result.add(id);
        }
        return result;
    }

    @Override
    public void recoverFromSnapshot(UserDataSnapshot snapshot) {
        // Starts from a full reset. Recent plays are not restored here, so the history is empty
        // after recovery.
        reset();
        ProgressDaoSnapshot snap = snapshot.progress;
        Set<String> keys = snap.instanceStateById.keySet();
        startIndex = snap.startIndex;
        for (String key : keys) {
            // Stored ordinals are turned back into states through values(), so the enum order must
            // match the order used when the snapshot was written.
            int stateOrd = DataUtils.mapGetInt(snap.instanceStateById, key, 0);
            // Stars are restored only for instances that also have a state.
            int maxStars = DataUtils.mapGetInt(snap.maxStarsByInstanceId, key, 0);
            instanceStateById.put(key, EpisodeInstanceState.values()[stateOrd]);
            maxStarsByInstanceId.put(key, maxStars);
        }
        // Records are stored as given, keyed by their own id.
        for (PlayStatisticsRecord record : snap.playStatisticsRecords) {
            String recordId = record.id;
            playStatisticsById.put(recordId, record);
        }
        for (PlayStatisticsRecord record : snap.playStatisticsRecordsHead) {
            String recordId = record.id;
            playStatisticsByIdForHead.put(recordId, record);
        }
        // Null lists are skipped, leaving the failure sets empty after reset.
        if (snap.failedSlugs != null) {
            failedSlugs.addAll(snap.failedSlugs);
        }
        if (snap.failedEpisodes != null) {
            failedEpisodes.addAll(snap.failedEpisodes);
        }
    }

    @Override
    public void updateSnapshot(UserDataSnapshot snapshot) {
        // Replaces any progress snapshot already attached. Records are added by reference, so the
        // snapshot shares the live objects.
        ProgressDaoSnapshot snap = new ProgressDaoSnapshot();
        snapshot.progress = snap;
        snap.startIndex = startIndex;
        for (String key : instanceStateById.keySet()) {
            EpisodeInstanceState state = instanceStateById.get(key);
            // Stars are written only for instances that have a state, which matches what recovery
            // reads back.
            int maxStars = DataUtils.mapGetInt(maxStarsByInstanceId, key, 0);
            snap.instanceStateById.put(key, state.ordinal());
            snap.maxStarsByInstanceId.put(key, maxStars);
        }
        for (String key : playStatisticsById.keySet()) {
            PlayStatisticsRecord record = playStatisticsById.get(key);
            snap.playStatisticsRecords.add(record);
        }
        for (String key : playStatisticsByIdForHead.keySet()) {
            PlayStatisticsRecord record = playStatisticsByIdForHead.get(key);
            snap.playStatisticsRecordsHead.add(record);
        }
        // The recent play history is not written.
        snap.failedSlugs.addAll(failedSlugs);
        snap.failedEpisodes.addAll(failedEpisodes);
    }

    @Override
    public ProgressDaoSnapshot createMinimalSnapshot() {
        // Holds only instance states and stars; the start counter, statistics and failure flags
        // keep the snapshot's defaults.
        ProgressDaoSnapshot snapshot = new ProgressDaoSnapshot();
        for (String key : instanceStateById.keySet()) {
            EpisodeInstanceState state = instanceStateById.get(key);
            int maxStars = DataUtils.mapGetInt(maxStarsByInstanceId, key, 0);
            snapshot.instanceStateById.put(key, state.ordinal());
            snapshot.maxStarsByInstanceId.put(key, maxStars);
        }
        return snapshot;
    }

    @Override
    public void dumpState(PrintWriter writer) {
        // Sections print in a fixed order, each separated by a blank line.
        dumpInstancesData(writer);
        writer.println();
        dumpStatistics(writer);
        writer.println();
        dumpRecentPlays(writer);
    }

    private void dumpRecentPlays(PrintWriter writer) {
        if (recentPlays.length() == 0) {
            writer.println("No recent plays.");
            return;
        }
        // Printed from the most recent play backwards.
        int count = recentPlays.length();
        List<SinglePlayRecord> table = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            SinglePlayRecord record = recentPlays.getRelativeToLast(i);
            // Null entries are skipped rather than printed.
            if (record == null) continue;
            table.add(record);
        }
        DumpingUtils.printTable(
                writer,
                new String[]{"slug", "finished", "stars"},
                table,
                r -> new String[]{r.slug, r.finished + "", r.stars + ""});
    }

    private void dumpStatistics(PrintWriter writer) {
        if (playStatisticsById.isEmpty()) {
            writer.println("No statistics yet.");
            return;
        }
        // Prints only the general statistics, not the head set.
        List<PlayStatisticsRecord> statistics = new ArrayList<>(playStatisticsById.values());
        DumpingUtils.printTable(
                writer,
                new String[]{"id", "finish#", "maxStars", "totalStars"},
                statistics,
                r -> new String[]{r.id, r.finishCount + "", r.maxStars + "", r.totalStars + ""});
    }

    private void dumpInstancesData(PrintWriter writer) {
        if (instanceStateById.isEmpty()) {
            writer.println("No data about episode instances.");
            return;
        }
        EpisodeInstanceDao episodeDao = EpisodeInstanceDao.getInstance();
        Set<String> episodeIds = instanceStateById.keySet();
        List<String[]> table = new ArrayList<>();
        String[] header = new String[]{"ID", "slug", "state", "maxStars"};
        for (String episodeId : episodeIds) {
            EpisodeInstanceState state = instanceStateById.get(episodeId);
            int maxStars = DataUtils.mapGetInt(maxStarsByInstanceId, episodeId, 0);
            // The slug may be null when the instance DAO has no slug for this id, and it is passed
            // to the table as is.
            String slug = episodeDao.getSlugByInstanceId(episodeId);
            String[] row = new String[4];
            row[0] = episodeId;
            row[1] = slug;
            row[2] = state.name();
            row[3] = maxStars + "";
            table.add(row);
        }
        DumpingUtils.printTable(writer, header, table);
    }
}
