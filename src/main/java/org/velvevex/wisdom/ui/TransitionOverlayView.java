/*
 * Draws a full-screen overlay: an optional bitmap with a black layer on top, whose opacity is
 * animated to cover screen transitions. fadeToBlack shows the view, raises it above its siblings
 * and animates the black alpha up. fadeFromBlack animates the alpha back to zero and then hides
 * the view. While covering, the overlay is clickable, so it consumes touches meant for the views
 * beneath. setBlack and clear jump straight to the covered and hidden states without animating.
 */
package org.velvevex.wisdom.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class TransitionOverlayView extends View {
    /**
     * Drawn unscaled at the top-left corner, and skipped in onDraw once recycled.
     */
    private Bitmap screenshot;
    private int blackAlpha = 0;
    private final Paint screenshotPaint;
    private final Paint blackPaint;

    public TransitionOverlayView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        // Starting GONE and non-clickable means the overlay neither draws nor intercepts touches
        // until a fade or setBlack shows it.
        setClickable(false);
        setVisibility(GONE);

        // Setup paint for screenshot with no anti-aliasing
        screenshotPaint = new Paint();
        screenshotPaint.setAntiAlias(false);
        screenshotPaint.setFilterBitmap(false);

        // Setup paint for black overlay
        blackPaint = new Paint();
        blackPaint.setColor(Color.BLACK);
        blackPaint.setStyle(Paint.Style.FILL);

        // Set layout params to match parent
        setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
    }

    public void setScreenshot(Bitmap bitmap) {
        this.screenshot = bitmap;
        invalidate();
    }

    public void clearScreenshot() {
        this.screenshot = null;
        invalidate();
    }

    /**
     * ObjectAnimator drives the "blackAlpha" property by calling this setter and getBlackAlpha by
     * name, so renaming either one breaks the fades. Input is clamped: 300 becomes 255 and -5
     * becomes 0.
     */
    public void setBlackAlpha(int alpha) {
        this.blackAlpha = Math.max(0, Math.min(255, alpha));
        blackPaint.setAlpha(this.blackAlpha);
        invalidate();
    }

    public int getBlackAlpha() {
        return blackAlpha;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw screenshot with no anti-aliasing
        if (screenshot != null && !screenshot.isRecycled()) {
            canvas.drawBitmap(screenshot, 0, 0, screenshotPaint);
        }

        // Draw black overlay with controlled alpha
        if (blackAlpha > 0) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), blackPaint);
        }
    }

    public void fadeToBlack(long duration, float opacity, Runnable onComplete) {
        setVisibility(VISIBLE);
        bringToFront();
        setClickable(true);

        // Convert opacity to alpha (0.0 - 1.0 to 0-255)
        float targetAlpha = opacity * 255;

        ObjectAnimator alphaAnim = ObjectAnimator.ofInt(this, "blackAlpha", 0,
                (int)(opacity < 0.5 ? Math.floor(targetAlpha) : Math.ceil(targetAlpha)));
        alphaAnim.setDuration(duration);
        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
        alphaAnim.start();
    }

    public void fadeFromBlack(long duration, Runnable onComplete) {
        setVisibility(VISIBLE);

        // Starting from the current alpha lets a partial fade, such as one to 0.7 opacity, reverse
        // without a jump.
        ObjectAnimator alphaAnim = ObjectAnimator.ofInt(this, "blackAlpha", blackAlpha, 0);
        alphaAnim.setDuration(duration);
        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The overlay stops blocking touches only here, after the fade ends. Until then,
                // fadeToBlack leaves it visible and clickable.
                setVisibility(GONE);
                setClickable(false);
                if (onComplete != null) {
                    onComplete.run();
                }
            }
        });
        alphaAnim.start();
    }

    public void setBlack() {
        setVisibility(VISIBLE);
        setBlackAlpha(255);
        setClickable(true);
    }

    public void clear() {
        setVisibility(GONE);
        setBlackAlpha(0);
        setClickable(false);
    }
}
