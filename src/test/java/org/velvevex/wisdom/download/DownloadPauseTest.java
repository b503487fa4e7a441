/*
 * Checks pausing a grade download and continuing it after the screen returns from the background.
 * The download screen is built directly with Robolectric. On the G2 row the test taps download and
 * then pause, and records which G2 episodes had no status yet. It waits until the download queue
 * is empty and no G2 episode is downloading, then checks that the unstarted episodes were never
 * started. Finally it cycles the activity through pause, stop, restart, start and resume, taps
 * download again and waits for G2 to reach 100%.
 */
package org.velvevex.wisdom.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.download.DownloadActivity;
import org.velvevex.wisdom.activities.download.GradeViewHolder;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.downloads.DownloadStatus;
import org.velvevex.wisdom.facilities.downloads.DownloadManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DownloadPauseTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void pauseStopsAGradeAndTheScreenBackFromTheBackgroundResumesIt() throws Exception {
        AppDriver.startServer();
        AppDriver.launch();
        // setup() runs the activity through create, start and resume and makes it visible, so its
        // rows can be read at once.
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)).setup();
        RecyclerView rows = controller.get().findViewById(R.id.grades_recycler_view);

        // G2's three episodes are queued for two workers; those that no worker started before the pause stay out
        g2(rows).downloadButton.performClick();
        g2(rows).pauseButton.performClick();
        DownloadDao dao = DownloadDao.getInstance();
        List<String> g2 = List.of("SkipCounting", "PlaceValue", "TellingTime");
        // The snapshot is taken right after the pause, so it lists the episodes that no worker had
        // picked up by then.
        List<String> notStarted = g2.stream().filter(name -> dao.getDownloadStatus(name) == DownloadStatus.NOT_REGISTERED).toList();
        AppDriver.waitUntil("the queue to drain", () -> !DownloadManager.getInstance().hasEpisodesToDownload()
                && g2.stream().noneMatch(dao::isDownloading), 30000);
        for (String name : notStarted) assertEquals(name, DownloadStatus.NOT_REGISTERED, dao.getDownloadStatus(name));
        // When every episode had started, nothing is claimed about progress; otherwise at least
        // one of the three is missing, so the bar is below 100, for example 67 with two of three
        // done.
        assertTrue(notStarted.isEmpty() || g2(rows).progressBar.getProgress() < 100);

        // Back from the background, a new tap downloads the rest and the row follows it
        controller.pause().stop().restart().start().resume();
        // A real-time pause of 200 ms before the new tap; unlike the idle calls, it runs no
        // main-looper tasks itself.
        Thread.sleep(200);
        g2(rows).downloadButton.performClick();
        AppDriver.waitUntil("G2 at 100%", () -> g2(rows).progressBar.getProgress() == 100, 30000);
    }

    /**
     * Adapter position 1 is G2, the second grade after G1.
     */
    private static GradeViewHolder g2(RecyclerView rows) {
        return (GradeViewHolder) rows.findViewHolderForAdapterPosition(1);
    }
}
