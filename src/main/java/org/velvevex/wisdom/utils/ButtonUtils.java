package org.velvevex.wisdom.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.function.Consumer;

/**
 * ButtonUtils provides helpers for creating buttons programmatically and for showing or hiding them at runtime.
 */
public class ButtonUtils {

    /**
     * Combined gravities for placing a button in a corner of a FrameLayout.
     */
    public static final int GRAVITY_TOP_START = Gravity.TOP | Gravity.START;
    public static final int GRAVITY_TOP_END = Gravity.TOP | Gravity.END;
    public static final int GRAVITY_BOTTOM_START = Gravity.BOTTOM | Gravity.START;
    public static final int GRAVITY_BOTTOM_END = Gravity.BOTTOM | Gravity.END;

    /**
     * Creates an image button with the given parameters.
     *
     * @param context      The context for the button.
     * @param resourceId    The resource ID of the drawable to be used as the button's image.
     * @param sizeDp       The size of the button in density-independent pixels.
     * @param gravity      The FrameLayout.LayoutParams gravity to be applied to the button.
     * @return Returns an ImageButton with the specified parameters.
     */
    public static ImageButton createIconButton(Context context, int resourceId, int sizeDp, int gravity) {
        ImageButton button = new ImageButton(context);
        // dp values are scaled by screen density and truncated to whole pixels. At density 2.0,
        // sizeDp 48 gives 96 px, padding 16 px and margin 8 px.
        float scale = context.getResources().getDisplayMetrics().density;

        int elementSize = (int) (sizeDp * scale);  // Convert dp to pixels
        int padding = (int) (8 * scale);
        int margin = (int) (4 * scale);

        button.setImageResource(resourceId);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Without a background only the image shows. The padding insets the image inside the
        // square button.
        button.setBackground(null);
        button.setPadding(padding, padding, padding, padding);

        // Gravity and margins here are FrameLayout parameters. They take effect when the button's
        // parent is a FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(elementSize, elementSize);
        params.gravity = gravity;
        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);

        return button;
    }

    /**
     * Creates an image button with the given parameters, intended for ConstraintLayout parents.
     *
     * @param activity      The Activity context for the button.
     * @param resourceId    The resource ID of the drawable to be used as the button's image.
     * @param sizeDp        The size of the button in density-independent pixels.
     * @param topAnchor     The ID of the view to be used as the top anchor for the button, or ConstraintLayout.LayoutParams.PARENT_ID.
     * @param bottomAnchor  The ID of the view to be used as the bottom anchor for the button, or ConstraintLayout.LayoutParams.PARENT_ID.
     * @param startAnchor   The ID of the view to be used as the start anchor for the button, or ConstraintLayout.LayoutParams.PARENT_ID.
     * @param endAnchor     The ID of the view to be used as the end anchor for the button, or ConstraintLayout.LayoutParams.PARENT_ID.
     * @return Returns an ImageButton with the specified parameters.
     */
    public static ImageButton createIconButtonForConstraintLayout(Activity activity, int resourceId, int sizeDp, int topAnchor, int bottomAnchor, int startAnchor, int endAnchor) {
        ImageButton button = new ImageButton(activity);
        float scale = activity.getResources().getDisplayMetrics().density;

        int elementSize = (int) (sizeDp * scale);
        int padding = (int) (8 * scale);
        int margin = (int) (4 * scale);

        button.setImageResource(resourceId);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackground(null);
        button.setPadding(padding, padding, padding, padding);

        // Constraining both top and bottom, or both start and end, to anchors centres the button
        // between them.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(elementSize, elementSize);
        params.topToTop = topAnchor;
        params.bottomToBottom = bottomAnchor;
        params.startToStart = startAnchor;
        params.endToEnd = endAnchor;
        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);

        return button;
    }

    /**
     * Creates a FrameLayout button with the given parameters. The button consists of an image with a text label.
     *
     * @param activity       The Activity context for the button.
     * @param resourceId     The resource ID of the drawable to be used as the button's image.
     * @param text           The text to be displayed on the button.
     * @param sizeDp         The size of the button in density-independent pixels.
     * @param gravity        The FrameLayout.LayoutParams gravity to be applied to the button.
     * @return Returns a FrameLayout with the specified parameters.
     */
    public static FrameLayout createImageWithLabelButton(Activity activity, int resourceId, String text, int sizeDp, int gravity) {
        // Unlike the icon buttons, no padding is applied, so the image fills the whole square.
        float scale = activity.getResources().getDisplayMetrics().density;

        int margin = (int) (4 * scale);
        int elementSize = (int) (sizeDp * scale);  // Convert dp to pixels

        FrameLayout frameLayout = new FrameLayout(activity);
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(elementSize, elementSize);
        frameParams.gravity = gravity;
        frameParams.setMargins(margin, margin, margin, margin);
        frameLayout.setLayoutParams(frameParams);
        // The frame itself receives clicks. The label is made non-clickable below so taps on the
        // text reach the frame.
        frameLayout.setClickable(true);
        frameLayout.setFocusable(true);

        ImageView imageView = new ImageView(activity);
        imageView.setImageResource(resourceId);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackground(null);
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(imageParams);

        TextView textView = new TextView(activity);
        textView.setText(text);
        textView.setTextColor(Color.BLACK);
        // Size is in sp so it follows the user's font-scale setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setGravity(Gravity.CENTER);
        textView.setClickable(false);
        textView.setFocusable(false);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(textParams);

        // The label is added after the image, so it is drawn on top of it.
        frameLayout.addView(imageView);
        frameLayout.addView(textView);

        return frameLayout;
    }

    /**
     * Programmatically Adds an ImageButton to the root of an Activity with the given parameters, if it does
     * not already exist. For simple icon-only buttons.
     *
     * @param rootView      The root view of the Activity where the button is to be added.
     * @param buttonId      The ID of the button to be added.
     * @param resourceId    The resource ID of the drawable to be used as the button's image.
     * @param size      The size of the button in density-independent pixels.
     * @param gravity       The FrameLayout.LayoutParams gravity to be applied to the button.
     * @param description   The content description for the button.
     * @param onClickAction A consumer to be run when the button is clicked.
     * @return Returns the existing button if found, otherwise the newly added ImageButton; null if rootView is not a ViewGroup.
     */
    public static ImageButton addImageButtonIfNeeded(View rootView, int buttonId, int resourceId, int size, int gravity, String description, Consumer<View> onClickAction) {
        // A non-ViewGroup root returns null and creates nothing.
        if (!(rootView instanceof ViewGroup))
            return null;

        ViewGroup rootViewGroup = (ViewGroup) rootView;

        // Return if uiElement already exists in the view hierarchy
        ImageButton existingButton = rootViewGroup.findViewById(buttonId);
        // An existing view with this id is returned as is; its image, description and click action
        // are not updated. The id must belong to an ImageButton, or the assignment above throws
        // ClassCastException.
        if (existingButton != null)
            return existingButton;

        ImageButton newButton = ButtonUtils.createIconButton(rootView.getContext(), resourceId, size, gravity);
        newButton.setId(buttonId);
        newButton.setContentDescription(description);
        // A null action leaves the button without a click listener.
        if (onClickAction != null)
            ButtonUtils.setOnClickListenerWithBounce(newButton, onClickAction);
        // The button uses FrameLayout parameters, so its gravity applies when rootView is a
        // FrameLayout.
        rootViewGroup.addView(newButton);

        return newButton;
    }

    /**
     * Sets the visibility of multiple views in the given root ViewGroup.
     *
     * @param rootView      The root view to be acted upon.
     * @param showing       If true, the buttons will be shown; if false, they will be hidden.
     * @param buttonIds     The IDs of the buttons whose visibility should be set.
     *                      The method ignores any button id which does not exist in the root view hierarchy.
     */
    public static void setButtonsVisibility(ViewGroup rootView, boolean showing, int... buttonIds) {
        // INVISIBLE keeps the view's layout space, so hiding buttons does not shift their
        // neighbours.
        int visibility = (showing) ? View.VISIBLE : View.INVISIBLE;
        for (int buttonId : buttonIds) {
            // Searches the whole hierarchy under rootView. Ids that are not found are skipped
            // silently.
            View buttonView = rootView.findViewById(buttonId);
            if (buttonView != null)
                buttonView.setVisibility(visibility);
        }
    }

    /** Hide an arbitrary number of buttons of interest from rootView. */
    public static void hideButtons(ViewGroup rootView, int... buttonIds) { ButtonUtils.setButtonsVisibility(rootView, false, buttonIds); }
    /** Show an arbitrary number of buttons of interest from rootView. */
    public static void showButtons(ViewGroup rootView, int... buttonIds) { ButtonUtils.setButtonsVisibility(rootView, true, buttonIds); }

    /**
     * Sets the OnClickListener for the specified view and applies a bounce animation when clicked.
     *
     * @param v               The view on which the click listener is to be set.
     * @param onClickAction   The action to be performed when the view is clicked.
     */
    public static void setOnClickListenerWithBounce(View v, Consumer<View> onClickAction) {
        v.setOnClickListener(button -> {
            // The bounce starts first, but the action runs at once, without waiting for the
            // animation to end.
            AnimationUtils.bounce(button);
            onClickAction.accept(button);
        });
    }
}
