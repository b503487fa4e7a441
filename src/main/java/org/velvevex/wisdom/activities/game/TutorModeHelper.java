/*
 * Adds a teacher button to the game screen and gates tutor actions behind a numeric code. The
 * button opens a code prompt, and the entered text is compared with the tutor code of the current
 * user's school. That code is found by going from the user manager to the user info to the school
 * record. On an exact match, a dialog lists four fixed actions with labels from the action
 * manager. Choosing one closes the dialog and runs that action by name.
 */
package org.velvevex.wisdom.activities.game;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.actions.WisdomActionManager;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.schools.SchoolDao;
import org.velvevex.wisdom.data.schools.SchoolInfo;
import org.velvevex.wisdom.data.users.UserInfo;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.facilities.cheats.SimpleOptionsDialogHelper;
import org.velvevex.wisdom.utils.ButtonUtils;

/**
 * Encapsulates all tutor-mode UI logic:
 * showing the tutor options button, prompting for the tutor code, and presenting
 * the tutor options dialog.
 */
public class TutorModeHelper {

    // ---------------------------------------------------------------------------
    // Tutor options button
    // ---------------------------------------------------------------------------

    public static void addTutorOptionsButton(WisdomActivity activity, View rootView) {
        // The button sits at the bottom-start corner at 72 dp, and its click handler opens the
        // tutor code prompt.
        ButtonUtils.addImageButtonIfNeeded(
                rootView,
                R.id.button_teacher_options,
                R.drawable.button_teacher_options,
                /* sizeDp= */ 72,
                Gravity.BOTTOM | Gravity.START,
                "Teacher",
                view -> promptTutorCode(activity));
    }

    public static void promptTutorCode(WisdomActivity activity) {
        // Create an input field for the tutor code
        EditText input = new EditText(activity);
        // A number-class input gives the numeric keyboard; the hint comes from a string resource.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint(R.string.enter_tutor_code);

        // Add horizontal padding around the input field
        int padPx = (int) (activity.getResources().getDisplayMetrics().density * 24);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Enter tutor code:")
                .setView(input)
                .setPositiveButton("OK", (d, w) -> {
                    // Surrounding spaces are trimmed before an exact string comparison. A null
                    // tutor code never matches, and a wrong code just closes the dialog with no
                    // message.
                    String enteredCode = input.getText().toString().trim();
                    String tutorCode = resolveTutorCode();
                    if (tutorCode != null && tutorCode.equals(enteredCode)) {
                        presentTutorOptions(activity);
                    }
                })
                .setNegativeButton("Cancel", (d, w) -> d.dismiss())
                .create();

        // Apply padding when the dialog is shown
        dialog.setOnShowListener(d -> {
            // android.R.id.custom is the frame that holds the setView content. Its parent exists
            // only once the dialog is shown, which is why padding is applied here. With density 2,
            // padPx is 48, so the padding is 48 on the sides, 24 on top and 0 at the bottom.
            View customView = dialog.findViewById(android.R.id.custom);
            if (customView != null) {
                ViewGroup parent = (ViewGroup) customView.getParent();
                if (parent != null) {
                    parent.setPadding(padPx, padPx / 2, padPx, 0);
                }
            }
        });

        dialog.show();
    }

    /**
     * Looks up the current user's school tutor code.
     */
    public static String resolveTutorCode() {
        // Each missing link returns null: no logged-in username, unknown user, user without a
        // school code, or unknown school.
        UserManager userManager = UserManager.getInstance();
        String username = userManager.getCurrentUsername();
        if (username == null) return null;

        UserInfo userInfo = userManager.getUserInfoByUsername(username);
        if (userInfo == null || userInfo.schoolCode == null) return null;

        SchoolInfo schoolInfo = SchoolDao.getInstance().getByCode(userInfo.schoolCode);
        if (schoolInfo == null) return null;

        return schoolInfo.tutorCode;
    }

    /**
     * The array order sets the order of the options in the dialog, and each name is passed
     * unchanged to the action manager.
     */
    private static final String[] ACTION_NAMES = {
            "AllocateNextEpisode",
            "AllocateNext5Episode",
            "UpdateUserLevelPlus10",
            "UpdateUserLevelMinus10"
    };

    public static void presentTutorOptions(final WisdomActivity activity) {
        WisdomActionManager actionManager = WisdomActionManager.getInstance();

        List<String> actionNames = Arrays.stream(ACTION_NAMES).toList();
        List<String> actionDisplayNames = actionNames
                .stream()
                .map(actionName -> actionManager.getActionDisplayName(actionName))
                .collect(Collectors.toList());

        // Use a holder so the listener can dismiss the dialog they're attached to
        final AtomicReference<AlertDialog> dialogHolder = new AtomicReference<>();
        // The click lambda is built before the dialog exists, so it reads the dialog from the
        // holder. The holder is set before show(), so it is non-null by the time any option can be
        // clicked.
        AlertDialog dialog = SimpleOptionsDialogHelper.createOptionsDialog(
                activity,
                /* title= */ "Tutor actions",
                /* options= */ actionNames,
                /* optionTitles= */ actionDisplayNames,
                /* onOptionClick= */ (actionName) -> {
                    dialogHolder.get().dismiss();
                    handleTutorOption(activity, actionName);
                });
        dialogHolder.set(dialog);
        dialog.show();
    }

    /**
     * Dispatches the chosen action by name through the action manager singleton, using the
     * activity as context.
     */
    private static void handleTutorOption(WisdomActivity activity, String actionName) {
        WisdomActionManager actionManager = WisdomActionManager.getInstance();
        actionManager.executeByName(activity, actionName);
    }
}
