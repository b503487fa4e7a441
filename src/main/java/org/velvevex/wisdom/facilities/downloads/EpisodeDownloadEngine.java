/*
 * Queues episode, voiceover and infra packages and downloads them on a fixed pool of worker
 * threads. Each worker blocks on the shared queue and dispatches each item by its package type.
 * Episodes pass a filter on DownloadDao status and the enabled grades when they are enlisted, and
 * again when a worker takes them. An episode first pulls in its required infra version on the same
 * worker, then is downloaded, extracted and validated into a folder under the app's files
 * directory. Listener events are copied under the object's lock and posted to the main thread,
 * while the finish callback runs on the worker thread.
 */
package org.velvevex.wisdom.facilities.downloads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.Grades;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DownloadUtils;
import org.velvevex.wisdom.utils.FileUtils;
import org.velvevex.wisdom.utils.TextUtils;

public class EpisodeDownloadEngine {
    /**
     * Unbounded FIFO shared by all workers: enlist methods append at the tail and workers block in
     * take at the head, so an empty queue parks every worker until an item arrives or it is
     * interrupted.
     */
    private final BlockingQueue<ItemForDownload> downloadQueue;
    /**
     * Names of EPISODE items that are queued and not yet picked up by a worker. It is a plain
     * HashSet, so every access goes through this object's lock. It is what makes a second enlist
     * of the same name return false.
     */
    private final Set<String> enlistedEpisodes;
    /**
     * Concurrent set because workers iterate it in shouldDownloadEpisode without holding the lock
     * while other callers add or clear grades.
     */
    private final Set<String> includedGrades;
    private final Context context;
    private final DownloadManagerConfig config;
    private final DownloadValidator downloadValidator;
    /**
     * Guarded by this object's lock; notifiers copy it before posting, so callbacks never iterate
     * the live list.
     */
    private final List<EpisodeDownloadListener> listeners;

    /**
     * Called on the worker thread with the extracted folder after a valid episode or an infra
     * package; voiceover downloads do not call it.
     */
    private BiConsumer<PackageType, File> downloadFinishCallback;
    private ExecutorService executorService;
    /**
     * Volatile because workers read it in their loop without the lock. Clearing it alone does not
     * wake a worker blocked in take; the interrupt from shutdownNow does.
     */
    private volatile boolean isRunning;
    /**
     * Incremented under the lock. Started counts every episode attempt, finished counts attempts
     * that returned without IOException (including a null result), and failed counts only
     * IOExceptions. Example: one valid download, one that fails validation and one network error
     * give started 3, finished 2, failed 1.
     */
    private int downloadStartCount;
    private int downloadFinishCount;
    private int downloadFailCount;

    public EpisodeDownloadEngine(Context context,
        DownloadManagerConfig config) {
        this.context = context;
        this.config = config;

        downloadQueue = new LinkedBlockingDeque<>();
        enlistedEpisodes = new HashSet<>();
        includedGrades = ConcurrentHashMap.newKeySet();
        listeners = new ArrayList<>();

        downloadValidator = new DownloadValidator();
        isRunning = false;
    }

    public void setDownloadFinishCallback(BiConsumer<PackageType, File> callback) {
        downloadFinishCallback = callback;
    }

    /**
     * Adds every grade name from Grades to the current set. Nothing is enlisted here; episodes
     * already queued are checked against the new set only when a worker takes them.
     */
    public void markAllGradesForDownload() {
        includedGrades.addAll(Arrays.stream(Grades.getGradeNames()).toList());
        logEnabledGrades();
    }

    public void unmarkAllGradesForDownload() {
        includedGrades.clear();
        logEnabledGrades();
    }

    /**
     * The change affects later enlist calls and also queued episodes still waiting, since workers
     * recheck the grades when they take an item.
     */
    public void setEnableGradeDownload(String grade, boolean status) {
        if (status) {
            includedGrades.add(grade);
        } else {
            includedGrades.remove(grade);
        }
        
        logEnabledGrades();
    }

    /**
     * Null and duplicate listeners are ignored, so each listener receives each event at most once.
     */
    public synchronized void addEpisodeDownloadListener(EpisodeDownloadListener listener) {
        if (listener == null || listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public synchronized void removeEpisodeDownloadListener(EpisodeDownloadListener listener) {
        if (listener == null) {
            return;
        }
        listeners.remove(listener);
    }

    /**
     * The event is posted to the main looper and delivered after this method returns.
     */
    private synchronized void notifyDownloadStarted(String episodeName) {
        notifyListeners(episodeName, EpisodeDownloadListener::onDownloadStarted);
    }

    private synchronized void notifyDownloadFinished(String episodeName) {
        notifyListeners(episodeName, EpisodeDownloadListener::onDownloadFinished);
    }

    private void notifyDownloadFailed(String episodeName) {
        notifyListeners(episodeName, EpisodeDownloadListener::onDownloadFailed);
    }

    private synchronized void notifyDownloadVoiceoverFinished(String episodeName) {
        notifyListeners(episodeName, EpisodeDownloadListener::onDownloadVoiceoverFinished);
    }

    /**
     * Each worker calls this once as it starts. With three workers, listeners get three started
     * events, each carrying the queue size seen at that moment.
     */
    private synchronized void notifyDownloadProcessStarted(int remains) {
        if (listeners.isEmpty()) {
            return;
        }
        List<EpisodeDownloadListener> copy = new ArrayList<>(listeners);
        new Handler(Looper.getMainLooper()).post(() -> {
            for(EpisodeDownloadListener listener : copy) {
                listener.onDownloadProcessStarted(remains);
            }
        });
    }

    /**
     * Likewise sent once per worker as it leaves its loop; interrupted is true when that worker's
     * take was interrupted.
     */
    private synchronized void notifyDownloadProcessFinished(boolean interrupted, int remains) {
        if (listeners.isEmpty()) {
            return;
        }
        List<EpisodeDownloadListener> copy = new ArrayList<>(listeners);
        new Handler(Looper.getMainLooper()).post(() -> {
            for(EpisodeDownloadListener listener : copy) {
                listener.onDownloadProcessFinished(interrupted, remains);
            }
        });
    }

    /**
     * Shared path for per-episode events: snapshot the listeners under the lock, then invoke the
     * given callback on each one on the main thread.
     */
    private synchronized void notifyListeners(String episodeName, BiConsumer<EpisodeDownloadListener, String> method) {
        if (listeners.isEmpty()) {
            return;
        }
        List<EpisodeDownloadListener> copy = new ArrayList<>(listeners);
        new Handler(Looper.getMainLooper()).post(() -> {
            for(EpisodeDownloadListener listener : copy) {
                method.accept(listener, episodeName);
            }
        });
    }

    /**
     * Enlist an episode for download if it wasn't already added and if it passes
     * the filter.
     *
     * @param episodeName The episode name
     * @return Whether the episode was scheduled for download
     */
    public synchronized boolean enlistEpisodeForDownload(String episodeName) {
        // The enlisted check comes first, so a name already waiting in the queue is rejected
        // without any DAO lookups.
        if (enlistedEpisodes.contains(episodeName)) {
            return false;
        }

        // This is the same filter the worker reapplies later with logging turned on. It rejects
        // episodes that are downloaded, downloading, or not relevant to any enabled grade.
        if (!shouldDownloadEpisode(episodeName, false)) {
            return false;
        }

        // Queue and set are updated together under the lock, so the set matches the queued EPISODE
        // items.
        downloadQueue.add(new ItemForDownload(PackageType.EPISODE, episodeName));
        enlistedEpisodes.add(episodeName);
        return true;
    }

    /**
     * Add episodes to the download queue.
     * This method verifies that each episode should be downloaded based on the current filters.
     *
     * @param episodeNames episode names to include
     * @return The number of episodes added
     */
    public synchronized int enlistEpisodesForDownload(List<String> episodeNames) {
        // Example: for names A, B and C, where A is already enlisted and B is downloaded, only C
        // is queued and 1 is returned.
        int count = 0;
        for (String episodeName : episodeNames) {
            if (enlistEpisodeForDownload(episodeName)) {
                count++;
            }
        }
        logEnabledGrades();
        return count;
    }

    public synchronized int enlistGradeForDownload(String gradeName) {
        int gradeNumber = Grades.getGradeIndexByName(gradeName);
        // The grade is enabled before the loop. Otherwise its episodes would fail the grade filter
        // in shouldDownloadEpisode and nothing would be queued.
        setEnableGradeDownload(gradeName, true);

        EpisodeRegistry registry = EpisodeRegistry.getInstance();

        int count = 0;
        // Episodes are looked up by the grade's index, while the filter matches by the grade's
        // name.
        for (String episodeName : registry.getEpisodesByGrade(gradeNumber)) {
            if (enlistEpisodeForDownload(episodeName)) {
                count++;
            }
        }
        logEnabledGrades();
        return count;
    }

    /**
     * @return Whether the download queue has episodes/packages for download
     */
    public synchronized boolean hasEpisodesToDownload() {
        // True for any queued item, including voiceover and infra items, not only episodes.
        return !downloadQueue.isEmpty();
    }

    /**
     * Add episode voiceover to the download queue.
     *
     * @param episodeName non-normalized episode names to include
     * @return Whether scheduling went through
     */
    public synchronized boolean enlistVoiceoverForDownload(String language, String episodeName) {
        // No enlisted set or filter applies to voiceovers, so the same name can be queued more
        // than once. The worker skips an entry whose voiceover is already marked downloaded or
        // whose episode is not downloaded.
        ItemForDownload item = new ItemForDownload(PackageType.VOICEOVER, episodeName);
        item.language = language;
        downloadQueue.add(item);
        // Always true; the return reflects no check.
        return true;
    }

    /**
     * Add the list of episode voiceovers to the download queue.
     *
     * @param episodeNames non-normalized episode names to include
     */
    public synchronized void enlistVoiceoversForDownload(String language, List<String> episodeNames) {
        for (String episodeName : episodeNames) {
            enlistVoiceoverForDownload(language, episodeName);
        }
    }

    /**
     * Downloads a single episode synchronously.
     * <p>
     * This method performs the actual download and extraction of episode content.
     * It handles version conflicts by finding an available folder with a version suffix.
     *
     * @param episodeName  non-normalized episode name
     * @param isForceDownload allows downloading into a new versioned folder when the episode folder exists
     */
    public File downloadEpisode(String episodeName, boolean isForceDownload) throws IOException {
        // The registry maps the raw name to a normalized name, and that to the local folder name
        // used on disk and in the URL.
        EpisodeRegistry registry = EpisodeRegistry.getInstance();
        String normalizedName = registry.getNormalizedEpisodeName(episodeName);
        String folderName = registry.getEpisodeFolderName(normalizedName);

        File episodesDir = new File(context.getFilesDir(), "content/episodes");

        String downloadFolderName;
        File targetFolder = new File(episodesDir, folderName);
        // An existing folder means an earlier copy. Without force this returns null, which the
        // worker path records as a failure. With force a separate sibling folder is chosen, so the
        // existing folder is not overwritten.
        if (targetFolder.exists()) {
            if (!isForceDownload) {
                Debug.error("DOWNLOAD", "Requested to download episode " + episodeName +
                    " without updating, but target folder already exist.");
                return null;
            }

            // The new name starts with the episode folder name plus an underscore, and FileUtils
            // picks one not yet taken in episodesDir.
            downloadFolderName = FileUtils.findAvailableFolderWithPrefix(
                episodesDir, folderName + '_', "000");
        } else {
            downloadFolderName = folderName;
        }

        // From here on the normalized name, not the raw one, is used for DAO records, events and
        // the URL.
        return doDownloadEpisode(normalizedName, episodesDir, folderName, downloadFolderName);
    }

    /**
     * Both folder names are passed to the extraction helper; only downloadFolderName is stored in
     * the DAO as the episode's folder.
     */
    private File doDownloadEpisode(String episodeName, File episodesDir,
                                                 String episodeFolderName,
                                                 String downloadFolderName) throws IOException {

        DownloadDao downloadDao = DownloadDao.getInstance();

        // Listeners hear of the start, and the DAO records it, before any network work. If the
        // download throws, the worker's catch records the failure.
        notifyDownloadStarted(episodeName);
        downloadDao.markEpisodeDownloadStarted(episodeName);

        // Throws MalformedURLException, an IOException, which reaches the worker's catch just like
        // a network error.
        URL url = resolveEpisodeDownloadUrl(episodeName);
        Debug.info("DOWNLOAD", "Downloading episode '" + episodeName + "' from: " + url);

        File targetPath = DownloadUtils.downloadAndExtractZipFile(context, url,
            episodesDir, episodeFolderName, downloadFolderName, "episode");

        // Validate downloaded episode meets basic requirements
        String validationResult = downloadValidator.validateEpisodeFolder(targetPath);
        // An invalid folder is removed and a failed event is sent instead of a finish event.
        // doProcessEpisodeItem marks the episode failed.
        if (validationResult != null) {
            Debug.error("DOWNLOAD", "Downloaded episode '" + episodeName + "' is invalid: " + validationResult);
            FileUtils.deleteRecursively(targetPath);
            notifyDownloadFailed(episodeName);
            return null;
        }

        // The callback sees the folder before the DAO marks the episode downloaded.
        if (downloadFinishCallback != null) {
            downloadFinishCallback.accept(PackageType.EPISODE, targetPath);
        }

        // DAO order: mark downloaded, reset older versions, then store the possibly suffixed
        // folder name, which later voiceover downloads read back.
        downloadDao.markEpisodeDownloaded(episodeName);
        downloadDao.resetOldVersions(episodeName);
        downloadDao.updateFolderName(episodeName, downloadFolderName);

        notifyDownloadFinished(episodeName);
        return targetPath;
    }

    /**
     * Downloads voiceover for a single episode synchronously.
     * <p>
     * This method performs the actual download and extraction of episode voiceover.
     * The voiceover is downloaded into the same folder as the episode, in the
     * 'voiceover' subfolder.
     *
     * @param episodeName non-normalized episode name
     */
    public boolean downloadEpisodeVoiceover(String language, String episodeName) throws IOException {

        // Download voiceovers only if there's already an episode
        DownloadDao downloadDao = DownloadDao.getInstance();
        // Checked only through the DAO; nothing is downloaded for an episode the DAO does not list
        // as downloaded.
        if (!downloadDao.isDownloaded(episodeName)) {
            Debug.error("DOWNLOAD", "Cannot download voiceover of " + episodeName +
                " because episode is not downloaded");
            return false;
        }

        File episodesFolder = new File(context.getFilesDir(), "content/episodes");

        // This is the folder name stored by doDownloadEpisode, which may carry a version suffix,
        // so the voiceover lands in the copy the DAO records.
        String episodeDownloadFolderName = downloadDao.getDownloadedEpisodeFolderName(episodeName);
        File targetFolder = new File(episodesFolder, episodeDownloadFolderName);

        URL url = resolveEpisodeVoiceoverDownloadUrl(language, episodeName);
        Debug.info("DOWNLOAD", "Downloading episode voiceover '" + episodeName + "' from: " + url);

        // Extracts into a 'voiceover' subfolder of that episode folder; the returned path is not
        // used.
        DownloadUtils.downloadAndExtractZipFile(context, url, targetFolder,
            "voiceover", "voiceover", "voiceover");

        // Status is recorded before listeners are notified.
        downloadDao.markVoiceoverDownloaded(episodeName);

        notifyDownloadVoiceoverFinished(episodeName);
        return true;
    }

    /**
     * Downloads a packaged infra version package.
     *
     * @param infraVersion the infra version to download
     * @throws IOException for download-related errors
     */
    public void downloadInfraVersion(String infraVersion) throws IOException {
        // Register the current download
        DownloadDao downloadDao = DownloadDao.getInstance();
        // Marked before the network call, so doProcessInfraItem on other workers sees it as in
        // progress and does not start a second download. Callers mark the failure if this throws.
        downloadDao.markInfraDownloadStarted(infraVersion);

        // The URL is built after the start mark, so a malformed URL also leaves a started record
        // for the caller to mark failed.
        URL url = resolveInfraDownloadUrl(infraVersion);
        Debug.info("DOWNLOAD", "Downloading infra version '" + infraVersion + "' from: " + url);

        File storedInfraFolder = new File(context.getFilesDir(), "content/infra");

        // Each infra version gets its own folder, named after the version, under content/infra.
        File targetDir = DownloadUtils.downloadAndExtractZipFile(context, url,
            storedInfraFolder, infraVersion, infraVersion, "infra");

        // Update DB status
        downloadDao.markInfraDownloaded(infraVersion);

        // Called only after the DAO has marked the version downloaded.
        if (downloadFinishCallback != null) {
            downloadFinishCallback.accept(PackageType.INFRA, targetDir);
        }
    }

    /**
     * Normalizes the name again, so raw names work. Example: a local folder name of alpha gives a
     * final segment of alpha.zip, joined after cdnBaseUrl and remoteEpisodesPath by
     * TextUtils.combinePath.
     */
    private URL resolveEpisodeDownloadUrl(String episodeName) throws MalformedURLException {
        String localFolderName = EpisodeRegistry.getInstance().getEpisodeFolderName(
            EpisodeRegistry.getInstance().getNormalizedEpisodeName(episodeName));

        String urlPath = TextUtils.combinePath(config.cdnBaseUrl, config.remoteEpisodesPath,
            localFolderName + ".zip");

        return new URL(urlPath);
    }

    /**
     * Uses the normalized name rather than the folder name: normalized name alpha and language en
     * give alpha_en.zip under voiceover/ and then en.
     */
    private URL resolveEpisodeVoiceoverDownloadUrl(String language, String episodeName) throws MalformedURLException {
        String fileName = EpisodeRegistry.getInstance().getNormalizedEpisodeName(episodeName) + '_' + language + ".zip";
        String urlPath = TextUtils.combinePath(config.cdnBaseUrl,
                "voiceover/", language, fileName);
        return new URL(urlPath);
    }

    /**
     * Same pattern as episodes but with remoteInfraVersionsPath: version v2 becomes v2.zip.
     */
    private URL resolveInfraDownloadUrl(String infraVersion)
        throws MalformedURLException {
        String urlPath = TextUtils.combinePath(config.cdnBaseUrl, config.remoteInfraVersionsPath,
            infraVersion + ".zip");
        return new URL(urlPath);
    }

    /**
     * Starts the background download process.
     * This method executes the download pool, and the worker is set to
     * perform iterate over the download queue, with fixed amount of workers for each.
     */
    public synchronized void startDownloading() {
        // A second call while running does nothing, so workers are never doubled.
        if (isRunning) {
            return;
        }

        Debug.info("DOWNLOAD", "Starting to download " + downloadQueue.size() + " episodes");

        isRunning = true;
        int maxDownloadWorkers = config.maxDownloadWorkers;
        // One pool thread per worker, and each DownloadWorker loops for the whole run.
        // newFixedThreadPool throws IllegalArgumentException if maxDownloadWorkers is zero or
        // less.
        executorService = Executors.newFixedThreadPool(maxDownloadWorkers);

        for (int i = 0; i < maxDownloadWorkers; i++) {
            executorService.execute(new DownloadWorker());
        }
    }

    /**
     * The state is swapped under the lock, but the wait happens outside it. Workers need the same
     * lock for counters and notifications, so waiting while holding it would stall them until the
     * timeout.
     */
    public void stopDownloading() {
        ExecutorService pool;

        synchronized (this) {
            if (!isRunning) {
                return;
            }
            // The queue and enlisted set are left as they are, so a later startDownloading picks
            // up the remaining items.
            isRunning = false;
            pool = executorService;
            executorService = null;
        }

        if (pool != null) {
            // Initiate shutdown of the thread pool
            pool.shutdownNow();
            // The result of awaitTermination is ignored, so this returns after at most five
            // seconds even if a worker is still inside a download.
            try {
                // Wait a while for tasks to respond to being cancelled
                pool.awaitTermination(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Preserve the interrupt status of the current thread
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Checks if the download process is currently running.
     *
     * @return True if downloads are in progress
     */
    public synchronized boolean isCurrentlyDownloading() {
        return isRunning;
    }

    /**
     * Download worker.
     * Used internally by the download manager to process the download queue.
     */
    private class DownloadWorker implements Runnable {
        @Override
        public void run() {
            notifyDownloadProcessStarted(downloadQueue.size());

            boolean interrupted = false;
            // A worker blocked in take leaves only through the interrupt from shutdownNow.
            // Clearing isRunning takes effect only after the current take returns and that item
            // has been processed.
            while (isRunning && !Thread.currentThread().isInterrupted()) {
                try {
                    processDownloadQueue();
                } catch (InterruptedException e) {
                    // Catching the exception clears the interrupt status. Setting it again is what
                    // makes the while condition end the loop.
                    Thread.currentThread().interrupt();
                    interrupted = true;
                }
            }

            notifyDownloadProcessFinished(interrupted, downloadQueue.size());
        }
    }

    private void processDownloadQueue() throws InterruptedException {
        // Once taken, the item is no longer counted in any remaining size reported by workers.
        ItemForDownload item = downloadQueue.take();

        // Return values from the item handlers are ignored here.
        switch (item.type) {
            case EPISODE:
                processEpisodeItem(item);
                break;
            case VOICEOVER:
                processVoiceoverItem(item);
                break;
            case INFRA:
                processInfraItem(item);
                break;
        }
    }

    private void processEpisodeItem(ItemForDownload item) {
        DownloadDao downloadDao = DownloadDao.getInstance();
        EpisodeRegistry registry = EpisodeRegistry.getInstance();

        String episodeName = item.name;
        String requiredInfraVersion = registry.getRequiredInfraVersion(episodeName);

        // Once we started processing the episode is no longer in the enlisted set
        synchronized (this) {
            // Removed before filtering, so an episode that is skipped or fails can be enlisted
            // again.
            enlistedEpisodes.remove(episodeName);
        }

        // Rechecked because DAO status and grades may have changed since the episode was enlisted.
        // This check also drops a second queued copy once the first is downloaded or downloading.
        if (!shouldDownloadEpisode(episodeName, true)) {
            Debug.info("DOWNLOAD", "Working skipping episode - " + episodeName);
            return;
        }

        // The infra is fetched on this worker only when the DAO has it neither downloaded nor in
        // progress. If another worker is already fetching it, the episode proceeds without
        // waiting.
        if (requiredInfraVersion != null &&
                !downloadDao.isDownloadedOrDuringDownload(requiredInfraVersion)) {
            if (!doProcessInfraItem(new ItemForDownload(PackageType.INFRA, requiredInfraVersion))) {
                // Add the episode back to queue if dependency download fails - will retry later
                downloadQueue.add(new ItemForDownload(PackageType.EPISODE, episodeName));
                return;
            }
        }

        doProcessEpisodeItem(item);
    }

    private void doProcessEpisodeItem(ItemForDownload item) {
        DownloadDao downloadDao = DownloadDao.getInstance();
        String episodeName = item.name;

        Debug.info("DOWNLOAD", "Worker starting download " + episodeName);
        synchronized (this) {
            downloadStartCount++;
        }

        try {
            // Never forced, so an episode whose folder already exists yields null here and is
            // recorded as failed.
            File result = downloadEpisode(episodeName, false);
            synchronized (this) {
                downloadFinishCount++;
            }
            // Read after this item was taken, so the count excludes it.
            int remaining = downloadQueue.size();
            // A null result covers both the existing-folder case and a failed validation.
            if (result == null) {
                downloadDao.markEpisodeDownloadFailed(episodeName);
            } else {
                downloadDao.markEpisodeDownloaded(episodeName);
            }
            Debug.info("DOWNLOAD", "Worker finished downloading " + episodeName +
                ", remaining " + remaining);
        } catch (IOException e) {
            synchronized (this) {
                downloadFailCount++;
            }
            int remaining = downloadQueue.size();
            Debug.error("DOWNLOAD", "Worker failed to download " + episodeName +
                ", remaining " + remaining);
            // The failure is recorded in the DAO and sent to listeners; no retry is queued.
            downloadDao.markEpisodeDownloadFailed(episodeName);

            notifyDownloadFailed(episodeName);
        }
    }

    private void processInfraItem(ItemForDownload item) {
        doProcessInfraItem(item);
    }

    private boolean doProcessInfraItem(ItemForDownload item) {
        String infraVersion = item.name;
        DownloadDao downloadDao = DownloadDao.getInstance();

        // Three outcomes: true when already downloaded, false when the DAO shows it downloading,
        // otherwise a download on this thread whose success decides the result.
        if (downloadDao.isInfraDownloaded(infraVersion)) {
            return true;
        }
        if (downloadDao.isInfraDownloadedOrDownloading(infraVersion)) {
            return false;
        }
        try {
            downloadInfraVersion(infraVersion);
        } catch (IOException e) {
            // This is the caller-side failure mark that downloadInfraVersion leaves to its
            // callers.
            downloadDao.markInfraDownloadFailed(infraVersion);
            return false;
        }
        return true;
    }

    private boolean processVoiceoverItem(ItemForDownload item) {
        // A voiceover whose episode is not downloaded is dropped, not re-queued.
        if (!DownloadDao.getInstance().isDownloaded(item.name)) {
            return false;
        }
        return doProcessVoiceoverItem(item);
    }

    private boolean doProcessVoiceoverItem(ItemForDownload item) {
        DownloadDao downloadDao = DownloadDao.getInstance();

        String episodeName = item.name;
        // Skips a voiceover already marked downloaded, so repeated queue entries for one name lead
        // to a single download once the first entry is recorded.
        if (downloadDao.isVoiceoverDownloaded(episodeName)) {
            return false;
        }
        
        try {
            // Returns false, without throwing, when the episode is not downloaded.
            boolean isSuccess = downloadEpisodeVoiceover(item.language, episodeName);
            if (isSuccess) {
                downloadDao.markVoiceoverDownloaded(episodeName);
            }

            Debug.info("DOWNLOAD", "Worker finished downloading voiceover of " + episodeName);
        } catch (IOException e) {
            Debug.error("DOWNLOAD", "Worker failed to download voiceover of " + episodeName);
            return false;
        }
        return true;
    }

    /**
     * isWorker only turns on the log lines; the decision is the same for enlist calls and worker
     * calls.
     */
    private boolean shouldDownloadEpisode(String episodeName, boolean isWorker) {
        DownloadDao downloadDao = DownloadDao.getInstance();
        EpisodeRegistry registry = EpisodeRegistry.getInstance();

        // Do not download again if already downloaded
        if (downloadDao.isDownloaded(episodeName)) {
            if (isWorker) {
                Debug.info("DOWNLOAD", "Episode " + episodeName + " is already downloaded");
            }
            return false;
        }

        // Do not download again if being downloaded
        if (downloadDao.isDownloading(episodeName)) {
            if (isWorker) {
                Debug.info("DOWNLOAD", "Episode " + episodeName + " is already being downloaded");
            }
            return false;
        }

        // Skip episodes that are not relevant in the current grades selection
        for (String grade : includedGrades) {
            if (registry.isEpisodeRelevantForGrade(episodeName, grade)) {
                return true;
            }
        }

        if (isWorker) {
            Debug.info("DOWNLOAD", "Episode " + episodeName + " is not relevant to any of the enabled grades");
        }
        return false;
    }

    private void logEnabledGrades() {
        Debug.info("DOWNLOAD", "DownloadManager enabled grades: " + String.join(",", includedGrades));
        // The size counts every item type, not only episodes.
        Debug.info("DOWNLOAD", "DownloadManager has " + downloadQueue.size() + " episodes for download.");
    }

    /**
     * Writes the engine summary, then a blank line, then the DAO's per-grade breakdown.
     */
    public void dumpState(PrintWriter writer) {
        int size = downloadQueue.size();

        writer.println("Download is " + (isRunning ? "active" : "non-active"));
        writer.println("Queue size: " + size);
        writer.println("Enlisted set: " + enlistedEpisodes.size());
        writer.println("Total started: " + downloadStartCount);
        writer.println("Total finished: " + downloadFinishCount);
        writer.println("Total failed: " + downloadFailCount);

        if (includedGrades.isEmpty()) {
            writer.println("None of the grades is enabled");
        } else {
            writer.println("Enabled grades: " + String.join(",", includedGrades));
        }
        writer.println();

        DownloadDao downloadDao = DownloadDao.getInstance();
        downloadDao.dumpStatePerGrade(writer);
    }
}
