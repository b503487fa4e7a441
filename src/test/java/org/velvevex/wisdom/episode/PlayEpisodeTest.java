/*
 * Drives one full episode play from the map as student1 against the stub server. A tile tap loads
 * the episode's HTML page in the web view, and the page's ready and tracking messages are fed back
 * into the game screen. The test then checks the stored progress, the updates the server received
 * and the redrawn map. PageMessagesShadow captures what the app posts back to the page, so those
 * replies can be read as well.
 */
package org.velvevex.wisdom.episode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.util.List;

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
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.ui.episode_list_map.TileMapHolder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = PageMessagesShadow.class)
public class PlayEpisodeTest {
    /**
     * Runs after every test, pass or fail, so a started server never carries over into the next
     * test.
     */
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void tappedEpisodeFinishedWithThreeStarsShowsStarsAndTheNextEpisode() throws Exception {
        AppDriver.startServer();
        GameActivity game = Page.loginToMap();
        MapDao map = MapDao.getInstance();
        // Anchor "0" of map "Main" is the first tile, and its instance id keys every progress
        // lookup below.
        String instanceId = map.getInstanceId("Main", "0");

        Page.row(game, 0).thumbnail.performClick();
        // Robolectric's shadow records the URL the web view was last told to load; the page itself
        // never runs, so its messages are simulated below.
        String url = shadowOf(Page.webView(game)).getLastLoadedUrl();
        assertTrue(url, url.matches("file:///.*/files/content/episodes/countingobjects/index\\.html\\?.*slug=CountingObjectsA.*"));

        // Simulates the page announcing it has loaded; this is what moves the instance to VIEWED
        // and makes the app answer the page.
        Page.post(game, "{\"type\":\"EpisodeReady\"}");
        EpisodeProgressDao progress = EpisodeProgressDao.getInstance();
        assertEquals(EpisodeInstanceState.VIEWED, progress.getStateForInstance(instanceId));
        // The first message the app posted to the page must tell it to start; the whole captured
        // list is printed if the check fails.
        assertTrue(PageMessagesShadow.posted.toString(), PageMessagesShadow.posted.get(0).contains("\"type\":\"StartSuspendedEpisode\""));

        // Tracking messages are sent in play order: start, one correct answer, then a finish with
        // 3 stars and score 100.
        Page.track(game, "{\"type\":\"StartEpisode\"}");
        Page.track(game, "{\"type\":\"SubmitSolution\",\"correct\":true}");
        Page.track(game, "{\"type\":\"FinishEpisode\",\"stars\":3,\"score\":100}");

        assertEquals(EpisodeInstanceState.COMPLETED, progress.getStateForInstance(instanceId));
        assertEquals(3, progress.getMaxStarsForInstance(instanceId));
        // containsAll rather than equals, so other update types stored alongside these do not fail
        // the test.
        assertTrue(Page.storedUpdateTypes("student1").containsAll(List.of("EpisodeStarted", "EpisodeCompleted", "InstanceCreated", "InstanceAssigned")));

        // the map is back, with the stars on the tile and the next episode assigned above it
        assertEquals(View.GONE, game.findViewById(R.id.episode_overlay_container).getVisibility());
        assertEquals(R.drawable.reward_stars_3, shadowOf(Page.row(game, 0).starsBanner.getDrawable()).getCreatedFromResId());
        assertEquals(4, map.getAnchorCount("Main"));
        // Anchor "3" is the fourth anchor counted from zero, so it is the newest one and must hold
        // TakeAwayA's instance.
        assertEquals("TakeAwayA", EpisodeInstanceDao.getInstance().getSlugByInstanceId(map.getInstanceId("Main", "3")));
        TileMapHolder next = Page.row(game, 3);
        // A visible thumbnail together with its glow marks the newly assigned tile.
        assertEquals(View.VISIBLE, next.thumbnailContainer.getVisibility());
        assertEquals(View.VISIBLE, next.thumbnailGlow.getVisibility());
    }
}
