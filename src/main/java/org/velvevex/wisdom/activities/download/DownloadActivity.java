/*
 * Screen that lists grades with their download progress and lets the user start or pause one
 * grade, download every episode, or download every voiceover for the current region's language.
 * onCreate clears grade marks in the shared DownloadManager, builds the views and adapter, and
 * wires the buttons. onStart registers a progress listener that refreshes the adapter, and onStop
 * removes it. Each download request enlists work in the DownloadManager, calls startDownloading
 * and resets the failure counter. Failure callbacks are rate-limited, so at most two toasts appear
 * per request, at least thirty seconds apart.
 */
package org.velvevex.wisdom.activities.download;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.regions.RegionRegistry;
import org.velvevex.wisdom.facilities.downloads.DownloadManager;
import org.velvevex.wisdom.facilities.downloads.EpisodeDownloadEmptyListener;
import org.velvevex.wisdom.facilities.downloads.EpisodeDownloadListener;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.utils.AnimationUtils;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DialogUtils;
import org.velvevex.wisdom.utils.TimingUtils;

public class DownloadActivity extends WisdomActivity {

    /**
     * Intent boolean extra; when true, onResume runs the download-all flow.
     */
    public static String START_DOWNLOADING_PARAMETER = "startDownloading";
    /**
     * Together with MAX_FAILURE_NOTIFICATIONS this limits failure toasts: a new one needs 30 s
     * since the last one shown and fewer than two shown since the latest download request.
     */
    private static final long FAILURE_NOTIFICATION_INTERVAL_SECONDS = 30;
    private static final int MAX_FAILURE_NOTIFICATIONS = 2;

    private RecyclerView gradesRecyclerView;
    private Button downloadAllButton;
    private Button downloadVoiceoversButton;
    private GradeDownloadAdapter adapter;
    private EpisodeDownloadListener downloadListener;
    /**
     * Time in ms of the last failure toast shown. Starting at 0 lets the first failure pass the
     * interval check. It is never reset, so the interval also spans separate requests.
     */
    private long lastDownloadFailureMessage = 0;
    /**
     * Counts failure toasts shown since the last download request; each of the three request
     * handlers sets it back to 0.
     */
    private int failureNotificationCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup
        super.onCreate(savedInstanceState);
        // Views are looked up after the layout is set and before any setup that reads the fields.
        // The adapter is created here, before onStart sets up the progress listener that calls into it.
        setContentView(R.layout.activity_download);
        setupInitialState();
        addTransitionOverlayOnTop();
        addBackButtonIfNeeded();

        // Events
        setupViews();
        setupRecyclerView();
        setupDownloadAllButton();
        setupDownloadVoiceoversButton();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Registered on every start, as onStop removes it.
        setupProgressListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Start downloading everything right away when the launching intent asks for it.
        Intent intent = getIntent();
        if (intent.getBooleanExtra(START_DOWNLOADING_PARAMETER, false)) {
            // Goes through handleDownloadAll, so the same throttle, toast and counter reset apply
            // as for a button tap.
            TimingUtils.runInUiThreadWithDelay(() -> handleDownloadAll(), 100);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with setupProgressListener in onStart, so callbacks stop refreshing the adapter
        // while the activity is stopped.
        DownloadManager.getInstance().removeEpisodeDownloadListener(this.downloadListener);
    }

    private void setupProgressListener() {
        DownloadManager downloadManager = DownloadManager.getInstance();
        // Detaches the listener left from an earlier start before the field is overwritten, so the
        // old one does not stay attached.
        downloadManager.removeEpisodeDownloadListener(this.downloadListener);
        this.downloadListener = new EpisodeDownloadEmptyListener() {

            @Override
            public void onDownloadFinished(String episodeName) {
                Debug.info("DOWNLOAD", "Refreshing following download of " + episodeName);
                // Rebinds every row rather than a single grade, because the callback only carries
                // an episode name, not its grade.
                DownloadActivity.this.adapter.refreshAll();
            }

            @Override
            public void onDownloadVoiceoverFinished(String episodeName) {
                Debug.info("DOWNLOAD", "Refreshing following voiceover download of " + episodeName);
                DownloadActivity.this.adapter.refreshAll();
            }

            @Override
            public void onDownloadProcessStarted(int episodeCount) {
                DownloadActivity.this.adapter.refreshAll();
            }

            // Forwards to the rate-limited toast logic instead of showing one toast per failed
            // episode.
            public void onDownloadFailed(String episodeName) {
                handleDownloadFailure(episodeName);
            }

            @Override
            public void onDownloadProcessFinished(boolean hasFailures, int totalEnlistedCount) {
                // The completion toast appears only for a run with no failures and a
                // totalEnlistedCount of 0; any other combination shows nothing.
                if (!hasFailures && totalEnlistedCount == 0) {
                    final String message = "Finished downloading queued episodes.";
                    TimingUtils.runInUiThread(() -> DialogUtils.longToast(DownloadActivity.this, message));
                }
            }
        };

        downloadManager.addEpisodeDownloadListener(this.downloadListener);

    }

    private void setupInitialState() {
        // Make sure the episode registry is initialized before downloads are managed
        EpisodeRegistry.getInstance();
        DownloadManager downloadManager = DownloadManager.getInstance();
        // The screen starts with no grade marked; handleDownloadAll marks them all again before
        // enlisting episodes.
        downloadManager.unmarkAllGradesForDownload();
    }

    private void setupViews() {
        gradesRecyclerView = findViewById(R.id.grades_recycler_view);
        downloadAllButton = findViewById(R.id.download_all_button);
        downloadVoiceoversButton = findViewById(R.id.download_voiceovers_button);
    }

    private void setupRecyclerView() {
        adapter = new GradeDownloadAdapter(this);
        adapter.setDownloadRequestListener(new GradeDownloadRequestListener() {
            @Override
            public void onStartDownloadRequest(String text) {
                handleDownloadGrade(text);
            }

            @Override
            public void onStopDownloadRequest(String text) {
                handlePauseGrade(text);
            }
        });
        gradesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        gradesRecyclerView.setAdapter(adapter);
    }

    private void setupDownloadAllButton() {
        downloadAllButton.setOnClickListener(_view -> {
            AnimationUtils.bounce(_view);
            handleDownloadAll();
        });
    }

    private void setupDownloadVoiceoversButton() {
        downloadVoiceoversButton.setOnClickListener(_view -> {
            AnimationUtils.bounce(_view);
            handleDownloadVoiceovers();
        });
    }

    private void handleDownloadGrade(String text) {
        // Returns early when isTooFrequent reports a call under the DownloadGrade key within 200
        // ms.
        if (TimingUtils.isTooFrequent("DownloadGrade", 200)) {
            return;
        }

        DownloadManager downloadManager = DownloadManager.getInstance();
        Toast.makeText(this, "Downloading grade " + text, Toast.LENGTH_SHORT).show();
        Debug.info("DOWNLOAD", "Requested to start/resume the download of grade " + text);
        // A new request allows failure toasts again, up to MAX_FAILURE_NOTIFICATIONS more.
        this.failureNotificationCount = 0;
        downloadManager.enlistGradeForDownload(text);
        downloadManager.startDownloading();
    }

    private void handlePauseGrade(String text) {
        Debug.info("DOWNLOAD", "Requested to pause the download of grade " + text);
        // Pausing only disables the grade in the manager; it neither resets
        // failureNotificationCount nor calls startDownloading.
        DownloadManager.getInstance().setEnableGradeDownload(text, false);
    }

    private void handleDownloadAll() {
        if (TimingUtils.isTooFrequent("DownloadAll", 200)) {
            return;
        }

        Debug.info("DOWNLOAD", "Requested to start/resume the download all episodes");
        Toast.makeText(this, "Downloading all episodes", Toast.LENGTH_SHORT).show();
        this.failureNotificationCount = 0;
        DownloadManager downloadManager = DownloadManager.getInstance();
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
        // Marks grades before enlisting, undoing the unmark done in setupInitialState.
        downloadManager.markAllGradesForDownload();
        List<String> episodeNames = episodeRegistry.getEpisodeNames();
        // Returns how many of the names were enlisted, which the log compares with the full list
        // size.
        final int actualEnlistedCount = downloadManager.enlistEpisodesForDownload(episodeNames);
        Debug.info("DOWNLOAD", "Enlisting " + episodeNames.size() + " episodes for download. " + actualEnlistedCount + " actually require download.");
        downloadManager.startDownloading();
    }

    private void handleDownloadVoiceovers() {
        // Uses the same DownloadAll key as handleDownloadAll, so the two buttons share one
        // throttle window.
        if (TimingUtils.isTooFrequent("DownloadAll", 200)) {
            return;
        }

        Debug.info("DOWNLOAD", "Requested to start/resume the download all voiceovers");
        Toast.makeText(this, "Downloading voiceovers", Toast.LENGTH_SHORT).show();
        this.failureNotificationCount = 0;
        DownloadManager downloadManager = DownloadManager.getInstance();
        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
        List<String> episodeNames = episodeRegistry.getEpisodeNames();
        // Voiceovers are enlisted only for the language of the current region.
        String languageCode = RegionRegistry.getInstance().getCurrentRegion().languageCode;
        downloadManager.enlistVoiceoversForDownload(languageCode, episodeNames);
        downloadManager.startDownloading();
    }

    /**
     * Updates one row by grade name; the adapter ignores names that are not in its list.
     */
    public void refreshGradeProgress(String grade) {
        this.adapter.refreshGrade(grade);
    }

    private void handleDownloadFailure(String episodeName) {
        long currentTime = System.currentTimeMillis();
        // Example, with no toast in the previous 30 s: failures at 0 s, 10 s, 35 s and 70 s after
        // a request show toasts only at 0 s and 35 s. At 10 s the gap is under 30 s, and at 70 s
        // the count has already reached 2.
        long timeSinceLastMessage = currentTime - this.lastDownloadFailureMessage;

        // Show failure notification only if enough time has passed and we haven't exceeded the limit
        if (timeSinceLastMessage >= FAILURE_NOTIFICATION_INTERVAL_SECONDS * 1000 &&
            this.failureNotificationCount < MAX_FAILURE_NOTIFICATIONS) {

            Toast.makeText(this,
                "Failed to download episode: " + episodeName + ". " +
                "Please check your internet connection.",
                Toast.LENGTH_LONG).show();

            this.lastDownloadFailureMessage = currentTime;
            this.failureNotificationCount++;

            Debug.info("DOWNLOAD", "Download failure notification " + this.failureNotificationCount +
                      " for episode: " + episodeName);
        } else {
            Debug.info("DOWNLOAD", "Download failure suppressed for episode: " + episodeName +
                      " (notifications: " + this.failureNotificationCount +
                      ", time since last: " + (timeSinceLastMessage / 1000) + "s)");
        }
    }
}
