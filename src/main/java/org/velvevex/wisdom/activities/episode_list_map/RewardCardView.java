/*
 * Builds a reward card from stacked image layers in a frame: two copies of a light-ray image
 * spinning behind the card, the card base, the reward in its slot, and an optional decoration on
 * top. The constructor sizes every layer from one width in dp and the base image's aspect ratio,
 * and scales and offsets the reward from the config. Callers then set the reward and decoration
 * images and trigger the separate reveal animations for the card and for the rays, which keep
 * spinning until turned off.
 */
package org.velvevex.wisdom.activities.episode_list_map;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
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
 * A reward card that is composed of layers:
 * (1) the rotating squares of light rays.
 * (2) the image of the card.
 * (3) the reward in the card's slot.
 * (4) the decoration.
 * 
 * Note: The scaling and offsets of the reward are set according to the config,
 * and basically depend on the design of reward pictures.
 * The reward card image (2), the reward (3) 
 * and the decoration (4) must have identical sizes and these layers are aligned.
 */
public class RewardCardView extends FrameLayout {
	
	private static final String CARD_BASE_PATH = "outfits/images/empty_card.png";
	private static final String RAYS_PATH      = "outfits/images/reward_rays.png";
	
	private static final long RAYS1_DURATION_MS = 30000;
	private static final long RAYS2_DURATION_MS = 40000;
	private static final long RAYS_REVEAL_DURATION_MS = 600;
	
	private final RewardCardViewConfig config;

	private final ImageView rays1View;
	private final ImageView rays2View;
	private final ImageView baseView;
	private final ImageView rewardView;
	private final ImageView decorationView;
	
	private ObjectAnimator rays1Animator;
	private ObjectAnimator rays2Animator;

	public RewardCardView(Context context, int width, RewardCardViewConfig config) {
		super(context);
		
		this.config = config;
		
		// Inflate, then set the layout parameters according to the given desired width
		Resources resources = context.getResources();
		float density = resources.getDisplayMetrics().density;
		// Widths are given in dp; e.g. width 100 at density 2.0 gives desiredWidth 200 pixels.
		int desiredWidth = (int)(width*density);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.view_reward_card, this, true);
		
		// Get hold of rays and base views
		rays1View           = (ImageView)findViewById(R.id.reward_card_rays1);
		rays2View           = (ImageView)findViewById(R.id.reward_card_rays2);
		baseView            = (ImageView)findViewById(R.id.reward_card_base);
		rewardView          = (ImageView)findViewById(R.id.reward_card_reward);
		decorationView      = (ImageView)findViewById(R.id.reward_card_decoration);
		
		// Set the base image, which determines the actual height
		BitmapPoolManager bitmapPool = BitmapPoolManager.getInstance();
		Bitmap cardBitmap = bitmapPool.getFromAssets(CARD_BASE_PATH);
		baseView.setImageBitmap(cardBitmap);
		int cardWidth = cardBitmap.getWidth();
		int cardHeight = cardBitmap.getHeight();
		float ratio = ((float)cardHeight)/((float)cardWidth);
		// The card keeps the base image's aspect ratio: a 300 by 400 image at desiredWidth 200
		// gives ratio 1.333 and a height of 266 after truncation.
		int actualCardHeight = (int)(ratio*desiredWidth);
		int desireGlowWidth = (int)(desiredWidth*config.glowScale);
		int desireGlowHeight = (int)(actualCardHeight*config.glowScale);
		// The frame itself is larger than the card by glowScale so the rays have room around it;
		// with the default 2.5 the example becomes 500 by 665 pixels.
		this.setLayoutParams(new ViewGroup.LayoutParams(desireGlowWidth, desireGlowHeight));
		
		// Set a square frame with given size
		Bitmap raysBitmap = bitmapPool.getFromAssets(RAYS_PATH);
		
		// Scale down the rays
		int raysWidth = (int)(desiredWidth * config.raysScale);
		// A square sized from the card width, 500 pixels in the example with the default raysScale
		// of 2.5; each rays view below gets its own copy of these centred parameters.
		LayoutParams raysParams = new LayoutParams(raysWidth, raysWidth);
		raysParams.gravity = Gravity.CENTER;
		rays1View.setLayoutParams(new LayoutParams(raysParams));
		rays1View.setImageBitmap(raysBitmap);
		rays2View.setLayoutParams(new LayoutParams(raysParams));
		rays2View.setImageBitmap(raysBitmap);
		// Offsetting the second copy by 45 degrees makes the two ray squares interleave; it must
		// happen before its animator is built, since the animator spins from the current rotation
		// to 360 degrees past it.
		rays2View.setRotation(45);
		
		rays1Animator = createRotationAnimator(rays1View, RAYS1_DURATION_MS);
		rays2Animator = createRotationAnimator(rays2View, RAYS2_DURATION_MS);
		
		// Set image of the base
		LayoutParams baseImageParams = new LayoutParams(desiredWidth, actualCardHeight);
		baseImageParams.gravity = Gravity.CENTER;
		baseView.setLayoutParams(baseImageParams);
		
		// Set the image of the reward
		// The dimensions are identical to the card's
		LayoutParams rewardImageParams = new LayoutParams(desiredWidth, actualCardHeight);
		rewardImageParams.gravity = Gravity.CENTER;
		rewardView.setLayoutParams(rewardImageParams);
		// The reward layer has the card's full size and is shrunk by rewardScale and shifted by
		// the configured dp offsets, converted to pixels here, to sit in the slot.
		rewardView.setScaleX(config.rewardScale);
		rewardView.setScaleY(config.rewardScale);
		rewardView.setTranslationX(config.rewardDx*density);
		rewardView.setTranslationY(config.rewardDy*density);
		
		// Set decoration layer
		LayoutParams decorationParams = new LayoutParams(desiredWidth, actualCardHeight);
		decorationParams.gravity = Gravity.CENTER;
		decorationView.setLayoutParams(decorationParams);
		// The decoration shares the reward's scale but not its offset; setDecorationOffset moves
		// it separately.
		decorationView.setScaleX(config.rewardScale);
		decorationView.setScaleY(config.rewardScale);
	}
	
	/**
	 * Puts a reward into the slot.
	 */
	public void setReward(String bitmapPath) {
		BitmapPoolManager bitmapPool = BitmapPoolManager.getInstance();
		Bitmap bitmap = bitmapPool.getFromAssets(bitmapPath);
		rewardView.setImageBitmap(bitmap);
	}
	
	/**
	 * Initiates or stops the rays.
	 */
	public void setRaysVisible(boolean visible) {
		if ( visible ) {
			// Each call restarts the reveal from nothing, fading and growing both ray layers to
			// full size over 600 ms while the endless rotations start.
			rays1View.setAlpha(0.0f);
			rays1View.setScaleX(0.0f);
			rays1View.setScaleY(0.0f);
			rays2View.setAlpha(0.0f);
			rays2View.setScaleX(0.0f);
			rays2View.setScaleY(0.0f);
			this.rays1View.setVisibility(View.VISIBLE);
			this.rays2View.setVisibility(View.VISIBLE);
			this.rays1View.animate()
				.alpha(1.0f)
				.scaleX(1.0f)
				.scaleY(1.0f)
				.setDuration(RAYS_REVEAL_DURATION_MS)
				.setInterpolator(new DecelerateInterpolator())
				.start();
			this.rays2View.animate()
				.alpha(1.0f)
				.scaleX(1.0f)
				.scaleY(1.0f)
				.setDuration(RAYS_REVEAL_DURATION_MS)
				.setInterpolator(new DecelerateInterpolator())
				.start();
			rays1Animator.start();
			rays2Animator.start();
		}
		else {
			this.rays1View.animate().cancel();
			this.rays2View.animate().cancel();
			rays1Animator.cancel();
			rays2Animator.cancel();
			this.rays1View.setVisibility(View.GONE);
			this.rays2View.setVisibility(View.GONE);
		}
	}
	
	public void animateCardReveal() {
		baseView.setAlpha(0.0f);
		baseView.setScaleX(0.0f);
		baseView.setScaleY(0.0f);
		rewardView.setAlpha(0.0f);
		rewardView.setScaleX(0.0f);
		rewardView.setScaleY(0.0f);
		decorationView.setAlpha(0.0f);
		decorationView.setScaleX(0.0f);
		decorationView.setScaleY(0.0f);
		DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
		// The base grows to full size, but the reward and decoration grow only to rewardScale,
		// their resting scale set in the constructor, so they end up the same as before the
		// reveal.
		baseView.animate()
			.alpha(1.0f)
			.scaleX(1.0f)
			.scaleY(1.0f)
			.setDuration(RAYS_REVEAL_DURATION_MS)
			.setInterpolator(decelerateInterpolator)
			.start();
		rewardView.animate()
			.alpha(1.0f)
			.scaleX(config.rewardScale)
			.scaleY(config.rewardScale)
			.setDuration(RAYS_REVEAL_DURATION_MS)
			.setInterpolator(decelerateInterpolator)
			.start();
		decorationView.animate()
			.alpha(1.0f)
			.scaleX(config.rewardScale)
			.scaleY(config.rewardScale)
			.setDuration(RAYS_REVEAL_DURATION_MS)
			.setInterpolator(decelerateInterpolator)
			.start();
	}
	
	public void setDecoration(String bitmapPath) {
		// A null path hides the decoration and clears its bitmap; setting a path later shows it
		// again.
		if ( bitmapPath == null ) {
			decorationView.setVisibility(View.GONE);
			decorationView.setImageBitmap(null);
			return;
		}
		
		BitmapPoolManager bitmapPool = BitmapPoolManager.getInstance();
		Bitmap bitmap = bitmapPool.getFromAssets(bitmapPath);
		decorationView.setImageBitmap(bitmap);
		decorationView.setVisibility(View.VISIBLE);
	}
	
	public void setDecorationOffset(float dx, float dy) {
		// These values are applied as pixels as given, unlike the config's reward offsets, which
		// are multiplied by density.
		decorationView.setTranslationX(dx);
		decorationView.setTranslationY(dy);
	}

	// Creates a rotation animator
	private ObjectAnimator createRotationAnimator(View target, long duration) {
        // Spins linearly through one full turn from the view's current rotation and restarts
        // forever, so the speed is constant at 360 degrees per duration.
        ObjectAnimator animator = ObjectAnimator.ofFloat(target,
                View.ROTATION,
                target.getRotation(),
                target.getRotation()+360);
        animator.setDuration(duration);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
	}
}
