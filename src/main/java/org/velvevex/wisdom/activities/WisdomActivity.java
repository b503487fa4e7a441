package org.velvevex.wisdom.activities;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.function.Consumer;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.WisdomApplication;
import org.velvevex.wisdom.actions.WisdomActionManager;
import org.velvevex.wisdom.actions.concrete.cheats.SkipLoginAction;
import org.velvevex.wisdom.activities.loading.LoadingActivity;
import org.velvevex.wisdom.data.regions.RegionInfo;
import org.velvevex.wisdom.data.regions.RegionRegistry;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.facilities.cheats.CheatsHelper;
import org.velvevex.wisdom.facilities.general.GeneralConfigManager;
import org.velvevex.wisdom.ui.TransitionOverlayView;
import org.velvevex.wisdom.utils.ActivityUtils;
import org.velvevex.wisdom.utils.ButtonUtils;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.SystemUtils;
import org.velvevex.wisdom.utils.TimingUtils;
import org.velvevex.wisdom.utils.UiUtils;

public abstract class WisdomActivity extends AppCompatActivity {
    /**
     * The (optional) transition overlay view. This is added by default when the activity is created.
     * If this is not needed, it can be removed by calling {@link #removeTransitionOverlay()}.
     */
    private TransitionOverlayView transitionOverlay;

    /**
     * Setup initial configuration.
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debug.info("ACTIVITY", "onCreate " + this);

        // Only force landscape if not already in landscape orientation
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // Changing the requested orientation makes the system recreate this activity in
            // landscape, so this instance skips the layout direction and the overlay setup.
            // super.onCreate() must still run because the platform requires every onCreate
            // override to call it.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            // Call super.onCreate() immediately after setting orientation
            super.onCreate(savedInstanceState);

            // Immediately return as onCreate() will be called again
            return;
        }

        // Otherwise, call super.onCreate() now
        super.onCreate(savedInstanceState);

        // Ensure left-to-right layout direction
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

        // Init the transition overlay
        considerAddingTransitionOverlay();
    }

    /**
     * Apply immersive mode and perform cheats initialization.
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        Debug.info("ACTIVITY", "onPostCreate " + this);

        super.onPostCreate(savedInstanceState);

        // Immersive mode is applied here, again in onResume and again on regaining focus, so it is
        // restored after each of these transitions.
        ActivityUtils.enterImmersiveMode(getWindow());

        // Update cheats visibility
        updateCheatsVisibility(Cheats.isMode("cheats"));
    }

    /**
     * Setup immersive mode and perform cheats initialization.
     */
    @Override
    protected void onResume() {
        Debug.info("ACTIVITY", "onResume " + this);

        // The platform requires super.onResume() to be called, and it runs before the restart
        // check on every path.
        super.onResume();

        // Check if the app needs to be restarted after a long time away
        boolean restarted = restartIfNeeded();
        // After a restart is triggered, immersive mode and the cheat UI are skipped for this
        // instance.
        if (restarted) {
            // The application is restarted, so return immediately
            return;
        }

        ActivityUtils.enterImmersiveMode(getWindow());

        // Update cheats visibility
        updateCheatsVisibility(Cheats.isMode("cheats"));
    }

    /**
     * Check if the app needs to be restarted. Use {@link WisdomApplication#timeSinceLastResume()} to
     * determine if the app is being resumed after more than eight hours.
     *
     * @return True if the app needs to be restarted.
     */
    private boolean restartIfNeeded() {
        WisdomApplication app = (WisdomApplication) getApplication();

        // The exact class is compared, so only LoadingActivity itself is exempt and its subclasses
        // are not. It still records the resume time below, so the restart clock starts again from
        // the loading screen.
        if (this.getClass() != LoadingActivity.class) {
            // Check how much time has passed since the last resume
            if (app.timeSinceLastResume() > (8 * 3600 * 1000)) {
                // The app is resumed after a long absence, restart it
                SystemUtils.triggerApplicationRestart(this);
                // This returns before updateActivityResumed(), so the last resume time is left as
                // it was when a restart is triggered.
                return true;
            }
        }

        // Update the last resume time
        app.updateActivityResumed();
        return false;
    }

    @Override
    protected void onStop() {
        Debug.info("ACTIVITY", "onStop " + this);
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            // Reapply immersive mode whenever focus is regained
            ActivityUtils.enterImmersiveMode(getWindow());
        }
    }

    /**
     * Trigger a call to {@link #finish()} and log it.
     */
    public void finishActivity(String reason) {
        // The reason is used only for logging and does not change how the activity finishes.
        Debug.info("FLOW", this + " called finish activity due to: " + reason);
        finish();
    }

    /**
     * Update the visibility of the cheat UI elements.
     *
     * @param enabled A flag indicating whether the cheat UI should be visible.
     */
    protected void updateCheatsVisibility(boolean enabled) {
        // This only ever adds the cheat UI. Passing false does not remove buttons that were added
        // earlier.
        if (enabled) {
            considerAddingCheatUi();
        }
    }

    /**
     * Add the cheat UI to the root view if cheats are enabled.
     */
    private void considerAddingCheatUi() {
        // Check if not enabled
        if (!Cheats.isMode("cheats")) {
            // The mode is checked again here regardless of the flag the caller passed.
            return;
        }

        // Post the cheat UI addition to the UI thread
        new Handler(Looper.getMainLooper()).post(() -> {
            // The posted task runs on the main thread after the current lifecycle work. The
            // duplicate check is done inside it, so the posts from onPostCreate and onResume run
            // one after the other and only the first one adds buttons.
            View view = findViewById(android.R.id.content);

            // Add if no cheats exist
            if (view != null && !CheatsHelper.hasCheatButton(view)) {
                if (view instanceof ViewGroup) {
                    // A content view that is not a ViewGroup gets no cheat UI. addCheatUi is
                    // protected, so subclasses can replace the buttons. The base AdaptiveAgent
                    // button only calls handleActivityActionRequest, which does nothing unless a
                    // subclass overrides it.
                    addCheatUi((ViewGroup)view);
                }
            }
        });
    }

    /**
     * Add the cheat buttons UI when cheats are enabled.
     */
    protected void addCheatUi(ViewGroup viewGroup) {
        // Bottom-left
        addCheatButton(viewGroup, R.drawable.icon_cheat_system_status, true, 0, v -> CheatsHelper.showCheatsDialog(WisdomActivity.this));

        // Bottom-left
        addCheatButton(viewGroup, R.drawable.icon_cheat_actions, true, 1, v -> CheatsHelper.showCheatActionsDialog(WisdomActivity.this));

        // Bottom-right
        addCheatButton(viewGroup, R.drawable.icon_cheat_skip_login, false, 3,
                v -> WisdomActionManager.getInstance().execute(this, new SkipLoginAction()));

        // Bottom-right
        addCheatButton(viewGroup, R.drawable.icon_cheat_adaptive_agent, false, 2,
                v -> handleActivityActionRequest("AdaptiveAgent"));

        // Add some labels next to the buttons
        addCheatLabels(viewGroup);
    }

    /**
     * Add label next to buttons.
     */
    private void addCheatLabels(ViewGroup viewGroup) {
        // Both labels start with the text "???". The score label sits 70 units left of the
        // bottom-right corner and the level label sits 10 units left of it.
        TextView scoreLabel = UiUtils.createSimpleLabel(this, "ScoreLabel", "???", 26, "#FF00FF", true, "#000000", 6.0f);
        UiUtils.layoutRelativeToCorner(this, scoreLabel, Gravity.BOTTOM | Gravity.RIGHT, -70, -25, 16);
        viewGroup.addView(scoreLabel);

        TextView levelLabel = UiUtils.createSimpleLabel(this, "LevelLabel", "???", 26, "#FFFF00", true, "#000000", 6.0f);
        UiUtils.layoutRelativeToCorner(this, levelLabel, Gravity.BOTTOM | Gravity.RIGHT, -10, -25, 16);
        viewGroup.addView(levelLabel);
    }

    /**
     * Helper method to create and add a cheat button with consistent styling.
     *
     * @param viewGroup The ViewGroup to add the button to.
     * @param drawableRes The drawable resource ID for the button.
     * @param onLeftSide True if button is on the left side; false for the right side.
     * @param index The index in the button sequence (starting from 0).
     * @param clickListener The click handler for the button.
     */
    private void addCheatButton(ViewGroup viewGroup, int drawableRes, boolean onLeftSide, int index, Consumer<View> clickListener) {
        // The offset grows by 80 per index and is negated on the right side. For example, index 1
        // on the left gives 80, and index 3 on the right gives -240, which moves it inward from
        // the right corner.
        View button = CheatsHelper.createCheatButton(
            this,
            drawableRes,
            onLeftSide ? (Gravity.BOTTOM | Gravity.LEFT) : (Gravity.BOTTOM | Gravity.RIGHT),
            onLeftSide ? (80 * index) : (-80 * index),
            0
        );

        ButtonUtils.setOnClickListenerWithBounce(button, clickListener);
        viewGroup.addView(button);
    }

    /**
     * Possibly add a back button into the top-left of the main content area.
     * The back button will call finishActivity() on click.
     */
    protected void addBackButtonIfNeeded() {
        View view = findViewById(android.R.id.content);
        addBackButtonIfNeeded(view);
    }

    /**
     * Possibly add a back button into the top-left of the given view.
     * The back button will call finishActivity() on click.
     *
     * @param view The view to add the back button to.
     */
    protected void addBackButtonIfNeeded(View view) {
        // When this activity is the task root, finishing it leaves no earlier screen in the task
        // to go back to.
        if (this.isTaskRoot()) {
            // If this is the task root, no need to add the back button
            return;
        }

        ButtonUtils.addImageButtonIfNeeded(view, R.id.button_back, R.drawable.back_button_icon, 72, Gravity.TOP | Gravity.START,
                "Back", v -> {
                    // A tap that comes within 1000 ms of the previous one under the "BackButton"
                    // key is ignored, so a burst of taps calls finishActivity only once.
                    if (!TimingUtils.isTooFrequent("BackButton", 1000L)) {
                        finishActivity("back button clicked.");
                    }
                }
        );
    }

    /**
     * Hide buttons with the given IDs from the main content area.
     *
     * @param ids The IDs of the buttons to hide.
     */
    protected void hideButtons(int... ids) {
        View rootView = findViewById(android.R.id.content);

        if (rootView instanceof ViewGroup) {
            ButtonUtils.hideButtons((ViewGroup)rootView, ids);
        }
    }

    /**
     * Show buttons with the given IDs in the main content area.
     *
     * @param ids The IDs of the buttons to show.
     */
    protected void showButtons(int... ids) {
        View rootView = findViewById(android.R.id.content);

        if (rootView instanceof ViewGroup) {
            ButtonUtils.showButtons((ViewGroup)rootView, ids);
        }
    }

    /**
     * Add a transparent transition overlay to the activity layout, if the root view is a `ViewGroup`.
     * This allows smooth transitions between activities with fading black screens.
     */
    private void considerAddingTransitionOverlay() {
        // Children added to the content view after this call are drawn above the overlay.
        // addTransitionOverlayOnTop re-adds it as the last child.
        View view = findViewById(android.R.id.content);
        if (view == null) {
            return;
        }

        if (!(view instanceof ViewGroup)) {
            return;
        }

        ViewGroup viewGroup = (ViewGroup)view;

        transitionOverlay = new TransitionOverlayView(this);
        viewGroup.addView(transitionOverlay);
    }

    /**
     * Remove the transition overlay, if it exists.
     * This can be useful to ensure the user is still able to interact with the UI.
     */
    protected void removeTransitionOverlay() {
        if (transitionOverlay != null) {
            // The field keeps its reference after removal. Because of that, later fade and clear
            // calls still go to the detached overlay instead of taking the "no overlay" path.
            if  (transitionOverlay.getParent() instanceof ViewGroup) {
                ((ViewGroup)transitionOverlay.getParent()).removeView(transitionOverlay);
            }
        }
    }

    /**
     * Ensure the transition overlay is on top of other views.
     * This is needed when additional views are added after the initial layout and could block the transition overlay.
     */
    protected void addTransitionOverlayOnTop() {
        View view = findViewById(android.R.id.content);
        if (view == null) {
            return;
        }

        if (!(view instanceof ViewGroup)) {
            return;
        }

        ViewGroup viewGroup = (ViewGroup)view;

        // Create a new overlay if one does not exist
        if (transitionOverlay == null) {
            // This creates an overlay when onCreate added none.
            transitionOverlay = new TransitionOverlayView(this);
        }
        else if (transitionOverlay.getParent() != null) {
            // Remove from current parent if attached
            removeTransitionOverlay();
        }

        // addView throws if the child already has a parent, which is why the overlay is detached
        // first. Appending it as the last child draws it above all its siblings.
        viewGroup.addView(transitionOverlay);
    }

    /**
     * Fade to black over a specified duration and opacity.
     *
     * @param durationMillis Duration of the fade in milliseconds
     * @param targetOpacity Target opacity (0.0 = transparent, 1.0 = opaque)
     * @param onComplete Callback executed when animation completes
     */
    protected void fadeToBlack(long durationMillis, float targetOpacity, Runnable onComplete) {
        // With no overlay, onComplete runs synchronously before this method returns. Callers must
        // allow for that, and a null onComplete is accepted.
        if (transitionOverlay != null) {
            transitionOverlay.fadeToBlack(durationMillis, targetOpacity, onComplete);
        } else {
            // If no overlay exists, immediately call completion callback
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    /**
     * Fade from black to transparent over a specified duration.
     * Typically used at the end of an activity entry transition.
     *
     * @param durationMillis Duration of the fade in milliseconds
     * @param onComplete Callback executed when animation completes
     */
    protected void fadeFromBlack(long durationMillis, Runnable onComplete) {
        // The fallback is the same as in fadeToBlack: with no overlay, onComplete runs at once,
        // and a null callback is skipped.
        if (transitionOverlay != null) {
            transitionOverlay.fadeFromBlack(durationMillis, onComplete);
        } else {
            // If no overlay exists, immediately call completion callback
            if (onComplete != null) {
                onComplete.run();
            }
        }
    }

    /**
     * Immediately set the transition overlay to fully black.
     * Useful when an activity starts and needs to be black immediately.
     */
    protected void setTransitionOverlayBlack() {
        if (transitionOverlay != null) {
            transitionOverlay.setBlack();
        }
    }

    /**
     * Immediately clear the transition overlay to transparent.
     * Useful for cleanup and ensuring no black overlay remains visible.
     */
    protected void clearTransitionOverlay() {
        if (transitionOverlay != null) {
            transitionOverlay.clear();
        }
    }

    /**
     * Capture a screenshot of the current screen content.
     * The screenshot can be used for transition effects and later restored.
     *
     * @return Bitmap of the current screen content
     */
    protected android.graphics.Bitmap captureScreenshot() {
        View rootView = getWindow().getDecorView().getRootView();
        // The drawing cache is enabled only for this capture and is turned off again right after.
        rootView.setDrawingCacheEnabled(true);
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Store a screenshot in the Application context for sharing across activities.
     *
     * @param screenshot The bitmap to store (should be the current screen content)
     */
    protected void storeTransitionScreenshot(android.graphics.Bitmap screenshot) {
        // The screenshot is stored on the application, so it outlives this activity and can be
        // read by the next one. It stays there until clearTransitionScreenshot is called.
        WisdomApplication app = (WisdomApplication) getApplication();
        app.setTransitionScreenshot(screenshot);
    }

    /**
     * Retrieve the transition screenshot from the Application context.
     *
     * @return The stored bitmap, or null if none exists
     */
    protected android.graphics.Bitmap getTransitionScreenshot() {
        WisdomApplication app = (WisdomApplication) getApplication();
        return app.getTransitionScreenshot();
    }

    /**
     * Clear the transition screenshot from the Application context.
     * Should be called after the screenshot has been used in a transition.
     */
    protected void clearTransitionScreenshot() {
        WisdomApplication app = (WisdomApplication) getApplication();
        app.clearTransitionScreenshot();
    }

    /**
     * Set the screenshot on the TransitionOverlayView so it can be displayed during transitions.
     *
     * @param screenshot The bitmap to display in the overlay
     */
    protected void setTransitionOverlayScreenshot(android.graphics.Bitmap screenshot) {
        if (transitionOverlay != null) {
            transitionOverlay.setScreenshot(screenshot);
        }
    }

    /**
     * Clear the screenshot from the TransitionOverlayView.
     */
    protected void clearTransitionOverlayScreenshot() {
        if (transitionOverlay != null) {
            transitionOverlay.clearScreenshot();
        }
    }

    /**
     * Add a watermark to the bottom-center location on the screen to indicate the app name and version.
     */
    protected void addVersionIndicator() {
        View view = findViewById(android.R.id.content);

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup)view;

            // Check if watermark already exists
            if (viewGroup.findViewById(R.id.label_version) != null) {
                return;
            }

            // Create and style the watermark TextView
            TextView label = createLabelVersion();

            // Set layout parameters for bottom center position
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            );
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

            // Add margin to position it away from edges
            int margin = (int) (8 * getResources().getDisplayMetrics().density);
            params.setMargins(margin, margin, margin, margin);
            label.setLayoutParams(params);

            viewGroup.addView(label);
        }
    }

    /**
     * Generate the formatted string to be displayed in the version indicator.
     *
     * @return The formatted string, such as "&lt;AppName&gt;  &lt;Version&gt;  &lt;ReleaseDate&gt;  &lt;Region&gt;".
     */
    private String formatAppVersionString() {
        GeneralConfigManager config = GeneralConfigManager.getInstance();
        String appName = config.getAppName();
        String appVersionName = config.getAppVersionName();
        String appReleaseDate = config.getAppReleaseDate();
        String regionName = resolveRegionDisplayName();

        // The fields are joined by two spaces, and string concatenation turns a null field into
        // the text "null". The region is appended only when it is non-null and non-empty.
        String baseText = appName + "  " + appVersionName + "  " + appReleaseDate;
        if (regionName != null && !regionName.isEmpty()) {
            baseText += "  " + regionName;
        }
        return baseText;
    }

    /**
     * Get the region display name from the current region registration.
     *
     * @return The region display name (or name), or null if unavailable.
     */
    private String resolveRegionDisplayName() {
        RegionRegistry registry = RegionRegistry.getInstance();
        if (registry == null) {
            return null;
        }
        RegionInfo region = registry.getCurrentRegion();
        if (region == null) {
            return null;
        }
        // The display name is used when it is non-empty; otherwise the plain name is used. That
        // name may itself be null or empty, and the caller then drops it.
        if (region.displayName != null && !region.displayName.isEmpty()) {
            return region.displayName;
        }
        return region.name;
    }

    /**
     * Create the label TextView displaying the app name, version, and optional region.
     *
     * @return The created TextView.
     */
    private TextView createLabelVersion() {
        TextView label = new TextView(this);

        label.setId(R.id.label_version);
        label.setText(formatAppVersionString());
        label.setTextColor(Color.BLACK);
        // SP units scale with the user's font size setting as well as with screen density.
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        label.setGravity(Gravity.CENTER);

        return label;
    }

    /**
     * Handle an activity action request.
     *
     * @param actionData The data for identifying the activity action.
     */
    protected void handleActivityActionRequest(String actionData) {
        // Default implementation is empty.
    }
}
