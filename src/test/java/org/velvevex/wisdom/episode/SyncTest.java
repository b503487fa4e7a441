/*
 * Checks that progress played by student1 survives a logout and a wiped device. Progress reaches
 * the stub server at an automatic snapshot and again at logout. The local snapshot files are then
 * deleted, so the next login must rebuild the completed state, stars and map from the server's
 * updates alone. Each sync point is awaited by polling until the server holds the expected update
 * type and the device's last committed id matches the server's count.
 */
package org.velvevex.wisdom.episode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.updates.DataUpdatesManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SyncTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void playedProgressIsCommittedAtLogoutAndRecoveredFromTheServerAtTheNextLogin() throws Exception {
        AppDriver.startServer();
        GameActivity game = Page.loginToMap();
        String instanceId = MapDao.getInstance().getInstanceId("Main", "0");
        Page.start(game, 0);
        // Advancing the main looper's clock by a minute fires the timed snapshot without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));  // the auto snapshot while online
        // Polled for up to 10 s rather than asserted once, because the upload finishes some time
        // after the clock is advanced.
        AppDriver.waitUntil("the auto snapshot", () -> hasUpdate("EpisodeStarted") && committedOnBothSides(), 10000);
        Page.track(game, "{\"type\":\"FinishEpisode\",\"stars\":3,\"score\":100}");

        game.findViewById(R.id.button_logout).performClick();
        // Logout asks for confirmation, and the positive button accepts it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginPageActivity login = AppDriver.follow(LoginPageActivity.class);
        AppDriver.waitUntil("the logout snapshot", () -> hasUpdate("EpisodeCompleted") && committedOnBothSides(), 10000);

        // a device without the local copy: the progress comes back from the server's updates
        DataUpdatesManager.getInstance().deleteAllSnapshotFiles("student1");
        // With the snapshots gone, this login can only get student1's progress from the server.
        AppDriver.typeLogin(login, "student1", "pass1234");
        game = AppDriver.follow(GameActivity.class);
        EpisodeProgressDao progress = EpisodeProgressDao.getInstance();
        // The same end state PlayEpisodeTest reaches by playing (COMPLETED, 3 stars, 4 anchors,
        // 3-star banner), here rebuilt without local files.
        assertEquals(EpisodeInstanceState.COMPLETED, progress.getStateForInstance(instanceId));
        assertEquals(3, progress.getMaxStarsForInstance(instanceId));
        assertEquals(4, MapDao.getInstance().getAnchorCount("Main"));
        assertEquals(R.drawable.reward_stars_3, shadowOf(Page.row(game, 0).starsBanner.getDrawable()).getCreatedFromResId());
    }

    /** The device's last snapshot holds every update that the stand-in holds (it is written once the stand-in answers). */
    private static boolean committedOnBothSides() {
        // The update count stands in for the last id: 5 stored updates match only a committed id
        // of 5.
        return StubServer.storedUpdates("student1").size()
                == DataUpdatesManager.getInstance().resolveUserLastCommittedUpdateIdFromSnapshots("student1");
    }

    private static boolean hasUpdate(String type) {
        // True when any of student1's updates on the server has the given updateType.
        return StubServer.storedUpdates("student1").stream().anyMatch(update -> type.equals(update.get("updateType").getAsString()));
    }
}
