package org.velvevex.wisdom.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.episode_list.EpisodeListActivity;
import org.velvevex.wisdom.activities.episode_list_base.EpisodeListParameters;
import org.velvevex.wisdom.activities.episode_list_grid.EpisodeGridActivity;
import org.velvevex.wisdom.container.EpisodePlayerView;
import org.velvevex.wisdom.ui.episode_list_grid.EpisodeGridHolder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class EpisodeGridTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void gridShowsTheGradesDownloadedEpisodesAndATappedCellPlays() throws Exception {
        AppDriver.startServer();
        EpisodeListActivity list = EpisodeScreens.openEpisodeListAsTeacher();
        EpisodeScreens.runAction(list, "Test grid view");
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EpisodeGridActivity.class.getName(), opened.getComponent().getClassName());
        EpisodeGridActivity grid = Robolectric.buildActivity(EpisodeGridActivity.class,
                opened.putExtra(EpisodeListParameters.GRADE_PARAMETER, "G1")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView cells = grid.findViewById(R.id.episode_grid_recycler_view);
        assertEquals(4, cells.getAdapter().getItemCount());  // G1's bundled episodes
        EpisodeGridHolder cell = (EpisodeGridHolder) cells.findViewHolderForAdapterPosition(1);
        assertEquals("AddingApplesA", cell.slugName.getText().toString());
        assertTrue(cell.starsBanner.getDrawable() != null);  // the stars banner of a cell

        cell.itemView.performClick();
        EpisodePlayerView player = find(grid.findViewById(android.R.id.content));
        String url = shadowOf(player.getWebView()).getLastLoadedUrl();
        assertTrue(url, url.matches("file:///.*/files/content/episodes/addingapples/index\\.html\\?.*slug=AddingApplesA.*"));
        assertEquals(View.VISIBLE, player.getVisibility());
    }

    private static EpisodePlayerView find(View view) {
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
