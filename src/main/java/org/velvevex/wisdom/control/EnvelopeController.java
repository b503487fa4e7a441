package org.velvevex.wisdom.control;

import android.app.Activity;

import org.velvevex.wisdom.facilities.Facilities;

/**
 * Implementations are registered in Facilities under FACILITY_NAME and are reached through
 * getInstance rather than constructed by callers.
 */
public interface EnvelopeController {

    /**
     * Lookup key shared by the implementation's constructor and getInstance, so the two must stay
     * identical.
     */
    String FACILITY_NAME = "EnvelopeController";

    /**
     * @return The EnvelopeController facility which manages the orchestration of invoking episodes.
     */
    static EnvelopeController getInstance() {
        // The cast throws ClassCastException if something other than an EnvelopeController is
        // registered under FACILITY_NAME.
        return (EnvelopeController)Facilities.getFacility(FACILITY_NAME);
    }

    /**
     * An episode is completed without actual playing. This method uses the same handlers as a real
     * execution, fed with dummy data to mock it.
     * @param activity This activity may be used to drive other parts of the logic flow.
     * @param triggeringInfo The episode to mock; when null, the last triggered episode is used.
     * @param stars The number of stars to report for the mocked execution.
     * @param abort Whether to report the mocked execution as aborted, or as finished normally.
     */
    void skipPlayEpisode(Activity activity, EpisodeTriggeringInfo triggeringInfo, int stars, boolean abort);

    /**
     * Provides the means to start an episode based in the requested triggering info.
     * This method puts together all the elements that implement an episode's invocation:
     *  - completing the triggering info
     *  - validating the episode exists and is downloaded
     *  - launching the episode itself
     * @param activity This activity may be used to drive other parts of the logic flow. It must implement
     *                 the SupportsEpisodeLaunching interface.
     * @param triggeringInfo description of the triggered event, including map, anchor, etc.
     */
    void triggerEpisodeLaunch(Activity activity, EpisodeTriggeringInfo triggeringInfo);

    /**
     * Marks the beginning of an episode. This is when the experience begins.
     * @param loadingDurationSeconds how long the loading took
     */
    void handleEpisodeStarted(float loadingDurationSeconds);

    /**
     * An episode has been finished, roll out the outcome events as needed.
     * @param activity This activity may be used to drive other parts of the logic flow.
     * @param result Data bag gathered during the execution of the episode and its closure.
     */
    void handleEpisodeFinished(Activity activity, EpisodeExecutionData result);

    /**
     * The recording flow was completed for an episode, so it can be saved.
     * @param activity This activity may be used to drive other parts of the logic flow.
     * @param result Data bag gathered during recording and its post-processing.
     */
    void handleEpisodeRecording(Activity activity, EpisodeExecutionData result);

    /**
     * An episode has been aborted, roll out the outcome events as needed.
     * @param activity This activity may be used to drive other parts of the logic flow.
     * @param result Data bag gathered during the execution of the episode and its closure.
     */
    void handleEpisodeAborted(Activity activity, EpisodeExecutionData result);

    /**
     * Creates an instance of the given episode and assigns it to the next anchor of the main map.
     * @param activity This activity may present the new assignment on a graphical map.
     * @param slug slug being assigned
     */
    void assignNewEpisode(Activity activity, String slug);

    /**
     * @return true when episode results wait to be applied to the map when it resumes.
     */
    boolean hasPendingUpdates();

    /**
     * Applies the waiting episode results to the given map activity.
     */
    void processUpdates(Activity activity);
}
