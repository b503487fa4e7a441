package org.velvevex.wisdom.cheats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.activities.maintanance.MaintenanceActivity;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.facilities.tracking.EventTrackingManager;

/** The tracking package is instrumented so that its System.currentTimeMillis (the send interval) reads Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", instrumentedPackages = "org.velvevex.wisdom.facilities.tracking")
public class EventTrackingTest {
    @After
    public void stop() { StubServer.stop(); }

    @Test
    public void theRunsEventsArePersistedAndSentOnWifiOnly() throws Exception {
        GameActivity game = CheatUi.mapWithCheats();

        // The daily routine run (it sets the adaptive policy up again), five episodes played by the agent, then logout
        game.findViewById(R.id.button_settings).performClick();
        SettingsScreenActivity settings = AppDriver.follow(SettingsScreenActivity.class);
        tapLink(settings, "Daily Routine");
        MaintenanceActivity maintenance = AppDriver.follow(MaintenanceActivity.class);
        // (the student's own routine waits minutes to start: stop it, then start the daily routine)
        maintenance.findViewById(R.id.stopButton).performClick();
        maintenance.findViewById(R.id.startButton).performClick();
        TextView log = maintenance.findViewById(R.id.logTextView);
        waitFor("the routine", () -> log.getText().toString().contains("Finished maintenance routine."));
        maintenance.finish();
        settings.finish();
        Cheats.setMode("enableFeatureDressUp", false);  // the school's rewards off: a won card holds the next assignment until tapped
        CheatUi.cheatButtons(game).get(3).performClick();
        waitFor("the agent's plays", () -> CheatUi.starsAt(4) > 0);

        // Offline (from the logout on), a send interval passes: the stand-in gets no batch, the
        // events stay in the user's tracking folder
        File folder = UserManager.getInstance().getOrCreateUserFolder("student1", "tracking");
        AppDriver.setWifi(false);
        game.findViewById(R.id.button_logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.follow(LoginPageActivity.class);
        passSendInterval();  // a batch already in flight when Wi-Fi went off lands first
        int sentOnline = StubServer.storedTracking().size();
        passSendInterval();
        assertEquals(sentOnline, StubServer.storedTracking().size());
        Set<String> waiting = new HashSet<>();
        for (File file : folder.listFiles()) {
            for (JsonElement event : JsonParser.parseString(Files.readString(file.toPath())).getAsJsonArray()) {
                waiting.add(event.getAsJsonObject().get("eventId").getAsString());
            }
        }
        assertTrue(waiting.size() > 0);

        // On Wi-Fi the next send delivers them to the stand-in and deletes them
        AppDriver.setWifi(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor("the send", () -> folder.list().length == 0);
        List<JsonObject> batches = StubServer.storedTracking();
        Set<String> types = new HashSet<>();
        Set<String> delivered = new HashSet<>();
        for (int i = 0; i < batches.size(); i++) {
            assertEquals("student1", batches.get(i).get("username").getAsString());
            for (JsonElement event : batches.get(i).getAsJsonArray("events")) {
                types.add(event.getAsJsonObject().get("eventType").getAsString());
                if (i >= sentOnline) delivered.add(event.getAsJsonObject().get("eventId").getAsString());
            }
        }
        assertTrue(delivered.containsAll(waiting));
        assertTrue(types.toString(), types.containsAll(List.of("LoginRequest", "Login", "StartEpisode", "FinishEpisode", "MaintenanceDone", "Logout")));
    }

    /**
     * Moves the clock on by a send interval, then waits until the app's timer has made a send
     * attempt after the one before and no send is in flight.
     */
    private static void passSendInterval() throws Exception {
        Object tracking = EventTrackingManager.getInstance();
        Field lastAttempt = tracking.getClass().getDeclaredField("lastSendAttemptTime");
        Field sending = tracking.getClass().getDeclaredField("sendingInProgress");
        lastAttempt.setAccessible(true);
        sending.setAccessible(true);
        long before = lastAttempt.getLong(tracking);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor("a send attempt", () -> {
            try {
                return lastAttempt.getLong(tracking) != before && !sending.getBoolean(tracking);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Runs the looper, moving its clock on as time passes, until the condition holds. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void tapLink(SettingsScreenActivity settings, String text) {
        ViewGroup links = settings.findViewById(R.id.links_container);
        for (int i = 0; i < links.getChildCount(); i++) {
            View link = links.getChildAt(i);
            if (link instanceof TextView && text.contentEquals(((TextView) link).getText())) {
                link.performClick();
                return;
            }
        }
        throw new AssertionError("No link " + text);
    }
}
