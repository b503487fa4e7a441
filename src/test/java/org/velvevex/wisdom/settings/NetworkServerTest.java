/*
 * Checks that the server spinner on the Network form decides which host the app's message check
 * uses. The stub server first runs on one port and is then moved to another port. The check fails
 * until the second spinner entry is chosen.
 */
package org.velvevex.wisdom.settings;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.velvevex.wisdom.settings.SettingsDriver.find;
import static org.velvevex.wisdom.settings.SettingsDriver.form;
import static org.velvevex.wisdom.settings.SettingsDriver.link;
import static org.velvevex.wisdom.settings.SettingsDriver.logInAsCoordinator;
import static org.velvevex.wisdom.settings.SettingsDriver.waitForAlert;

import android.os.Looper;
import android.widget.Spinner;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class NetworkServerTest {
    /**
     * JUnit gives each test a fresh state folder, so sessions the stub server stores do not carry
     * over between runs.
     */
    @Rule
    public TemporaryFolder stubState = new TemporaryFolder();

    @After
    public void stopServer() {
        // Stops the stub server this test started so it is not left running for the next test.
        StubServer.stop();
    }

    @Test
    public void choosingTheServerSwitchesTheApiHost() throws Exception {
        File data = new File("stubs/server/data");
        StubServer.start(8443, data, stubState.getRoot());
        SettingsScreenActivity settings = logInAsCoordinator(AppDriver.launch());
        link(settings, "Network", 0).performClick();
        Spinner server = find(form(settings), Spinner.class).get(0);
        assertEquals("local", server.getSelectedItem());

        // The stand-in, with its sessions, moves to the host of RuntimeConfig's "staging" server
        StubServer.start(8444, data, stubState.getRoot());
        link(settings, "Check Messages", 0).performClick();
        // The spinner still says local, and that host is no longer served, so this check must
        // fail.
        waitForAlert("Failed to receive messages");

        // Index 1 is the entry after local. The idle runs the selection callback posted to the
        // main looper, so the host is switched before the next check.
        server.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        link(settings, "Check Messages", 0).performClick();
        waitForAlert("No messages received.");
    }
}
