/*
 * Builds a layered reward card and fixes its size. The card's width comes from widthDp and its
 * height from the base bitmap's aspect ratio. The view itself is enlarged by glowScale to leave
 * room around the card. Two copies of the ray image, set 45 degrees apart, spin endlessly at
 * different speeds once setRaysVisible(true) starts their animators, and setRaysVisible(false)
 * stops and hides them. The reward and decoration layers share the card's size and are scaled by
 * rewardScale, the same scale animateCardReveal grows them back to from zero.
 */
package org.velvevex.wisdom.activities.game;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.facilities.bitmaps.BitmapPoolManager;

/**
 * Animated reward card, with a unique base card design.
 *
 * 1. Rays: two rotating ray layers behind the card
 * 2. Base: the base of the reward card
 * 3. Reward: the actual reward
 * 4. Decoration: optional layer above the reward
 */
public class RewardCardView extends FrameLayout {

    /**
     * Duration of one full turn for each ray layer; the different periods make the two layers
     * drift against each other.
     */
    private static final long RAYS1_DURATION_MS = 30000L;
    private static final long RAYS2_DURATION_MS = 40000L;
    /**
     * Also used as the duration of the card reveal in animateCardReveal.
     */
    private static final long RAYS_REVEAL_DURATION_MS = 600L;

    private static final String CARD_BASE_PATH = "outfits/images/empty_card.png";
    private static final String RAYS_PATH = "outfits/images/reward_rays.png";

    private final ImageView rays1View;
    private final ImageView rays2View;
    private final ImageView baseView;
    private final ImageView rewardView;
    private final ImageView decorationView;
    /**
     * Read in the constructor for sizes and offsets, and again in animateCardReveal for the target
     * scale of the reward and decoration.
     */
    private final RewardCardViewConfig config;

    private ObjectAnimator rays1Animator;
    private ObjectAnimator rays2Animator;

    public RewardCardView(Context context, int widthDp, RewardCardViewConfig config) {
        super(context);
        this.config = config;

        final float density = context.getResources().getDisplayMetrics().density;
        final int width = (int) (widthDp * density);

        // Load layout & resources
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_reward_card, this, true);

        rays1View = findViewById(R.id.reward_card_rays1);
        rays2View = findViewById(R.id.reward_card_rays2);
        baseView = findViewById(R.id.reward_card_base);
        rewardView = findViewById(R.id.reward_card_reward);
        decorationView = findViewById(R.id.reward_card_decoration);

        var pool = BitmapPoolManager.getInstance();
        Bitmap baseBitmap = pool.getFromAssets(CARD_BASE_PATH);

        // Setup view.
        baseView.setImageBitmap(baseBitmap);

        // Example: widthDp 100 at density 2 gives width 200; a 300 × 400 base bitmap gives a ratio
        // of about 1.333, so the height is 266.
        final float aspectRatio = ((float) baseBitmap.getHeight()) / ((float) baseBitmap.getWidth());
        final int height = (int) (aspectRatio * ((float) width));

        // The whole view is the card size times glowScale; the default 2.5 turns 200 × 266 into
        // 500 × 665.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) (width * config.glowScale), (int) (height * config.glowScale));
        setLayoutParams(layoutParams);

        Bitmap raysBitmap = pool.getFromAssets(RAYS_PATH);

        // The ray layers are square with edge width × raysScale, which is 500 px in the example,
        // and centred.
        int raysSize = (int) (width * config.raysScale);
        LayoutParams rays1LayoutParams = new LayoutParams(raysSize, raysSize);
        rays1LayoutParams.gravity = Gravity.CENTER;

        // Each ray view gets its own copy of the layout params rather than sharing one object.
        rays1View.setLayoutParams(new LayoutParams(rays1LayoutParams));
        rays1View.setImageBitmap(raysBitmap);

        rays2View.setLayoutParams(new LayoutParams(rays1LayoutParams));
        rays2View.setImageBitmap(raysBitmap);
        // The rotation is set before the animators are built, because createRotationAnimator reads
        // the current angle; rays2 therefore spins from 45 to 405 degrees.
        rays2View.setRotation(45);

        rays1Animator = createRotationAnimator(rays1View, RAYS1_DURATION_MS);
        rays2Animator = createRotationAnimator(rays2View, RAYS2_DURATION_MS);

        LayoutParams baseLayoutParams = new LayoutParams(width, height);
        baseLayoutParams.gravity = Gravity.CENTER;
        baseView.setLayoutParams(baseLayoutParams);

        LayoutParams rewardLayoutParams = new LayoutParams(width, height);
        rewardLayoutParams.gravity = Gravity.CENTER;
        rewardView.setLayoutParams(rewardLayoutParams);
        rewardView.setScaleX(config.rewardScale);
        rewardView.setScaleY(config.rewardScale);
        // Reward offsets are in dp and converted to pixels here. setDecorationOffset takes raw
        // pixels instead.
        rewardView.setTranslationX(config.rewardDx * density);
        rewardView.setTranslationY(config.rewardDy * density);

        LayoutParams decorationLayoutParams = new LayoutParams(width, height);
        decorationLayoutParams.gravity = Gravity.CENTER;
        decorationView.setLayoutParams(decorationLayoutParams);
        // The decoration shares the reward's scale but not its offset.
        decorationView.setScaleX(config.rewardScale);
        decorationView.setScaleY(config.rewardScale);
    }

    public void setReward(String assetPath) {
        Bitmap bitmap = BitmapPoolManager.getInstance().getFromAssets(assetPath);
        rewardView.setImageBitmap(bitmap);
    }

    public void setRaysVisible(boolean visible) {
        if (visible) {
            // Every reveal starts from transparent and zero size, then grows to full size over 600
            // ms with deceleration while the rotations start.
            rays1View.setAlpha(0f);
            rays1View.setScaleX(0f);
            rays1View.setScaleY(0f);
            rays2View.setAlpha(0f);
            rays2View.setScaleX(0f);
            rays2View.setScaleY(0f);
            rays1View.setVisibility(VISIBLE);
            rays2View.setVisibility(VISIBLE);

            rays1View.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(RAYS_REVEAL_DURATION_MS)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
            rays2View.animate()
                    .alpha(1f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(RAYS_REVEAL_DURATION_MS)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();

            // The animators were built with fixed start and end angles, so each start begins again
            // from the start angle.
            rays1Animator.start();
            rays2Animator.start();
        } else {
            // Cancels both the in-flight reveal and the endless rotations before hiding; without
            // this the rotations would keep running on the hidden views.
            rays1View.animate().cancel();
            rays2View.animate().cancel();

            rays1Animator.cancel();
            rays2Animator.cancel();
            rays1View.setVisibility(GONE);
            rays2View.setVisibility(GONE);
        }
    }

    public void animateCardReveal() {
        // All three layers start transparent at zero scale before growing back.
        baseView.setAlpha(0f);
        baseView.setScaleX(0f);
        baseView.setScaleY(0f);
        rewardView.setAlpha(0f);
        rewardView.setScaleX(0f);
        rewardView.setScaleY(0f);
        decorationView.setAlpha(0f);
        decorationView.setScaleX(0f);
        decorationView.setScaleY(0f);

        // Reveal animation
        final DecelerateInterpolator ease = new DecelerateInterpolator();
        baseView.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(RAYS_REVEAL_DURATION_MS)
                .setInterpolator(ease)
                .start();
        // The reward and decoration grow to rewardScale, not 1, matching the scale set in the
        // constructor.
        rewardView.animate()
                .alpha(1f)
                .scaleX(config.rewardScale)
                .scaleY(config.rewardScale)
                .setDuration(RAYS_REVEAL_DURATION_MS)
                .setInterpolator(ease)
                .start();
        decorationView.animate()
                .alpha(1f)
                .scaleX(config.rewardScale)
                .scaleY(config.rewardScale)
                .setDuration(RAYS_REVEAL_DURATION_MS)
                .setInterpolator(ease)
                .start();
    }

    public void setDecoration(String iconPath) {
        // A null path clears the image and hides the decoration layer.
        if (iconPath == null) {
            decorationView.setVisibility(GONE);
            decorationView.setImageBitmap(null);
            return;
        }
        Bitmap bitmap = BitmapPoolManager.getInstance().getFromAssets(iconPath);
        decorationView.setImageBitmap(bitmap);
        decorationView.setVisibility(VISIBLE);
    }

    public void setDecorationOffset(float dx, float dy) {
        // The offsets are applied as pixels, with no density conversion.
        decorationView.setTranslationX(dx);
        decorationView.setTranslationY(dy);
    }

    private ObjectAnimator createRotationAnimator(View view, long duration) {
        // Turns from the current angle through one full turn, linearly and repeating forever.
        // Since the start and end look identical, each restart is seamless and the speed stays
        // constant.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION,
                view.getRotation(), view.getRotation()+360f);
        animator.setDuration(duration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }
}
