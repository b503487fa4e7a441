/*
 * Collects one episode run's timeline, counters and best reported result, which the controller
 * reads to report outcomes. Timestamps are epoch milliseconds where 0 means the event has not
 * happened, and each boolean query tests for a value above 0. The loading, ready and started
 * updates each overwrite startTime, so play time counts from the latest of them.
 */
package org.velvevex.wisdom.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.velvevex.wisdom.utils.TimingUtils;
import org.json.JSONObject;

/**
 * Used for collecting events during the episode execution.
 */
public class EpisodeExecutionData {
    /**
     * With the check in addErrorMessage, at most 11 messages are stored, since adding continues
     * while the size is 0 to 10.
     */
    private static final int MAX_ERRORS = 10;

    private final String slug;
    private final String episodeSessionId;

    private boolean failed;
    private String failureReason;
    private boolean envelopeEpisode;

    private Map<String, Object> payloadBySection;

    /**
     * Holds the latest of the start-loading, ready and started marks, whichever of these three
     * updates ran last.
     */
    private long startTime;

    private long finishTime;
    private long abortTime;
    private long startLoadingTime;
    private long episodeReadyTime;
    private long failureTime;

    private int problemPresentedCount;
    private int problemCompletedCount;
    private int solutionCount;
    private int correctSolutionCount;
    private int incorrectSolutionCount;

    private int latestReportedStars;
    private int latestReportedScore;

    private JSONObject recordingScript;

    private List<String> errorMessages;

    public EpisodeExecutionData(String slug, String episodeSessionId) {
        this.slug = slug;
        this.episodeSessionId = episodeSessionId;
        this.failed = false;
        this.errorMessages = null;
    }

    public void setPayloadBySection(Map<String, Object> payloadBySection) {
        this.payloadBySection = payloadBySection;
    }

    public Map<String, Object> getPayloadBySection() {
        return payloadBySection;
    }

    public String getSlug() {
        return slug;
    }

    public String getEpisodeSessionId() {
        return episodeSessionId;
    }

    public void markEnvelopeEpisode() {
        this.envelopeEpisode = true;
    }

    public boolean isEnvelopeEpisode() {
        return this.envelopeEpisode;
    }

    public void markFailed(String failureReason) {
        this.failed = true;
        this.failureReason = failureReason;
        this.failureTime = System.currentTimeMillis();
    }

    public boolean hasFailed() {
        return this.failed;
    }

    public String getFailureReason() {
        return this.failureReason;
    }


    public void updateStartLoading() {
        // Also sets startTime, so successfullyStarted is true from loading onward even if the
        // ready mark never comes.
        this.startTime = this.startLoadingTime = System.currentTimeMillis();
    }

    public void updateEpisodeReady() {
        this.startTime = this.episodeReadyTime = System.currentTimeMillis();
    }

    public void updateEpisodeStarted() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * The final stars and score are folded into the running maxima rather than replacing them.
     */
    public void updateEpisodeFinished(int stars, int score) {
        this.finishTime = System.currentTimeMillis();
        this.updateEpisodeProgress(stars, score);
    }

    public void updateEpisodeAborted() {
        this.abortTime = System.currentTimeMillis();
    }

    public void updateEpisodeProgress(int stars, int score) {
        // Keeps the best values: reporting 2 stars and then 1 leaves 2.
        this.latestReportedStars = Math.max(this.latestReportedStars, stars);
        this.latestReportedScore = Math.max(this.latestReportedScore, score);
    }

    /**
     * Each submission is counted in solutionCount, so it equals the correct count plus the
     * incorrect count.
     */
    public void updateSolutionSubmitted(boolean correct) {
        this.solutionCount++;

        if (correct) {
            this.correctSolutionCount++;
        } else {
            this.incorrectSolutionCount++;
        }
    }

    public void updateProblemPresented() {
        this.problemPresentedCount++;
    }

    public void updateProblemCompleted() {
        this.problemCompletedCount++;
    }

    public boolean completedLoading() {
        return (this.episodeReadyTime > 0);
    }

    public boolean successfullyStarted() {
        return (this.startTime > 0);
    }

    public boolean playedTillFinish() {
        return (this.finishTime > 0);
    }

    public boolean wasAborted() {
        return (this.abortTime > 0);
    }

    public boolean hasAttemptedSolution() {
        return (this.solutionCount > 0);
    }

    public int getCompletedProblemCount() {
        return this.problemCompletedCount;
    }

    public int getProblemPresentedCount() {
        return this.problemPresentedCount;
    }

    public int getTotalSolutionCount() {
        return this.solutionCount;
    }

    public int getCorrectSolutionCount() {
        return this.correctSolutionCount;
    }

    public int getIncorrectSolutionCount() {
        return this.incorrectSolutionCount;
    }

    // highest number of stars reported so far
    public int getStars() {
        return this.latestReportedStars;
    }

    // highest score reported so far
    public int getScore() {
        return this.latestReportedScore;
    }

    public float getLoadingDurationSeconds() {
        // The span from the start-loading mark to the ready mark, such as 1500 ms, passed to
        // TimingUtils.toSeconds.
        return TimingUtils.toSeconds(this.episodeReadyTime - this.startLoadingTime);
    }

    public float getPlayTime() {
        // Without a start mark the result is 0. Otherwise the larger of the two spans wins, so
        // whichever end mark is set counts: start 1000, finish 61000, abort 0 gives max(60000,
        // -1000) = 60000 ms.
        if (this.startTime <= 0)
            return 0;

        return TimingUtils.toSeconds(Math.max(this.finishTime - this.startTime, this.abortTime - this.startTime));
    }

    public float getTimeTillFailure() {
        // Zero unless both a failure and a start mark exist; the time is measured from the latest
        // start mark.
        if (this.failureTime <= 0 || this.startTime <= 0)
            return 0;

        return TimingUtils.toSeconds(this.failureTime - this.startTime);
    }

    public void setRecordingScript(JSONObject recordingScript) {
        this.recordingScript = recordingScript;
    }

    public JSONObject getRecordingScript() {
        return recordingScript;
    }

    public void addErrorMessage(String errorMessage) {
        if (this.errorMessages == null) {
            this.errorMessages = new ArrayList<>();
        } else {
            // limit the number of stored messages
            if (this.errorMessages.size() > MAX_ERRORS)
                return;
        }

        this.errorMessages.add(errorMessage);
    }

    public boolean hasErrorMessages() {
        return ((this.errorMessages != null) && (!this.errorMessages.isEmpty()));
    }

    public List<String> getErrorMessages() {
        // Without messages a new empty list is returned, so any changes a caller makes to it are
        // not kept; otherwise the stored list itself is returned.
        return (this.errorMessages != null) ? this.errorMessages : new ArrayList<>();
    }

    public String getFirstErrorMessage() {
        return (this.hasErrorMessages()) ? this.errorMessages.get(0) : null;
    }
}
