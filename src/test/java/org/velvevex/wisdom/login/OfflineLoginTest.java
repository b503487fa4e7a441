/*
 * Drives the login screen through an online login and then an offline login that first fails with
 * a wrong password and then succeeds. It then shows a login with Wi-Fi on but the server stopped
 * falling back to the offline path, and a final login that fails after the device clock moves on
 * seven days. After each successful login the test logs out, and the login page that logout
 * returns is the one the next typeLogin uses.
 */
package org.velvevex.wisdom.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.data.users.UserManager;

/** The user classes read the device clock (Robolectric's), so the test can let the token run out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", instrumentedPackages = "org.velvevex.wisdom.data.users")
public class OfflineLoginTest {
    /**
     * Runs even when an assertion fails, so the server this test started is stopped before the
     * next test.
     */
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void studentWhoLoggedInOnlineLogsInOfflineUntilTheTokenExpires() throws Exception {
        AppDriver.startServer();
        AppDriver.setWifi(true);
        AppDriver.typeLogin(AppDriver.launch(), "student1", "pass1234");
        // The online login must succeed first, because the later offline logins can only be
        // checked against what it stored on the device.
        LoginPageActivity login = LogoutTest.logout(AppDriver.follow(GameActivity.class));

        AppDriver.setWifi(false);
        AppDriver.typeLogin(login, "student1", "wrongpass");
        // With Wi-Fi off the wrong password cannot be checked online, so the error reports both
        // the unreachable server and the failed local check.
        LoginErrorsTest.waitForError(login, "Cannot reach server, and local authentication failed.");

        AppDriver.typeLogin(login, "student1", "pass1234");
        login = LogoutTest.logout(AppDriver.follow(GameActivity.class));
        assertTrue(UserManager.getInstance().isOfflineLogin());
        // The offline login shows the same three map episodes that the online login created, read
        // through OnlineLoginTest.mapSlugs.
        assertEquals(3, OnlineLoginTest.mapSlugs().size());

        // With Wi-Fi but the server down, the login falls back to the offline one
        AppDriver.setWifi(true);
        StubServer.stop();
        AppDriver.typeLogin(login, "student1", "pass1234");
        login = LogoutTest.logout(AppDriver.follow(GameActivity.class));
        assertTrue(UserManager.getInstance().isOfflineLogin());

        // The server is still stopped here, so after seven days on Robolectric's clock the same
        // correct password now ends in the expiry message instead of a login.
        ShadowSystemClock.advanceBy(Duration.ofDays(7));
        AppDriver.typeLogin(login, "student1", "pass1234");
        LoginErrorsTest.waitForError(login, "Cannot reach server, and local validation expired.");
    }
}
