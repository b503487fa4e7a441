/*
 * Downloads grade G2 and then its voiceovers, starting from the login screen and going through
 * settings to the download screen. It checks the episode files on disk, the download records and
 * the episode registry. It then reruns the start-up initialization and checks that the counts
 * match what is on disk: three G2 episodes, three G2 voiceovers, and TakeAway not downloaded. Two
 * helpers find a grade row by its name text and a settings link by its label.
 */
package org.velvevex.wisdom.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.download.DownloadActivity;
import org.velvevex.wisdom.activities.download.GradeViewHolder;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.initialization.InitializationManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.Grades;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DownloadGradeTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void downloadsAGradeAndItsVoiceoversThatTheNextStartDiscovers() throws Exception {
        AppDriver.startServer();
        LoginPageActivity login = AppDriver.launch();
        login.findViewById(R.id.settings_button).performClick();
        SettingsScreenActivity settings = AppDriver.follow(SettingsScreenActivity.class);
        tapLink(settings.findViewById(R.id.links_container), "Downloads");
        DownloadActivity screen = AppDriver.follow(DownloadActivity.class);
        RecyclerView rows = screen.findViewById(R.id.grades_recycler_view);
        // One row per grade, so the adapter's count must equal the number of grades.
        assertEquals(Grades.getGradeCount(), rows.getAdapter().getItemCount());
        // Nothing of G2 has been downloaded at this point, so its bar starts at 0.
        assertEquals(0, row(rows, "G2").progressBar.getProgress());

        row(rows, "G2").downloadButton.performClick();
        AppDriver.waitUntil("G2 at 100%", () -> row(rows, "G2").progressBar.getProgress() == 100, 30000);
        File episodes = new File(screen.getFilesDir(), "content/episodes");
        // One lower-case folder per G2 episode; the folder name is the assertion message, so a
        // failure names the folder that is missing.
        for (String folder : new String[] {"skipcounting", "placevalue", "tellingtime"}) {
            assertTrue(folder, new File(episodes, folder + "/episode.js").isFile());
        }
        // A finished download must both mark the episode as fully downloaded and register it.
        assertTrue(DownloadDao.getInstance().isFullyDownloaded("PlaceValue"));
        assertTrue(EpisodeRegistry.getInstance().hasRegisteredEpisode("PlaceValue"));

        // The voiceover button belongs to the screen, not to a row; progress is then read from the
        // G2 row's voiceover bar.
        screen.findViewById(R.id.download_voiceovers_button).performClick();
        AppDriver.waitUntil("G2 voiceovers at 100%", () -> row(rows, "G2").voiceoverProgressBar.getProgress() == 100, 30000);
        assertTrue(new File(episodes, "tellingtime/voiceover/en/voiceover_timestamp.txt").isFile());

        // The next start: the start-up initialization finds the downloads on disk again
        InitializationManager.getInstance().applicationInitialization();
        DownloadDao dao = DownloadDao.getInstance();
        assertTrue(dao.isDownloaded("SkipCounting") && dao.isDownloaded("PlaceValue") && dao.isDownloaded("TellingTime"));
        // Three matches the three episode folders checked above; three voiceovers means every G2
        // episode counts, not only the TellingTime file checked earlier.
        assertEquals(3, dao.getDownloadedSlugCountByGrade("G2"));
        assertEquals(3, dao.getVoiceoverDownloadedSlugCountByGrade("G2"));
        // TakeAway was never requested in this test, so it must not count as downloaded after the
        // initialization.
        assertFalse(dao.isDownloaded("TakeAway"));
    }

    /**
     * Scans only the attached child views, so a grade row scrolled out of view is not found and
     * fails with an AssertionError; contentEquals compares against the CharSequence without
     * converting it to a String.
     */
    private static GradeViewHolder row(RecyclerView rows, String grade) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            GradeViewHolder holder = (GradeViewHolder) rows.getChildViewHolder(rows.getChildAt(i));
            if (grade.contentEquals(holder.gradeNameTextView.getText())) {
                return holder;
            }
        }
        throw new AssertionError("No row for " + grade);
    }

    /**
     * Looks only at direct children that are TextViews; the instanceof pattern binds link only
     * when that test passes.
     */
    private static void tapLink(ViewGroup links, String text) {
        for (int i = 0; i < links.getChildCount(); i++) {
            if (links.getChildAt(i) instanceof TextView link && text.contentEquals(link.getText())) {
                link.performClick();
                return;
            }
        }
        throw new AssertionError("No link " + text);
    }
}
