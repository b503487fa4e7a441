/*
 * Runs the maintenance routine end to end as a coordinator. The test stages a second copy of a
 * bundled episode, saves one pending recording, starts the routine from the Settings link and
 * waits for its final log line. It then checks the log for each step's line and checks the results
 * in app state: new episode and school descriptors, an adaptive policy value, a downloaded
 * episode, the removed extra folder, the recording uploaded to the stub server and a changed user
 * token. The helpers copy the files, read the engine's private policy field through reflection and
 * tap a settings link by its text.
 */
package org.velvevex.wisdom.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.activities.maintanance.MaintenanceActivity;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.schools.SchoolDao;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.facilities.adaptive.AdaptiveEngine;
import org.velvevex.wisdom.facilities.adaptive.policy.AdaptivePolicyConfig;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.updates.DataUpdatesManager;
import org.velvevex.wisdom.utils.SystemUtils;

/** A coordinator runs Daily Routine from Settings; every step of the COORDINATOR plan works against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DailyRoutineTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void dailyRoutineAppliesDescriptorsDownloadsUploadsAndRefreshesSessions() throws Exception {
        // Staged before anything else, so the folder already exists on disk when the routine later
        // runs.
        File leftover = stageOlderCopyOfCountingObjects();
        AppDriver.startServer();
        AppDriver.setWifi(true);
        LoginPageActivity login = AppDriver.launch();
        AppDriver.typeLogin(login, "coordinator1", "pass1234");
        SettingsScreenActivity settings = AppDriver.follow(SettingsScreenActivity.class);
        // A pending recording, saved the way EnvelopeController hands one over
        DataUpdatesManager updates = DataUpdatesManager.getInstance();
        updates.handleEpisodeRecording("CountingObjectsA", "i1", "m1", "a1", new org.json.JSONObject("{\"steps\":[1]}"), null);
        // The save is polled for rather than assumed, and the count must be exactly one, so the
        // single upload checked later can only be this recording.
        AppDriver.waitUntil("the recording to be saved", () -> updates.getRecordingCount("coordinator1") == 1, 10000);
        // Kept so the end of the test can show the routine replaced the session token.
        String tokenBefore = UserManager.getInstance().getCurrentUserToken();

        tapLink(settings, "Daily Routine");
        MaintenanceActivity maintenance = AppDriver.follow(MaintenanceActivity.class);
        TextView log = maintenance.findViewById(R.id.logTextView);
        maintenance.findViewById(R.id.startButton).performClick();
        // The wait ends on the routine's final log line, with up to 120 s allowed because the
        // routine downloads and uploads through the stub server.
        AppDriver.waitUntil("the routine to finish", () -> log.getText().toString().contains("Finished maintenance routine."), 120000);

        String text = log.getText().toString();
        // Each line only has to appear somewhere in the log, and on failure the whole log is put
        // into the message.
        for (String line : new String[] {"Successfully updated Episodes Index", "Successfully updated Episodes Meta-Data",
                "Successfully updated School List", "Successfully updated Adaptive Policy",
                "Enlisting CountingObjects for cleanup.", "Successfully downloaded episode CountingMoney",
                "Uploaded file successfully", "Updated 1 users from Sunrise Primary G1"}) {
            assertTrue(line + " in\n" + text, text.contains(line));
        }
        // The new descriptors are what the app knows now
        assertEquals("CountingMoney", EpisodeRegistry.getInstance().getEpisodeNameBySlug("CountingMoneyA"));
        assertTrue(EpisodeRegistry.getInstance().getSlugsInOrder().contains("CountingMoneyA"));
        assertEquals("Mountain View Primary", SchoolDao.getInstance().getSchoolName("MTN001"));
        // The value is read from the engine's private field, so it shows the policy the routine
        // downloaded is the one in use.
        assertEquals(4, policy().neverSuggestLastNPlayedSlugs);
        // Downloads and cleanup
        assertTrue(DownloadDao.getInstance().isDownloaded("CountingMoney"));
        // The staged folder is gone, which matches the "Enlisting CountingObjects for cleanup."
        // line in the log.
        assertFalse(leftover.exists());
        // The recording is at the stand-in and no longer on the device
        List<JsonObject> uploads = StandIn.uploads();
        // Exactly one upload is expected: the recording saved above, sent with category
        // "recordings", this device's id and data that names the episode slug.
        assertEquals(1, uploads.size());
        assertEquals("recordings", uploads.get(0).get("category").getAsString());
        assertEquals(SystemUtils.getDeviceId(), uploads.get(0).get("tabletId").getAsString());
        assertTrue(uploads.get(0).get("data").getAsString().contains("CountingObjectsA"));
        // A count of zero shows the upload also removed the recording from the device.
        assertEquals(0, updates.getRecordingCount("coordinator1"));
        // The offline logins refreshed the local user's session
        assertNotEquals(tokenBefore, UserManager.getInstance().getCurrentUserToken());
    }

    /** An older copy of a bundled episode, as an earlier update leaves it next to the current one. */
    private static File stageOlderCopyOfCountingObjects() throws Exception {
        // A relative File resolves against the working directory, so this path only works when the
        // tests run from the module directory.
        Path source = new File("src/main/assets/content/bundled_episodes/countingobjects").toPath();
        Path target = new File(RuntimeEnvironment.getApplication().getFilesDir(), "content/episodes/countingobjects_000").toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            // Only regular files are copied; createDirectories on each copy's parent also creates
            // the target folder itself, and Files.copy without options throws if a copy already
            // exists.
            for (Path path : paths.filter(Files::isRegularFile).toList()) {
                Path copy = target.resolve(source.relativize(path).toString());
                Files.createDirectories(copy.getParent());
                Files.copy(path, copy);
            }
        }
        Path info = target.resolve("episode_info.json");
        // Swaps one number for another in the copied episode_info.json, so its info no longer
        // matches the bundled copy's; if the first number is absent, the replace leaves the file
        // unchanged.
        Files.writeString(info, Files.readString(info).replace("1735689600000", "1704067200000"));
        return target.toFile();
    }

    /**
     * getDeclaredField only looks at the instance's own runtime class, so a field declared on a
     * superclass would throw NoSuchFieldException.
     */
    private static AdaptivePolicyConfig policy() throws Exception {
        java.lang.reflect.Field field = AdaptiveEngine.getInstance().getClass().getDeclaredField("policyConfig");
        field.setAccessible(true);
        return (AdaptivePolicyConfig) field.get(AdaptiveEngine.getInstance());
    }

    /**
     * Looks only at the container's direct children and clicks the first TextView whose text
     * matches exactly; if none matches, the test fails with an AssertionError.
     */
    private static void tapLink(SettingsScreenActivity settings, String text) {
        ViewGroup links = settings.findViewById(R.id.links_container);
        for (int i = 0; i < links.getChildCount(); i++) {
            View child = links.getChildAt(i);
            if (child instanceof TextView && text.equals(((TextView) child).getText().toString())) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("No link " + text);
    }
}
