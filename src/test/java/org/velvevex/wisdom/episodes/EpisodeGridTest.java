/*
 * Logs teacher1 in and finishes the first two map episodes with 3 and 2 stars. It then opens the
 * grid screen through the actions dialog. The first three cells must show the slugs in map order
 * with matching star banners, and the unplayed one the not-completed picture. A tap on the second
 * cell must open the player on that episode's page, found by type through find.
 */
package org.velvevex.wisdom.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.episode_list_grid.EpisodeGridActivity;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.container.EpisodePlayerView;
import org.velvevex.wisdom.episode.Page;
import org.velvevex.wisdom.ui.episode_list_grid.EpisodeGridHolder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class EpisodeGridTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void gridOpenedFromTheMapShowsTheDownloadedEpisodesWithTheirStarsAndATappedCellPlays() throws Exception {
        AppDriver.startServer();
        LoginPageActivity login = AppDriver.launch();
        AppDriver.setWifi(true);
        // teacher1 is used because the actions dialog is reached from its map.
        AppDriver.typeLogin(login, "teacher1", "pass1234");
        GameActivity map = AppDriver.follow(GameActivity.class);
        Page.start(map, 0);
        Page.track(map, "{\"type\":\"FinishEpisode\",\"stars\":3,\"score\":100}");
        Thread.sleep(2000);  // taps closer than 2 s apart are ignored as double taps
        Page.start(map, 1);
        Page.track(map, "{\"type\":\"FinishEpisode\",\"stars\":2,\"score\":70}");

        EpisodeScreens.runAction(map, "Test grid view");
        EpisodeGridActivity grid = AppDriver.follow(EpisodeGridActivity.class);
        RecyclerView cells = grid.findViewById(R.id.episode_grid_recycler_view);
        // Cells exist only after the recycler lays out; once position 2 is bound, all three
        // checked cells can be read.
        AppDriver.waitUntil("the cells", () -> cells.findViewHolderForAdapterPosition(2) != null, 10000);
        String[] slugs = {"CountingObjectsA", "AddingApplesA", "ShapesAroundA"};
        // Parallel to slugs: 3 stars, 2 stars, and the not-completed picture for the unplayed
        // third episode.
        int[] banners = {R.drawable.reward_stars_3, R.drawable.reward_stars_2, R.drawable.episode_not_completed};
        for (int i = 0; i < slugs.length; i++) {
            EpisodeGridHolder cell = (EpisodeGridHolder) cells.findViewHolderForAdapterPosition(i);
            assertEquals(slugs[i], cell.slugName.getText().toString());
            assertEquals(banners[i], shadowOf(cell.starsBanner.getDrawable()).getCreatedFromResId());
        }

        // The same 2 s double-tap guard, needed again before the cell tap.
        Thread.sleep(2000);
        cells.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Searches the whole activity content from its root.
        EpisodePlayerView player = find(grid.findViewById(android.R.id.content));
        String url = shadowOf(player.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.matches("file:///.*/files/content/episodes/addingapples/index\\.html\\?.*slug=AddingApplesA.*"));
        assertEquals(View.VISIBLE, player.getVisibility());
    }

    private static EpisodePlayerView find(View view) {
        // Depth-first search returning the first EpisodePlayerView in child order, or null when
        // the tree has none.
        if (view instanceof EpisodePlayerView) return (EpisodePlayerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EpisodePlayerView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
