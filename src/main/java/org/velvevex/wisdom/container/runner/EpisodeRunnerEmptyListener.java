/*
 * Passes every EpisodeRunnerListener callback, with its arguments unchanged, to an optional
 * delegate listener, and drops the callback when no delegate is set. A subclass can override only
 * the events it needs; an override that does not call super stops forwarding for that event. The
 * delegate can be given at construction or replaced later through setDelegator. Each callback
 * reads the field when it fires, so a replacement applies from the next event on.
 */
package org.velvevex.wisdom.container.runner;

import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.json.JSONObject;

/**
 * Empty implementation of EpisodeRunnerListener interface to be used by the client
 * to react only to a smaller selection of events without handling
 * irrelevant behavior.
 */
public class EpisodeRunnerEmptyListener implements EpisodeRunnerListener {

    /**
     * Label fixed at construction and returned by toString, so logs that print this listener show
     * it.
     */
    private final String name;
    /**
     * Not final so setDelegator can swap it; null makes every callback a no-op.
     */
    private EpisodeRunnerListener listener;

    /**
     * The delegate may be null here, which gives a pure no-op listener until setDelegator is
     * called.
     */
    public EpisodeRunnerEmptyListener(String name, EpisodeRunnerListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public EpisodeRunnerEmptyListener(String name) {
        this(name, null);
    }

    /**
     * Falls back to the label "UnnamedListener" and no delegate.
     */
    public EpisodeRunnerEmptyListener() {
        this("UnnamedListener");
    }

    /**
     * Passing null turns forwarding off for all later callbacks; passing another listener
     * redirects them.
     */
    public void setDelegator(EpisodeRunnerListener listener) {
        this.listener = listener;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public void onBeginEpisodeLaunch(String from, String episodeSId, String episodeSlug) {
        // Every callback repeats this null check, so ignoring the event is the default outcome
        // when no delegate is set.
        if (listener != null)
            listener.onBeginEpisodeLaunch(from, episodeSId, episodeSlug);
    }

    @Override
    public void onEpisodeReady(String from, EpisodeExecutionData executionData) {
        if (listener != null)
            listener.onEpisodeReady(from, executionData);
    }

    @Override
    public void onEpisodeStarted(String from, EpisodeExecutionData executionData, JSONObject data) {
        if (listener != null)
            listener.onEpisodeStarted(from, executionData, data);
    }

    @Override
    public void onEpisodeLoadingFailed(String from, EpisodeExecutionData executionData,
                                       EpisodeRunningErrors error, String message) {
        // The error kind and message are forwarded as received, so the delegate alone decides how
        // to report a loading failure.
        if (listener != null)
            listener.onEpisodeLoadingFailed(from, executionData, error, message);
    }

    @Override
    public void onAbortEpisodeRequest(String from, EpisodeExecutionData executionData) {
        if (listener != null)
            listener.onAbortEpisodeRequest(from, executionData);
    }

    @Override
    public void onEpisodeFinished(String from, EpisodeExecutionData executionData, JSONObject data) {
        if (listener != null)
            listener.onEpisodeFinished(from, executionData, data);
    }

    @Override
    public void onEpisodeAborted(String from, EpisodeExecutionData executionData, JSONObject data) {
        if (listener != null)
            listener.onEpisodeAborted(from, executionData, data);
    }

    @Override
    public void onEpisodeExited(String from, EpisodeExecutionData executionData) {
        if (listener != null)
            listener.onEpisodeExited(from, executionData);
    }

    @Override
    public void onProblemPresented(String from, EpisodeExecutionData executionData, JSONObject data) {
        if (listener != null)
            listener.onProblemPresented(from, executionData, data);
    }

    @Override
    public void onSolutionSubmitted(String from, EpisodeExecutionData executionData, JSONObject data) {
        if (listener != null)
            listener.onSolutionSubmitted(from, executionData, data);
    }

    @Override
    public void onProblemCompleted(String from, EpisodeExecutionData executionData, JSONObject data) {
        if (listener != null)
            listener.onProblemCompleted(from, executionData, data);
    }

    @Override
    public void onEpisodeProgressUpdate(String from, EpisodeExecutionData executionData, JSONObject data) {
        if (listener != null)
            listener.onEpisodeProgressUpdate(from, executionData, data);
    }

    @Override
    public void onRecordingAvailable(String from, EpisodeExecutionData executionData, JSONObject script) {
        if (listener != null)
            listener.onRecordingAvailable(from, executionData, script);
    }

    @Override
    public void onGeneralMessage(String from, EpisodeExecutionData executionData, JSONObject data) {
        if (listener != null)
            listener.onGeneralMessage(from, executionData, data);
    }
}
