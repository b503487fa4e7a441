package org.velvevex.wisdom.container.webview;

import android.webkit.ConsoleMessage;

import org.velvevex.wisdom.container.runner.EpisodeRunningErrors;
import org.json.JSONObject;

/**
 * The web view wrapper's listener listens on various WebView events.
 *
 * This is similar to an EpisodeRunnerListener, but it reacts to lower level,
 * WebView-driven events only. This reduces the level of complexity of the EpisodeRunnerListener.
 */
public interface WebViewWrapperListener {

    /**
     * When the WebView is sending an (EpisodeMessage) message in string to the java app.
     * @param message   The message to be received
     */
    void onPostMessageReceived(JSONObject message);

    void onConsoleMessage(ConsoleMessage message);

    /** When an error occurred prior to getting the HTML content to load */
    void onError(EpisodeRunningErrors type, boolean isMainFrame, String url, String description);

    void onHttpError(EpisodeRunningErrors type, boolean isMainFrame, String url, String description);

    /** The handler to run when the web view renderer exited due to a potential memory issue */
    void onRenderExit(EpisodeRunningErrors type, String description);
}
