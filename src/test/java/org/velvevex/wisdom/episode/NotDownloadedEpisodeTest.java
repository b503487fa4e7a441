/*
 * Checks how the map handles an assigned episode whose content is not on the device. Finishing the
 * first episode with 3 stars assigns TakeAwayA at position 3. Tapping it shows a "not downloaded
 * yet" alert, loads nothing and keeps the episode overlay hidden. The test then waits until
 * TakeAway is fully downloaded and taps again, and the takeaway page loads with TakeAwayA as its
 * slug.
 */
package org.velvevex.wisdom.episode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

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
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class NotDownloadedEpisodeTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void episodeNotDownloadedYetGetsAnAlertAndIsFetchedForLater() throws Exception {
        AppDriver.startServer();
        GameActivity game = Page.loginToMap();
        Page.start(game, 0);
        Page.track(game, "{\"type\":\"FinishEpisode\",\"stars\":3,\"score\":100}");
        // the next assignment is TakeAwayA, which only the stand-in's CDN holds
        MapDao map = MapDao.getInstance();
        assertEquals("TakeAwayA", EpisodeInstanceDao.getInstance().getSlugByInstanceId(map.getInstanceId("Main", "3")));
        // The URL is saved so the check after the tap can show that nothing new was loaded.
        String lastUrl = shadowOf(Page.webView(game)).getLastLoadedUrl();

        Thread.sleep(2000);  // taps closer than 2 s apart are ignored as double taps
        // Page.row scrolls position 3 into view before its thumbnail is tapped.
        Page.row(game, 3).thumbnail.performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The alert's view is a TextView whose text carries the message.
        assertTrue(((TextView) shadowOf(alert).getView()).getText().toString().contains("not downloaded yet"));
        assertEquals(lastUrl, shadowOf(Page.webView(game)).getLastLoadedUrl());
        // A GONE overlay shows that the episode view never opened.
        assertEquals(View.GONE, game.findViewById(R.id.episode_overlay_container).getVisibility());

        // Waits up to 20000 ms for the download that the refused tap set off.
        AppDriver.waitUntil("TakeAway to be downloaded", () -> DownloadDao.getInstance().isFullyDownloaded("TakeAway"), 20000);
        Thread.sleep(2000);  // the recovery fetched it from the stand-in: now it plays
        Page.row(game, 3).thumbnail.performClick();
        String url = shadowOf(Page.webView(game)).getLastLoadedUrl();
        // The slug in the query shows that the page opened for the assigned instance.
        assertTrue(url, url.matches("file:///.*/files/content/episodes/takeaway/index\\.html\\?.*slug=TakeAwayA.*"));
    }
}
