/*
 * Opens the map with cheats unlocked and starts the agent from the fourth cheat button. It then
 * checks that exactly five episodes received 4 stars and that each of the first five map tiles
 * shows the 4-star banner.
 */
package org.velvevex.wisdom.cheats;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.ui.episode_list_base.ThumbnailRendering;
import org.velvevex.wisdom.ui.episode_list_map.TileMapHolder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class AdaptiveAgentTest {
    /**
     * mapWithCheats starts the server on a fixed port, so it is stopped after each test to free
     * that port for the next one.
     */
    @After
    public void stop() { StubServer.stop(); }

    @Test
    public void theAgentPlaysItsPlaysAndTheMapShowsTheirStars() throws Exception {
        GameActivity game = CheatUi.mapWithCheats();

        Cheats.setMode("enableFeatureDressUp", false);  // the school's rewards off: a won card holds the next assignment until tapped
        // The agent button gives five plays; the agent plays one a second, each with 4 stars
        CheatUi.cheatButtons(game).get(3).performClick();
        // Index 4 is the fifth anchor, so 4 stars there means the fifth play has been recorded.
        AppDriver.waitUntil("five plays", () -> CheatUi.starsAt(4) == 4, 30000);
        // The pause gives a sixth play time to land, so the zero check below can catch an agent
        // that did not stop.
        Thread.sleep(2500);
        // The condition holds at once, so this only runs the looper for a single millisecond.
        AppDriver.waitUntil("the map", () -> true, 100);
        assertEquals(0, CheatUi.starsAt(5));

        RecyclerView list = game.findViewById(R.id.tile_map_recycler_view);
        for (int i = 0; i < 5; i++) {
            list.scrollToPosition(i);
            // Scrolling and idling lay out and bind the tile; without this,
            // findViewHolderForAdapterPosition can return null.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TileMapHolder holder = (TileMapHolder) list.findViewHolderForAdapterPosition(i);
            assertEquals(ThumbnailRendering.getStarBannerResourceByStars(4, true), shadowOf(holder.starsBanner.getDrawable()).getCreatedFromResId());
        }
    }
}
