/*
 * Logs a student in, waits for an automatic snapshot commit, then runs several actions in turn
 * from the actions dialog. The actions clear a planted cache file, remove an infra folder whose
 * script was overwritten, upload the last committed snapshot, and download that infra again, first
 * with the server stopped and then after it restarts. Every action goes through
 * runFromActionsDialog, which opens the dialog, finds the button by its text with findButton and
 * lets the main looper run. uploads wraps StandIn.uploads so a failed read fails the test.
 */
package org.velvevex.wisdom.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.facilities.cheats.CheatsHelper;
import org.velvevex.wisdom.updates.DataUpdatesManager;
import org.velvevex.wisdom.utils.SystemUtils;

/** The maintenance actions of the actions dialog: ClearCache, MaintenanceCleanupInvalidDownloads, UploadUserSnapshot. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class MaintenanceActionsTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void actionsClearTheCacheDropACorruptInfraUploadTheSnapshotAndFetchTheInfraAgain() throws Exception {
        AppDriver.startServer();
        AppDriver.setWifi(true);
        LoginPageActivity login = AppDriver.launch();
        AppDriver.typeLogin(login, "student1", "pass1234");
        GameActivity game = AppDriver.follow(GameActivity.class);
        // The auto snapshot commits the first updates to the stand-in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        DataUpdatesManager updates = DataUpdatesManager.getInstance();
        AppDriver.waitUntil("a committed snapshot", () -> updates.resolveUserLastCommittedUpdateIdFromSnapshots("student1") > 0, 20000);
        // The id selects both the expected upload file name and the snapshot its data is compared
        // with.
        int lastCommitted = updates.resolveUserLastCommittedUpdateIdFromSnapshots("student1");

        File cached = new File(game.getCacheDir(), "webcache/page.bin");
        cached.getParentFile().mkdirs();
        // Only the file's existence matters; its 4096 zero bytes just give the cache something to
        // delete.
        Files.write(cached.toPath(), new byte[4096]);
        runFromActionsDialog(game, "Clear cache");
        AppDriver.waitUntil("the cache to be cleared", () -> !cached.exists(), 10000);

        File infra = new File(game.getFilesDir(), "content/infra/2.70");
        // The folder must already exist, since writeString creates or truncates the file but not
        // its directories; the short content makes the stored infra invalid.
        Files.writeString(new File(infra, "libs/infra.js").toPath(), "// cut short");
        runFromActionsDialog(game, "Cleanup invalid downloads");
        // This is asserted without waiting, so the cleanup has to finish within the 50 ms idle
        // that runFromActionsDialog allows.
        assertFalse(infra.exists());
        assertFalse(DownloadDao.getInstance().isInfraDownloaded("2.70"));

        runFromActionsDialog(game, "Upload user snapshot");
        AppDriver.waitUntil("the snapshot at the stand-in", () -> !uploads().isEmpty(), 10000);
        JsonObject upload = uploads().get(0);
        assertEquals("snapshots", upload.get("category").getAsString());
        // The name joins the username, "_snapshot_" and the id; if the last committed id is 12,
        // the file is student1_snapshot_12.
        assertEquals("student1_snapshot_" + lastCommitted, upload.get("fileName").getAsString());
        assertEquals(SystemUtils.getDeviceId(), upload.get("tabletId").getAsString());
        // The uploaded data must equal the stored snapshot text exactly.
        assertEquals(updates.readSnapshotAsString("student1", lastCommitted), upload.get("data").getAsString());

        // The dropped infra fails to download while the stand-in is down, and downloads once it is back
        StubServer.stop();
        // This attempt is not asserted; the later wait shows that a failed download does not block
        // the next request.
        runFromActionsDialog(game, "Download infra 2.70");
        AppDriver.startServer();
        runFromActionsDialog(game, "Download infra 2.70");
        AppDriver.waitUntil("the infra downloaded", () -> DownloadDao.getInstance().isInfraDownloaded("2.70"), 10000);
        assertTrue(new File(infra, "libs/infra.js").isFile());
    }

    /**
     * Turns the checked exceptions of the reflective read into an AssertionError, so callers need
     * no throws clause.
     */
    private static List<JsonObject> uploads() {
        try {
            return StandIn.uploads();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the actions dialog, taps the action's button and lets the dialog's 50 ms pass. */
    private static void runFromActionsDialog(GameActivity game, String displayName) {
        CheatsHelper.showCheatActionsDialog(game);
        // Taking the latest dialog relies on the dialog just shown being the most recent one.
        Button button = findButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), displayName);
        assertTrue("no button " + displayName, button != null);
        button.performClick();
        // Idling 50 ms of main-looper time lets the work the button posts run before the caller
        // checks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * Depth-first search that returns the first Button in child order whose text matches, or null
     * if there is none; contentEquals compares the text as a CharSequence.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
