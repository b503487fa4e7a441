/*
 * Checks the teacher's episode list. Grade title rows sit between the episode rows, and each title
 * row is coloured for its grade. Episode rows show a thumbnail or the not-downloaded picture and a
 * checkbox that fills when tapped. Search scrolls the first matching row to the top and is
 * triggered four ways: the button, the search and done editor actions, and the Enter key. A query
 * with no match shows a toast and leaves the scroll where it was.
 */
package org.velvevex.wisdom.episodes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.episode_list.EpisodeListActivity;
import org.velvevex.wisdom.ui.episode_list.EpisodeListHolder;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class EpisodeListTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void gradeRowsAndEpisodeRowsShowAndSearchScrollsToTheMatch() throws Exception {
        AppDriver.startServer();
        EpisodeListActivity list = EpisodeScreens.openEpisodeListAsTeacher();
        assertEquals("Grade1Title", list.getSlugs().get(0));
        // Index 7 holds Grade 2's title, so rows 1 to 6 are grade 1 episodes.
        assertEquals("Grade2Title", list.getSlugs().get(7));

        // Title rows: the shape background in their grade's colour, each row its own copy
        EpisodeListHolder grade2 = EpisodeScreens.row(list, 7);
        assertEquals("Grade 2", grade2.title.getText().toString());
        EpisodeListHolder grade1 = EpisodeScreens.row(list, 0);
        // A GradientDrawable's getColor returns a ColorStateList, so its default colour is
        // compared with the grade's colour resource.
        assertEquals(list.getColor(R.color.title_background_grade_g1), ((GradientDrawable) grade1.itemView.getBackground()).getColor().getDefaultColor());
        assertEquals(list.getColor(R.color.title_background_grade_g2), ((GradientDrawable) grade2.itemView.getBackground()).getColor().getDefaultColor());
        // Episode rows: the downloaded episode's thumbnail, the not-downloaded picture, a checkbox
        EpisodeListHolder counting = EpisodeScreens.row(list, 1);
        assertEquals("Counting Objects", counting.title.getText().toString());
        // A downloaded thumbnail is decoded into a bitmap rather than taken from a resource, so
        // only its drawable type is checked.
        assertTrue(counting.thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(R.drawable.episode_not_downloaded, shadowOf(EpisodeScreens.row(list, 5).thumbnail.getDrawable()).getCreatedFromResId());
        counting.checkBox.performClick();
        // The row is fetched again after the click, since the tap may rebind the holder.
        assertEquals(R.drawable.icon_checkbox_filled, shadowOf(EpisodeScreens.row(list, 1).checkBox.getDrawable()).getCreatedFromResId());

        EditText search = list.findViewById(R.id.searchEditText);
        search.setText("telling");
        list.findViewById(R.id.button_search).performClick();
        assertEquals(list.getSlugs().indexOf("TellingTimeA"), firstVisible(list));
        search.setText("place value");  // every word must match
        // Each query is triggered a different way: the IME search action here, the done action and
        // Enter below.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(list.getSlugs().indexOf("PlaceValueA"), firstVisible(list));
        search.setText("adding");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(list.getSlugs().indexOf("AddingApplesA"), firstVisible(list));
        search.setText("number");
        // Both the down and the up event are dispatched, as a real key press sends both.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(list.getSlugs().indexOf("NumberLineA"), firstVisible(list));

        search.setText("dinosaurs");
        list.findViewById(R.id.button_search).performClick();
        AppDriver.waitUntil("the no-match toast", () -> "No episode found".equals(ShadowToast.getTextOfLatestToast()), 2000);
        // Still NumberLineA's position, so the unmatched search did not scroll.
        assertEquals(list.getSlugs().indexOf("NumberLineA"), firstVisible(list));
    }

    /** The first row wholly on screen: the match, with the row before it partly shown above. */
    private static int firstVisible(EpisodeListActivity list) {
        RecyclerView rows = list.findViewById(R.id.episodeRecyclerView);
        // A scroll only takes effect at the next layout pass, so the position is read once no
        // layout is pending.
        AppDriver.waitUntil("the list to lay out", () -> !rows.isLayoutRequested(), 2000);
        return ((LinearLayoutManager) rows.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }
}
