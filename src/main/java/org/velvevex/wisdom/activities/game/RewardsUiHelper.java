/*
 * Builds a reward card from a JSON layout config and animates it toward a HUD point on screen. The
 * config asset is parsed with Gson, the card is built and starts its reveal, and then it can be
 * centred in a FrameLayout. animateCardFlyToHud runs a two-step scale pop and then a curved flight
 * that shrinks and fades the card. At the end it detaches the card and runs the caller's callback.
 * No state is shared between calls; each method works only on the card it is given.
 */
package org.velvevex.wisdom.activities.game;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.google.gson.Gson;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.utils.FileUtils;

public class RewardsUiHelper {

    private static final float ARC_HEIGHT_FRACTION = 0.5f;
    private static final float POPUP_SCALE = 1.15f;
    private static final long POPUP_DURATION_MS = 300;
    private static final long FLY_DURATION_MS = 900;
    private static final String CONFIG_PATH = "config/RewardCardViewConfig.json";

    /**
     * The config is read and parsed again on every call, with no caching. The id is set so the
     * card can be found later through findViewById. Rays and the reveal animation start before the
     * card is attached to any parent.
     */
    public static RewardCardView createRewardCard(Context context, int widthDp, String rewardAssetPath) {
        RewardCardViewConfig config = loadConfig(context);

        RewardCardView rewardCard = new RewardCardView(context, widthDp, config);

        rewardCard.setId(R.id.reward_card_view);

        rewardCard.setReward(rewardAssetPath);

        rewardCard.setRaysVisible(true);
        rewardCard.animateCardReveal();

        return rewardCard;
    }

    public static RewardCardView showRewardCard(FrameLayout container, int widthDp, String rewardAssetPath) {
        RewardCardView rewardCard = createRewardCard(
                container.getContext(), widthDp, rewardAssetPath);

        // Copies the size the card chose for itself, so this relies on the RewardCardView
        // constructor having set layout params; the centred gravity is added here.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                rewardCard.getLayoutParams().width,
                rewardCard.getLayoutParams().height
        );
        params.gravity = Gravity.CENTER;
        container.addView(rewardCard, params);
        // Keeps the card drawn above the container's other children, even ones added earlier.
        rewardCard.bringToFront();

        return rewardCard;
    }

    /**
     * Each pop step takes POPUP_DURATION_MS / 2 = 150 ms, so the pop lasts 300 ms before the 900
     * ms flight. hudCenter must hold screen coordinates {x, y}, because the flight start is
     * measured with getLocationOnScreen.
     */
    public static void animateCardFlyToHud(RewardCardView card, int[] hudCenter,
                                            Runnable onComplete) {
        // Phase 1: Scale-up pop
        card.animate()
                .scaleX(POPUP_SCALE).scaleY(POPUP_SCALE)
                .setDuration(POPUP_DURATION_MS / 2)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    // Rays are hidden once the card reaches its peak scale of 1.15, before it
                    // shrinks back to 1.
                    card.setRaysVisible(false);

                    // Phase 2: Scale back to normal size
                    card.animate()
                            .scaleX(1f).scaleY(1f)
                            .setDuration(POPUP_DURATION_MS / 2)
                            .setInterpolator(new AccelerateInterpolator())
                            .withEndAction(() -> {
                                // Chained from the end action so the flight starts only after the
                                // card is back at scale 1.
                                startFlyAnimation(card, hudCenter, onComplete);
                            })
                            .start();
                })
                .start();
    }

    private static void startFlyAnimation(RewardCardView card, int[] hudCenter,
                                           Runnable onComplete) {
        int[] startLoc = new int[2];
        card.getLocationOnScreen(startLoc);
        float startX = startLoc[0] + card.getWidth() / 2f;
        float startY = startLoc[1] + card.getHeight() / 2f;

        float endX = hudCenter[0];
        float endY = hudCenter[1];

        float dx = endX - startX;
        float dy = endY - startY;
        // Example: card centre (500, 1000) and HUD (900, 100) give dx = 400, dy = -900,
        // arcMagnitude = 450 and a control offset of (200, -450). The curve therefore always bows
        // upward on screen.
        float arcMagnitude = Math.max(Math.abs(dx), Math.abs(dy)) * ARC_HEIGHT_FRACTION;

        float controlOffsetX = dx * ARC_HEIGHT_FRACTION;
        float controlOffsetY = -arcMagnitude;

        ValueAnimator flyAnimator = ValueAnimator.ofFloat(0f, 1f);
        flyAnimator.setDuration(FLY_DURATION_MS);
        flyAnimator.setInterpolator(new AccelerateInterpolator(1.5f));

        flyAnimator.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();

            float oneMinusT = 1f - t;

            // Quadratic Bezier from the start (0, 0) through the control offset to (dx, dy)
            float newX = 2 * oneMinusT * t * controlOffsetX + t * t * dx;

            float newY = 2 * oneMinusT * t * controlOffsetY + t * t * dy;

            card.setTranslationX(newX);
            card.setTranslationY(newY);

            // Shrinks linearly from 1 at t = 0 to 0.15 at t = 1, which overrides the scale left by
            // the pop.
            float scale = 1f - 0.85f * t;
            card.setScaleX(scale);
            card.setScaleY(scale);

            // Alpha stays at 1 until t passes 0.7, then falls linearly. For example, t = 0.85
            // gives fadeProgress 0.5 and alpha 0.5.
            if (t > 0.7f) {
                float fadeProgress = (t - 0.7f) / 0.3f;
                card.setAlpha(1f - fadeProgress);
            }
        });

        flyAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The card is removed only if it still has a parent, so a card that was already
                // detached does not fail here. onComplete may be null.
                ViewGroup parent = (ViewGroup) card.getParent();
                if (parent != null) {
                    parent.removeView(card);
                }

                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });

        flyAnimator.start();
    }

    private static RewardCardViewConfig loadConfig(Context context) {
        String json = FileUtils.readAssetTextFileAsString(context, CONFIG_PATH);
        Gson gson = new Gson();
        return gson.fromJson(json, RewardCardViewConfig.class);
    }
}
