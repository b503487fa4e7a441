/*
 * Full-screen container that plays an episode in a web view through an EpisodeRunner and masks
 * each launch with a black overlay. launchEpisode hides the web view, shows the overlay and, if
 * the runner starts, darkens it toward 0.9 alpha. When the runner reports the episode ready, the
 * wrapped listener fades the overlay out while the web view and close button fade in. pause,
 * resume, stop and destroy forward to the runner.
 */
package org.velvevex.wisdom.container;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Map;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.container.runner.EpisodeParameters;
import org.velvevex.wisdom.container.runner.EpisodeRunner;
import org.velvevex.wisdom.container.runner.EpisodeRunnerEmptyListener;
import org.velvevex.wisdom.container.runner.EpisodeRunnerListener;
import org.velvevex.wisdom.container.runner.messages.EpisodeMessage;
import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.velvevex.wisdom.utils.ButtonUtils;
import org.velvevex.wisdom.utils.Resolving;
import org.velvevex.wisdom.utils.UiUtils;

public class EpisodePlayerView extends FrameLayout {
    /**
     * Fade-in length in milliseconds, used for the web view, the close button and removal of the
     * overlay.
     */
    private static final int FADE_IN_DURATION = 400;
    private static final int FADE_TO_BLACK_DURATION = 500;

    private final WebView webView;
    private final EpisodeRunner episodeRunner;

    private View closeButton;
    private View blackOverlay;
    private final String name;

    public EpisodePlayerView(Context context) {
        this(context, "Unnamed");
    }

    public EpisodePlayerView(Context context, String name) {
        super(context);
        this.name = name;

        setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));

        webView = new WebView(context);
        webView.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));
        addView(webView);

        episodeRunner = new EpisodeRunner(context, name, webView);
        // A wrapper with no outer listener is installed at once, so the overlay still fades out on
        // ready even if setListener is never called.
        episodeRunner.setListener(wrapListener(null));

        setupCloseButton();
        setupBlackOverlay(context);
    }

    public String getName() {
        return name;
    }

    /**
     * Each call replaces the previous listener, and the supplied one is wrapped so the overlay
     * fade still runs on ready.
     */
    public void setListener(EpisodeRunnerListener listener) {
        episodeRunner.setListener(wrapListener(listener));
    }

    private EpisodeRunnerListener wrapListener(EpisodeRunnerListener listener) {
        // The wrapper hands the given listener to its superclass and calls super.onEpisodeReady
        // first, then starts the overlay fade-out.
        return new EpisodeRunnerEmptyListener("EpisodeRunnerContainerListener", listener) {
            @Override
            public void onEpisodeReady(String senderName, EpisodeExecutionData episodeExecutionData) {
                super.onEpisodeReady(senderName, episodeExecutionData);
                fadeOutOverlay();
            }
        };
    }

    private void setupCloseButton() {
        // The button may come back null, hence the null checks wherever it is used. Tapping it
        // asks the runner to abort.
        closeButton = ButtonUtils.addImageButtonIfNeeded(this, R.id.button_close, R.drawable.close_episode_icon, 72, Gravity.TOP | Gravity.START, "Close", v -> episodeRunner.requestAbort());

        if (closeButton != null) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
            // Top and right margins are zeroed while left and bottom are kept.
            layoutParams.setMargins(layoutParams.leftMargin, 0, 0, layoutParams.bottomMargin);
            closeButton.setLayoutParams(layoutParams);
        }
    }

    /**
     * The overlay starts transparent and GONE. It is added after the web view so it draws above
     * it.
     */
    private void setupBlackOverlay(Context context) {
        blackOverlay = new View(context);
        blackOverlay.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        blackOverlay.setBackgroundColor(Color.BLACK);
        blackOverlay.setAlpha(0);
        blackOverlay.setVisibility(GONE);
        addView(blackOverlay);
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Order matters: the web view is hidden and the overlay shown before the runner starts, and
     * the fade to black begins only if the run starts. launchingParameters must not be null, since
     * hideEpisode reads from it.
     */
    public boolean launchEpisode(String episodeSessionId, String slug, Map<String, Object> launchingParameters, Map<String, Object> payloadBySection) {
        hideEpisode(launchingParameters);

        prepareFadeIn();

        boolean success = episodeRunner.runEpisode(episodeSessionId, slug, launchingParameters, payloadBySection);

        if (success) {
            fadeToBlack();
        }

        return success;
    }

    public void sendMessageToEpisode(EpisodeMessage message) {
        episodeRunner.sendMessageToEpisode(message);
    }

    private void hideEpisode(Map<String, Object> launchingParameters) {
        // Cancelling first keeps a fade from an earlier launch from running on into this one.
        webView.animate().cancel();
        webView.setVisibility(INVISIBLE);

        if (closeButton != null) {
            // HIDE_ABORT_BUTTON set to true hides the button. A missing value takes the false
            // default, so the button shows.
            boolean hideCloseButton = Resolving.resolveBoolean(launchingParameters.get(EpisodeParameters.HIDE_ABORT_BUTTON), false);
            UiUtils.setVisibility(closeButton, !hideCloseButton);

            closeButton.animate().cancel();
            closeButton.setAlpha(0f);
        }
    }

    /**
     * The overlay is made visible at zero alpha so fadeToBlack can animate it upward from
     * transparent.
     */
    private void prepareFadeIn() {
        blackOverlay.animate().cancel();
        blackOverlay.setAlpha(0f);
        blackOverlay.setVisibility(VISIBLE);
    }

    private void fadeOutOverlay() {
        blackOverlay.animate().cancel();
        blackOverlay.setVisibility(VISIBLE);
        // Snapping the overlay to fully opaque covers the web view while it is reset to zero alpha
        // and starts fading in underneath.
        blackOverlay.setAlpha(1.0f);

        fadeInEpisode();

        // The overlay waits 150 ms, fades over 400 ms, then is set GONE so it stops covering the
        // web view. For example, it is clear 550 ms after ready, while the web view reaches full
        // alpha at 400 ms.
        final int overlayDelay = 150;
        blackOverlay.postDelayed(() ->
                blackOverlay.animate()
                        .alpha(0f)
                        .setDuration(FADE_IN_DURATION)
                        .setInterpolator(new LinearInterpolator())
                        .withEndAction(() -> blackOverlay.setVisibility(GONE))
                        .start(),
                overlayDelay
        );
    }

    private void fadeInEpisode() {
        webView.animate().cancel();
        webView.setAlpha(0f);
        webView.setVisibility(VISIBLE);

        fadeInView(webView);

        if (closeButton != null) {
            closeButton.animate().cancel();
            closeButton.setAlpha(0f);
            fadeInView(closeButton);
        }
    }

    private void fadeInView(View view) {
        view.animate()
                .alpha(1f)
                .setDuration(FADE_IN_DURATION)
                .setInterpolator(new LinearInterpolator())
                .start();
    }

    /**
     * The overlay darkens to 0.9 alpha rather than full black, starting from the alpha it has,
     * which after prepareFadeIn is 0.
     */
    private void fadeToBlack() {
        blackOverlay.animate()
                .alpha(0.9f)
                .setDuration(FADE_TO_BLACK_DURATION)
                .setInterpolator(new LinearInterpolator())
                .start();
    }

    /**
     * The lifecycle calls below pass straight through to the runner.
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
