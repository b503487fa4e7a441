/*
 * Runs actions from the cheat actions dialog on the map and checks each effect. Effects are read
 * from the DAOs, the episode page's loaded URL, messages captured by PageMessagesShadow and the
 * user's folders.
 */
package org.velvevex.wisdom.cheats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.PageMessagesShadow;
import org.velvevex.wisdom.activities.episode_list_grid.EpisodeGridActivity;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.data.adaptive.AdaptiveStateDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.users.UserManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = PageMessagesShadow.class)
public class CheatActionsTest {
    @After
    public void stop() { StubServer.stop(); }

    @Test
    public void theDialogsActionsRunOnTheMap() throws Exception {
        GameActivity game = CheatUi.mapWithCheats();
        MapDao map = MapDao.getInstance();
        AdaptiveStateDao adaptive = AdaptiveStateDao.getInstance();

        // Counts are read before each action, so each assertion is relative to the state the login
        // left behind.
        int anchors = map.getAnchorCount("Main");
        CheatUi.runAction(game, "Allocate next 5 episodes");
        assertEquals(anchors + 5, map.getAnchorCount("Main"));

        int level = adaptive.getLevelIndex();
        CheatUi.runAction(game, "Level +10");
        // The two actions should cancel out; from level 3, for example, the index goes to 13 and
        // back to 3.
        assertEquals(level + 10, adaptive.getLevelIndex());
        CheatUi.runAction(game, "Level -10");
        assertEquals(level, adaptive.getLevelIndex());

        CheatUi.runAction(game, "Run test episode");
        assertTrue(shadowOf(CheatUi.page(game)).getLastLoadedUrl().contains("/mobileevents/index.html?"));

        // The memory page, once ready, is started with the chart of the memory samples
        CheatUi.runAction(game, "Show memory usage");
        assertTrue(shadowOf(CheatUi.page(game)).getLastLoadedUrl().contains("/memoryusage/index.html?"));
        // This stands in for the page reporting that it is ready, which makes the app post its
        // start message.
        CheatUi.postFromPage(game, "{\"type\":\"EpisodeReady\"}");
        // The newest captured message is the one the ready report triggered.
        JsonObject start = JsonParser.parseString(PageMessagesShadow.posted.get(PageMessagesShadow.posted.size() - 1)).getAsJsonObject();
        assertEquals("StartSuspendedEpisode", start.get("type").getAsString());
        assertEquals(2, start.getAsJsonObject("episodePayload").getAsJsonObject("Chart").getAsJsonArray("series").size());

        // Confirm, then name the user whose stored updates and snapshots go
        File updates = UserManager.getInstance().getOrCreateUserFolder("student1", "updates");
        File snapshots = UserManager.getInstance().getOrCreateUserFolder("student1", "snapshots");
        // Both folders must hold files first, or the emptiness check after deletion would prove
        // nothing.
        assertTrue(updates.list().length > 0 && snapshots.list().length > 0);
        CheatUi.runAction(game, "Delete user data");
        ((AlertDialog) CheatUi.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        CheatUi.answer(CheatUi.dialog(), "student1");
        assertEquals(0, updates.list().length + snapshots.list().length);

        CheatUi.runAction(game, "Test grid view");
        // follow fails after its timeout if the grid screen never starts.
        AppDriver.follow(EpisodeGridActivity.class);
    }
}
