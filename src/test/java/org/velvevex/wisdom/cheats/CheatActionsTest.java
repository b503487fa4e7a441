package org.velvevex.wisdom.cheats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.google.gson.JsonArray;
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
import org.velvevex.wisdom.activities.episode_list_grid.EpisodeGridActivity;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.data.adaptive.AdaptiveStateDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.users.UserManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = PageWebView.class)
public class CheatActionsTest {
    @After
    public void stop() { StubServer.stop(); }

    @Test
    public void theDialogsActionsRunOnTheMap() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        GameActivity game = CheatUi.mapWithCheats();
        MapDao map = MapDao.getInstance();
        AdaptiveStateDao adaptive = AdaptiveStateDao.getInstance();

        int anchors = map.getAnchorCount("Main");
        CheatUi.runAction(game, "Allocate next 5 episodes");
        System.out.println("XX anchors " + anchors + " -> " + map.getAnchorCount("Main"));

        int level = adaptive.getLevelIndex();
        System.out.println("XX level " + level);
        CheatUi.runAction(game, "Level +10");
        System.out.println("XX level after " + adaptive.getLevelIndex());
        assertEquals(level + 10, adaptive.getLevelIndex());
        CheatUi.runAction(game, "Level -10");
        assertEquals(level, adaptive.getLevelIndex());

        CheatUi.runAction(game, "Run test episode");
        assertTrue(shadowOf(CheatUi.page(game)).getLastLoadedUrl().contains("/mobileevents/index.html?"));

        CheatUi.runAction(game, "Show memory usage");
        assertTrue(shadowOf(CheatUi.page(game)).getLastLoadedUrl().contains("/memoryusage/index.html?"));
        CheatUi.postFromPage(game, "{\"type\":\"EpisodeReady\"}");
        System.out.println("XX received " + PageWebView.received);

        CheatUi.runAction(game, "Delete user data");
        ((AlertDialog) CheatUi.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog prompt = (AlertDialog) CheatUi.dialog();
        ((EditText) prompt.findViewById(android.R.id.custom)).setText("student1");
        System.out.println("XX custom " + prompt.findViewById(android.R.id.custom));
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File updates = UserManager.getInstance().getOrCreateUserFolder("student1", "updates");
        System.out.println("XX updates " + java.util.Arrays.toString(updates.list()));

        CheatUi.runAction(game, "TestGridView");
        AppDriver.follow(EpisodeGridActivity.class);
    }
}
