/*
 * Hosts a full-size WebView, the EpisodeRunner that drives it and an optional close button in the
 * top-start corner. The view registers its own listener on the runner, and an outside listener can
 * be attached to that listener as its delegator through setListener. launchEpisode sets the close
 * button's visibility from the config before asking the runner to start. Pause, resume, stop,
 * destroy and messages go straight to the runner.
 */
package org.velvevex.wisdom.container.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Map;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.container.runner.EpisodeRunner;
import org.velvevex.wisdom.container.runner.EpisodeRunnerEmptyListener;
import org.velvevex.wisdom.container.runner.EpisodeRunnerListener;
import org.velvevex.wisdom.container.runner.EpisodeRunningErrors;
import org.velvevex.wisdom.container.runner.messages.EpisodeMessage;
import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.velvevex.wisdom.utils.ButtonUtils;
import org.velvevex.wisdom.utils.Resolving;
import org.velvevex.wisdom.utils.UiUtils;
import org.json.JSONObject;

public class EpisodeRunnerView extends FrameLayout {
    private final WebView webView;
    private final EpisodeRunner episodeRunner;
    private final String name;
    private EpisodeRunnerEmptyListener listener;

    private View closeButton;

    public String getName() {
        return name;
    }

    /**
     * This needs the internal listener built in the constructor; the caller's listener becomes its
     * delegator and does not replace it on the runner.
     */
    public void setListener(EpisodeRunnerListener episodeListener) {
        listener.setDelegator(episodeListener);
    }

    public EpisodeRunnerView(Context context) {
        this(context, "Unnamed");
    }

    public EpisodeRunnerView(Context context, String name) {
        super(context);
        this.name = name;
        // The WebView is created and added first because the runner is constructed around it.
        webView = new WebView(context);
        webView.setLayoutParams(
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        addView(webView);
        episodeRunner = new EpisodeRunner(context, this.name,  webView);
        setupInternalEpisodeRunnerListener();
        setupCloseButton();
    }

    private void setupInternalEpisodeRunnerListener() {
        // Each override calls the superclass method first and only then the matching handle method
        // below.
        listener = new EpisodeRunnerEmptyListener("EpisodeRunnerViewListener") {
            @Override
            public void onEpisodeLoadingFailed(String name, EpisodeExecutionData data,
                                               EpisodeRunningErrors errorType, String message) {
                super.onEpisodeLoadingFailed(name, data, errorType, message);
                handleEpisodeLoadingFailed(name, data, errorType, message);
            }

            @Override
            public void onEpisodeReady(String name, EpisodeExecutionData data) {
                super.onEpisodeReady(name, data);
                handleEpisodeReady(name, data);
            }

            @Override
            public void onEpisodeFinished(String name, EpisodeExecutionData data, JSONObject result) {
                super.onEpisodeFinished(name, data, result);
                handleEpisodeFinished(name, data, result);
            }
        };
        episodeRunner.setListener(listener);
    }

    private void handleEpisodeLoadingFailed(String name, EpisodeExecutionData data,
                                            EpisodeRunningErrors errorType, String message) {

    }
    private void handleEpisodeReady(String name, EpisodeExecutionData data) {

    }
    private void handleEpisodeFinished(String name, EpisodeExecutionData data, JSONObject result) {

    }

    private void setupCloseButton() {
        // The helper may return null, in which case there is no button and later code skips it; a
        // click asks the runner to abort the running episode.
        closeButton = ButtonUtils.addImageButtonIfNeeded(
                this, R.id.button_close,
                R.drawable.close_episode_icon,
                72,
                Gravity.START | Gravity.TOP,
                "Close",
                v -> episodeRunner.requestAbort());

        if (closeButton != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
            // Keeps the helper's left and bottom margins but forces top and right to 0, pinning
            // the button to the top edge.
            lp.setMargins(lp.leftMargin, 0, 0, lp.bottomMargin);
            closeButton.setLayoutParams(lp);
        }
    }

    public WebView getWebView() {
        // Reads the WebView through the runner rather than from the field.
        return this.episodeRunner.getWebView();
    }

    public void launchEpisode(String episodeSessionId, String episodeSlug, Map<String, Object> config, Map<String, Object> payloadBySection) {
        if (this.closeButton != null) {
            // config must be non-null because get is called on it; hideCloseButton resolves with
            // false as the default, so with the key absent the button is shown, and with it true
            // the button is hidden.
            final boolean hideCloseButton = Resolving.resolveBoolean(config.get("hideCloseButton"), false);
            UiUtils.setVisibility(this.closeButton, !hideCloseButton);
        }
        episodeRunner.runEpisode(episodeSessionId, episodeSlug, config, payloadBySection);
    }

    public void sendMessageToEpisode(EpisodeMessage message) {
        episodeRunner.sendMessageToEpisode(message);
    }

    /**
     * Lifecycle calls go one-to-one to the runner; this view keeps no state of its own for them.
     */
    public void pause() {
        episodeRunner.pause();
    }

    public void resume() {
        episodeRunner.resume();
    }

    public void stop() {
        episodeRunner.stop();
    }

    public void destroy() {
        episodeRunner.destroy();
    }
}
