/*
 * Builds an alert dialog that lists every name from getCheatModeNames() as a checkbox inside a
 * scroll view. Each checkbox starts at its mode's current state and writes changes straight back
 * through setMode, so Close neither applies nor undoes anything.
 */
package org.velvevex.wisdom.facilities.cheats;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class CheatModesDialogHelper {
    public static AlertDialog createCheatModesDialog(Activity activity)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Cheat Modes");
        builder.setView(createCheatModesScrollView(activity));
        builder.setNegativeButton("Close", (dialog, id) -> dialog.dismiss());
        return builder.create();
    }

    private static ScrollView createCheatModesScrollView(Activity activity)
    {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout layout = createCheatModesLinearLayout(activity);
        scroll.addView(layout);
        return scroll;
    }

    private static LinearLayout createCheatModesLinearLayout(Activity activity)
    {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // These padding values are raw pixels and are not scaled by density.
        layout.setPadding(48, 24, 48, 24);
        // Unlike Cheats.isMode, this lookup is not null-checked.
        CheatManager cheats = CheatManager.getInstance();
        for(String name: cheats.getCheatModeNames())
        {
            CheckBox checkbox = createCheatModeCheckBox(activity, name, cheats);
            layout.addView(checkbox);
        }
        return layout;
    }

    private static CheckBox createCheatModeCheckBox(Activity activity, final String name, final CheatManager cheats)
    {
        CheckBox checkbox = new CheckBox(activity);
        checkbox.setText(name);
        // The state is read once, so changes made elsewhere while the dialog is open do not show.
        // It is set before the listener is attached, so it does not call setMode.
        checkbox.setChecked(cheats.isMode(name));
        checkbox.setPadding(0, 12, 0, 12);
        checkbox.setOnCheckedChangeListener((buttonView, isChecked) -> cheats.setMode(name, isChecked));
        return checkbox;
    }
}
