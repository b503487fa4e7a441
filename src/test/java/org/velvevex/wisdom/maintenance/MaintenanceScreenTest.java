/*
 * Checks that a run started and then stopped, and a run started on a screen that is then torn
 * down, both end before doing anything, so a later Start on a new screen begins a fresh run. Each
 * case builds its own MaintenanceActivity and taps Start, then letTheStartDelayPass brings the
 * shadowed start delay due and gives any run's thread time to log. The stopped screen's log must
 * stay empty, and the final screen's log must begin with the routine's first line. The final Stop
 * ends that last run.
 */
package org.velvevex.wisdom.maintenance;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.activities.maintanance.MaintenanceActivity;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;

/**
 * Stop, and leaving the screen, end the routine, so the next Start begins a new one. The start
 * delay (TimingUtils.runLater) passes on the main looper's clock, so no tap comes too late.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = StudentPlanTest.LooperClockRunLater.class,
        instrumentedPackages = "org.velvevex.wisdom.utils.TimingUtils")
public class MaintenanceScreenTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void stopAndLeavingTheScreenEndTheRoutine() throws Exception {
        AppDriver.startServer();
        AppDriver.setWifi(true);
        LoginPageActivity login = AppDriver.launch();
        AppDriver.typeLogin(login, "coordinator1", "pass1234");
        // Reaching settings confirms the coordinator login before any maintenance screen is built.
        AppDriver.follow(SettingsScreenActivity.class);

        MaintenanceActivity stopped = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
        stopped.findViewById(R.id.startButton).performClick();
        // Stop comes before the start delay has passed, so the pending start has to be cancelled.
        stopped.findViewById(R.id.stopButton).performClick();
        letTheStartDelayPass();
        assertEquals("", log(stopped));

        ActivityController<MaintenanceActivity> left = Robolectric.buildActivity(MaintenanceActivity.class).setup();
        left.get().findViewById(R.id.startButton).performClick();
        // The screen goes through pause, stop and destroy while its start is still pending.
        left.pause().stop().destroy();
        letTheStartDelayPass();

        // Had either run gone on, the engine would ignore this Start
        MaintenanceActivity next = Robolectric.buildActivity(MaintenanceActivity.class).setup().get();
        next.findViewById(R.id.startButton).performClick();
        // The log has to begin with the first step's line, which shows a new run started on this
        // screen.
        AppDriver.waitUntil("a new run", () -> log(next).startsWith("Downloading main meta-data descriptor..."), 10000);
        // Stopping here keeps this run from carrying on past the end of the test.
        next.findViewById(R.id.stopButton).performClick();
    }

    private static void letTheStartDelayPass() throws InterruptedException {
        // Moves the main looper's clock 100 ms, so a start posted by the shadowed runLater comes
        // due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(500);  // a run that went on would log from its own thread meanwhile
        // Runs whatever other threads posted to the main looper during the sleep, so any log they
        // wrote is visible before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String log(MaintenanceActivity screen) {
        return ((TextView) screen.findViewById(R.id.logTextView)).getText().toString();
    }
}
