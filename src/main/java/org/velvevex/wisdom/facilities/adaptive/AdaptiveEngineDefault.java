/*
 * Chooses which slugs a learner gets: a first deck through suggestInitialSlugs, and then one slug
 * at a time through suggestNextSlug. Preparation builds suggestedOrder from the registry and hands
 * it to the policy. First-time preparation also queues the grade's review slugs in suggestOnce.
 * Each next-slug request computes one weighted score and runs a fixed chain of examine steps over
 * a shared ExaminationState. Each step returns at once after an earlier step concluded, and some
 * steps move the state's current level index first. selectAndApply stores any level move and the
 * in-a-row counters, and every decision is traced into traceMessages, which dumpState prints.
 */
package org.velvevex.wisdom.facilities.adaptive;

import android.content.Context;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiPredicate;

import org.velvevex.wisdom.data.adaptive.AdaptiveStateDao;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.facilities.FacilityConfig;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.adaptive.monitoring.AdaptiveMonitoringDisplayFacade;
import org.velvevex.wisdom.facilities.adaptive.monitoring.AdaptiveMonitoringInfo;
import org.velvevex.wisdom.facilities.adaptive.policy.AdaptivePolicy;
import org.velvevex.wisdom.facilities.adaptive.policy.AdaptivePolicyConfig;
import org.velvevex.wisdom.facilities.adaptive.policy.AdaptivePolicyDefault;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.Grades;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.updates.DataUpdatesManager;
import org.velvevex.wisdom.utils.CollectionUtils;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DumpingUtils;
import org.velvevex.wisdom.utils.FileUtils;
import org.velvevex.wisdom.utils.IntRange;
import org.velvevex.wisdom.utils.ItemWithValue;
import org.velvevex.wisdom.utils.JsonResolving;
import org.velvevex.wisdom.utils.MathUtils;
import org.velvevex.wisdom.utils.RandomUtils;
import org.velvevex.wisdom.utils.Resolving;
import org.velvevex.wisdom.utils.SortingUtils;

/**
 * Implements {@link AdaptiveEngine}
 * <br>
 * {@link #reset()} clears the preparation, so the engine is prepared again before its next use.
 */
public class AdaptiveEngineDefault extends WisdomFacility implements AdaptiveEngine {

    /**
     * Optional; while it is null, monitor() returns without doing anything.
     */
    private AdaptiveMonitoringDisplayFacade monitoringDisplay;

    /**
     * Level indices, both the one stored in AdaptiveStateDao and the ones in ExaminationState, are
     * positions in this list, so every index lookup depends on it being prepared first.
     */
    private List<String> suggestedOrder = new ArrayList<>();
    /**
     * Read by setupAdaptivePolicy and used directly by the examine steps and allowSlug for
     * thresholds and step counts, so it must always be replaced together with policy.
     */
    private AdaptivePolicyConfig policyConfig;
    private AdaptivePolicy policy;


    //if initialized for a grade the index of the grade
    private int preparedForGrade = -1;

    /**
     * Starts with a default AdaptiveEngineConfig; the JSON-resolved one comes from
     * resolveConfiguration.
     */
    public AdaptiveEngineDefault(Context context) {
        super("AdaptiveEngine", context, new AdaptiveEngineConfig());
    }

    @Override
    public void setMonitoringDisplay(AdaptiveMonitoringDisplayFacade monitoringDisplay) {
        this.monitoringDisplay = monitoringDisplay;
    }



    /**
     * With preparedForGrade back at -1, the next suggestInitialSlugs or suggestNextSlug call
     * prepares for grade G1 by itself. suggestOnce is left as it is.
     */
    @Override
    public void reset() {
        preparedForGrade = -1;
        suggestedOrder.clear();
    }

    @Override
    protected FacilityConfig resolveConfiguration(JsonObject configJson) {
        // When the key is absent, true is passed as the fallback, so only downloaded episodes are
        // assigned unless the config says otherwise.
        AdaptiveEngineConfig config = new AdaptiveEngineConfig();
        config.assignOnlyDownloadedEpisodes =
                JsonResolving.resolveBoolean(configJson,
                        "assignOnlyDownloadedEpisodes", true);

        return config;
    }

    @Override
    protected void doInitialize() {
        // Runs before any grade preparation, so the policy first receives the initial empty order
        // and gets the real one in basicPreparations.
        setupAdaptivePolicy();
    }


    @Override
    public void setupAdaptivePolicy() {
        this.policyConfig = readAdaptivePolicyConfig();
        this.policy = new AdaptivePolicyDefault(policyConfig);
        // A policy set up again (a new config from maintenance) indexes the same order.
        this.policy.setOrder(suggestedOrder);
    }

    /**
     * Looks in the config data folder first, then in the content data copy, copying that one from
     * the assets when it is missing.
     */
    private AdaptivePolicyConfig readAdaptivePolicyConfig() {
        FileSystemManager fileMgr = FileSystemManager.getInstance();

        File configFolder = fileMgr.ensureDataFolder("config");
        File configFile = new File(configFolder, "AdaptivePolicyConfig.json");
        // Without a copy under config, the data copy under the content path is read; when it is
        // missing, the asset is copied there first. A missing or unreadable file yields default
        // settings.
        if (!configFile.exists()) {
            // The outcome of the copy is not used directly; the getDataFile lookup that follows
            // decides whether a file is now present.
            if (fileMgr.getDataFile("content/episodes/AdaptivePolicyConfig.json") == null) {
                fileMgr.copyFileFromAssetsOrFalse("content/episodes/AdaptivePolicyConfig.json",
                        "content/episodes/AdaptivePolicyConfig.json");
            }
            configFile = fileMgr.getDataFile("content/episodes/AdaptivePolicyConfig.json");
        }

        if (configFile == null) {
            Debug.error("ADAPTIVE", "Failed find/copy configuration");
            return new AdaptivePolicyConfig();
        }

        // A file that cannot be parsed gives null here and falls back to default settings, the
        // same as a missing file.
        AdaptivePolicyConfig config = FileUtils.readJsonOrNull(configFile, AdaptivePolicyConfig.class);
        return config == null ? new AdaptivePolicyConfig() : config;
    }


    /**
     * Starts a learner from scratch: the level index becomes the first slug of the grade's range,
     * and both in-a-row counters are zeroed.
     */
    @Override
    public void prepareForFirstTimeUse(String grade) {
        basicPreparations(grade, true);

        int levelIndex = resolveLevelFromGrade(grade);

        AdaptiveStateDao adaptiveDao = AdaptiveStateDao.getInstance();
        adaptiveDao.setLevelIndex(levelIndex);
        adaptiveDao.setAdvancedInARow(0);
        adaptiveDao.setRetreatedInARow(0);
    }

    /**
     * Returns the start of the grade's slug range, or 0 when the registry has no range for the
     * grade.
     */
    private int resolveLevelFromGrade(String grade) {
        EpisodeRegistry registry = EpisodeRegistry.getInstance();
        IntRange range = registry.getSlugRangeForGrade(grade);
        if (range == null) {
            return 0;
        }
        return range.from;
    }

    /**
     * Keeps the stored level index and resets only the in-a-row counters. Because firstTime is
     * false, suggestOnce is not refilled and keeps whatever is still queued.
     */
    @Override
    public void prepareForContinuedUse(String grade) {
        basicPreparations(grade, false);

        AdaptiveStateDao adaptiveDao = AdaptiveStateDao.getInstance();
        int levelIndex = adaptiveDao.getLevelIndex();
        // A stored 0 is treated like an unset value, so a learner stored at index 0 is placed at
        // the start of the grade's range again.
        if (levelIndex <=0 ) {
            levelIndex = resolveLevelFromGrade(grade);
            adaptiveDao.setLevelIndex(levelIndex);
        }
        Debug.info("ADAPTIVE", "initial level " + levelIndex);
        adaptiveDao.setAdvancedInARow(0);
        adaptiveDao.setRetreatedInARow(0);
    }



    /**
     * Shared by both prepare methods. It rebuilds suggestedOrder, fills suggestOnce only on first
     * use, records the grade index that marks the engine as prepared, and passes the order to the
     * policy.
     */
    private void basicPreparations(String grade, boolean firstTime) {
        EpisodeRegistry registry = EpisodeRegistry.getInstance();

        List<String> order = registry.getAllSlugNames();
        // A fresh copy of the registry order without the slugs of negative readiness (the envelope
        // pages), which are never assigned. The policy gets this same list object, so both index
        // the same slugs.
        suggestedOrder = new ArrayList<>(order);
        suggestedOrder.removeIf(slug -> registry.getSlugMetaData(slug).readiness < 0);

        if (firstTime) {
            //only for first time, queue the review slugs of the grade to be suggested once
            List<String> firstTimeReview = registry.getReviewSlugs(grade);
            // A grade without review slugs leaves suggestOnce null; both consumers check for null
            // before using it.
            suggestOnce = firstTimeReview == null ? null : new ArrayDeque<>(firstTimeReview);
        } 

        preparedForGrade = Grades.getGradeIndexByName(grade);
        policy.setOrder(suggestedOrder);
    }

    /**
     * A FIFO queue of review slugs shared by suggestInitialSlugs and
     * examineSuggestFromReviewEpisodes. Each slug is removed as soon as it is looked at, so a slug
     * rejected by allowSlug is dropped rather than kept for later.
     */
    private Queue<String> suggestOnce;

    /**
     * This function will be called by the facility client in case it requires AdaptiveEngine to make the selection of
     * what slugs to include in a new deck.
     * <br>
     * This implementation is pretty simple: <br>
     * - First take the slugs queued to be suggested once (review slugs).
     * - Then fill the rest in suggested order starting from the current level index, skipping slugs without an
     * episode, slugs whose episode is not downloaded (if so configured) and slugs already taken. <br>
     *
     *
     * @param n the number of slugs to include in the deck
     * @return the list of slugs to include
     */
    @Override
    public List<String> suggestInitialSlugs(int n) {
        // The same guard as in suggestNextSlug, but here it uses first-time preparation, which
        // also queues the G1 review slugs and resets the stored level.
        if (preparedForGrade < 0) {
            Debug.error("ADAPTIVE","AdaptiveEngine called to suggestInitialSlugs, but it was not prepared for any grade. Preparing for grade G1.");
            prepareForFirstTimeUse("G1");
        }

        // n is counted down while review slugs are taken, so the original count is kept here as
        // the stopping size for the second phase.
        int requested = n;

        EpisodeRegistry registry = EpisodeRegistry.getInstance();

        AdaptiveEngineConfig config = (AdaptiveEngineConfig) getConfig();
        boolean assignOnlyDownloaded = config.assignOnlyDownloadedEpisodes;
        DownloadDao downloadDao = DownloadDao.getInstance();

        List<String> result = new ArrayList<>();

        Set<String> taken = new HashSet<>();

        // The second phase starts at the stored level, so slugs before it are never part of the
        // initial deck.
        int levelIndex = AdaptiveStateDao.getInstance().getLevelIndex();

        if (suggestOnce != null && !suggestOnce.isEmpty()) {
            // Review slugs are checked with allowSlug and no avoid set. Rejected slugs are still
            // removed from the queue, and the loop stops at n slugs even if more remain queued.
            while (n > 0 && !suggestOnce.isEmpty()) {
                String slug = suggestOnce.remove();
                if (!allowSlug(slug, null)) continue;
                result.add(slug);
                taken.add(slug);
                --n;
            }
        }

        if (n > 0) {
            // Fills the rest in order from the level index. Here slugs are filtered only by having
            // an episode, the download check and duplicates, not by allowSlug. Example: n 5 with 2
            // review slugs taken adds order slugs until the result holds 5 slugs.
            for (int i = levelIndex; i < suggestedOrder.size(); ++i) {
                String slug = suggestedOrder.get(i);
                String episode = registry.getEpisodeNameBySlug(slug);
                if (episode == null) continue;
                if (assignOnlyDownloaded && !downloadDao.isFullyDownloaded(episode)) continue;
                if (taken.contains(slug)) continue;

                result.add(slug);
                taken.add(slug);
                // When the list ends first, the deck is shorter than requested. With n at 0 or
                // below both phases are skipped and the list is empty.
                if (result.size() >= requested) break;
            }

        }

        return result;
    }

    /**
     * A "state machine" class to control and trace the selection process
     * <br>
     * The state of the selection process is kept in its own object, and the code for each "step"
     * gets an instance of the object as parameter. <br>
     * <br>
     */
    public static class ExaminationState {

        /**
         * The value of the generalStudentScore combined with recency
         */
        private final float weightedScore;

        /**
         * If the selection concluded, the 0 or positive index of the slug selected, -1 otherwise
         */
        private int selectedIndex;

        /**
         * The level index as it was before starting the selection process
         */
        private final int originalLevelIndex;

        /**
         * The current level index. It is updated as conditions which modify the range or the lower level are met.
         */
        private int currentLevelIndex;

        /**
         * How many advancements since last did not advanced
         */
        private final int advancementsInARow;
        /**
         * How many retreats since last did not retreat
         */
        private final int retreatsInARow;

        /**
         * Set by steps that found their conditions not met; applyLevelIndexChangeIfAny then zeroes
         * the matching stored counter, even when a later step concludes.
         */
        private boolean resetAdvancements;
        private boolean resetRetreats;

        /**
         * Names the step running at the moment; it appears only in trace messages.
         */
        private String majorStepName;

        /**
         * selectedIndex starts at -1, so isConclusive is false until some step calls conclude.
         */
        public ExaminationState(float weightedScore, int levelIndex, int advancementsInARow, int retreatsInARow) {
            this.weightedScore = weightedScore;
            this.selectedIndex = -1;
            this.originalLevelIndex = levelIndex;
            this.currentLevelIndex = levelIndex;
            this.advancementsInARow = advancementsInARow;
            this.retreatsInARow = retreatsInARow;

            this.resetAdvancements = false;
            this.resetRetreats = false;
        }

        public void setMajorStep(String major) {
            this.majorStepName = major;
        }

        /**
         * @return weighted score for the whole status that was considered
         */
        public float getWeightedScore() {
            return weightedScore;
        }

        /**
         * Any index of 0 or more makes the state conclusive, and examineStep then stops every
         * later step.
         */
        public void conclude(int index) {
            this.selectedIndex = index;
        }

        public boolean isConclusive() {
            return selectedIndex >= 0;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        /**
         * Stores the index unchecked; clamping is done by updateRange and updateRangeTo before
         * calling this.
         */
        public int setCurrentLevelIndex(int index) {
            this.currentLevelIndex = index;
            return index;
        }

        /**
         * Occurs because range was updated during the course of examination
         */
        public boolean hasLevelIndexChanged() {
            return currentLevelIndex != originalLevelIndex;
        }
        public int getCurrentLevelIndex() {
            return currentLevelIndex;
        }

        /**
         * Negative for a retreat: an original index of 40 and a current index of 37 give -3.
         */
        public int getAdvancedBy() {
            return currentLevelIndex - originalLevelIndex;
        }

        public int getAdvancementsInARow() {
            return advancementsInARow;
        }

        public int getRetreatsInARow() {
            return retreatsInARow;
        }

        public void markResetAdvancements() {
            resetAdvancements = true;
        }
        public void markResetRetreats() {
            resetRetreats = true;
        }

        public boolean shouldResetAdvancements() {
            return resetAdvancements;
        }

        public boolean shouldResetRetreats() {
            return resetRetreats;
        }
    }


    /**
     * Selection runs in this order: review slugs first, then the examine steps in a fixed
     * sequence, then the fallback. The first step to conclude decides the slug.
     */
    @Override
    public String suggestNextSlug(Set<String> avoidSlugs, boolean force) {
        if (preparedForGrade < 0) {
            Debug.error("ADAPTIVE","AdaptiveEngine requestedNextSlug but wasn't prepared before, preparing it for G1");
            // Uses continued-use preparation, which keeps the stored level index and does not
            // queue review slugs.
            prepareForContinuedUse("G1");
        }

        AdaptiveStateDao adaptiveDao = AdaptiveStateDao.getInstance();

        // Cleared on each call, so dumpState shows the log of the latest selection only.
        traceMessages.clear();
        int levelIndex = adaptiveDao.getLevelIndex();
        // The stored level index must lie within suggestedOrder; the slug read here serves only
        // the trace heading.
        String selected = suggestedOrder.get(levelIndex);
        trace("========== Suggesting Next Slug after " + selected + " ============");

        float weightedScore = computeGeneralScoreForHead();
        trace("suggestNext score: " + String.format("%.3f", weightedScore));
        ExaminationState state = new ExaminationState(
                weightedScore,
                levelIndex,
                adaptiveDao.getAdvancedInARow(),
                adaptiveDao.getRetreatedInARow()
        );
        // Review slugs are offered only above a score of 50. A review selection returns before
        // selectAndApply, so no level change or counter reset is stored for it.
        String result = weightedScore > 50 ? examineSuggestFromReviewEpisodes(avoidSlugs) : null;
        if (result != null) {
            //a review slug has been selected
            monitor(state);
            return result;
        }

        // Steps that do not conclude can still move the state's current level, and later steps
        // then search around the moved index, so reordering these calls changes which windows are
        // searched.
        examineGivingSpecialChallenge(state, avoidSlugs);
        examineUserDoingExceptionallyWell(state, avoidSlugs);
        examineUserIsStruggling(state, avoidSlugs);
        examinePracticeEpisodes(state, avoidSlugs);
        examineUserDoingFine(state, avoidSlugs);
        examineUnplayedEpisodes(state, avoidSlugs);
        examineEpisodesThatWereDifficult(state, avoidSlugs);
        examineUserDoingSoSo(state, avoidSlugs);

        suggestSlugIfNothingElseMatches(state, avoidSlugs);

        return selectAndApply(state);
    }

    /**
     * Removes queued slugs until one passes allowSlug with the caller's avoid set. It returns null
     * when the queue runs out.
     */
    private String examineSuggestFromReviewEpisodes(Set<String> avoidSlugs) {
        if (suggestOnce == null || suggestOnce.isEmpty()) return null;

        while (!suggestOnce.isEmpty()) {
            String slug = suggestOnce.remove();
            if (!allowSlug(slug, avoidSlugs)) continue;

            trace("suggested " + slug + " from suggestOnce");

            return slug;
        }

        return null;
    }

    /**
     * Advances only when the score exceeds minScoreForMoveAhead, more than three activities were
     * started, and the last 1, 3 and 5 averages reach 100, 93 and 92.
     */
    private void examineUserDoingExceptionallyWell(ExaminationState state, Set<String> avoidSlugs) {
        if (!examineStep(state, "UserDoingExceptionallyWell")) return;

        float score = state.getWeightedScore();

        float minScoreForMoveAhead = policyConfig.minScoreForMoveAhead;
        EpisodeProgressDao episodeProgressDao=  EpisodeProgressDao.getInstance();
        int startCountForScope = episodeProgressDao.getStartCountForScope("AllEpisodes");
        float lastScore = episodeProgressDao.getLastNAverage(1 ,75, 65);;
        float last3Score = episodeProgressDao.getLastNAverage(3 ,75, 65);
        float last5Score = episodeProgressDao.getLastNAverage(5 ,75, 65);;

        if (stepIrrelevantIfAnyHold(state
                , score <= minScoreForMoveAhead, "Score <= " + minScoreForMoveAhead
                , startCountForScope <= 3, "Played only " + startCountForScope + " activities"

                , lastScore < 100, "Last score " + lastScore + " and should be 100"
                , last3Score < 93, "Last 3 average " + last3Score + " < 93"
                , last5Score < 92, "Last 5 average " + last5Score + " < 92"
        )) {
            // Any failed condition marks the advancement counter for reset, which selectAndApply
            // stores whichever step concludes.
            state.markResetAdvancements();
            return;
        }


        //determine how much to advance
        int aheadBy = resolveByHowMuchToAdvance(state, score, minScoreForMoveAhead, 100);

        if (aheadBy > 0) {
            updateRange(state, aheadBy);
            trace("User doing exceptionally well, advancing by " + aheadBy + " to " + state.getCurrentLevelIndex());

            // First tries up to 6 slugs past the moved level. If that fails, the best fit is taken
            // from aheadBy before the moved level to 5 after it, so the window reaches back to the
            // original level.
            if (!suggestFromAhead(state, 6, avoidSlugs)) {
                //selection ahead failed, consider not too far ahead
                suggestBestInRelativeRange(state, aheadBy, 5 , 1.2f, 0.50f, avoidSlugs);
            }
        }
    }

    /**
     * Considered only when the score reaches minScoreForMoveAhead, more than three activities were
     * started, and at least five invocations passed since a special challenge was last started.
     */
    private void examineGivingSpecialChallenge(ExaminationState state, Set<String> avoidSlugs) {
        if (!examineStep(state, "GivingSpecialChallenge")) return;

        float studentScore = state.getWeightedScore();

        float minScoreForMoveAhead = policyConfig.minScoreForMoveAhead;

        EpisodeProgressDao progressDao = EpisodeProgressDao.getInstance();
        EpisodeRegistry registry = EpisodeRegistry.getInstance();

        int globalStartedSoFar = progressDao.getStartCountForScope("AllEpisodes");

        if (stepIrrelevantIfAnyHold(state,
                studentScore < minScoreForMoveAhead, "Score " + studentScore + " < " + minScoreForMoveAhead,
                globalStartedSoFar <= 3, "Played only " + globalStartedSoFar + " activities"
        )) return;

        int sinceLastStartSpecialChallenges = progressDao.getInvocationsSinceLastStartForScope("SpecialChallenges");

        if (sinceLastStartSpecialChallenges < 5) {
            return;
        }

        int specialChallengeStartCount = progressDao.getStartCountForScope("SpecialChallenges");

        trace("Considering a puzzle, play count " + specialChallengeStartCount +
                " since " + sinceLastStartSpecialChallenges + " score " + studentScore
                + " minScore: " + minScoreForMoveAhead);

        // Learners with three or fewer challenge starts keep 0.5. Example with more starts: 1.5
        // average submissions, 12 invocations since an immediate abort and 100 seconds average
        // duration pass the first two tests and land on 0.3. With 3 average submissions the base
        // stays 0.5.
        float probabilityBase = 0.5f;
        if (specialChallengeStartCount > 3) {
            int sinceLastImmediateAbort = progressDao.getInvocationsSinceLastImmediateAbortForScope("SpecialChallenges");
            float avgSubmissions = progressDao.getAverageSubmissionsForScope("SpecialChallenges");
            float avgDuration = progressDao.getAverageDurationForScope("SpecialChallenges");
            if (avgSubmissions < 1 || sinceLastImmediateAbort < 10) {
                //if student submissions are not intensive, or there is a recent abort, probability scales down
                probabilityBase = 0.1f;
            } else if (avgDuration < 60) {
                probabilityBase = 0.2f;
            } else {
                if (!(avgSubmissions > 2) && !(avgDuration > 240)) {
                    probabilityBase = 0.3f;
                }
            }
        }

        // Random: even when every condition holds, the search below runs only with the chosen
        // probability.
        boolean selected = toss(probabilityBase, "Consider a puzzle", "look for puzzle", "skip");

        if (!selected) return;

        //try to find an unfinished puzzle nearby
        int puzzleIndex = findFirstCandidateByCondition(state, 25, 10,
                (index, slugName) -> {

                    SlugMetaData metaData = registry.getSlugMetaData(slugName);
                    if (!AdaptiveHelper.isSpecialChallenge(metaData)) return false;

                    int playCount = progressDao.getFinishCountForScope(slugName);
                    return playCount == 0;
                });

        if (puzzleIndex >= 0) {
            String slugName = suggestedOrder.get(puzzleIndex);
            trace("Found a puzzle " + slugName);
            concludeExamination(state, puzzleIndex);
        } else {
            trace("Didn't found a puzzle");
        }
    }

    /**
     * Retreats only when the score is below maxScoreForMoveBack and the last 1, 3 and 5 averages
     * are below 75, 70 and 65. Otherwise the retreat counter is marked for reset.
     */
    private void examineUserIsStruggling(ExaminationState state, Set<String> avoidSlugs) {
        if (!examineStep(state, "UserIsStruggling")) return;

        float score = state.getWeightedScore();
        float maxScoreForMoveBack = policyConfig.maxScoreForMoveBack;
        EpisodeProgressDao episodeProgressDao=  EpisodeProgressDao.getInstance();
        float lastScore = episodeProgressDao.getLastNAverage(1 ,75, 65);;
        float last3Score = episodeProgressDao.getLastNAverage(3 ,75, 65);
        float last5Score = episodeProgressDao.getLastNAverage(5 ,75, 65);;

        //step not relevant if score is too high or any of the last recent average scores are not bad
        if (stepIrrelevantIfAnyHold(state
                , score >= maxScoreForMoveBack, "Score " + score + " >= " + maxScoreForMoveBack
                , lastScore >= 75, "Last score " + lastScore + " >= 80"
                , last3Score >= 70, "Last 3 average " + last3Score
                , last5Score >= 65, "Last 5 average " + last5Score
        )) {
            state.markResetRetreats();
            return;
        }

        // At index 0 there is nothing to retreat to, so the best fit from the level up to 20 ahead
        // is taken, with a score weight of 0.
        if (state.currentLevelIndex <= 0) {
            //gently find around a selection nearby
            trace("User is struggling, but reached base level");
            suggestBestInRelativeRange(state,0,20, 0.00f, 1.50f, avoidSlugs);
            return;
        }

        // A lower bound of 30 means scores at or below 30 retreat by the full step count.
        int moveBackBy = resolveByHowMuchToRetreat(state, score, 30, maxScoreForMoveBack);

        trace("User is struggling, moving back " + moveBackBy + " steps, and examining episodes around");
        // The negative move is clamped at 0 by updateRange, so the stored level never goes below
        // the list start.
        updateRange(state, -moveBackBy);

        // Searches from 15 before to 4 after the lowered level.
        suggestBestInRelativeRange(state,15,4, 0.50f, 1.50f, avoidSlugs);
    }

    /**
     * Offers an extra practice episode at most once every five invocations, and then only in a
     * quarter of the cases.
     */
    private void examinePracticeEpisodes(ExaminationState state, Set<String> avoidSlugs) {
        if (!examineStep(state, "PracticeEpisodes")) return;

        EpisodeProgressDao progressDao = EpisodeProgressDao.getInstance();
        EpisodeRegistry registry = EpisodeRegistry.getInstance();

        int sincePractice = progressDao.getInvocationsSinceLastStartForScope("ExtraPractice");
        if (sincePractice < 5) {
            return;
        }

        if (toss(0.75, "Skip practice episode", "skip", "look for practice")) {
            return;
        }

        // Scans from 40 before up to the current level itself. A max of -1 means no limit, so all
        // matching indices are collected.
        List<Integer> candidates = findAllCandidatesByCondition(state, 40, 0,
                (index, slugName) -> {
                    int startCount = progressDao.getStartCountForScope(slugName);
                    SlugMetaData metaData = registry.getSlugMetaData(slugName);
                    return startCount <= 4 && AdaptiveHelper.isExtraPracticeEpisode(metaData);
                }, null, -1);

        // Picks the candidate whose slug was started the fewest invocations ago. An empty
        // candidate list gives -1, and the step ends without a choice.
        int selected = candidates.stream()
                .min(Comparator.comparingInt(o -> progressDao.getInvocationsSinceLastStartForScope(suggestedOrder.get(o))))
                .orElse(-1);

        if (selected < 0) {
            return;
        }

        concludeExamination(state, selected);
    }


    /**
     * Handles scores of 65 and above that no earlier step concluded on. It leans toward moving
     * ahead, with less spread for new learners.
     */
    private void examineUserDoingFine(ExaminationState state, Set<String> avoidSlugs) {
        if (!examineStep(state, "UserDoingFine")) return;

        EpisodeProgressDao progressDao =  EpisodeProgressDao.getInstance();

        float score = state.getWeightedScore();

        //what has student played so far
        int globalStartCount = progressDao.getStartCountForScope("AllEpisodes");


        if (score < 65) {
            stepIrrelevant(state, "Score < 65");
            return;
        }

        // Learners with five or fewer starts try the next 3 slugs ahead before any random decision
        // is made.
        if (globalStartCount <= 5 && suggestFromAhead(state, 3, avoidSlugs)) {
            return;
        }

        double probabilityToMoveAhead = MathUtils.pickByRangeFromTop(score,
                new double[]{90, 85, 80, 75, 70},
                new double[]{0.90, 0.80, 0.70, 0.60, 0.40},
                0);

        // Early learners get the probability raised by half, so 0.60 becomes 0.90.
        if (globalStartCount <= 8) {
            probabilityToMoveAhead += probabilityToMoveAhead * 0.50;
        }


        // Used below as the number of slugs to look back from the level, with 3 slugs ahead.
        int considerMoveAhead = (int) MathUtils.pickByRangeFromTop(score,
                new double[]{90, 85, 80, 75, 70},
                new double[]{10, 10, 10, 20, 30},
                10);

        //add some variability, 40% of the time consider 5 more
        if (RandomUtils.toss(0.4)) {
            considerMoveAhead += 5;
        }

        // When the advance succeeds, suggestFromAhead may already have moved the level. Both
        // failure paths fall back to the same backward-leaning search.
        if (toss(probabilityToMoveAhead, "Consider advance when doing fine", "advance", "skip")) {
            if (suggestFromAhead(state, 3, avoidSlugs)) {
                return;
            } else {
                trace("Failed to find episodes near ahead, consider a bit behind "  + considerMoveAhead);
                suggestBestInRelativeRange(state, considerMoveAhead, 3, 1,1, avoidSlugs);
            }
        } else {
            trace("Failed to find episodes near ahead, consider a bit behind "  + considerMoveAhead);
            suggestBestInRelativeRange(state, considerMoveAhead, 3, 1,1, avoidSlugs);
        }
    }

    /**
     * Runs only when every earlier step left the state inconclusive, and searches mostly behind
     * the current level.
     */
    private void examineUserDoingSoSo(ExaminationState state, Set<String> avoidSlugs) {
        if (!examineStep(state, "UserUserDoingSoSo")) return;

        if (state.currentLevelIndex <= 0) {
            //gently find around a selection nearby
            trace("User is doing so so, but reached base level");
            // At the base level the window runs from the level to 25 ahead.
            suggestBestInRelativeRange(state,0,25, 0.00f, 1.50f, avoidSlugs);
            return;
        }

        trace("Examine episodes further back");

        //try to find episodes further back
        suggestBestInRelativeRange(state,40,5, 0.80f, 1.50f, avoidSlugs);
    }


    private void examineUnplayedEpisodes(ExaminationState state, Set<String> avoidSlugs) {
        if (state.isConclusive()) return;


    }


    private void examineEpisodesThatWereDifficult(ExaminationState state, Set<String> avoidSlugs) {
        if (state.isConclusive()) return;


    }




    /**
     * Last resort: takes the slug right after the level if allowed, else the first allowed slug
     * from 30 before to 30 after. If none passes, the state stays inconclusive and selectAndApply
     * returns null.
     */
    private void suggestSlugIfNothingElseMatches(ExaminationState state, Set<String> avoidSlugs) {
        if (state.isConclusive()) return;

        //try first most immediate
        String result = CollectionUtils.getOrNull(suggestedOrder, state.currentLevelIndex + 1);
        if (result != null && allowSlug(result, avoidSlugs)) {
            concludeExamination(state, state.currentLevelIndex + 1);
            return;
        }

        //try anywhere nearby, from the lowest index up
        int startFrom = Math.max(0, state.currentLevelIndex - 30);

        int endAt = Math.min(suggestedOrder.size() - 1, state.currentLevelIndex + 30);

        for (int i = startFrom; i <= endAt; ++i) {
            result = suggestedOrder.get(i);
            if (!allowSlug(result, avoidSlugs)) continue;

            concludeExamination(state, i);
            return;
        }
    }

    /**
     * Shows the weighted score and the level index as stored in AdaptiveStateDao at the time of
     * the call.
     */
    private void monitor(ExaminationState state) {
        if (monitoringDisplay == null) {
            return;
        }

        AdaptiveStateDao adaptiveDao = AdaptiveStateDao.getInstance();
        AdaptiveMonitoringInfo info = new AdaptiveMonitoringInfo();
        info.studentGeneralScore = state.weightedScore;
        info.levelIndex = adaptiveDao.getLevelIndex();

        monitoringDisplay.displayInfo(info);
    }

    /**
     * Scores every slug in the clamped window from before to after the current level with
     * policy.evaluate and concludes on the top-ranked one. Only avoidSlugs is checked here, not
     * allowSlug. Example: origin 3 with 15 before and 4 after gives 0 to 7.
     */
    private void suggestBestInRelativeRange(ExaminationState state, int before, int after, float scoreWeight, float distancePenalty, Set<String> avoidSlugs) {
        int origin = state.getCurrentLevelIndex();

        List<String> order = this.suggestedOrder;
        int min = Math.max(0, origin - before);
        int max = Math.min(order.size() - 1, origin + after);

        trace("Attempt to select best in range " + min + " - " + max);

        List<ItemWithValue<Integer, Float>> possible = new ArrayList<>();

        Set<Integer> skipped = new HashSet<>();

        float weightedScore = state.getWeightedScore();

        for (int i = min; i <= max; ++i) {
            String slugName = order.get(i);
            if (avoidSlugs != null && avoidSlugs.contains(slugName)) {
                skipped.add(i);
                continue;
            }

            float fit = policy.evaluate(i, origin, weightedScore, scoreWeight, distancePenalty);
            possible.add(new ItemWithValue(i, fit));
        }

        // Happens when the window is empty or every slug in it is avoided; the step ends
        // inconclusive and later steps still run.
        if (possible.isEmpty()) {
            failedStep(state, "No options to choose from");
            return;
        }

        logOptionsToSelectFrom(min, max, skipped);

        // Sorted so that the first item is the one taken as best, as the logging of best options
        // below relies on.
        SortingUtils.sortItemsByFloat(possible, false);

        logSelectionOptions(possible, "Best options", 10);

        //select the first option
        ItemWithValue<Integer, Float> selected = possible.get(0);

        concludeExamination(state, selected.item);
    }

    /**
     * Resolves by how many steps to advance, proportional to where the score lies between the bounds
     * @param state the examination state providing the advancements in a row
     * @param score the weighted score of the student
     * @param lower the score that is on the verge of loss of adaptive advancements completely
     * @param upper The score that merits the highest advancement
     * @return the number of steps to advance
     */
    private int resolveByHowMuchToAdvance(ExaminationState state, float score, float lower, float upper) {
        // The full step count is chosen from policyConfig.moveAheadSteps according to how many
        // advancements came in a row. It is then scaled by where the score sits between the
        // bounds, rounding up.
        int advanceCompletelyBy = Resolving.valueByBin(state.getAdvancementsInARow(), 1, policyConfig.moveAheadSteps);

        // Example: with lower 80, upper 100, score 95 and a full count of 4, p is 0.75 and the
        // result is ceil(3.0) = 3. The caller requires the score to exceed lower, so p is above 0
        // and any positive full count yields at least 1.
        double p = (double) (score - lower)/(upper - lower);
        return (int) Math.ceil(p * advanceCompletelyBy);
    }

    private int resolveByHowMuchToRetreat(ExaminationState state, float score, float lower, float upper) {
        int retreatCompletelyBy = Resolving.valueByBin(state.getRetreatsInARow(), 1, policyConfig.moveBackSteps);

        // p is clamped to 0.5..1, so a retreat is never less than half the full count. Example:
        // upper 50, lower 30 and score 45 give 0.25, raised to 0.5, which is 2 steps of 4; a score
        // of 20 gives 1.5, capped to 1.0, which is 4 steps.
        double p = (double) (upper - score)/(upper - lower);
        p = MathUtils.fitToRange(p, 0.5, 1.0);
        return (int) Math.ceil(p * retreatCompletelyBy);
    }

    /**
     * Blends the long-term average (weight 0.6), recent play (0.2) and general proficiency (0.2).
     * Example: a long-term average of 4.0 times 20 is 80, recency is 70 and proficiency 0.5 times
     * 100 is 50, which gives 48 + 14 + 10 = 72.
     */
    private float computeGeneralScoreForHead() {
        EpisodeProgressDao progressDao= EpisodeProgressDao.getInstance();
        float recencyWeight = 0.20f;
        float generalWeight = 0.20f;
        float longTermWeight = 0.60f;

        //get score of recent activities
        float recency = progressDao.getRecentPlayScore(70, true, 65, 4);

        //general proficiency of the student
        float general = progressDao.getGeneralProficiencyHead() * 100;

        //get the adjusted average of all episodes so far
        float longTerm = progressDao.getAdjustedAverageForScope("AllEpisodes") * 20;

        int startCount = progressDao.getRecentPlayCount();


        // Fewer than 4 recent plays makes the long-term value alone the score, with no blending.
        if (startCount < 4) {
            //avoid using recency score if the student hasn't played too many activities so far
            float student = longTerm;
            return student;
        }

        float student = longTermWeight * longTerm + recencyWeight * recency + generalWeight * general;

        return student;
    }




    /**
     * Looks at the slugs after the current level. While every slug seen so far was played well,
     * each one moves the level up by one and widens the window by one slug, up to the list end.
     * Example: origin 10 with maxAhead 3 scans 11 to 14. If 11 and 12 were played well, the level
     * becomes 12 and the scan reaches 16.
     */
    private boolean suggestFromAhead(ExaminationState state, int maxAhead, Set<String> avoidSlugs) {
        int origin = state.getCurrentLevelIndex();

        EpisodeProgressDao progressDao = EpisodeProgressDao.getInstance();

        List<String> order = this.suggestedOrder;
        int min = Math.max(0, origin + 1);
        int max = Math.min(order.size() - 1, min + maxAhead);
        trace("Attempt to choose from ahead " + min + " - " + max);


        boolean allPreviousWellDone = true;
        for (int i = min; i <= max; ++i) {
            String slugName = order.get(i);
            int sinceStart = progressDao.getInvocationsSinceLastStartForScope(slugName);
            //played well recently or on average
            boolean wellPlayed = progressDao.getRecentStarsForScope(slugName) >= 4
                    || progressDao.getAverageStarsForScope(slugName) >= 3.50;

            int sinceAbort = progressDao.getInvocationsSinceLastAbortForScope(slugName);


            trace("considering " + i + " " + slugName + " while looking ahead");

            // A slug not played well is chosen only if allowed, started more than 3 invocations
            // ago and aborted more than 6 ago. The level then jumps to it, which counts as an
            // advancement when applied.
            if (!wellPlayed) {
                if (allowSlug(slugName, avoidSlugs)
                        && sinceStart > 3
                        && sinceAbort > 6) {
                    updateRangeTo(state, i);
                    return concludeExamination(state, i);
                } else {
                    trace("considering " + i + " " + slugName + " while looking ahead, not allowed to choose it " +
                            " sinceLast " + sinceStart + " sinceAborted " + sinceAbort);
                    // After one rejected slug, later well-played slugs no longer move the level.
                    allPreviousWellDone = false;
                }
            } else {
                trace("considering " + i + " " + slugName + " while looking ahead, already did it well");
                //skip activities played well
                if (allPreviousWellDone) {
                    updateRange(state, 1);
                    if (max < order.size() - 1) ++max;
                }
            }
        }

        trace("Failed to select from ahead");

        return false;
    }

    /**
     * Passing max 1 stops the scan at the first match, so the result is the lowest matching index
     * in the window, or -1.
     */
    private int findFirstCandidateByCondition(ExaminationState state, int before, int after, BiPredicate<Integer, String> condition) {
        List<Integer> candidates = findAllCandidatesByCondition(state, before, after, condition, null, 1);
        if (candidates.isEmpty()) return -1;
        return candidates.get(0);
    }

    private int findBestCandidateByCondition(ExaminationState state, int before, int after, float scoreWeight, float distancePenalty, BiPredicate<Integer, String> condition) {
        List<Integer> candidates = findAllCandidatesByCondition(state, before, after, condition, null, 1);

        float score = state.getWeightedScore();
        int origin = state.getCurrentLevelIndex();

        return candidates.stream()
                .max(Comparator.comparingDouble(o -> policy.evaluate(o, origin, score, scoreWeight, distancePenalty)))
                .orElse(-1);

    }

    /**
     * A non-null result list is appended to. A max of 0 or below means no limit.
     */
    private List<Integer> findAllCandidatesByCondition(ExaminationState state, int before, int after, BiPredicate<Integer, String> condition, List<Integer> result, int max) {

        if (result == null) {
            result = new ArrayList<>();
        }

        int origin = state.getCurrentLevelIndex();
        List<String> order = this.suggestedOrder;
        // The window is clamped to the list. `after` counts from origin: before 25 and after 10
        // at origin 100 scan 75 to 110.
        int min = Math.max(0, origin - before);
        int max2 = Math.min(order.size() - 1, origin + after);

        for (int i = min; i <= max2; ++i) {
            String slugName = order.get(i);
            if (condition == null || condition.test(i, slugName)) {
                result.add(i);
                if (max > 0 && result.size() >= max) return result;
            }
        }

        return result;

    }


    /**
     * Returns true so that search helpers can return its result directly as their success flag.
     */
    private boolean concludeExamination(ExaminationState state, int i) {
        state.conclude(i);
        String slugName = suggestedOrder.get(i);
        trace("Concluded examination in step " + state.majorStepName + " by selecting " + slugName + " at index " + i);
        return true;
    }

    /**
     * Gate for every examine step: a concluded state skips the step, and otherwise the step name
     * is recorded for the trace.
     */
    private boolean examineStep(ExaminationState state, String stepName) {
        if (state.isConclusive()) return false;
        state.setMajorStep(stepName);
        trace("Considering " + stepName);
        return true;
    }


    private void stepIrrelevant(ExaminationState state, String reason) {
        trace("... step " + state.majorStepName + " is not relevant: " + reason);
    }

    private void failedStep(ExaminationState state, String reason) {
        trace("Failed to apply " + state.majorStepName + ": " + reason);
    }


    /**
     * Processes one set of conditions returning on the first condition that holds
     * @param conditions pairs of a condition and the reason reported in case the condition holds
     * @return true if any of the conditions hold
     */
    private boolean stepIrrelevantIfAnyHold(ExaminationState state, Object ... conditions) {
        // Conditions come in pairs of a Boolean and a reason String, so a wrong type fails the
        // cast, and a trailing unpaired element is ignored. All pairs are evaluated by the caller
        // before this runs; only the first true one is traced.
        int n = conditions.length;
        for (int i = 1; i < n; i += 2) {
            boolean value = (Boolean) conditions[i-1];
            String reason = (String) conditions[i];
            if (value) {
                stepIrrelevant(state, reason);
                return true;
            }
        }

        return false;
    }


    /**
     * Updates the range by advancing or retreating to move from the current level index by the indicated value
     * @param state the examination state to update
     * @param moveBy the number of steps to move, negative to retreat
     */
    private void updateRange(ExaminationState state, int moveBy) {
        // Clamps to the list bounds: a level at 3 moved by -5 becomes 0.
        int max = suggestedOrder.size() - 1;

        int newLevelIndex = MathUtils.fitToRange(state.getCurrentLevelIndex() + moveBy, 0, max);
        state.setCurrentLevelIndex(newLevelIndex);
        trace("Advancing range to start from " + newLevelIndex);
    }

    /**
     * Unlike updateRange, an index out of bounds is ignored instead of clamped, and moving to the
     * current index writes nothing.
     */
    private void updateRangeTo(ExaminationState state, int newLevelIndex) {
        int max = suggestedOrder.size() - 1;

        if (newLevelIndex < 0 || newLevelIndex > max) return;
        if (newLevelIndex == state.currentLevelIndex) return;

        state.setCurrentLevelIndex(newLevelIndex);
        trace("Advancing range to start from " + newLevelIndex);

    }


    /**
     * The level change is stored before the selection is checked, so a moved level is kept even
     * when no slug was selected.
     */
    private String selectAndApply(ExaminationState state) {
        applyLevelIndexChangeIfAny(state);

        List<String> order = this.suggestedOrder;
        int selectedIndex = state.getSelectedIndex();
        if (selectedIndex < 0 || selectedIndex >= order.size()) return null;
        String selected = order.get(selectedIndex);

        trace("Selected " + selected + " at index " + selectedIndex);

        monitor(state);

        return selected;
    }

    /**
     * Counts one advancement or retreat per selection, whatever the distance, and a reset mark
     * then overrides the count. Example: UserDoingExceptionallyWell fails and marks a reset, and
     * UserDoingFine then moves ahead; the stored level moves but advancedInARow becomes 0. Nothing
     * is written when the level did not move and no reset was marked.
     */
    private void applyLevelIndexChangeIfAny(ExaminationState state) {
        int advancedBy = state.getAdvancedBy();
        boolean didAdvance = advancedBy != 0;

        boolean save = false;

        AdaptiveStateDao adaptiveDao = AdaptiveStateDao.getInstance();
        DataUpdatesManager dataUpdates = DataUpdatesManager.getInstance();

        //Apply any advancement (or retreatment)
        int levelIndex = state.getCurrentLevelIndex();
        // Read again from the DAO rather than taken from the state; both come from the same stored
        // values at the start of selection.
        int advancedInARow = adaptiveDao.getAdvancedInARow();
        int retreatedInARow = adaptiveDao.getRetreatedInARow();

        if (advancedBy > 0) {
            advancedInARow++;
        } else if (advancedBy < 0) {
            retreatedInARow++;
        }

        if (state.shouldResetAdvancements()) {
            advancedInARow = 0;
            save = true;
        }

        if (state.shouldResetRetreats()) {
            retreatedInARow = 0;
            save = true;
        }

        if (save || didAdvance) {
            dataUpdates.updateAdaptiveRange(levelIndex, advancedInARow, retreatedInARow);
        }

    }

    /**
     * Indicates if the slug can be used or should be avoided for the adaptive selection process
     * @param slugName the slug to check
     * @param avoidSlugs slugs that must not be selected, may be null
     * @return true if the slug may be selected
     */
    private boolean allowSlug(String slugName, Set<String> avoidSlugs) {
        if (avoidSlugs != null && avoidSlugs.contains(slugName)) {
            Debug.info("ADAPTIVE", "AllowCheck " + slugName + " not allowed because in avoidSlugs");
            return false;
        }

        AdaptiveEngineConfig config = (AdaptiveEngineConfig) getConfig();
        AdaptivePolicyConfig policy = policyConfig;
        EpisodeRegistry registry = EpisodeRegistry.getInstance();
        SlugMetaData metaData = registry.getSlugMetaData(slugName);
        if (config.assignOnlyDownloadedEpisodes && !DownloadDao.getInstance().isFullyDownloadedBySlug(slugName)) {
            Debug.info("ADAPTIVE", "AllowCheck " + slugName + " not allowed because is not downloaded");
            return false;
        }

        // Negative readiness is also removed from suggestedOrder, but review slugs come straight
        // from the registry and are filtered here.
        if (metaData.readiness < 0) {
            Debug.info("ADAPTIVE", "AllowCheck " + slugName + " because of readiness");
            return false;
        }


        EpisodeProgressDao progressDao =  EpisodeProgressDao.getInstance();

        // With a limit of 3, a slug started 2 invocations ago is rejected and one started 3 ago is
        // allowed. A limit of 0 turns this check off.
        if (policy.neverSuggestLastNPlayedSlugs > 0) {
            int sinceLastPlayedSlug = progressDao.getInvocationsSinceLastStartForScope(slugName);
            if (sinceLastPlayedSlug < policy.neverSuggestLastNPlayedSlugs) {
                Debug.info("ADAPTIVE", "AllowCheck " + slugName + " not allowed because recently played");
                return false;
            }
        }

        String episodeName = registry.getEpisodeNameBySlug(slugName);

        if (policy.neverSuggestPreviousEpisodeUnlessIntended) {
            int sinceLastPlayed = progressDao.getInvocationsSinceLastStartForScope(episodeName);
            // An episode started in the latest invocation is blocked unless its slug metadata
            // allows consecutive variants.
            if (sinceLastPlayed < 1 && !AdaptiveHelper.allowConsecutiveVariants(metaData)) {
                Debug.info("ADAPTIVE", "AllowCheck " + slugName + " not allowed because episode recently played");
                return false;
            }
        }

        if (policy.neverSuggestEpisodeAbortedNPlaysAgo > 0) {
            int sinceLastAbort = progressDao.getInvocationsSinceLastAbortForScope(episodeName);
            // The comparison includes the limit itself: with 5, an episode aborted exactly 5 plays
            // ago is still rejected.
            if (sinceLastAbort <= policy.neverSuggestEpisodeAbortedNPlaysAgo) {
                Debug.info("ADAPTIVE", "AllowCheck " + slugName + " not allowed because recently aborted");
                return false;
            }
        }


        return true;
    }

    /**
     * Writes a table of progress figures for the window into the trace. The short column titles
     * map in order to: invocations since the slug started, since the episode started, slug start
     * count, episode start count, invocations since the slug was aborted, and a skipped flag.
     */
    private void logOptionsToSelectFrom(int min, int max, Set<Integer> skipped) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        List<String[]> rows = new ArrayList<>();

        EpisodeProgressDao progressDao = EpisodeProgressDao.getInstance();
        EpisodeRegistry registry = EpisodeRegistry.getInstance();

        List<String> order = this.suggestedOrder;

        String[] columns = new String[] {
                "index",
                "slug",
                "since s p",
                "since e p",
                "# s p",
                "# e p",
                "since s a",
                "skipped"
        };
        
        // Rows are listed from the highest index down to the lowest.
        for (int i = max; i >= min; --i) {
            String row[] = new String[columns.length];
            String slugName = order.get(i);
            String episodeName = registry.getEpisodeNameBySlug(slugName);

            int j = 0;
            int sinceLastPlayedSlug = progressDao.getInvocationsSinceLastStartForScope(slugName);
            int sinceLastAbort = progressDao.getInvocationsSinceLastAbortForScope(slugName);
            int sinceLastPlayedEpisode = progressDao.getInvocationsSinceLastStartForScope(episodeName);
            int startCountSlug = progressDao.getStartCountForScope(slugName);
            int startCountEpisode = progressDao.getStartCountForScope(episodeName);
            
            row[j++] = "" + i;
            row[j++] = slugName;
            row[j++] = "" + sinceLastPlayedSlug;
            row[j++] = "" + sinceLastPlayedEpisode;
            row[j++] = "" + startCountSlug;
            row[j++] = "" + startCountEpisode;
            row[j++] = "" + sinceLastAbort;
            row[j++] = "";

            if (skipped.contains(i)) {
                row[row.length - 1] = "Skipped";
            }

            rows.add(row);
        }

        
        DumpingUtils.printTable(pw, columns, rows);
        
        // Closing the writer flushes it, so the StringWriter holds the whole table before
        // toString.
        pw.close();
        String asText = sw.toString();

        trace("----------- Available Options ----------");
        trace(asText);
    }


    /**
     * Traces at most max options in list order, with their positions numbered from 1.
     */
    private void logSelectionOptions(List<ItemWithValue<Integer, Float>> options, String heading, int max) {
        List<String> order = this.suggestedOrder;
        int showOnly = Math.min(max, options.size());

        trace("------------- " + heading + " ---------------");
        for (int i = 0; i < showOnly; ++i) {
            ItemWithValue<Integer, Float> option = options.get(i);
            Integer index = option.item;
            String slugName = order.get(index);
            trace("Option " + (i + 1) + " " + slugName  + " : " + option.value);
        }
    }


    /**
     * Collects every trace line since the last clear in suggestNextSlug; dumpState prints it.
     */
    private final List<String> traceMessages = new ArrayList<>();

    private void trace(String msg) {
        Debug.info("ADAPTIVE", msg);
        traceMessages.add(msg);
    }

    /**
     * A null forWhat skips tracing. The random result is drawn first, and rounding to two decimals
     * affects only the logged value, so 0.8999 is shown as 0.9.
     */
    private boolean toss(double probability, String forWhat, String optionIfYes, String optionIfNo) {
        boolean result = RandomUtils.toss(probability);
        if (forWhat == null) return result;

        probability = Math.round(probability * 100.0) / 100.0;
        trace(forWhat + " with probability " + probability + " decided "
                + (!result ? optionIfNo : optionIfYes));
        return result;
    }

    //----------------------------------- support for debugging
    @Override
    public void dumpState(PrintWriter pw) {
        // Reports only the selection trace, not the level index or the order.
        dumpMessages(pw);
    }

    private void dumpMessages(PrintWriter pw) {
        if (traceMessages.isEmpty()) {
            pw.println("No trace messages.");
            return;
        }

        pw.println("Selection log:");
        for (String msg : traceMessages) {
            pw.println("- " + msg);
        }
    }
}
