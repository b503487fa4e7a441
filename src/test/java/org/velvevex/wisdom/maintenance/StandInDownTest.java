/*
 * Logs a coordinator in, stops the stub server and then starts the maintenance routine. The
 * routine's log must report the failed descriptor download, a failed episode download and the
 * failed user request, and still reach the final line. A second Start on the same screen must then
 * produce a log running from the first step's line to the final line.
 */
package org.velvevex.wisdom.maintenance;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.activities.maintanance.MaintenanceActivity;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;

/** With the stand-in gone every step fails, the routine still ends, and Start runs it again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StandInDownTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void routineLogsTheFailuresEndsAndStartsAgain() throws Exception {
        AppDriver.startServer();
        AppDriver.setWifi(true);
        LoginPageActivity login = AppDriver.launch();
        AppDriver.typeLogin(login, "coordinator1", "pass1234");
        AppDriver.follow(SettingsScreenActivity.class);
        MaintenanceActivity maintenance = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
        TextView log = maintenance.findViewById(R.id.logTextView);
        // The server is stopped after the login, which needs it, and before Start, so every step
        // of the routine finds it down.
        StubServer.stop();

        maintenance.findViewById(R.id.startButton).performClick();
        // Failing steps still need time, so the wait allows up to 60 s for the final line.
        AppDriver.waitUntil("the routine to end", () -> log.getText().toString().contains("Finished maintenance routine."), 60000);
        String text = log.getText().toString();
        for (String line : new String[] {"Failed to download main descriptor",
                "Failed to download episode TakeAway", "Failed to receive information about users."}) {
            assertTrue(line + " in\n" + text, text.contains(line));
        }

        maintenance.findViewById(R.id.startButton).performClick();
        AppDriver.waitUntil("the routine to run again", () -> log.getText().toString()
                .matches("(?s)Downloading main meta-data descriptor\\.\\.\\..*Finished maintenance routine\\.\\n"), 60000);
    }
}
