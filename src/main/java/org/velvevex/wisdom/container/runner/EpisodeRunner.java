/*
 * Hosts an HTML episode in an Android WebView and follows one run at a time through loading,
 * start, finish or abort. runEpisode builds the parameters, finds the episode's index.html under
 * the data folder, appends those parameters as a query string, starts a loading timeout and asks
 * the wrapper to load the page. Messages the page posts come back through
 * handlePostMessageReceived, which drops repeats and then dispatches by type, with Tracking
 * messages split again by the type inside their data. The shared state is executionData,
 * duringLoadEpisode and the timeout handle; delayed callbacks compare a captured execution record
 * with the current one, so an earlier run's events are ignored. Finish, abort and each loading
 * failure end with onEpisodeFinished, onEpisodeAborted or onEpisodeLoadingFailed, followed by
 * onEpisodeExited.
 */
package org.velvevex.wisdom.container.runner;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.webkit.ConsoleMessage;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.velvevex.wisdom.container.runner.messages.EpisodeMessage;
import org.velvevex.wisdom.container.webview.WebViewWrapper;
import org.velvevex.wisdom.container.webview.WebViewWrapperListener;
import org.velvevex.wisdom.control.EnvelopeController;
import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.facilities.general.GeneralConfig;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.SlugInfo;
import org.velvevex.wisdom.updates.DataUpdatesManager;
import org.velvevex.wisdom.utils.CancelHandler;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.TimingUtils;
import org.json.JSONException;
import org.json.JSONObject;

// Wrapper of the "episode" in a web view and running it.
public class EpisodeRunner {
    // Time to wait before revealing the episode, milliseconds
    private static final int REVEAL_EPISODE_DELAY_MILLISECONDS = 50;

    /**
     * Handle for the pending loading timeout, or null when none is scheduled; cancelLoadingTimeout
     * cancels it and clears it, so at most one timeout is pending at a time.
     */
    private CancelHandler cancelTimeoutHandler;

    // Name helps indicate the source
    private final String name;
    /**
     * May stay null; every notification checks for null first, so a runner with no listener still
     * loads and runs episodes silently.
     */
    private EpisodeRunnerListener listener;

    // Support avoiding duplicate messages
    private final Set<String> receivedMessageIds;
    /**
     * Time of the last accepted message per message type (the tracking sub-type for Tracking
     * messages), used for the two-second de-duplication window.
     */
    private final Map<String, Long> timestampByMessageType;

    /**
     * True from the moment a page load is issued until StartEpisode arrives, the timeout fires or
     * a web view failure is handled; web view errors are acted on only while it is true.
     */
    private boolean duringLoadEpisode;
    /**
     * Wall-clock milliseconds when the current load began; EpisodeReady and StartEpisode subtract
     * it to log how long loading took.
     */
    private long episodeLoadingStart;

    private WebViewWrapper webViewWrapper;
    /**
     * Record of the current run, replaced on every load; timers and UI-thread callbacks compare
     * their captured copy with this field by identity to detect that a newer run has started.
     */
    private EpisodeExecutionData executionData;

    /**
     * The constructor sets up the web view at once, so getWebView and the control methods can be
     * used straight after construction.
     */
    public EpisodeRunner(Context context, String name, WebView webView) {
        this.name = name;
        receivedMessageIds = new HashSet<>();
        timestampByMessageType = new HashMap<>();
        resetMessageDuplicationChecking();
        setupWebViewWrapper(context, webView);
    }

    public void setListener(EpisodeRunnerListener listener) {
        this.listener = listener;
    }

    /**
     * Configures the view before wrapping it: a white background, software layer rendering and, on
     * Android 10 and later, forced dark mode turned off.
     */
    private void setupWebViewWrapper(Context context, WebView webView) {
        resetMessageDuplicationChecking();

        webView.setBackgroundColor(Color.WHITE);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

        // Disable Android 10 forcing dark mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            webView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
        }

        webViewWrapper = new WebViewWrapper(context, webView);
        // Each of the five wrapper callbacks is forwarded unchanged to the matching handle method,
        // so a subclass can override the protected handlers.
        webViewWrapper.setListener(new WebViewWrapperListener() {
            @Override
            public void onPostMessageReceived(JSONObject message) {
                EpisodeRunner.this.handlePostMessageReceived(message);
            }

            @Override
            public void onError(EpisodeRunningErrors error, boolean forMainRequest, String messageUrl, String message) {
                EpisodeRunner.this.handleWebViewError(error, forMainRequest, messageUrl, message);
            }

            @Override
            public void onHttpError(EpisodeRunningErrors error, boolean forMainRequest, String messageUrl, String message) {
                EpisodeRunner.this.handleWebViewHttpError(error, forMainRequest, messageUrl, message);
            }

            @Override
            public void onRenderExit(EpisodeRunningErrors error, String message) {
                EpisodeRunner.this.handleWebViewRenderExit(error, message);
            }

            @Override
            public void onConsoleMessage(ConsoleMessage consoleMessage) {
                EpisodeRunner.this.handleWebViewConsoleMessage(consoleMessage);
            }
        });
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the view held by the wrapper; after destroy the wrapper is null.
     */
    public WebView getWebView() {
        return webViewWrapper.getWebView();
    }

    /**
     * Returns false for a blank or null slug, before the listener hears anything, and false when
     * no index file is found, after the listener has already received onEpisodeLoadingFailed and
     * onEpisodeExited. True only means the load was issued; readiness is reported later through
     * onEpisodeReady.
     */
    public boolean runEpisode(String episodeSessionId, String slug, Map<String, Object> parameters, Map<String, Object> payloadBySection) {
        // The same episode runner can be used to run several episodes in row, but sequentially
        receivedMessageIds.clear();
        timestampByMessageType.clear();
        resetMessageDuplicationChecking();

        duringLoadEpisode = false;
        episodeLoadingStart = 0;

        // A non-null parameters map belongs to the caller and is changed in place by the puts
        // below.
        if (parameters == null) {
            parameters = new HashMap<>();
        }

        // Pass parameter to hide the buttons before we have the command from native
        parameters.put("hideEndingScreenButtons", true);

        // Pass parameter to suspend the episode immediately after loading but without showing it
        parameters.put("suspendAfterLoad", true);

        // Test parameters and the recording flag are added before the slug check, so they also
        // reach the caller's map when the run is rejected.
        considerAddingTestModeParameters(parameters);

        boolean shouldRecord = shouldRecordEpisode(slug);
        if (shouldRecord) {
            parameters.put("usability", true);
        }

        if (slug == null || slug.isBlank()) {
            Debug.error("EPISODE", "Attempted to load an episode with blank slug");
            return false;
        }

        if (listener != null) {
            listener.onBeginEpisodeLaunch(name, episodeSessionId, slug);
        }

        // loadEpisodeBySlug also stores the new record in executionData; the returned object and
        // the field are the same instance here.
        executionData = loadEpisodeBySlug(episodeSessionId, slug, parameters);
        if (executionData.hasFailed()) {
            return false;
        }

        // The payload is stored on the record so that handleEpisodeReady can send it with
        // StartSuspendedEpisode once the page reports ready.
        executionData.setPayloadBySection(payloadBySection);

        return true;
    }

    /**
     * Only test school users get these extras: maxProblems 1 under the showFirstProblemOnly mode
     * and timeScale 4 under speedupEpisodes; other users' parameters are left as they are.
     */
    private void considerAddingTestModeParameters(Map<String, Object> parameters) {
        if (UserManager.getInstance().isTestSchoolUser()) {
            if (Cheats.isMode("showFirstProblemOnly")) {
                parameters.put("maxProblems", 1);
            }

            if (Cheats.isMode("speedupEpisodes")) {
                parameters.put("timeScale", 4);
            }
        }
    }

    /**
     * Passes a typed message straight to the wrapper, with no check of the load state.
     */
    public void sendMessageToEpisode(EpisodeMessage message) {
        webViewWrapper.sendMessageToEpisode(message);
    }

    // When presenting an episode we define whether it should be recorded
    private boolean shouldRecordEpisode(String slug) {
        // Any exception from the singletons or the count lookup yields false, so a lookup error
        // never turns recording on.
        try {
            boolean shouldRecord = false;

            // Record only while the user has fewer than 5 recordings
            UserManager userManager = UserManager.getInstance();
            DataUpdatesManager dataUpdatesManager = DataUpdatesManager.getInstance();
            // The count is per current username; with 4 recordings the check 4 < 5 passes and
            // usability=true is added, with 5 it is not.
            long recordingCount = dataUpdatesManager.getRecordingCount(userManager.getCurrentUsername());
            if (recordingCount < 5) {
                shouldRecord = true;
            }

            return shouldRecord;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Null before the first run; after that it keeps the slug of the latest run, even after the
     * episode has finished or failed.
     */
    public String getCurrentSlug() {
        if (executionData == null) return null;

        return executionData.getSlug();
    }

    public void pause() {
        webViewWrapper.pause();
    }

    /**
     * Clearing the de-duplication state means that messages sent again after a resume are not
     * dropped for reusing a seen messageId or for arriving within two seconds of an earlier
     * message of the same type.
     */
    public void resume() {
        resetMessageDuplicationChecking();
        webViewWrapper.resume();
    }

    public void stop() {
        webViewWrapper.stop();
    }

    /**
     * Safe to call more than once, since the wrapper is nulled after the first call; the delayed
     * EpisodeReady callback checks for this null before sending.
     */
    public void destroy() {
        if (webViewWrapper != null) {
            webViewWrapper.destroy();
            webViewWrapper = null;
        }
    }

    /**
     * Builds dataFolder/content/<contentFolder>/<episodeName>/index.html and returns null when
     * that file is absent, which loadEpisodeBySlug turns into a FAILED_TO_FIND_EPISODE failure.
     */
    protected String resolveIndexFilePath(String contentFolder, String episodeName, Map<String, Object> parameters) {
        File rootFolder = FileSystemManager.getInstance().getDataFolder();
        String episodesContentFolder = "content/" + contentFolder + "/";
        File episodeFolder = new File(rootFolder, episodesContentFolder + episodeName);
        File indexFile = new File(episodeFolder, "index.html");

        if (!indexFile.exists()) {
            Debug.error("EPISODE", "Failed to find index.html of episode under " + episodesContentFolder);
            return null;
        }

        String absolutePath = indexFile.getAbsolutePath();
        String queryString = formatQueryString(parameters);
        // With no usable parameters the bare absolute path is returned, without a trailing
        // question mark.
        if (queryString == null) return absolutePath;
        return absolutePath + "?" + queryString;
    }

    /**
     * Entries with null values are skipped and every other value goes through String.valueOf, so
     * true becomes "true" and 4 becomes "4"; Uri.Builder does the percent-encoding. For {a: 1, b:
     * null} the result is "a=1".
     */
    private String formatQueryString(Map<String, Object> parameterMap) {
        if (parameterMap == null) return null;

        boolean allBlank = true;
        Uri.Builder parameters = new Uri.Builder();

        for (Map.Entry<String, Object> parameterEntry:parameterMap.entrySet()) {
            Object value = parameterEntry.getValue();
            if (value == null) continue;

            String parameterValue = String.valueOf(value);

            parameters.appendQueryParameter(parameterEntry.getKey(), parameterValue);
            allBlank = false;
        }

        // Null when the map is empty or all its values are null, which lets the caller leave the
        // "?" off.
        if (allBlank) return null;

        return parameters.build().getEncodedQuery();
    }

    /**
     * Runs on each call to runEpisode; it cancels any earlier timeout before scheduling a new one,
     * so a stale timer cannot fail the new run.
     */
    private EpisodeExecutionData loadEpisodeBySlug(String episodeSessionId, String slug, Map<String, Object> parameters) {
        String path = resolveExecutionPath(slug, episodeSessionId, parameters);
        Debug.info("RUN", "slug: " + slug + " path : " + path);

        executionData = new EpisodeExecutionData(slug, episodeSessionId);

        // Only a Boolean true counts; a string "true" passed under isEnvelopeEpisode does not mark
        // the run.
        if (Boolean.TRUE.equals(parameters.get("isEnvelopeEpisode"))) {
            executionData.markEnvelopeEpisode();
        }

        if (path == null) {
            executionData.markFailed("Invalid loading path");

            if (listener != null) {
                // Path is always null inside this branch, so the text ends in "null"; the record
                // is already marked failed before the listener is called.
                listener.onEpisodeLoadingFailed(name, executionData, EpisodeRunningErrors.FAILED_TO_FIND_EPISODE, "Failed to find episode path: " + path);
                listener.onEpisodeExited(name, executionData);
            }

            return executionData;
        }

        // The loading flag and start time are set only after the path has been found, so web view
        // errors can never be taken as load failures for a run that was never loaded.
        duringLoadEpisode = true;
        episodeLoadingStart = System.currentTimeMillis();
        executionData.updateStartLoading();

        // 5 seconds at least
        long episodeLoadingTimeoutSeconds = Math.max(GeneralConfig.getGeneralConfig().episodeLoadingTimeoutSeconds, 5);

        // The config value is in seconds and is raised to a floor of 5: a setting of 3 gives 5000
        // ms, a setting of 20 gives 20000 ms.
        long delay = episodeLoadingTimeoutSeconds * 1000L;
        Debug.info("EPISODE",
                "Setting timeout for loading of " + delay + " milliseconds");
        cancelLoadingTimeout();
        final EpisodeExecutionData timedExecutionData = executionData;
        // The record is captured for the timer so that, when it fires, handleEpisodeLoadingTimeout
        // can tell whether this run is still current.
        cancelTimeoutHandler = TimingUtils.runLater(delay, "EpisodeLoadingTimeout", () -> handleEpisodeLoadingTimeout(timedExecutionData));

        webViewWrapper.loadEpisodeByPath(path);
        Debug.info("EPISODE", "After loading episode from path " + path);

        return executionData;
    }

    private String resolveExecutionPath(String slug, String episodeSessionId, Map<String, Object> parameters) {
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
        DownloadDao downloadDao = DownloadDao.getInstance();
        // The registry is expected to know the slug; the fields of its SlugInfo are read with no
        // null check.
        SlugInfo slugInfo = episodeRegistry.getSlugInfo(slug);

        // Prefer the downloaded folder name, fall back to the lowercase episode name
        String episodeFolderName = slugInfo.episodeNameLowercase;

        String folderFromConfig = downloadDao.getDownloadedEpisodeFolderName(slugInfo.episodeName);
        if (folderFromConfig != null) {
            episodeFolderName = folderFromConfig;
        }
        String slugParametersPath = episodeRegistry.getSlugParametersPath(slug);

        // Insertion order matters: the caller's parameters are added last, so a caller key named
        // parameters or episodeSessionId replaces the value set here.
        Map<String, Object> fileLoadingParameters = new HashMap<>() {{
            put("parameters", slugParametersPath);
        }};
        fileLoadingParameters.put("episodeSessionId", episodeSessionId);
        if (parameters != null) fileLoadingParameters.putAll(parameters);

        String path = resolveIndexFilePath("episodes", episodeFolderName, fileLoadingParameters);
        return path;
    }

    /**
     * Failures while stopping are logged and swallowed so that the failure, finish and abort paths
     * still go on to update state and notify the listener.
     */
    protected void stopWebView() {
        try {
            webViewWrapper.stop();
        }
        catch (Exception e) {
            Debug.error("WEBVIEW", "Failed to stop the webview", e);
        }
    }

    protected void handlePostMessageReceived(JSONObject message) {
        try {
            // A message without a string type throws JSONException; it is then logged and dropped
            // without reaching the listener.
            String messageType = message.getString("type");
            String messageId = message.optString("messageId");

            // Data and sub-type are resolved only for Tracking messages; for any other type both
            // are null, so de-duplication keys on the outer type.
            JSONObject messageData = resolveMessageData(message);
            String subMessageType = resolveTrackingMessageType(messageData);
            // A message found to be a duplicate is neither dispatched nor passed to
            // onGeneralMessage.
            boolean isDuplicateMessage = isDuplicatedMessage(message, messageType, messageData, subMessageType);
            if (isDuplicateMessage) {
                Debug.info("MESSAGES", "Duplicate message " + messageType + "  inner-type: " + subMessageType+" messageId: "+messageId);
                return;
            }

            Debug.info("MESSAGES", "Received message " + messageType + "  inner-type: " + subMessageType+" messageId: "+messageId);

            // Convert messages to internal calls.
            switch (messageType) {
                case "Tracking":
                    handleTrackingMessage(message, messageData);
                    break;
                case "EpisodeReady":
                    handleEpisodeReady();
                    break;
                case "AbortEpisode":
                    handleAbortEpisode(message);
                    break;
                case "EpisodeRecordingData":
                    handleEpisodeRecording(message);
                    break;
            }

            // Every accepted message, including types not handled above, is also sent to the
            // listener after any internal handling has run.
            if (listener != null) {
                listener.onGeneralMessage(name, executionData, message);
            }
        }
        catch (JSONException e) {
            Debug.error("MESSAGES", "Failed to read received message");
        }
    }

    // Tracking messages have sub-types, act accordingly
    protected void handleTrackingMessage(JSONObject postMessage, JSONObject messageData) {
        if (messageData == null) return;

        String trackingMessageType = messageData.optString("type");
        switch (trackingMessageType) {
            // Episode-related events
            case "StartEpisode":
                handleEpisodeStarted(messageData);
                break;

            case "FinishEpisode":
                handleFinishEpisode(messageData);
                break;

            case "PresentProblem":
                handleProblemPresented(messageData);
                break;

            case "SubmitSolution":
                handleSolutionSubmitted(messageData);
                break;

            case "CompletedProblem":
                handleProblemCompleted(messageData);
                break;

            case "EpisodeProgressUpdate":
                handleEpisodeProgressUpdate(messageData);
                break;
        }
    }

    /**
     * Returns null for non-Tracking messages, and also for Tracking messages whose data is missing
     * or not a JSON object.
     */
    private JSONObject resolveMessageData(JSONObject originalMessage) {
        try {
            String messageType = originalMessage.getString("type");
            if (!"Tracking".equals(messageType)) {
                return null;
            }
            JSONObject messageData = originalMessage.optJSONObject("data");
            return messageData;
        }
        catch (JSONException e) {
            return null;
        }
    }

    /**
     * A data object without a type gives an empty string rather than null, so such messages share
     * the de-duplication key "".
     */
    private String resolveTrackingMessageType(JSONObject trackingMessage) {
        if (trackingMessage == null) return null;
        String subMessageType = trackingMessage.optString("type");
        return subMessageType;
    }

    /**
     * Also called from the constructor, setupWebViewWrapper, runEpisode and resume, which empties
     * both the ID set and the timestamp map each time.
     */
    protected void resetMessageDuplicationChecking() {
        receivedMessageIds.clear();
        timestampByMessageType.clear();
    }

    // We do "de-duping" of the messages when they are passed very close to each other
    private boolean isDuplicatedMessage(JSONObject postMessage, String messageType, JSONObject messageData, String subMessageType) {
        // Message IDs are remembered for the whole run; a non-blank ID that has been seen before
        // is dropped however long ago it arrived, and a new ID is recorded even if the timing
        // check below then drops the message.
        String messageId = postMessage.optString("messageId");

        if (!messageId.isBlank()) {
            if (receivedMessageIds.contains(messageId)) {
                return true; // Smells like a duplicate message, ignore
            }

            receivedMessageIds.add(messageId);
        }

        // Drop subsequent messages of the same type arriving within two seconds
        if (subMessageType != null) {
            messageType = subMessageType; // Use tracking message type
        }

        long now = System.currentTimeMillis();

        // The first message of a key is always accepted and starts its window.
        if (!timestampByMessageType.containsKey(messageType)) {
            timestampByMessageType.put(messageType, now);
            return false;
        }

        long lastTimestamp = timestampByMessageType.get(messageType);

        long delta = now - lastTimestamp;
        Debug.info("MESSAGES", "Since last " + messageType + " " + delta);

        // Example: PresentProblem accepted at t=0, another at t=1500 is dropped, one at t=2500 is
        // accepted and becomes the new reference. Dropped messages leave the stored time alone, so
        // the window is measured from the last accepted message.
        boolean isDuplicatedMessage = delta < 2000;

        if (!isDuplicatedMessage) {
            timestampByMessageType.put(messageType, now); // Replace existing
            return false;
        }

        return true;
    }

    // The episode finished loading; start it suspended and then notify the listener
    protected void handleEpisodeReady() {
        Debug.info("EPISODE","########## EpisodeReady #########");

        // Converts the elapsed milliseconds since loading began into seconds for the envelope
        // controller and the log.
        float loadingDuration = TimingUtils.toSeconds(System.currentTimeMillis() - episodeLoadingStart);
        if (!executionData.isEnvelopeEpisode()) {
            EnvelopeController.getInstance().handleEpisodeStarted(loadingDuration);
        }
        executionData.updateEpisodeReady();

        Debug.info("EPISODE","Received EpisodeReady episode after "+loadingDuration+" seconds");

        // Captured so that both delayed steps can give up if runEpisode has replaced executionData
        // in the meantime.
        final EpisodeExecutionData immutableExecutionData = executionData;

        final Map<String, Object> payloadBySection = executionData.getPayloadBySection();

        // Start the suspended episode after the configured delay
        TimingUtils.runInUiThreadWithDelay(() -> {
            if (immutableExecutionData != executionData) return;
            if (webViewWrapper == null) return;

            Debug.info("EPISODE", "Sending StartSuspendedEpisode");
            webViewWrapper.sendMessageToEpisode("StartSuspendedEpisode", payloadBySection);
            // needs to wait a little bit between sending the message and listener callback
            TimingUtils.runInUiThreadWithDelay(() -> {
                if (immutableExecutionData != executionData) return;

                if (listener != null) {
                    listener.onEpisodeReady(name, immutableExecutionData);
                }
            }, REVEAL_EPISODE_DELAY_MILLISECONDS);
        }, GeneralConfig.getGeneralConfig().startSuspendedEpisodeDelayMilliseconds);
    }

    // When we receive the "StartEpisode" message from the episodes
    // Then we have to stop the loading-timeout
    protected void handleEpisodeStarted(JSONObject trackingMessage) {
        Debug.info("EPISODE", "Received StartEpisode");

        // Clearing the flag before the timeout is cancelled makes a timeout callback already
        // queued on the UI thread return early.
        duringLoadEpisode = false;

        long endGenerateMilliseconds = System.currentTimeMillis();
        // Example: a load issued at 10000 ms with StartEpisode at 13250 ms logs 3.25 seconds.
        long loadingDuration = endGenerateMilliseconds - episodeLoadingStart;

        cancelLoadingTimeout();

        executionData.updateEpisodeStarted();

        Debug.info("EPISODE", "Started episode after " + loadingDuration/1000.0f+" seconds");
    }

    // Records the result, then stops the web view and notifies the listener after a second
    protected void handleFinishEpisode(JSONObject trackingMessage) {
        // Missing stars or score fields count as 0; the score field is recorded as the record's
        // maxScore.
        int stars = trackingMessage.optInt("stars", 0);
        int maxScore = trackingMessage.optInt("score", 0);
        finishEpisodeWithStars(stars, maxScore);

        // The result is recorded at once, but the stop and the listener calls wait 1000 ms. That
        // callback reads executionData when it runs, not when the message arrived.
        TimingUtils.runInUiThreadWithDelay(() -> {
            stopWebView();

            if (listener != null) {
                listener.onEpisodeFinished(name, executionData, trackingMessage);
                listener.onEpisodeExited(name, executionData);
            }

        }, 1000);
    }

    protected void handleAbortEpisode(JSONObject trackingMessage) {
        // Makes abort idempotent: when a real AbortEpisode message and the 80 ms fallback from
        // requestAbort both arrive, only the first one stops the view and notifies.
        if (executionData.wasAborted()) return; // Already aborted

        executionData.updateEpisodeAborted();

        TimingUtils.runInUiThread(() -> {
            stopWebView();

            if (listener != null) {
                // From the requestAbort fallback the message passed on is null.
                listener.onEpisodeAborted(name, executionData, trackingMessage);
                listener.onEpisodeExited(name, executionData);
            }
        });
    }

    public void requestAbort() {
        // Asks the page to abort through a script; if it answers with AbortEpisode, that message
        // drives the abort and the fallback below becomes a no-op.
        webViewWrapper.executeScript("abort_episode");

        // We cannot know for sure if AbortEpisode is called, so we allow for timeout option
        TimingUtils.runLater(80, "AbortEpisode", () -> handleAbortEpisode(null));
    }

    /**
     * Reads script from the top level of the message rather than from data; when it is missing or
     * not a JSON object nothing is stored and the listener is not told.
     */
    protected void handleEpisodeRecording(JSONObject trackingMessage) {
        // Just process the received script
        JSONObject recordingScript = trackingMessage.optJSONObject("script");
        if (recordingScript != null) {
            executionData.setRecordingScript(recordingScript);
            if (listener != null) {
                listener.onRecordingAvailable(name, executionData, recordingScript);
            }
        }
    }

    private void cancelLoadingTimeout() {
        if (cancelTimeoutHandler == null) return;

        Debug.info("EPISODE", "Canceling loading timeout.");
        cancelTimeoutHandler.cancel();
        cancelTimeoutHandler = null;
    }

    /**
     * The timer may fire off the UI thread, so all checks and state changes are posted to the UI
     * thread, where the other load-state changes are made.
     */
    protected void handleEpisodeLoadingTimeout(EpisodeExecutionData timedExecutionData) {
        // Ensure run in UI thread
        TimingUtils.runInUiThread(() -> {
            // The record is compared by identity, so a timeout from an earlier run cannot fail a
            // later run.
            if (timedExecutionData != executionData) {
                Debug.info("EPISODE", "Loading timeout arrived for an episode that is no longer the one loading.");
                return;
            }

            if (!duringLoadEpisode) {
                Debug.info("EPISODE", "Timeout arrived, episode no longer loading, probably running.");
                return; // We're past that point already
            }

            // Double ensure that we have a failure detected only once
            if (executionData.hasFailed()) return;

            Debug.info("EPISODE", "Timeout arrived while episode still loading");

            // The flag is cleared before stopping, so web view errors raised by the stop are no
            // longer treated as load failures.
            duringLoadEpisode = false;

            // Failed to load episode within timeout
            stopWebView();

            executionData.markFailed("Loading timeout");

            if (listener != null) {
                listener.onEpisodeLoadingFailed(name, executionData, EpisodeRunningErrors.LOADING_TIMEOUT, "Episode loading timeout");
                listener.onEpisodeExited(name, executionData);
            }
        });
    }

    // A web view problem while the episode is loading is treated as a loading failure
    private void handleWebViewProblemDuringLoad(EpisodeRunningErrors error, String message) {
        // Captured on the calling thread before the post, so the UI-thread check compares against
        // the run that was current when the error was reported.
        final EpisodeExecutionData timedExecutionData = executionData;
        // Ensure run in UI thread
        TimingUtils.runInUiThread(() -> {
            String errorMessage = message;
            if (timedExecutionData != executionData) {
                Debug.info("EPISODE", "WebView problem arrived for an episode that is no longer loading.");
                return;
            }

            if (!duringLoadEpisode) {
                Debug.info("EPISODE", "WebView problem arrived while no episode is loading.");
                return; // We're past that point already
            }

            // Double ensure that we have a failure detected only once
            if (executionData.hasFailed()) return;

            // Stop the timeout since we capture the error quickly
            cancelLoadingTimeout();

            duringLoadEpisode = false;

            stopWebView();

            // The record's reason is the same for every error kind; the specific kind and message
            // go to the listener.
            executionData.markFailed("Internal episode javascript error.");

            if (errorMessage == null) errorMessage = "General error while loading episode";

            if (listener != null) {
                listener.onEpisodeLoadingFailed(name, executionData, error, errorMessage);
                listener.onEpisodeExited(name, executionData);
            }
        });
    }

    /**
     * Failures of font hosts and mp3 files do not fail a load: a URL whose host begins with
     * "fonts." or whose path ends with ".mp3" returns true, and a null URL returns false.
     */
    private boolean isAllowedResourceFailure(String url) {
        if (url == null) return false;

        // getHost and getPath can return null for relative or malformed URLs, hence the null
        // checks before the string tests.
        String host = Uri.parse(url).getHost();
        if (host != null && host.startsWith("fonts.")) return true; // Allow fail

        String path = Uri.parse(url).getPath();
        if (path != null && path.endsWith(".mp3")) {
            return true;
        }

        return false;
    }

    /**
     * Errors outside loading, or for resources allowed to fail, are dropped here with no logging.
     */
    protected void handleWebViewError(EpisodeRunningErrors error, boolean forMainRequest, String messageUrl, String message) {
        if (isAllowedResourceFailure(messageUrl)) {
            return; // Ignore
        }

        // Only handle if we're loading the episode at this moment
        if (duringLoadEpisode) {
            Debug.error("EPISODE", "WebView error "+messageUrl+" "+message);
            handleWebViewProblemDuringLoad(error, message);
        }
    }

    protected void handleWebViewHttpError(EpisodeRunningErrors error, boolean forMainRequest, String messageUrl, String message) {
        if (isAllowedResourceFailure(messageUrl)) {
            return; // Ignore
        }

        // Only handle if we're loading the episode at this moment
        if (duringLoadEpisode) {
            handleWebViewProblemDuringLoad(error, message);
        }
    }

    /**
     * Render exits are not filtered by URL; only the loading flag decides whether they are
     * reported.
     */
    protected void handleWebViewRenderExit(EpisodeRunningErrors error, String message) {
        // Only handle if we're loading the episode at this moment
        if (duringLoadEpisode) {
            Debug.error("EPISODE", "WebView rendering exited.");
            handleWebViewProblemDuringLoad(error, message);
        }
    }

    // Console messages of error level and above are recorded with the execution data
    protected void handleWebViewConsoleMessage(ConsoleMessage consoleMessage) {
        ConsoleMessage.MessageLevel level = consoleMessage.messageLevel();
        if (level != null) {
            // Levels ordered before ERROR in ConsoleMessage.MessageLevel, and DEBUG, are dropped;
            // a message with a null level is kept.
            if (level.ordinal() < ConsoleMessage.MessageLevel.ERROR.ordinal()
                    || level == ConsoleMessage.MessageLevel.DEBUG) {
                return; // Not interested
            }
        }
        // Produces text such as "x is not defined at app.js line: 12", attached to the current
        // record when a run exists and always logged.
        String sourceId = consoleMessage.sourceId();
        int lineNumber = consoleMessage.lineNumber();

        String message = consoleMessage.message()+
                " at "+sourceId+" line: "+lineNumber;

        if (executionData != null) {
            executionData.addErrorMessage(message);
        }

        Debug.info("JAVASCRIPT", message);
    }

    /**
     * Shared by FinishEpisode handling; it records the result on the current record but does not
     * stop the view or notify anyone.
     */
    protected void finishEpisodeWithStars(int stars, int maxScore) {
        Debug.info("MESSAGE", "handleFinishEpisode with "+stars);
        executionData.updateEpisodeFinished(stars, maxScore);
    }

    protected void handleProblemPresented(JSONObject message) {
        executionData.updateProblemPresented();
    }

    protected void handleSolutionSubmitted(JSONObject message) {
        // A missing correct field counts as false, so the submission is recorded as incorrect.
        boolean correct = message.optBoolean("correct");
        executionData.updateSolutionSubmitted(correct);
    }

    protected void handleProblemCompleted(JSONObject message) {
        executionData.updateProblemCompleted();
    }

    protected void handleEpisodeProgressUpdate(JSONObject message) {
        // Missing fields count as 0, so a bare progress update records 0 stars and 0 score.
        int stars = message.optInt("stars");
        int maxScore = message.optInt("score");
        executionData.updateEpisodeProgress(stars, maxScore);
    }
}
