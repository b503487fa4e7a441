/*
 * Follows a rewarded outfit from an episode finish to the dress-up page. With the school's
 * dress-up mode on and a card forced on each win, finishing the first episode shows a reward card
 * and holds back the next assignment. Tapping the card removes it, leaves one unseen outfit and
 * adds the fourth anchor. The avatar hub then loads the dress-up page, whose payload lists the
 * unlocked outfit. Selecting that outfit there and finishing saves the choice and stores an
 * AvatarChangeUpdate. The messages the app posts to the page are read from
 * PageMessagesShadow.posted.
 */
package org.velvevex.wisdom.episode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.PageMessagesShadow;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.data.avatar.AvatarDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.facilities.cheats.Cheats;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = PageMessagesShadow.class)
public class DressUpTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void rewardedOutfitComesOnACardAndIsWornInTheDressUp() throws Exception {
        AppDriver.startServer();
        GameActivity game = Page.loginToMap();
        assertTrue(Cheats.isMode("enableFeatureDressUp"));  // the school's mode
        Cheats.setMode("winCardEveryTime", true);  // RewardsManager grants an outfit on this finish

        Page.start(game, 0);
        Page.track(game, "{\"type\":\"FinishEpisode\",\"stars\":3,\"score\":100}");
        assertNotNull(game.findViewById(R.id.reward_card_view));
        assertEquals(3, MapDao.getInstance().getAnchorCount("Main"));  // the next assignment waits for the card

        game.findViewById(R.id.reward_card_view).performClick();
        // Three seconds of main-looper time let the delayed steps after the tap run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(game.findViewById(R.id.reward_card_view));  // flown to the avatar hub
        assertEquals(1, AvatarDao.getInstance().getUnseenOutfitsCount());
        assertEquals(4, MapDao.getInstance().getAnchorCount("Main"));

        // Cleared so index 0 below is the first message posted after the hub tap, not one left
        // from the earlier episode.
        PageMessagesShadow.posted.clear();
        game.findViewById(R.id.avatar_hub).performClick();
        String url = shadowOf(Page.webView(game)).getLastLoadedUrl();
        // The URL must point into the app's files folder at the wisdomdressup page and carry a
        // query string.
        assertTrue(url, url.matches("file:///.*/files/content/episodes/wisdomdressup/index\\.html\\?.*"));
        Page.post(game, "{\"type\":\"EpisodeReady\"}");
        // The outfit list is read from episodePayload.Avatar in the first message posted after
        // EpisodeReady.
        JsonObject avatar = JsonParser.parseString(PageMessagesShadow.posted.get(0)).getAsJsonObject()
                .getAsJsonObject("episodePayload").getAsJsonObject("Avatar");
        String outfit = avatar.getAsJsonArray("unlocked").get(0).getAsString();  // the rewarded one
        String category = outfit.replaceAll("[A-Z][a-z]*$", "");  // ShirtRed -> Shirt

        // The page is started like any episode before the outfit is chosen.
        Page.track(game, "{\"type\":\"StartEpisode\"}");
        Page.post(game, "{\"type\":\"OutfitSelected\",\"category\":\"" + category + "\",\"outfit\":\"" + outfit + "\"}");
        // The selection is checked only after this finish.
        Page.track(game, "{\"type\":\"FinishEpisode\",\"stars\":0,\"score\":0}");
        assertEquals(outfit, AvatarDao.getInstance().getSelectedOutfit(category));
        assertTrue(Page.storedUpdateTypes("student1").contains("AvatarChangeUpdate"));
    }
}
