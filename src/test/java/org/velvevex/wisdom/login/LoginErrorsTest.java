package org.velvevex.wisdom.login;

import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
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
    public void loginFormRefusesMissingFieldsAndWrongCredentials() throws Exception {
        AppDriver.startServer();
        AppDriver.setWifi(true);
        LoginPageActivity login = AppDriver.launch();

        AppDriver.typeLogin(login, "", "pass1234");
        waitForError(login, login.getString(R.string.login_error_username_missing));
        AppDriver.typeLogin(login, "student1", "");
        waitForError(login, login.getString(R.string.login_error_password_missing));
        AppDriver.typeLogin(login, "student1", "wrongpass");
        waitForError(login, "Authentication failed.");
    }

    /** Waits until the login form shows the error message. */
    static void waitForError(LoginPageActivity login, String message) {
        TextView error = login.findViewById(R.id.error_message);
        AppDriver.waitUntil("the error '" + message + "'", () ->
                error.getVisibility() == View.VISIBLE && message.contentEquals(error.getText()), 30000);
    }
}
