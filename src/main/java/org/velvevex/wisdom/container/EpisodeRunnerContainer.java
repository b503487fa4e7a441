/*
 * Wraps an episode runner view in a full-size frame and stacks a black overlay above it to hide
 * the episode while it starts. launchEpisode hides the runner, shows the overlay while still
 * transparent, starts the episode and darkens the overlay. When the internal listener reports the
 * episode ready, the runner fades in, and the overlay is snapped opaque, then faded out and
 * removed. Pause, resume, stop, destroy and messages go straight to the runner view.
 */
package org.velvevex.wisdom.container;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import java.util.Map;

import org.velvevex.wisdom.container.runner.EpisodeRunnerEmptyListener;
import org.velvevex.wisdom.container.runner.EpisodeRunnerListener;
import org.velvevex.wisdom.container.runner.messages.EpisodeMessage;
import org.velvevex.wisdom.container.view.EpisodeRunnerView;
import org.velvevex.wisdom.control.EpisodeExecutionData;

public class EpisodeRunnerContainer extends FrameLayout {
    private final String name;
    private EpisodeRunnerView episodeRunner;
    private EpisodeRunnerEmptyListener listener;

    /**
     * Added after the runner view, so it is drawn on top of it; between launches it sits at alpha
     * 0 and GONE.
     */
    private View blackOverlay;
    /**
     * Posted with a delay by fadeOutOverlay and cancelled by prepareFadeIn; the overlay is set
     * GONE only at the end of the fade, so it keeps covering the runner until fully transparent.
     */
    private final Runnable overlayFadeOut = () -> blackOverlay.animate()
            .alpha(0f)
            .setDuration(400)
            .setInterpolator(new LinearInterpolator())
            .withEndAction(() -> { blackOverlay.setVisibility(GONE);})
            .start();
    public String getName() {
        return name;
    }

    /**
     * The caller's listener becomes the internal listener's delegator rather than replacing it, so
     * the ready-triggered fade still runs; this depends on the constructor having built the
     * internal listener.
     */
    public void setListener(EpisodeRunnerListener episodeListener) {
        listener.setDelegator(episodeListener);
    }

    public EpisodeRunnerContainer(Context context) {
        this(context, "Unnamed");
    }

    public EpisodeRunnerContainer(Context context, String name) {
        super(context);
        this.name = name;
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The runner view is added before the overlay, so the overlay's later addView places it
        // above.
        setupEpisodeRunner(context);
        setupBlackOverlay(context);
    }

    private void setupEpisodeRunner(Context context) {
        episodeRunner = new EpisodeRunnerView(context, this.name + "EpisodeRunner");

        episodeRunner.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setupInternalEpisodeRunnerListener();
        addView(episodeRunner);
    }

    private void setupInternalEpisodeRunnerListener() {
        listener = new EpisodeRunnerEmptyListener("EpisodeRunnerContainerListener") {
            @Override
            public void onEpisodeReady(String processName, EpisodeExecutionData executionData) {
                super.onEpisodeReady(processName, executionData);
                fadeOutOverlay();
            }

            @Override
            public void onEpisodeExited(String processName, EpisodeExecutionData executionData) {
                super.onEpisodeExited(processName, executionData);
            }
        };
        episodeRunner.setListener(listener);
    }

    private void setupBlackOverlay(Context context) {
        blackOverlay = new View(context);
        blackOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        blackOverlay.setBackgroundColor(Color.BLACK);
        blackOverlay.setAlpha(0f);
        blackOverlay.setVisibility(GONE);
        addView(blackOverlay);
    }

    public void launchEpisode(String episodeSessionId, String episodeSlug, Map<String, Object> config, Map<String, Object> payloadBySection) {
        // Kept invisible until the ready callback, so the episode is not shown while it loads.
        episodeRunner.setVisibility(INVISIBLE);
        prepareFadeIn();
        episodeRunner.launchEpisode(episodeSessionId, episodeSlug, config, payloadBySection);
        fadeToBlack();
    }

    public void sendMessageToEpisode(EpisodeMessage message) {
        episodeRunner.sendMessageToEpisode(message);
    }



    private void prepareFadeIn() {
        // Drops a fade-out still pending from an earlier launch, which could otherwise fire after
        // this launch and hide the new overlay early.
        blackOverlay.removeCallbacks(overlayFadeOut);
        blackOverlay.animate().cancel();
        blackOverlay.setAlpha(0f);
        blackOverlay.setVisibility(VISIBLE);
    }

    private void fadeOutOverlay() {
        // Cancels a fade to black still running and jumps to fully opaque, so the cross-fade
        // always starts from the same state.
        blackOverlay.animate().cancel();
        blackOverlay.setVisibility(VISIBLE);
        blackOverlay.setAlpha(1f);
        episodeRunner.animate().cancel();
        episodeRunner.setAlpha(0f);
        episodeRunner.setVisibility(VISIBLE);
        episodeRunner.animate()
                .alpha(1f)
                .setDuration(400)
                .setInterpolator(new LinearInterpolator())
                .start();

        // The runner fades in over 0–400 ms, and the overlay fade runs from 150 to 550 ms, so the
        // runner is mostly drawn behind a dark overlay before it lifts.
        blackOverlay.postDelayed(overlayFadeOut, 150);
    }

    private void fadeToBlack() {
        // Darkens to 0.9 rather than full black over 500 ms; if ready arrives sooner,
        // fadeOutOverlay cancels this and sets alpha 1.
        blackOverlay.animate()
                .alpha(0.9f)
                .setDuration(500)
                .setInterpolator(new LinearInterpolator())
                .start();
    }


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
