/*
 * Checks that the login form refuses an empty username, an empty password and a wrong password,
 * each with its own error text. It also checks that student2's first login, on a device holding
 * only grade 1 episodes, ends in an assignment failure dialog with no updates stored on the
 * server. The missing-field texts come from string resources, while the wrong-credentials text is
 * matched literally.
 */
package org.velvevex.wisdom.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.login.LoginPageActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class LoginErrorsTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void loginRefusesMissingFieldsWrongCredentialsAndAFirstLoginWithNothingToAssign() throws Exception {
        AppDriver.startServer();
        AppDriver.setWifi(true);
        LoginPageActivity login = AppDriver.launch();

        AppDriver.typeLogin(login, "", "pass1234");
        waitForError(login, login.getString(R.string.login_error_username_missing));
        AppDriver.typeLogin(login, "student1", "");
        waitForError(login, login.getString(R.string.login_error_password_missing));
        AppDriver.typeLogin(login, "student1", "wrongpass");
        waitForError(login, "Authentication failed.");

        // A G2 student's first login on a device that holds only G1's episodes assigns nothing
        AppDriver.typeLogin(login, "student2", "pass1234");
        AppDriver.waitUntil("the assignment failure", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only the start of the dialog message is compared.
            return dialog != null && shadowOf(dialog).getMessage().toString().startsWith("There are not enough activities downloaded");
        }, 30000);
        // An empty list shows no update was sent for student2.
        assertEquals(List.of(), StubServer.storedUpdates("student2"));
    }

    /** Waits until the login form shows the error message. */
    static void waitForError(LoginPageActivity login, String message) {
        // The same TextView shows every error, so waiting for the exact text tells one attempt's
        // error from the previous one.
        TextView error = login.findViewById(R.id.error_message);
        AppDriver.waitUntil("the error '" + message + "'", () ->
                error.getVisibility() == View.VISIBLE && message.contentEquals(error.getText()), 30000);
    }
}
