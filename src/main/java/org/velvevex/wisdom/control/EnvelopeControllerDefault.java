/*
 * Runs each episode through launch and outcome, and applies the outcome to map state, tracking and
 * the next assignment on the "Main" map. A launch request is first filled in from map and instance
 * data, then checked against the episode registry and the download state, and only then handed to
 * the activity. The later start, finish, abort and recording callbacks turn the results into data
 * updates, tracking events and map presentation. After a finish, any reward is shown first; only
 * then do ordered rules over anchor states decide between assigning a fresh adaptive episode and
 * just moving the suggested anchor.
 */
package org.velvevex.wisdom.control;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.game.MapActivity;
import org.velvevex.wisdom.container.SupportsEpisodeLaunching;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.outfits.OutfitsRegistry;
import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.adaptive.AdaptiveEngine;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.facilities.cheats.CheatsHelper;
import org.velvevex.wisdom.facilities.downloads.DownloadManager;
import org.velvevex.wisdom.facilities.rewards.Reward;
import org.velvevex.wisdom.facilities.rewards.RewardsManager;
import org.velvevex.wisdom.facilities.tracking.EventTrackingManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.updates.DataUpdatesManager;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DialogUtils;
import org.json.JSONObject;

/**
 * The start, finish, abort and recording handlers take no triggering info; they all read
 * lastTriggeringInfo, so they refer to whichever episode was most recently launched or skipped on
 * this instance. Results of envelope episodes, which the activity launches without this
 * controller, are ignored.
 */
public class EnvelopeControllerDefault extends WisdomFacility implements EnvelopeController {

    /**
     * Set only by a launch that passes every check, or by a skip, and no handler clears it, so a
     * late callback still refers to the last stored episode.
     */
    private EpisodeTriggeringInfo lastTriggeringInfo;

    public EnvelopeControllerDefault(Context context) {
        super(FACILITY_NAME, context);
    }

    @Override
    public void triggerEpisodeLaunch(Activity activity, EpisodeTriggeringInfo triggeringInfo) {
        // Fills the instance id and slug in place; the download check below looks the episode up
        // by that slug.
        if (!prepareTriggeringInfo(triggeringInfo)) {
            return;
        }

        // An episode that is not fully downloaded starts a recovery download and alerts the user,
        // and the launch stops here.
        if (!validateEpisodeDownloaded(activity, triggeringInfo)) {
            return;
        }

        if (!(activity instanceof SupportsEpisodeLaunching)) {
            Debug.error("EPISODE", "Requested to launch an activity, but the caller doesn't support episode launching.");
            return;
        }

        // Stored only after all checks pass, so a rejected launch leaves the previous episode's
        // info in place for the handlers.
        lastTriggeringInfo = triggeringInfo;
        // The anchor is remembered only when both map and anchor are known; a launch by slug alone
        // records nothing here.
        if ((triggeringInfo.mapId != null) && (triggeringInfo.anchorId != null))
            MapDao.getInstance().setLastTriggeredAnchor(triggeringInfo.mapId, triggeringInfo.anchorId);

        ((SupportsEpisodeLaunching) activity).launchEpisode(triggeringInfo);
    }

    @Override
    public void skipPlayEpisode(Activity activity, EpisodeTriggeringInfo triggeringInfo, int starNum, boolean abort) {
        // With no info given, the skip reuses the last launched or skipped episode; with neither,
        // nothing happens.
        if (triggeringInfo == null) {
            if (lastTriggeringInfo == null) {
                Debug.error("CHEAT", "Requested to skip play but no triggering info was given " +
                        "and not in the process of running any episode.");
                return;
            }
            // then stay with the old triggering info
            triggeringInfo = lastTriggeringInfo;
        } else {
            // The given info is stored as it is, without prepareTriggeringInfo, so the handlers
            // record results only if its instanceId is already set.
            lastTriggeringInfo = triggeringInfo;
        }

        Debug.info("CHEAT", "skipPlayEpisode " + triggeringInfo.slug + " with " + starNum);

        // using the same start and finish/abort handlers as a real execution
        handleEpisodeStarted(0f);

        // The fake result carries the requested stars; handleEpisodeAborted sends any result with
        // 1 or more stars to the finish path, so abort=true records an abort only for 0 stars.
        EpisodeExecutionData faked = CheatsHelper.createFinishedEpisodeExecutionData(triggeringInfo.slug, starNum);
        if (abort) {
            handleEpisodeAborted(activity, faked);
        } else {
            handleEpisodeFinished(activity, faked);
        }
    }

    /**
     * Returns false, with an alert, for an unknown slug or an incomplete download; returns true
     * only when the registry's episode is fully downloaded.
     */
    private boolean validateEpisodeDownloaded(Activity activity, EpisodeTriggeringInfo triggeringInfo) {
        EpisodeRegistry registry = EpisodeRegistry.getInstance();
        DownloadDao downloadDao = DownloadDao.getInstance();

        // Download state is keyed by the registry's episode name, not by the slug itself.
        String episodeName = registry.getEpisodeNameBySlug(triggeringInfo.slug);
        if (episodeName == null) {
            DialogUtils.showAlertDialog(activity, "Sorry, failed to find the relevant information for the triggered activity.");
            Debug.error("DATA_INTEGRITY","Failed to find the episode for a triggered slug '" + triggeringInfo.slug + "'");
            return false;
        }

        if (!downloadDao.isFullyDownloaded(episodeName)) {
            // start downloading the episode so it is available for a future launch
            DownloadManager.getInstance().attemptRecoverEpisode(episodeName, null);

            DialogUtils.showAlertDialog(activity, "Sorry, the activity is not downloaded yet to your device. I will " +
                    "start downloading it for a future invocation.");
            return false;
        }

        return true;
    }

    @Override
    public void handleEpisodeStarted(float loadingDurationSeconds) {
        // Nothing is recorded for an episode without an instance, such as a launch by slug whose
        // instance could not be resolved.
        if ((lastTriggeringInfo == null) || (lastTriggeringInfo.instanceId == null))
            return;

        String sessionId = lastTriggeringInfo.episodeSessionId;
        String instanceId = lastTriggeringInfo.instanceId;
        String mapId = lastTriggeringInfo.mapId;
        String anchorId = lastTriggeringInfo.anchorId;

        final DataUpdatesManager dataUpdates = DataUpdatesManager.getInstance();
        final EventTrackingManager eventsTrack = EventTrackingManager.getInstance();

        dataUpdates.updateEpisodeStarted(instanceId, mapId, anchorId);
        eventsTrack.trackEpisodeStarted(sessionId, instanceId, mapId, anchorId, loadingDurationSeconds);
    }


    @Override
    public void handleEpisodeFinished(Activity activity, final EpisodeExecutionData result) {
        // An envelope episode is rejected when either the stored info or the result is flagged as
        // one.
        if ((lastTriggeringInfo == null) || (lastTriggeringInfo.instanceId == null) || (lastTriggeringInfo.isEnvelopeEpisode) || result.isEnvelopeEpisode()) {
            Debug.error("EXECUTION","EnvelopeController handleEpisodeFinish with no triggering info");
            return;
        }

        // Held in a final local so the reward callback below still refers to this episode even if
        // lastTriggeringInfo changes before it runs.
        final EpisodeTriggeringInfo triggeringInfo = lastTriggeringInfo;
        String sessionId = triggeringInfo.episodeSessionId;
        String instanceId = triggeringInfo.instanceId;
        String mapId = triggeringInfo.mapId;
        String anchorId = triggeringInfo.anchorId;
        int stars = result.getStars();
        float playTime = result.getPlayTime();
        int totalSolutionCount = result.getTotalSolutionCount();

        Debug.info("EXECUTION", "Finished episode " + triggeringInfo.slug + " with " + stars);
        
        List<Reward> rewards = null;

        final RewardsManager rewardsManager = RewardsManager.getInstance();
        // Rewards are resolved only while the "enableFeatureDressUp" cheat mode is on; otherwise
        // the list stays null and the assignment step runs directly.
        if (Cheats.isMode("enableFeatureDressUp")) {
            rewards = rewardsManager.resolveRewardsForPlayingEpisode(triggeringInfo, result);
        }

        final DataUpdatesManager dataUpdates = DataUpdatesManager.getInstance();
        final EventTrackingManager eventsTrack = EventTrackingManager.getInstance();

        dataUpdates.updateEpisodeCompleted(instanceId, mapId, anchorId, stars, playTime, totalSolutionCount);
        eventsTrack.trackEpisodeCompleted(sessionId, instanceId, mapId, anchorId, stars, playTime, totalSolutionCount);

        // when the episode was played at an anchor of a map, present the stars on that anchor
        if ((anchorId != null) && (activity instanceof MapActivity))
            ((MapActivity)activity).presentEpisodeStars(anchorId);

        // With rewards, the assignment decision waits until the reward step runs the callback, so
        // any new episode is assigned after the reward presentation.
        if ((rewards != null) && (!rewards.isEmpty())) {
            applyRewards(activity, rewards, () -> considerAssignNewEpisode(activity, triggeringInfo, result));
        } else {
            considerAssignNewEpisode(activity, triggeringInfo, result);
        }
    }

    /**
     * Requires a GameActivity, because any other activity fails the cast. Every reward is stored
     * through the data updates, but at most one is presented.
     */
    private void applyRewards(Activity activity, List<Reward> rewards, Runnable callback) {
        GameActivity gameActivity = (GameActivity)activity;
        OutfitsRegistry outfitsRegistry = OutfitsRegistry.getInstance();

        final DataUpdatesManager dataUpdates = DataUpdatesManager.getInstance();
        dataUpdates.updateReceivedRewards(rewards);

        // only the first reward is presented
        Reward reward = rewards.get(0);
        String rewardName = reward.getName();

        // The first reward is presented only if its type is "Outfit" and the registry knows its
        // name; any other reward runs the callback at once.
        if (!("Outfit".equals(reward.getType())) || (!outfitsRegistry.isKnownOutfit(rewardName))) {
            // nothing to present, continue right away
            callback.run();
            return;
        }

        // From here on, assignment depends on the activity running the callback it receives.
        gameActivity.presentReward(outfitsRegistry.getOutfitInfo(rewardName), callback);
    }

    @Override
    public void handleEpisodeRecording(Activity activity, EpisodeExecutionData result) {
        // Any exception while storing the recording is caught, so a failure never reaches the
        // caller.
        try {
            JSONObject recordingScript = result.getRecordingScript();
            // Needs a stored episode, a script and a non-envelope result; the instance, map and
            // anchor ids are passed on even when null.
            if ((lastTriggeringInfo != null) && (recordingScript != null) && !result.isEnvelopeEpisode()) {
                String slug = lastTriggeringInfo.slug;
                String instanceId = lastTriggeringInfo.instanceId;
                String mapId = lastTriggeringInfo.mapId;
                String anchorId = lastTriggeringInfo.anchorId;

                DataUpdatesManager.getInstance()
                        .handleEpisodeRecording(slug, instanceId, mapId, anchorId, recordingScript, result);
            }
        } catch (Exception e) {
            // failures in storing the recording are only logged
            Debug.error("EPISODE", "Failed to handle episode recording", e);
        }
    }

    @Override
    public void handleEpisodeAborted(Activity activity, EpisodeExecutionData result) {
        // A result with at least one star counts as a finish; aborting at 2 stars, for example,
        // records a completion with 2 stars and may assign a new episode.
        if (result.getStars() >= 1) {
            handleEpisodeFinished(activity, result);
            return;
        }

        if ((lastTriggeringInfo == null) || (lastTriggeringInfo.instanceId == null) || result.isEnvelopeEpisode())
            return;

        String sessionId = lastTriggeringInfo.episodeSessionId;
        String instanceId = lastTriggeringInfo.instanceId;
        String mapId = lastTriggeringInfo.mapId;
        String anchorId = lastTriggeringInfo.anchorId;
        // Play time is truncated to whole seconds here, so 42.9 becomes 42, unlike the float used
        // on finish.
        int playTime = (int)result.getPlayTime();
        int totalSolutionCount = result.getTotalSolutionCount();

        Debug.info("EXECUTION","Aborted episode " + lastTriggeringInfo.slug);

        final DataUpdatesManager updatesManager = DataUpdatesManager.getInstance();
        final EventTrackingManager eventsTrack = EventTrackingManager.getInstance();

        updatesManager.updateEpisodeAborted(instanceId, mapId, anchorId, playTime, totalSolutionCount);
        eventsTrack.trackEpisodeAborted(sessionId, instanceId, mapId, anchorId, playTime, totalSolutionCount);
    }

    /**
     * Rules are checked in order over the "Main" map, and the first one that matches decides the
     * result. The anchor's index is looked up on "Main" whatever map the episode was played on.
     */
    private boolean shouldAssignNewEpisode(EpisodeTriggeringInfo triggeringInfo) {
        if (triggeringInfo.anchorId == null)
            return false;

        MapDao mapDao = MapDao.getInstance();
        int anchorsCount = mapDao.getAnchorCount("Main");
        int thisAnchorIndex = mapDao.getAnchorIndex("Main", triggeringInfo.anchorId);
        int completedCount = GameLogicHelper.countByStatus("Main", EpisodeInstanceState.REVEALED);
        int startedCount = GameLogicHelper.countByStatus("Main", EpisodeInstanceState.REVEALED, EpisodeInstanceState.VIEWED);

        // Shares of all Main anchors; for example, 3 of 12 anchors gives 25.
        float completedPct = completedCount / (float)anchorsCount * 100f;
        float startedPct = startedCount / (float)anchorsCount * 100f;

        int lastFinishedAnchorIndex = GameLogicHelper.findIndexByStateDown("Main", EpisodeInstanceState.REVEALED, -1);

        // With no started anchors, assignment always happens, before any share is checked.
        if (startedCount == 0)
            return true; // first round

        if (countNotFinishedAtTop() <= 2)
            return true; // too little to complete at the top

        if (lastFinishedAnchorIndex > thisAnchorIndex)
            return false; // can't go back in time

        // Example: 8 anchors with 5 started gives 62.5%, above 50, so the answer is false unless
        // an earlier rule already returned.
        if ((anchorsCount > 6) && (startedPct > 50))
            return false; // more than half of a larger map is already in progress

        // Example: 10 anchors, last finished index 3 and 2 completed gives 10-3=7 > 4 and 20% <
        // 25, so the answer is true.
        if (((anchorsCount - lastFinishedAnchorIndex) > 4) && (completedPct < 25f))
            return true; // it's time to catch up!

        // Only on the last anchor: a search below it returning index 5 on a 10-anchor map gives
        // 10-5=5 > 3, so the answer is true.
        if (thisAnchorIndex == anchorsCount-1) {
            int lastCompletedAnchorIndex = GameLogicHelper.findIndexByStateDown("Main", EpisodeInstanceState.REVEALED, EpisodeInstanceState.VIEWED, thisAnchorIndex-1);
            if ((anchorsCount - lastCompletedAnchorIndex) > 3)
                return true;
        }

        return false;
    }

    /**
     * Counts the last three anchors (fewer on smaller maps) whose state lies between REVEALED and
     * VIEWED; with three top anchors, the caller's "<= 2" rule fails only when all three are in
     * that range.
     */
    private int countNotFinishedAtTop() {
        int count = 0;
        MapDao mapDao = MapDao.getInstance();
        int anchorsCount = mapDao.getAnchorCount("Main");

        for (int i = Math.max(0, anchorsCount - 3); i < anchorsCount; i++) {
            if (GameLogicHelper.isStateBetween("Main", i, EpisodeInstanceState.REVEALED, EpisodeInstanceState.VIEWED))
                count++;
        }

        return count;
    }

    /**
     * An episode without an anchor leaves both the assignment and the suggested anchor untouched.
     */
    private void considerAssignNewEpisode(Activity activity, EpisodeTriggeringInfo triggeringInfo, EpisodeExecutionData result) {
        AdaptiveEngine adaptiveEngine = AdaptiveEngine.getInstance();

        if (triggeringInfo.anchorId == null)
            return;

        if (!shouldAssignNewEpisode(triggeringInfo)) {
            resolveNextSuggestedAnchor("Main", activity);
            return;
        }

        // The engine is told to avoid the slugs already sitting on the top three anchors; when it
        // returns null, the map only moves its suggestion.
        String suggestedSlug = adaptiveEngine.suggestNextSlug(resolveAvoidSlugs(), false);
        if (suggestedSlug != null) {
            Debug.info("FLOW", "Assigning new slug: " + suggestedSlug);
            assignNewEpisode(activity, suggestedSlug);
        } else {
            Debug.error("FLOW", "No slug to suggest");
            resolveNextSuggestedAnchor("Main", activity);
        }
    }

    /**
     * Anchors whose slug resolves to null are skipped, and repeated slugs collapse into one entry
     * of the set.
     */
    private Set<String> resolveAvoidSlugs() {
        MapDao mapDao = MapDao.getInstance();
        EpisodeInstanceDao instanceDao = EpisodeInstanceDao.getInstance();

        Set<String> avoidSlugs = new HashSet<>();
        String mapId = "Main";

        int numAnchors = mapDao.getAnchorCount(mapId);
        for (int i = Math.max(0, numAnchors - 3); i < numAnchors; i++) {
            String anchorId = mapDao.getAnchorId(mapId, i);
            String instanceId = mapDao.getInstanceId(mapId, anchorId);
            String slug = instanceDao.getSlugByInstanceId(instanceId);

            if (slug != null)
                avoidSlugs.add(slug);
        }

        return avoidSlugs;
    }

    private void resolveNextSuggestedAnchor(String mapId, Activity activity) {
        MapDao mapDao = MapDao.getInstance();
        int indexToSuggest = GameLogicHelper.suggestNextIndex(mapId);

        // A negative index leaves the stored suggestion and the map display unchanged.
        if (indexToSuggest < 0)
            return;

        String anchorId = mapDao.getAnchorId(mapId, indexToSuggest);
        mapDao.setNextSuggestedAnchor(mapId, anchorId);

        if (activity instanceof MapActivity)
            ((MapActivity)activity).updateSuggestedAnchor(true);
    }

    @Override
    public void assignNewEpisode(Activity activity, String slug) {
        final DataUpdatesManager dataUpdates = DataUpdatesManager.getInstance();
        MapDao mapDao = MapDao.getInstance();

        String mapId = "Main";
        // The new instance is created, placed on the next Main anchor and marked REVEALED, and
        // that anchor then becomes the suggested one before the map presents it.
        String instanceId = dataUpdates.createInstance(slug);
        String anchorId = dataUpdates.assignInstanceToNextAnchor(mapId, instanceId);
        dataUpdates.updateEpisodeInstanceState(instanceId, EpisodeInstanceState.REVEALED);

        mapDao.setNextSuggestedAnchor(mapId, anchorId);

        if (activity instanceof MapActivity)
            ((MapActivity)activity).presentNewAssignment(anchorId);
    }

    // Results are applied as they arrive, so none wait for the map to resume.
    @Override
    public boolean hasPendingUpdates() {
        return false;
    }

    @Override
    public void processUpdates(Activity activity) {
        // Only recomputes the suggested anchor of "Main", whatever map the activity shows.
        resolveNextSuggestedAnchor("Main", activity);
    }

    /**
     * triggeringInfo comes with a priori settings. What we can do here is populate the remaining
     * dependent variables.
     * @param triggeringInfo given info with the relevant a priori settings.
     * @return true when everything is set; false when we cannot complete the info to proceed.
     */
    private boolean prepareTriggeringInfo(EpisodeTriggeringInfo triggeringInfo) {
        MapDao mapDao = MapDao.getInstance();
        EpisodeInstanceDao instanceDao = EpisodeInstanceDao.getInstance();

        // The instance is looked up only when map and anchor are given but the instance is not; an
        // instanceId given by the caller is kept.
        if ((triggeringInfo.mapId != null) && (triggeringInfo.anchorId != null) && (triggeringInfo.instanceId == null)) {
            triggeringInfo.instanceId = mapDao.getInstanceId(triggeringInfo.mapId, triggeringInfo.anchorId);
        }

        // A given slug is kept as it is; it is derived only when missing.
        if ((triggeringInfo.instanceId != null) && (triggeringInfo.slug == null)) {
            triggeringInfo.slug = instanceDao.getSlugByInstanceId(triggeringInfo.instanceId);
        }

        // Success rests on the slug alone, so info given with only a slug passes with instanceId
        // still null, and the handlers then skip recording.
        return ((triggeringInfo.slug != null));
    }

}
