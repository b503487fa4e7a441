/*
 * Static helpers for building and arranging Android views: adding children, toggling visibility,
 * converting dp to pixels, making spacers and labels, placing a square view near a screen corner,
 * searching a view tree by tag, and styling text fields and auto-complete inputs. The methods keep
 * no shared state and act only on the views and context passed in. Sizes given in dp are scaled by
 * the display density from the context's resources.
 */
package org.velvevex.wisdom.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

import java.util.List;

/**
 * Collection of utilities for UI manipulation.
 */
public class UiUtils {

    public static void addAllViews(ViewGroup parent, List<View> views) {
        for (View view: views) {
            parent.addView(view);
        }
    }

    public static void setVisibility(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * The float overload truncates through the int cast, while the int overload below rounds. At
     * density 1.5, 3f dp gives 4 here, but the int 3 gives Math.round(4.5) = 5. Which overload
     * runs depends on whether the argument is an int or a float.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                context.getResources().getDisplayMetrics()
        );
    }

    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }

    /**
     * The height is in dp and goes through the int overload. The layout params are of LinearLayout
     * type, and the width fills the parent.
     */
    public static View createVerticalSpacer(Context context, int height) {
        View view = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, height)
        );
        view.setLayoutParams(params);
        return view;
    }

    /**
     * Position the given view near the specified corner of the screen.
     */
    public static void layoutRelativeToCorner(Activity context, View view, int gravity, int marginBaseX, int marginBaseY, int marginMainTop) {
        // The view is always a 72 dp square. The top margin is scaled once and also added to the
        // left, right and bottom margins. The sign of marginBaseX picks the side: zero or positive
        // goes to the left margin, negative to the right. With density 2, marginBaseX -10,
        // marginBaseY 5 and marginMainTop 3, the result is top 6, left 6, right 26 and bottom 16.
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int)(72 * density);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
        params.gravity = gravity;
        marginMainTop = (int)(marginMainTop * density);
        int marginLeft = (marginBaseX >= 0 ? (int)(marginBaseX * density) : 0) + marginMainTop;
        int marginRight = (marginBaseX < 0 ? (int) (-marginBaseX * density) : 0) + marginMainTop;
        int marginBottom = (int)(marginBaseY * density) + marginMainTop;

        params.setMargins(marginLeft, marginMainTop, marginRight, marginBottom);
        view.setLayoutParams(params);
    }

    /**
     * Recursively searches for a view with the given tag in the given view.
     */
    public static View findViewByTag(View view, Object tag) {
        // The tag must not be null, since equals is called on it. The search is depth-first and
        // checks the view itself before its children. It returns the first match, or null if
        // nothing matches.
        if (tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View match = findViewByTag(group.getChildAt(i), tag);
                if (match != null) {
                    return match;
                }
            }
        }
        return null;
    }

    public static TextView addUnderlineToLabel(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        return view;
    }

    public static TextView createSimpleLabel(Context context, String tag, String text, int textSizeSp, String textColor, boolean bold, String outlineColor, float outlineRadius) {
        TextView label = new TextView(context);
        if (tag != null) {
            label.setTag(tag);
        }
        label.setText(text);
        label.setEllipsize(null);
        label.setHorizontallyScrolling(false);
        // The width in ems is set to the character count, so the single-line label is sized to its
        // text.
        label.setMinEms(text.length());
        label.setEms(text.length());
        label.setSingleLine();

        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        // Color.parseColor throws IllegalArgumentException if textColor cannot be parsed.
        label.setTextColor(Color.parseColor(textColor));

        // Bold font.
        if (bold) {
            label.setTypeface(label.getTypeface(), Typeface.BOLD);
        }

        // Add black outline.
        if (outlineColor != null) {
            label.setShadowLayer(outlineRadius, 0, 0, Color.BLACK);
        }
        return label;
    }

    public static void setTextFieldBorder(View textField) {
        GradientDrawable border = new GradientDrawable();
        // White inside
        border.setColor(Color.WHITE);
        // The stroke width and the padding below are raw pixels, not dp, so they look smaller on
        // dense screens.
        border.setStroke(2, 0xFF1B1B4F); // Border color
        border.setCornerRadius(4f);
        textField.setBackground(border);
        textField.setPadding(12, 6, 12, 6);
    }

    public static void setupAutoComplete(Context context, MaterialAutoCompleteTextView textview, List<String> options) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, options);
        textview.setAdapter(adapter);
        // With threshold 1, suggestions appear after one typed character. The click listener shows
        // the dropdown even before any typing.
        textview.setThreshold(1);
        textview.setOnClickListener(v -> {
            textview.showDropDown();
        });
    }

    // For debugging purposes
    public static void addDebugBorder(View view) {
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(8, Color.RED);
        view.setBackground(border);
    }

}
