/*
 * Runs the download-all flow from the login dialog against a content host that lacks one episode's
 * package. The stub data is copied into a temporary folder without any path under
 * episodes/placevalue, and that copy is served on port 8443. The login dialog's positive button
 * leads to the download screen, opened in downloading mode. The test waits for PlaceValue to fail,
 * the other four episodes to finish and the failure toast to show, then checks the grade progress
 * bars and that no PlaceValue folder was written.
 */
package org.velvevex.wisdom.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.download.DownloadActivity;
import org.velvevex.wisdom.activities.download.GradeViewHolder;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.downloads.DownloadStatus;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DownloadAllMissingPackageTest {
    /**
     * A fresh folder per test, removed afterwards, so trimming the data never touches
     * stubs/server/data.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void downloadAllFromTheLoginDialogFailsTheEpisodeWhosePackageIsMissing() throws Exception {
        // The content host without PlaceValue's package (a 404)
        Path data = temp.getRoot().toPath();
        Path source = Path.of("stubs/server/data");
        // Files.walk visits each directory before its contents, so every directory is copied
        // before the files inside it; try-with-resources closes the directory handles the stream
        // holds.
        try (Stream<Path> paths = Files.walk(source)) {
            // Dropping each path whose text contains the folder name removes the folder and
            // everything under it, because every descendant's path contains the same text.
            for (Path path : paths.filter(path -> !path.toString().contains("episodes/placevalue")).toList()) {
                // Each path is rebuilt under the temporary root from its path relative to the
                // source, so the tree keeps its layout; the root itself maps onto the temporary
                // root.
                Files.copy(path, data.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // The server is started on the trimmed copy, so a request for PlaceValue's package finds
        // nothing there.
        StubServer.start(8443, data.toFile());

        // Few episodes are downloaded, so the login screen offers the download screen
        AppDriver.launch();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper for 100 ms lets the work posted by the button click run before
        // the next screen is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        DownloadActivity screen = AppDriver.follow(DownloadActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The extra defaults to false here, so the check fails both when the flag is absent and
        // when it is off.
        assertTrue(screen.getIntent().getBooleanExtra(DownloadActivity.START_DOWNLOADING_PARAMETER, false));

        DownloadDao dao = DownloadDao.getInstance();
        // The 30000 ms limit bounds the wait; the condition reads the download status that the
        // download code records.
        AppDriver.waitUntil("PlaceValue to fail", () -> dao.getDownloadStatus("PlaceValue") == DownloadStatus.FAILED, 30000);
        AppDriver.waitUntil("the others to download", () -> dao.isDownloaded("TellingTime") && dao.isDownloaded("SkipCounting")
                && dao.isDownloaded("TakeAway") && dao.isDownloaded("MeasureLength"), 30000);
        AppDriver.waitUntil("the failure toast", () -> ShadowToast.showedToast(
                "Failed to download episode: PlaceValue. Please check your internet connection."), 10000);
        RecyclerView rows = screen.findViewById(R.id.grades_recycler_view);
        // G2 holds SkipCounting, PlaceValue and TellingTime, so with PlaceValue failed 2 of 3
        // episodes are done: 66.7%, which the bar shows as 67.
        AppDriver.waitUntil("G1 at 100% and G2 at 67%", () -> progress(rows, 0) == 100 && progress(rows, 1) == 67, 10000);
        // The failed download must leave no folder behind.
        assertFalse(new File(screen.getFilesDir(), "content/episodes/placevalue").exists());
    }

    /**
     * Position 0 is G1 and 1 is G2; findViewHolderForAdapterPosition returns null for a row that
     * is not laid out, and reading progressBar then throws.
     */
    private static int progress(RecyclerView rows, int position) {
        return ((GradeViewHolder) rows.findViewHolderForAdapterPosition(position)).progressBar.getProgress();
    }
}
