package org.velvevex.wisdom.container.runner;

import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.json.JSONObject;

/**
 * Defines a set of callbacks that can be implemented by the client
 * to listen for progress and other various events in the episode.
 *
 * They will be driven by WebView events and the facility will notify
 * when they happened so that the client can react accordingly.
 */
public interface EpisodeRunnerListener {

    // ---------------------------------------------------------------------------------------------
    // Runner state changes & error logging
    // ---------------------------------------------------------------------------------------------

    /**
     * Called when runner facility is about to launch an episode, it is a good
     * time to start some ui stuff to notify the user the request has been received
     */
    void onBeginEpisodeLaunch(String from, String episodeSId, String episodeSlug);

    /**
     * Called when episode is about to start and its assets are ready to be used
     */
    void onEpisodeReady(String from, EpisodeExecutionData executionData);

    /**
     * Called when stage becomes visible and any episode asset loading error until now has not occurred.
     * @param data    Data passed to the episode when it launched.
     */
    void onEpisodeStarted(String from, EpisodeExecutionData executionData, JSONObject data);

    /**
     * When the whole episode encounter a fatal loading error,
     * this callback will be run and the episode itself won't show up
     */
    void onEpisodeLoadingFailed(String from, EpisodeExecutionData executionData,
                                EpisodeRunningErrors errorType, String message);

    /**
     * When the user aborted the episode request before it is
     * presented or even shown, it will call this
     */
    void onAbortEpisodeRequest(String from, EpisodeExecutionData executionData);


    // ---------------------------------------------------------------------------------------------
    // Engagement
    // ---------------------------------------------------------------------------------------------

    /**
     * This callback when running an episode (one that's part of a map or standalone, doesn't matter),
     * marks the time the episode was completed, as witnessed by the user.
     */
    void onEpisodeFinished(String from, EpisodeExecutionData executionData, JSONObject data);

    /**
     * When an episode aborts on web layer before it is presented to user
     */
    void onEpisodeAborted(String from, EpisodeExecutionData executionData, JSONObject data);

    /**
     * When a standalone episode playing in the episode runner is asked to be closed
     */
    void onEpisodeExited(String from, EpisodeExecutionData executionData);

    void onProblemPresented(String from, EpisodeExecutionData executionData, JSONObject data);

    void onSolutionSubmitted(String from, EpisodeExecutionData executionData, JSONObject data);

    void onProblemCompleted(String from, EpisodeExecutionData executionData, JSONObject data);

    void onEpisodeProgressUpdate(String from, EpisodeExecutionData executionData, JSONObject data);

    void onRecordingAvailable(String from, EpisodeExecutionData executionData, JSONObject script);

    void onGeneralMessage(String from, EpisodeExecutionData executionData, JSONObject data);
}
