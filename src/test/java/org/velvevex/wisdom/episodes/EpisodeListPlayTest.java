/*
 * Opens the episode list as teacher1 and taps the AddingApplesA row. An episode player must appear
 * in the overlay container with that episode's page loaded, and the list header must be hidden
 * while it plays. The player's close button must hide the overlay and bring the header back.
 */
package org.velvevex.wisdom.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.episode_list.EpisodeListActivity;
import org.velvevex.wisdom.container.EpisodePlayerView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class EpisodeListPlayTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void tappedRowPlaysInTheOverlayAndClosingReturnsToTheList() throws Exception {
        AppDriver.startServer();
        EpisodeListActivity list = EpisodeScreens.openEpisodeListAsTeacher();
        ViewGroup overlay = list.findViewById(R.id.episode_overlay_container);
        View header = list.findViewById(R.id.episode_list_header_container);

        EpisodeScreens.row(list, 2).itemView.performClick();  // AddingApplesA
        // The player is expected as the overlay's first child; any other view there makes the cast
        // fail.
        EpisodePlayerView player = (EpisodePlayerView) overlay.getChildAt(0);
        WebView web = player.getWebView();
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.matches("file:///.*/files/content/episodes/addingapples/index\\.html\\?.*slug=AddingApplesA.*"));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, header.getVisibility());

        player.findViewById(R.id.button_close).performClick();
        // The overlay does not close at once on the tap, so its visibility is polled for up to 5
        // s.
        AppDriver.waitUntil("the overlay to close", () -> overlay.getVisibility() == View.GONE, 5000);
        assertEquals(View.VISIBLE, header.getVisibility());
    }
}
