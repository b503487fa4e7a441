/*
 * Screen for downloading episodes one grade at a time or all at once, driving the shared
 * DownloadManager and showing per-grade progress. onCreate clears the grade marks, builds the
 * grade list and registers one download listener. Row taps go to handleDownloadGrade or
 * handlePauseGrade. The listener refreshes every row when a download finishes and rate-limits
 * failure toasts. It is removed in onStop and added again in onRestart, so it receives no events
 * while the screen is stopped.
 */
package org.velvevex.wisdom.activities.prefetch;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.facilities.downloads.DownloadManager;
import org.velvevex.wisdom.facilities.downloads.EpisodeDownloadEmptyListener;
import org.velvevex.wisdom.facilities.downloads.EpisodeDownloadListener;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.utils.AnimationUtils;
import org.velvevex.wisdom.utils.DialogUtils;
import org.velvevex.wisdom.utils.TimingUtils;

public class PrefetchActivity extends WisdomActivity {

    /**
     * Boolean intent extra; when true, onResume runs download-all. The intent keeps it, so each
     * resume runs it again.
     */
    public static String START_DOWNLOADING_PARAMETER = "startDownloading";

    /**
     * Minimum gap between two failure toasts.
     */
    private static final long FAILURE_NOTIFICATION_INTERVAL_SECONDS = 30;

    /**
     * Maximum failure toasts per download request; handleDownloadGrade and handleDownloadAll reset
     * the count.
     */
    private static final int MAX_FAILURE_NOTIFICATIONS = 2;

    private RecyclerView gradesRecyclerView;

    private GradeDownloadAdapter adapter;

    private Button downloadAllButton;

    private EpisodeDownloadListener downloadListener;

    /**
     * Starting at 0 means the first failure always passes the time check, since the current time
     * is far more than 30 seconds past zero.
     */
    private long lastDownloadFailureMessage = 0;
    private int failureNotificationCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_prefetch);

        setupInitialState();
        addTransitionOverlayOnTop();
        addBackButtonIfNeeded();

        setupViews();
        setupRecyclerView();
        setupDownloadAllButton();
        // Must run after setupRecyclerView, because the listener's callbacks use adapter.
        setupProgressListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = getIntent();
        boolean startDownloading = intent.getBooleanExtra(START_DOWNLOADING_PARAMETER, false);
        if (startDownloading) {
            // Download-all is posted to the UI thread with a 100 ms delay rather than run inline.
            TimingUtils.runInUiThreadWithDelay(() -> {
                handleDownloadAll();
            }, 100);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        DownloadManager downloadManager = DownloadManager.getInstance();
        // Adds back the same listener object that onStop removed. Doing this in onRestart rather
        // than onStart avoids a second registration on first launch, when onCreate has already
        // added it.
        downloadManager.addEpisodeDownloadListener(downloadListener);
    }

    @Override
    protected void onStop() {
        super.onStop();

        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.removeEpisodeDownloadListener(downloadListener);
    }

    private void setupProgressListener() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Drops any earlier registration before downloadListener is replaced by a new object.
        downloadManager.removeEpisodeDownloadListener(downloadListener);

        downloadListener = new EpisodeDownloadEmptyListener() {
            @Override
            public void onDownloadFinished(String id) {
                Log.i("DOWNLOAD", "Refreshing following download of " + id);
                // The callback gives an episode id, not a grade, so every row is rebound.
                adapter.refreshAll();
            }

            @Override
            public void onDownloadFailed(String id) {
                handleDownloadFailure(id);
            }

            @Override
            public void onDownloadProcessFinished(boolean stopped, int queued) {
                // Shows the toast only when the run ended on its own with nothing left in the
                // queue.
                if (!stopped && queued == 0) {
                    TimingUtils.runInUiThread(
                        () -> DialogUtils.longToast(PrefetchActivity.this, "Finished downloading queued episodes."));
                }
            }
        };

        downloadManager.addEpisodeDownloadListener(downloadListener);
    }

    private void setupInitialState() {
        // Make sure the episode registry is loaded
        EpisodeRegistry.getInstance();
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Each time the screen is created, it starts with no grade marked for download.
        downloadManager.unmarkAllGradesForDownload();
    }

    private void setupViews() {
        gradesRecyclerView = findViewById(R.id.grades_recycler_view);
        downloadAllButton = findViewById(R.id.download_all_button);
    }

    private void setupRecyclerView() {
        adapter = new GradeDownloadAdapter(this);
        // Make the actions on the items that start and stop downloads
        adapter.setDownloadRequestListener(new GradeDownloadRequestListener() {
            @Override
            public void onStartDownloadRequest(String grade) {
                handleDownloadGrade(grade);
            }

            @Override
            public void onStopDownloadRequest(String grade) {
                handlePauseGrade(grade);
            }
        });

        gradesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        gradesRecyclerView.setAdapter(adapter);
    }

    private void setupDownloadAllButton() {
        downloadAllButton.setOnClickListener(view -> {
            AnimationUtils.bounce(view);
            handleDownloadAll();
        });
    }

    private void handleDownloadGrade(String grade) {
        // The throttle key is the same for every row, so two taps on different grades within 200
        // ms also drop the second.
        boolean tooFrequentClick = TimingUtils.isTooFrequent("DownloadGrade", 200);
        if (tooFrequentClick) {
            return;
        }

        DownloadManager downloadManager = DownloadManager.getInstance();

        Toast.makeText(PrefetchActivity.this, "Downloading grade " + grade, Toast.LENGTH_SHORT).show();
        Log.i("DOWNLOAD", "Requested to start/resume the download of grade " + grade);

        // A new request allows up to two failure toasts again, though the 30-second gap still
        // applies.
        failureNotificationCount = 0;
        // The grade is enlisted before startDownloading, so the run picks it up.
        downloadManager.enlistGradeForDownload(grade);
        downloadManager.startDownloading();
    }

    private void handlePauseGrade(String grade) {
        Log.i("DOWNLOAD", "Requested to pause the download of grade " + grade);
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Pausing only disables the grade in the manager; there is no stop call here.
        downloadManager.setEnableGradeDownload(grade, false);
    }

    private void handleDownloadAll() {
        boolean tooFrequentClick = TimingUtils.isTooFrequent("DownloadAll", 200);
        if (tooFrequentClick) {
            return;
        }

        Log.i("DOWNLOAD", "Requested to start/resume the download all episodes");
        Toast.makeText(PrefetchActivity.this, "Downloading all episodes", Toast.LENGTH_SHORT).show();

        failureNotificationCount = 0;
        DownloadManager downloadManager = DownloadManager.getInstance();
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
        // Marks every grade and enlists every registered episode name. The returned count covers
        // only the episodes that still need downloading.
        downloadManager.markAllGradesForDownload();
        List<String> itemNames = episodeRegistry.getEpisodeNames();
        int enlisted = downloadManager.enlistEpisodesForDownload(itemNames);
        Log.i("DOWNLOAD", "Enlisting " + itemNames.size() + " episodes for download. " + enlisted + " actually require download.");
        downloadManager.startDownloading();
    }

    /**
     * Rebinds only that grade's row; names not in the list are ignored.
     */
    public void refreshGradeProgress(String grade) {
        adapter.refreshGrade(grade);
    }

    private void handleDownloadFailure(String id) {
        // Example: the first failure shows a toast. A failure 10 s later is suppressed because 10
        // < 30, and one at 45 s shows the second toast. Later failures are suppressed until a new
        // request resets the count.
        long currentTime = System.currentTimeMillis();
        long timeSinceLastMessage = currentTime - lastDownloadFailureMessage;

        // Only show the failure message if enough time has passed and we haven't exceeded the notification limit
        if (timeSinceLastMessage >= FAILURE_NOTIFICATION_INTERVAL_SECONDS * 1000
                && failureNotificationCount < MAX_FAILURE_NOTIFICATIONS) {
            Toast.makeText(this,
                    "Failed to download episode: " + id + ". Please check your internet connection.",
                    Toast.LENGTH_LONG).show();
            lastDownloadFailureMessage = currentTime;
            failureNotificationCount += 1;
            Log.i("DOWNLOAD", "Download failure notification " + failureNotificationCount + " for episode: " + id);
        } else {
            Log.i("DOWNLOAD", "Download failure suppressed for episode: " + id +
                    " (notifications: " + failureNotificationCount + ", time since last: " + timeSinceLastMessage/1000 + "s)");
        }
    }
}
