package org.velvevex.wisdom.container.webview;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.velvevex.wisdom.container.runner.EpisodeRunningErrors;
import org.velvevex.wisdom.container.runner.messages.EpisodeMessage;
import org.velvevex.wisdom.facilities.general.GeneralConfig;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.FileUtils;
import org.velvevex.wisdom.utils.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewWrapper {

    // Constants
    private static final String BLANK_PAGE_URL = "about:blank";
    private static final String ABORTED_LOAD_DESCRIPTION = "ERR_ABORTED";
    private static final String WEB_FONTS_HOST_PREFIX = "fonts.";

    private final WebView webView;
    private WebViewWrapperListener listener;
    // Callback triggered when webview get to render the page when it is ready.
    private Runnable onPageReadyCallback;
    /**
     * javascriptCodeByFilename stores the source code string of javascript files under assets/js. Loaded in the constructor.
     */
    private Map<String, String> javascriptCodeByFilename;
    /**
     * A flag whether webViewClient is set the first time. Certain behaviors should run at the setup only once.
     */
    private boolean webViewSet; // Initially we manually set it to false in the constructor


    public WebViewWrapper(Context context, WebView webView) {
        this.webView = webView;
        webViewSet = false;  // Lazy loaded
        customizeWebView();
        setupPostMessageReception();

        // Load javascript code as strings and store them in the map for fast retrieval.
        setupJavascriptCodeMap(context);
    }

    private void setupJavascriptCodeMap(Context context) {
        // List of js files (note *.js extension is added back programmatically)
        String[] jsFiles = {
                "episode_message_forwarder", "voiceover_patch",
                "finish_handler_guard", "root_error_handler",
                "abort_episode"
        };
        this.javascriptCodeByFilename = new HashMap<>();
        for (String fileId : jsFiles) {
            String code = FileUtils.readAssetTextFileAsString(context, "js/" + fileId + ".js");
            javascriptCodeByFilename.put(fileId, code);
        }
    }

    /** Get Javascript code by the jsFile name, doesn't contain the .js extension */
    private String getJavascriptCode(String jsFile) {
        return javascriptCodeByFilename.get(jsFile);
    }

    private void customizeWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
     }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Enable web message transmission & webMessageListener
     */
    private void setupPostMessageReception() {
        // [Concern] Is it a security leak for allowing a universal set "*" to post messages to?
        // Set this to a white-list in the future when there are more properly defined API?
        Set<String> allowedOriginRules = Collections.singleton("*");

        WebViewCompat.WebMessageListener webMessageListener =
                (view, message, sourceOrigin, isMainFrame, replyProxy) ->
                        handleEpisodeMessage(message.getData());

        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.addWebMessageListener(
                    webView,
                    "poster",
                    allowedOriginRules,
                    webMessageListener
            );
        } else {
            // A WebView without the listener feature gets the same "poster" bridge as a
            // JavaScript interface; its messages are handled on the UI thread like the listener's.
            webView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void postMessage(String message) {
                    webView.post(() -> handleEpisodeMessage(message));
                }
            }, "poster");
        }
    }

    /**
     * Parse a message being posted from episode javascript code.
     * By posting a message, it also validates if it is a valid JSON and if it has
     * a type field. That's the only information we want to validate.
     * @param message   The message to examine
     */
    private void handleEpisodeMessage(String message) {
        if (GeneralConfig.getGeneralConfig().logEpisodeMessages)
            Debug.info("MESSAGE_DETAILED", "Received a post message: \n" + message);
        // Validate the JSON string to see if it can be parsed into an EpisodeMessage obj
        if (this.listener != null) {
            try {
                JSONObject data = new JSONObject(message);
                if (!data.optString("type", "").isBlank()) {
                    this.listener.onPostMessageReceived(data);
                }
            } catch (JSONException jsonException) {
                // Do nothing
            }
        }
    }

    public void setListener(WebViewWrapperListener listener) {
        this.listener = listener;
    }

    public void setOnPageReadyCallback(Runnable callback) {
        this.onPageReadyCallback = callback;
    }

    /**
     * Sends an empty message of a specific type to a web view.
     * @param type  The message type id
     */
    public void sendMessageToEpisodeByType(String type) {
        String message = String.format("{\"type\":\"%s\"}", type);
        sendMessageToEpisode(message);
    }

    /**
     * Sends a partially empty message of a specific type to a web view.
     * @param type   The message type id
     * @param payloadBySections   Contents that need to be set other than message type
     * @warn It uses Map<String, Object> in which Object can be any valid data class, an improvement
     *       note may be to make it stricter by providing a concrete set
     */
    public void sendMessageToEpisode(String type, Map<String, Object> payloadBySections) {
        if (payloadBySections == null) {
            sendMessageToEpisodeByType(type);
            return;
        }

        Gson gson = new Gson();

        JsonObject msgObj = new JsonObject();
        msgObj.addProperty("type", type);   // The minimum

        // Each key-value pairs are direct object mapping (a JSONified string)
        JsonObject episodePayload = new JsonObject();
        for (Map.Entry<String, Object> entry : payloadBySections.entrySet()) {
            episodePayload.add(entry.getKey(), gson.toJsonTree(entry.getValue()));
        }
        msgObj.add("episodePayload", episodePayload);

        String message = gson.toJson(msgObj);
        sendMessageToEpisode(message);
    }

    /**
     * Sends a message to the web view.
     * @param message   The message object
     * @see #sendMessageToEpisode(String)
     */
    public void sendMessageToEpisode(EpisodeMessage message) {
        String messageStr = new Gson().toJson(message);
        sendMessageToEpisode(messageStr);
    }

    /**
     * Sends a message (a serialized string) to the currently loaded web view.
     * @param messageStr    The message in string. It must be serialized JSON.
     */
    public void sendMessageToEpisode(String messageStr) {
        WebMessageCompat messageCompat = new WebMessageCompat(messageStr);
        WebViewCompat.postWebMessage(this.webView, messageCompat, Uri.EMPTY);
    }

    public void loadEpisodeByPath(String episode) {
        String episodeUrl = "file://" + episode;
        Debug.info("WRAPPER", "Loading page: " + episodeUrl);

        // If the webview client hasn't been set, set it up
        if (!this.webViewSet) {
            this.setupWebViewClient();
            this.setupJavascriptHooks();
        }
        // Set the flag once the client is set
        this.webViewSet = true;
        // Resume webview in case it was paused earlier
        resume();
        // Then load the url
        this.webView.loadUrl(episodeUrl);
    }

    private void setupWebViewClient() {
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                if (WebViewWrapper.this.listener != null)
                    WebViewWrapper.this.listener.onConsoleMessage(message);
                // Return true to suppress the default logcat output for console messages
                return !GeneralConfig.getGeneralConfig().logEpisodeMessages;
            }
        });
    }

    // Web view lifecycle methods
    public void pause() {
        try {
            this.webView.onPause();
            this.webView.pauseTimers();
        } catch (Exception e) {
            Debug.error("WEBVIEW", "Failed to pause WebView", e);
        }
    }
    public void resume() {
        try {
            this.webView.onResume();
            this.webView.resumeTimers();
        } catch (Exception e) {
            Debug.error("WEBVIEW", "Failed to resume WebView", e);
        }
    }
    public void stop() {
        try {
            this.webView.stopLoading();
            this.webView.loadUrl(BLANK_PAGE_URL);
        } catch (Exception e) {
            Debug.error("WEBVIEW", "Failed to stop WebView", e);
        }
    }
    public void destroy() {
        if (this.webView == null) return;

        try {
            this.webView.stopLoading();
            this.webView.setWebViewClient(new WebViewClient());
            this.webView.setWebChromeClient(new WebChromeClient());
            this.webView.loadUrl(BLANK_PAGE_URL);
            this.webView.clearHistory();
            this.webView.clearCache(true);
            this.webView.removeAllViews();
            ViewParent parent = this.webView.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(webView);
            this.webView.destroy();
        } catch (Exception e) {
            Debug.error("WEBVIEW", "Error during WebView cleanup", e);
        }
    }

    public void setWebViewVisibility(int visibility) {
        this.webView.setVisibility(visibility);
    }

    // -----------------------------------------------------------------------------
    //  Utilities
    // -----------------------------------------------------------------------------
    /**
     * Check if a load instance was cancelled. The reason to place this code here is the
     * WebViewWrapper performs actual loading.
     * @param url           The url loaded
     * @param description   The error description
     */
    private static boolean isCancelledLoad(String url, String description) {
        if (description != null && description.contains(ABORTED_LOAD_DESCRIPTION)) {
            // Can be e.g., an ERR_ABORTED
            return true;
        }
        // If `url=about:blank` then even when the error type is not ERR_ABORTED, let's still
        // call it canceled, as the final url of the webview *won't* be about:blank
        return BLANK_PAGE_URL.equals(url);
    }

    private static boolean isWebFontRequest(WebResourceRequest request) {
        if (request == null || request.getUrl() == null) return false;
        String host = request.getUrl().getHost();
        return host != null && host.startsWith(WEB_FONTS_HOST_PREFIX);
    }

    // -----------------------------------------------------------------------------
    //  Javascript hooks and WebView setup
    // -----------------------------------------------------------------------------
    private void setupJavascriptHooks() {
        // Note our poster backend's ready-to-run signal is in fact `onPageFinished`
        // which triggers the injection of `episode_message_forwarder.js`
        this.setupDocumentStartScripts();

        // ---------------------------------------------------------------------------------------------
        // WebViewClient event callbacks setup
        // ---------------------------------------------------------------------------------------------
        this.webView.setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Keep web-font resource fetched by the url absolute path (aka keep the url the poster creator set) but give
                // it an empty response to avoid loading the actual resources online.
                if (isWebFontRequest(request)) {
                    return new WebResourceResponse("text/css", "utf-8",
                            new ByteArrayInputStream(new byte[0]));
                }
                return null;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // The layer type must be changed back right after transition animation ends; it's
                // okay to do it for multiple times because even if it was already at an old layer
                // type, it still works and just does nothing.
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // Perform fade-in by animating opacity
                view.animate().alpha(1f).setDuration(150).start();
                // Notify the listener
                if (WebViewWrapper.this.onPageReadyCallback != null) {
                    // The callback is used only once and MUST be removed after.
                    WebViewWrapper.this.onPageReadyCallback.run();
                    WebViewWrapper.this.onPageReadyCallback = null;
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Release the page render layer type
                // If the page is currently still invisible do a fade-in
                if (view.getAlpha() == 0f) {
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    view.animate().alpha(1f).setDuration(150).start();
                }

                // Make sure on page loaded the episode message forwarder gets injected
                injectJavascriptCode(view, "episode_message_forwarder");
                // Turn on message interception
                injectJavascriptCode(view, "finish_handler_guard");
                // Inject the root error handlers
                injectJavascriptCode(view, "root_error_handler");

                // Notify the listener
                if (WebViewWrapper.this.onPageReadyCallback != null) {
                    WebViewWrapper.this.onPageReadyCallback.run();
                    WebViewWrapper.this.onPageReadyCallback = null;
                }
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                final String logErrorPrefix = "EPISODE";

                Debug.error(logErrorPrefix, "WebView rendering exited: onRenderProcessGone");

                EpisodeRunningErrors errorType = EpisodeRunningErrors.WEBVIEW_MEMORY_ISSUE;
                String errorMessage = "WebView rendering exited, probably due to memory issue";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && detail.didCrash()) {
                    // If the render process crashed instead of being killed for memory reasons
                    errorType = EpisodeRunningErrors.WEBVIEW_CRASHED;
                    errorMessage = "WebView internal crash";
                }

                if (WebViewWrapper.this.listener != null)
                    WebViewWrapper.this.listener.onRenderExit(errorType, errorMessage);

                return false;  // default behavior: the app crashes
            }
            // -------------------------------------------------------------------------
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                String url = null;
                boolean isMainFrame = false;
                if (request != null){
                    isMainFrame = request.isForMainFrame();
                    url = request.getUrl().toString();
                }
                String description = error.getDescription().toString();
                if (isCancelledLoad(url, description)) {
                    Debug.info("EPISODE", "Ignoring a load that was cancelled: " + url);
                    return;
                }
                Debug.error("EPISODE", "WebView received error: " + url + " " + description);
                if (WebViewWrapper.this.listener != null) {
                    EpisodeRunningErrors errorType = EpisodeRunningErrors.RESOURCE_LOADING_ISSUE;
                    boolean isFileNotFound = description.contains("FILE_NOT_FOUND");
                    String message = isFileNotFound ? "File not found" : "Failed to load resource";
                    if (url != null) {
                        // Keep the error message simple by stripping local prefix
                        url = TextUtils.removePrefix(url, "file:///data/user/0/org.velvevex.wisdom/");
                        message += ": " + url;
                    }
                    // Give the additional info if there is more
                    if (!isFileNotFound) {
                        message += " Additional info: " + description;
                    }

                    // Note url is the faulty resource url, not necessarily the main page url. It can be
                    // any of the html resources/js files/css files etc. But the key point is if
                    // isMainFrame is true then it means the entire episode html couldn't be loaded and
                    // this could be a very serous issue. Otherwise it could cause partial display of the
                    // episode page.
                    WebViewWrapper.this.listener.onError(errorType, isMainFrame, url, message);
                }
            }

            /**
             * Callback invoked when HTTP errors have received.
             */
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                boolean isMainFrame = false;
                String url = null;
                if (request != null) {
                    isMainFrame = request.isForMainFrame();
                    url = request.getUrl().toString();
                }
                Debug.error("EPISODE", "WebView received http error " + url);
                if (WebViewWrapper.this.listener != null) {
                    // URL will be the resource's URL not the episode page's own url
                    EpisodeRunningErrors errorType = EpisodeRunningErrors.RESOURCE_LOADING_ISSUE;
                    String message = url == null ? "General HTTP error" : "Failed loading " + url;
                    WebViewWrapper.this.listener.onHttpError(errorType, isMainFrame, url, message);
                }
            }
        });
    }

    private void setupDocumentStartScripts() {
        // Register Javascript code executed at document(html) start

        /* Patch voiceover and media endpoint adapters */
        String voiceoverPatch = this.getJavascriptCode("voiceover_patch");
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Debug.error("WRAPPER", "Document start scripts are not supported by this WebView");
        } else if (voiceoverPatch != null) {
            Set<String> allowedOriginRules = Collections.singleton("*");
            // Note the code is provided from the list of android assets placed in assets/js
            WebViewCompat.addDocumentStartJavaScript(
                    webView,
                    voiceoverPatch,
                    allowedOriginRules
            );
        } else {
            Debug.error("WRAPPER", "Failed to setup document start script 'voiceover_patch'");
        }
    }

    private void injectJavascriptCode(WebView view, String jsFile) {
        String code = this.getJavascriptCode(jsFile);
        if (code != null) {
            view.evaluateJavascript(code, null);
        } else {
            Debug.error("WRAPPER", "Failed to inject javascript code '" + jsFile + "', file doesn't exist");
        }
    }

    public void executeScript(String jsFile) {
        injectJavascriptCode(this.webView, jsFile);
    }
}
