/*
 * Builds an AlertDialog that lays out one button per option in a two-column grid inside a
 * ScrollView, with a Close button below it. The public method calls down through the scroll view,
 * the grid, per-button layout params and each button. A click passes the option's internal name to
 * the handler, never its display label. Clicking an option leaves the dialog open.
 */
package org.velvevex.wisdom.facilities.cheats;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ScrollView;

import java.util.List;
import java.util.function.Consumer;

public class SimpleOptionsDialogHelper {

    public static AlertDialog createOptionsDialog(
            Activity activity,
            String title,
            List<String> optionNames,
            List<String> displayNames,
            Consumer<String> optionHandler
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setView(createOptionsScrollView(activity, optionNames, displayNames, optionHandler));
        // Close is the only button wired to dismiss; the option buttons never call dismiss.
        builder.setNegativeButton("Close", (dialog, which) -> dialog.dismiss());
        return builder.create();
    }

    private static ScrollView createOptionsScrollView(
            Activity activity,
            List<String> optionNames,
            List<String> displayNames,
            Consumer<String> optionHandler)
    {
        ScrollView scrollView = new ScrollView(activity);
        GridLayout grid = createOptionsGrid(activity, optionNames, displayNames, optionHandler);
        scrollView.addView(grid);
        return scrollView;
    }

    private static GridLayout createOptionsGrid(
            Activity activity,
            List<String> optionNames,
            List<String> displayNames,
            Consumer<String> optionHandler)
    {
        GridLayout grid = new GridLayout(activity);
        grid.setColumnCount(2);
        // Converts 4 density-independent units to pixels and truncates. For example, density 2.0
        // gives 8 px and density 1.5 gives 6 px. This one value serves as both the button margin
        // and the button padding.
        int gapPx = (int) (4 * activity.getResources().getDisplayMetrics().density);
        // Unlike the gap, this padding is 18 raw pixels and is not scaled by density.
        grid.setPadding(18, 18, 18, 18);
        for (int i = 0; i < optionNames.size(); i++) {
            String name = optionNames.get(i);
            // displayNames may be null or shorter than optionNames. With three options and two
            // labels, the third button falls back to its option name.
            String display = (displayNames != null && i < displayNames.size()) ? displayNames.get(i) : name;
            // A new params object is created on each pass, so no two buttons share one.
            GridLayout.LayoutParams layoutParams = createButtonLayoutParameters(gapPx);
            Button btn = createOptionButton(activity, name, display, layoutParams, gapPx, optionHandler );
            grid.addView(btn);
        }
        return grid;
    }

    private static GridLayout.LayoutParams createButtonLayoutParameters(int gapPx) {
        GridLayout.LayoutParams buttonParams = new GridLayout.LayoutParams();
        // A zero width combined with a column weight of 1 lets the grid split each row's width
        // evenly between the two columns.
        buttonParams.width = 0;
        buttonParams.height = GridLayout.LayoutParams.WRAP_CONTENT;
        buttonParams.columnSpec = GridLayout.spec(
                GridLayout.UNDEFINED, 1f);
        buttonParams.setMargins(gapPx, gapPx, gapPx, gapPx);
        return buttonParams;
    }

    private static Button createOptionButton(
            Activity activity,
            String optionName,
            String displayName,
            GridLayout.LayoutParams buttonParams,
            int gapPx,
            Consumer<String> optionHandler)
    {
        Button btn = new Button(activity);
        // A second fallback for the case where displayNames has a null entry at this index.
        btn.setText( (displayName == null) ? optionName : displayName );
        btn.setAllCaps(false);
        btn.setLayoutParams(buttonParams);
        btn.setPadding(gapPx, gapPx, gapPx, gapPx);
        // Each lambda captures its own optionName, so the handler receives the name of the button
        // that was clicked.
        btn.setOnClickListener(v -> optionHandler.accept(optionName));
        return btn;
    }

}
