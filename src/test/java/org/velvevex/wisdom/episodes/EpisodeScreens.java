/*
 * Shared helpers for the episodes tests. They reach the episode list as teacher1 through login,
 * map and settings, run a named action from the actions dialog, fetch a list row by position and
 * find views by their text. Row lookups and action runs step the main looper themselves, so
 * callers can check results straight after.
 */
package org.velvevex.wisdom.episodes;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;

import org.robolectric.shadows.ShadowAlertDialog;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.activities.episode_list.EpisodeListActivity;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;
import org.velvevex.wisdom.facilities.cheats.CheatsHelper;
import org.velvevex.wisdom.ui.episode_list.EpisodeListHolder;

/** The teacher's way to the episode list, and the actions dialog on a screen. */
final class EpisodeScreens {
    private EpisodeScreens() {}

    /** Logs teacher1 in, opens Settings from the map and taps "Episodes Order". */
    static EpisodeListActivity openEpisodeListAsTeacher() {
        LoginPageActivity login = AppDriver.launch();
        AppDriver.setWifi(true);
        AppDriver.typeLogin(login, "teacher1", "pass1234");
        GameActivity map = AppDriver.follow(GameActivity.class);
        map.findViewById(R.id.button_settings).performClick();
        SettingsScreenActivity settings = AppDriver.follow(SettingsScreenActivity.class);
        // The settings link is found by its displayed label rather than by id.
        viewWithText(settings.findViewById(R.id.links_container), "Episodes Order").performClick();
        return AppDriver.follow(EpisodeListActivity.class);
    }

    /** Opens the actions dialog on the screen and taps the action's button. */
    static void runAction(WisdomActivity screen, String displayName) {
        CheatsHelper.showCheatActionsDialog(screen);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The action button is found by its visible label anywhere in the dialog's view tree.
        viewWithText(dialog.getWindow().getDecorView(), displayName).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));  // the action starts 50 ms after the tap
    }

    /** The list row at the position, scrolled onto the screen. */
    static EpisodeListHolder row(EpisodeListActivity list, int position) {
        RecyclerView rows = list.findViewById(R.id.episodeRecyclerView);
        // scrollToPosition only requests a layout; idling the main looper runs it so the row's
        // holder exists when looked up.
        rows.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (EpisodeListHolder) rows.findViewHolderForAdapterPosition(position);
    }

    static boolean hasText(android.app.Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Android matches case-insensitively on contained text, so a longer label holding the text
        // also counts.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    static View viewWithText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match in tree order is used, so a text contained in another label can pick
        // that view instead.
        if (found.isEmpty()) throw new AssertionError("No view shows " + text);
        return found.get(0);
    }
}
