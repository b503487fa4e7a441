/*
 * Checks that a change made on the map but not yet committed reaches the server at logout.
 * student1 logs in, and the tutor options, opened with a code, raise the level. After logout the
 * server must hold ten updates, the last an AdaptiveRangeUpdate, and the device's snapshots must
 * record update 10 as committed. logout is package-visible for reuse; findButton searches a
 * dialog's view tree by label.
 */
package org.velvevex.wisdom.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.updates.DataUpdatesManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LogoutTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void logoutFromTheMapCommitsTheChangesAndReturnsToLogin() throws Exception {
        AppDriver.startServer();
        AppDriver.setWifi(true);
        AppDriver.typeLogin(AppDriver.launch(), "student1", "pass1234");
        GameActivity map = AppDriver.follow(GameActivity.class);

        // The tutor raises the student's level: a change not committed yet
        map.findViewById(R.id.button_teacher_options).performClick();
        AlertDialog codeDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(codeDialog).getView()).setText("2468");
        codeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The tutor options dialog replaces the code dialog, so the wait ends when the latest
        // dialog is a different object.
        AppDriver.waitUntil("the tutor options", () -> ShadowAlertDialog.getLatestAlertDialog() != codeDialog, 5000);
        findButton((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), "Level +10").performClick();

        logout(map);
        // (the device writes its snapshot once the stand-in has answered)
        AppDriver.waitUntil("the logout snapshot", () -> StubServer.storedUpdates("student1").size() == 10
                && DataUpdatesManager.getInstance().resolveUserLastCommittedUpdateIdFromSnapshots("student1") == 10, 10000);
        List<JsonObject> updates = StubServer.storedUpdates("student1");
        // Index 9 is the tenth and last update, the level change made above.
        assertEquals("AdaptiveRangeUpdate", updates.get(9).get("updateType").getAsString());
    }

    /**
     * Taps the map's logout button (again while the app ignores taps within 2 s of the last logout),
     * confirms and returns the login screen the app opens.
     */
    static LoginPageActivity logout(GameActivity map) {
        // Remembered so the loop can tell when the confirmation dialog appears as a new latest
        // dialog.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.waitUntil("the logout confirmation", () -> {
            // The tap is repeated on every poll, because a tap inside the 2 s window opens
            // nothing.
            map.findViewById(R.id.button_logout).performClick();
            return ShadowAlertDialog.getLatestAlertDialog() != before;
        }, 10000);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return AppDriver.follow(LoginPageActivity.class);
    }

    private static Button findButton(ViewGroup group, String text) {
        // Depth-first over children in order, returning the first Button with exactly this text,
        // or null.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && text.contentEquals(((Button) child).getText())) return (Button) child;
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
