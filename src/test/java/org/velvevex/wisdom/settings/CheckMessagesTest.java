/*
 * Queues a create-offline-users message for the coordinator on the stub server, runs Check
 * Messages from the settings screen and waits for the toast that counts created and updated users.
 * Then, with Wi-Fi off, a student named in the message logs in offline. student1 never logs in
 * online in this test, so that login can only rest on the data the message stored.
 */
package org.velvevex.wisdom.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.velvevex.wisdom.settings.SettingsDriver.link;
import static org.velvevex.wisdom.settings.SettingsDriver.links;
import static org.velvevex.wisdom.settings.SettingsDriver.logInAsCoordinator;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;
import org.velvevex.wisdom.data.users.UserManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class CheckMessagesTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void createOfflineUsersMessageLetsItsUsersLogInOffline() throws Exception {
        AppDriver.startServer();
        // The message is queued before launch, so it is already waiting when Check Messages runs.
        StubServer.queueCreateOfflineUsers("coordinator1", "SUN001", "G1");
        LoginPageActivity login = AppDriver.launch();
        SettingsScreenActivity settings = logInAsCoordinator(login);
        // The whole list is compared in order, and "Downloads" appears twice in it.
        assertEquals(List.of("Downloads", "Episodes Order", "Daily Routine", "Network", "Downloads", "Login",
                "Check Messages", "Update App Version", "Exit"), links(settings));

        link(settings, "Check Messages", 0).performClick();
        // The message lists the SUN001 G1 class: student1, SUN001_g4_simba, teacher1 and the coordinator, who is known here
        AppDriver.waitUntil("the offline users", () -> "3 users created.\n1 users updated.\n".equals(ShadowToast.getTextOfLatestToast()), 30000);

        // With Wi-Fi off the login has to take the offline path.
        AppDriver.setWifi(false);
        AppDriver.typeLogin(login, "student1", "pass1234");
        AppDriver.follow(GameActivity.class);
        assertTrue(UserManager.getInstance().isOfflineLogin());
        // Checking the username confirms the offline session belongs to the user who typed in, not
        // to the coordinator.
        assertEquals("student1", UserManager.getInstance().getCurrentUsername());
    }
}
