/*
 * Implements the download manager facility by pairing an EpisodeStorage, which handles the
 * on-device content folders, with an EpisodeDownloadEngine that is built during setup and receives
 * most downloading calls. When the engine finishes a package, its callback routes the unpacked
 * folder into discovery. Discovery records episodes in the EpisodeRegistry and downloads in
 * DownloadDao, and the same discovery also walks folders already in storage. Recovery checks an
 * episode's infra version and then its folder, and starts a background download for whichever is
 * missing. doSetup reads the DownloadManagerConfig built by resolveConfiguration.
 */
package org.velvevex.wisdom.facilities.downloads;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;
import java.util.function.Consumer;

import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.regions.RegionRegistry;
import org.velvevex.wisdom.facilities.FacilityConfig;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.metadata.episodes.EpisodeInfo;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.SlugMetaData;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.FileUtils;
import org.velvevex.wisdom.utils.JsonResolving;
import org.velvevex.wisdom.utils.TextUtils;
import org.velvevex.wisdom.utils.TimingUtils;

/***
 * Subsystem that handles downloading of episode folders and infra content for them to run.
 * Packages are downloaded from the server into temporary local folders.
 * The downloaded content is then moved and copied into the final local destinations.
 */
public class DownloadManagerDefault extends WisdomFacility implements DownloadManager {

    /**
     * Created in the constructor, unlike downloadEngine, and used by the storage, discovery and
     * recovery methods.
     */
    private final EpisodeStorage episodeStorage;
    /**
     * Null until doSetup runs, so every method that delegates to the engine needs setup to have
     * happened first.
     */
    private EpisodeDownloadEngine downloadEngine;

    public DownloadManagerDefault(Context appContext) {
        super(DownloadManager.FACILITY_NAME, appContext);
        episodeStorage = new EpisodeStorage(appContext);
    }

    // -------------------------------
    // Class setup
    // -------------------------------


    @Override
    public FacilityConfig resolveConfiguration(JsonObject rootObj) {
        // Each field is resolved from the root JSON object with a default passed alongside its
        // key; for example, maxDownloadWorkers defaults to 3 and autoDownloadMetaData to true.
        DownloadManagerConfig config = new DownloadManagerConfig();
        // NOTE: Hard-coded value is used here for the base CDN path.
        config.cdnBaseUrl = JsonResolving.resolveString(rootObj, "cdnBaseUrl", "https://content-cdn.example/wisdom/");
        // A resolved value that is blank is replaced with the same default, so cdnBaseUrl is never
        // left empty or whitespace-only.
        if(TextUtils.isBlank(config.cdnBaseUrl)) {
            config.cdnBaseUrl = "https://content-cdn.example/wisdom/";
        }
        config.remoteEpisodesPath = JsonResolving.resolveString(rootObj, "remoteEpisodesPath", "packed_episodes/");
        config.remoteInfraVersionsPath = JsonResolving.resolveString(rootObj, "remoteInfraVersionsPath", "packed_infra_versions/");
        config.maxDownloadWorkers = JsonResolving.resolveInt(rootObj, "maxDownloadWorkers", 3);
        config.autoDownloadMetaData = JsonResolving.resolveBoolean(rootObj, "autoDownloadMetaData", true);
        return config;
    }

    @Override
    protected void doSetup() {
        Context appContext = getApplicationContext();
        DownloadManagerConfig config = (DownloadManagerConfig)getConfig();
        downloadEngine = new EpisodeDownloadEngine(appContext, config);
        // The engine reports each finished package with its type and unpacked folder, and this
        // routing is what records newly downloaded content in the registry and the DAO.
        downloadEngine.setDownloadFinishCallback((
                (packageType, downloadedFolder) -> handleContentPackageDownloaded(packageType, downloadedFolder)
        ));
    }

    private void handleContentPackageDownloaded(PackageType packageType,
                                                File unpackedFoloder) {
        // EPISODE packages are registered from their episode info and INFRA packages by folder
        // name; any other package type is ignored.
        switch (packageType) {
            case EPISODE:
                discoverDownloadedEpisode(unpackedFoloder);
                break;
            case INFRA:
                discoverDownloadedInfra(unpackedFoloder);
                break;
            default:
                break;
        }
    }

    @Override
    protected void doInitialize() {
        // Prepare the destination folders.
        episodeStorage.ensureEpisodesFolder();
    }

    // -------------------------------
    // EPISODE STORAGE
    // -------------------------------

    @Override
    public void copyBundledContent() {
        // Three asset trees are copied into the app files directory, each skippable through its
        // own cheat mode; bundled episodes are copied from content/bundled_episodes into
        // content/episodes.
        copyBundledContent("content/infra", "content/infra", "skipCopyBundledInfraVersions");
        copyBundledContent("content/bundled_episodes", "content/episodes", "skipCopyBundledEpisodes");
        copyBundledContent("content/envelopes", "content/envelopes", "skipCopyBundledEnvelope");
    }

    /**
     * Copies one asset folder into destAssetFolder relative to getFilesDir(); a null cheat name
     * means the copy is never skipped.
     */
    private void copyBundledContent(String sourceAssetFolder,
                                    String destAssetFolder,
                                    String cheat) {
        // Checks the cheat.
        if(cheat != null && Cheats.isMode(cheat)) {
            return;
        }
        Context appContext = getApplicationContext();
        AssetManager assetManager = appContext.getAssets();
        File targetFolder = appContext.getFilesDir();
        // A failed copy is only logged, so the remaining trees in copyBundledContent() are still
        // attempted.
        try {
            FileUtils.copyFilesFromAssets(assetManager, sourceAssetFolder,
                    targetFolder, destAssetFolder, true);
        } catch (IOException e) {
            Debug.error("INITIALIZATION", "Failed to copy bundled content package - '" + sourceAssetFolder + "'");
        }
    }

    @Override
    public List<String> listDownloadedInfraVersions() {
        return episodeStorage.listDownloadedInfraVersions();
    }

    @Override
    public void deleteInfraVersion(String infraVersion) {
        // The files are removed first, and then the DAO record for this version is marked as
        // failed to match the deleted files.
        episodeStorage.deleteInfraVersion(infraVersion);
        // Mark the metadata accordingly.
        DownloadDao.getInstance().markInfraDownloadFailed(infraVersion);
    }

    @Override
    public boolean isInfraDownloadValid(String infraVersion) {
        return episodeStorage.isInfraDownloadValid(infraVersion);
    }

    @Override
    public void discoverDownloadedEpisodesAndInfra() {
        // Reset the download records, then discover all downloaded infra versions and episodes.
        DownloadDao.getInstance().reset();
        // The DAO is reset before any folder is walked; infra folders are then discovered before
        // episode folders, each through the same methods used for fresh downloads.
        episodeStorage.discoverDownloadedInfraVersions((folder) -> discoverDownloadedInfra(folder));
        episodeStorage.discoverDownloadedEpisodes((folder) -> discoverDownloadedEpisode(folder));
    }

    @Override
    public void discoverDownloadedEpisode(File episodeFolder) {
        // Read the episode data from the episode folder.
        EpisodeInfo info = EpisodeStorage.readEpisodeInfo(episodeFolder);
        Debug.info("EPISODES", "Discovering episode folder " + episodeFolder.getName() +
                " found episode " + (info != null));
        // A folder whose episode info cannot be read is only logged, and nothing is registered for
        // it.
        if(info != null) {
            // folderName is set from the folder on disk before registration, so both the registry
            // entry and the DAO entry point at this folder.
            info.folderName = episodeFolder.getName();
            // Register the episode in the catalog.
            EpisodeRegistry.getInstance().registerEpisode(info);
            // Register that the episode has been downloaded.
            DownloadDao downloadDao = DownloadDao.getInstance();
            downloadDao.registerDownloadedEpisode(info);
            // Check if a voiceover was downloaded.
            try {
                // Only the current region's language is checked: the voiceover counts as
                // downloaded when voiceover/<languageCode>/voiceover_timestamp.txt exists, for
                // example voiceover/en/voiceover_timestamp.txt for language code en.
                File voiceoverFolder = new File(episodeFolder, "voiceover");
                if(voiceoverFolder.exists()) {
                    String languageCode = RegionRegistry.getInstance().getCurrentRegion().languageCode;
                    File languageFolder = new File(voiceoverFolder, languageCode);
                    File timestampFile = new File(languageFolder, "voiceover_timestamp.txt");
                    if(timestampFile.exists()) {
                        downloadDao.markVoiceoverDownloaded(info.name);
                    }
                }
            } catch (Exception e) {
                // Any failure in this block, including the region lookup, only skips the voiceover
                // mark; the episode stays registered in the catalog and the DAO.
                Debug.error("DOWNLOADS", "Failed to discover episode voiceover " + info.name);
            }
        }
    }

    public void discoverDownloadedInfra(File infraFolder) {
        // The folder name is used directly as the infra version key in the DAO.
        String folderName = infraFolder.getName();
        DownloadDao.getInstance().markInfraDownloaded(folderName);
    }

    @Override
    public void eraseContent() {
        episodeStorage.eraseContent();
    }

    @Override
    public void deleteEpisodeFolder(String episodeFolderName, boolean assertEpisodeFolder) {
        episodeStorage.deleteEpisodeFolder(episodeFolderName, assertEpisodeFolder);
    }

    // -------------------------------
    // EPISODE DOWNLOADING
    // -------------------------------

    @Override
    public void markAllGradesForDownload() {
        downloadEngine.markAllGradesForDownload();
    }

    @Override
    public void unmarkAllGradesForDownload() {
        downloadEngine.unmarkAllGradesForDownload();
    }

    @Override
    public void setEnableGradeDownload(String gradeCode, boolean enabled) {
        downloadEngine.setEnableGradeDownload(gradeCode, enabled);
    }

    @Override
    public void addEpisodeDownloadListener(EpisodeDownloadListener listener) {
        downloadEngine.addEpisodeDownloadListener(listener);
    }

    @Override
    public void removeEpisodeDownloadListener(EpisodeDownloadListener listener) {
        downloadEngine.removeEpisodeDownloadListener(listener);
    }

    @Override
    public boolean enlistEpisodeForDownload(String episodeName) {
        return downloadEngine.enlistEpisodeForDownload(episodeName);
    }

    @Override
    public int enlistEpisodesForDownload(List<String> episodes) {
        return downloadEngine.enlistEpisodesForDownload(episodes);
    }

    @Override
    public boolean enlistVoiceoverForDownload(String languageCode, String episodeName) {
        return downloadEngine.enlistVoiceoverForDownload(languageCode, episodeName);
    }

    @Override
    public void enlistVoiceoversForDownload(String languageCode, List<String> episodes) {
        downloadEngine.enlistVoiceoversForDownload(languageCode, episodes);
    }

    @Override
    public int enlistGradeForDownload(String gradeCode) {
        return downloadEngine.enlistGradeForDownload(gradeCode);
    }

    @Override
    public boolean hasEpisodesToDownload() {
        return downloadEngine.hasEpisodesToDownload();
    }

    @Override
    public void startDownloading() {
        downloadEngine.startDownloading();
    }

    @Override
    public void stopDownloading() {
        downloadEngine.stopDownloading();
    }

    @Override
    public synchronized boolean isCurrentlyDownloading() {
        return downloadEngine.isCurrentlyDownloading();
    }

    @Override
    public void downloadInfraVersion(String infraVersion) throws IOException {
        downloadEngine.downloadInfraVersion(infraVersion);
    }

    @Override
    public boolean downloadEpisode(String episodeName, boolean forceUpdate) throws IOException {
        // The engine returns the unpacked folder, or null, which maps to false here.
        File folder = downloadEngine.downloadEpisode(episodeName, forceUpdate);
        return folder != null;
    }

    @Override
    public boolean downloadEpisodeVoiceover(String languageCode, String episodeName) throws IOException {
        return downloadEngine.downloadEpisodeVoiceover(languageCode, episodeName);
    }

    // -------------------------------
    // EXPOSED UTILITIES
    // -------------------------------

    @Override
    public String getCdnBasePath() {
        // With a config from resolveConfiguration this value is never blank, because blank values
        // are replaced by the default there.
        return ((DownloadManagerConfig)getConfig()).cdnBaseUrl;
    }

    // --------------------------------
    // EPISODES INTEGRITY
    // --------------------------------

    @Override
    public void attemptRecoverEpisode(String episodeOrSlug, Consumer<Boolean> completionCallback) {
        // Throttled under a fixed key with an interval of 300 * 1000 (300000); a rejected call
        // returns without invoking the callback.
        if(TimingUtils.isTooFrequent("DownloadManager.attemptRecoverEpisode", 300 * 1000L)) {
            // Too frequent.
            return;
        }

        EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();

        // When the argument matches a slug, it is replaced by that slug's episode name; otherwise
        // it is used as an episode name as given.
        SlugMetaData slugMetaData = episodeRegistry.getSlugMetaData(episodeOrSlug);
        if(slugMetaData != null) {
            episodeOrSlug = slugMetaData.episodeName;
        }

        // Make sure the episode is registered.
        if(!episodeRegistry.hasRegisteredEpisode(episodeOrSlug)) {
            Debug.info("DOWNLOAD", "Requested recovery of non-registered episode " + episodeOrSlug);
            return;
        }

        // Recovery is skipped while the engine is downloading, and, like the earlier exits, this
        // exit never calls the callback.
        if(isCurrentlyDownloading()) {
            Debug.info("DOWNLOAD", "Requested recovery of episode " + episodeOrSlug + " while downloading");
            return;
        }

        // Infra is checked before the episode: when the latest version's infra is invalid, only
        // the infra download starts, and the episode folder is not examined in this call.
        String latestVersion = episodeRegistry.getLatestEpisodeVersionInfo(episodeOrSlug).infraVersion;
        if(!isInfraDownloadValid(latestVersion)) {
            Debug.info("DOWNLOAD", "Episode " + episodeOrSlug + " that requested recovery, uses infra " + latestVersion +
                    " which is invalid, initiating infra download.");
            downloadInfraAsync(latestVersion, completionCallback);
            return;
        }

        // Reached only when the infra is valid; if the episode is already downloaded, nothing
        // starts and the callback is never called.
        if(!episodeStorage.isEpisodeDownloaded(episodeOrSlug)) {
            Debug.info("DOWNLOAD", "Episode " + episodeOrSlug + " that requested recovery, is not found to be downloaded, initiating episode download.");
            downloadEpisodeAsync(episodeOrSlug, completionCallback);
            return;
        }
    }

    /**
     * Runs on a new thread with forceUpdate set to true; the callback is invoked on that thread
     * with true when downloadEpisode returns normally and with false when it throws an
     * IOException.
     */
    private void downloadEpisodeAsync(String episodeName, Consumer<Boolean> completionCallback) {
        // Runs downloading in another thread to avoid stalling and waiting on a response.
        new Thread(() -> {
            try {
                downloadEpisode(episodeName, true);
                if(completionCallback != null) {
                    completionCallback.accept(true);
                }
            } catch (IOException e) {
                Debug.error("DOWNLOAD", "Failed to download episode " + episodeName);
                if(completionCallback != null) {
                    completionCallback.accept(false);
                }
            }
        }).start();
    }

    /**
     * Uses the same threading as downloadEpisodeAsync; on an IOException the infra version is also
     * marked failed in the DAO before the callback receives false.
     */
    private void downloadInfraAsync(String infraVersion, Consumer<Boolean> completionCallback) {
        // Runs downloading in another thread to avoid stalling and waiting on a response.
        new Thread(() -> {
            try {
                downloadInfraVersion(infraVersion);
                if(completionCallback != null) {
                    completionCallback.accept(true);
                }
            } catch (IOException e) {
                Debug.error("DOWNLOAD", "Failed downloading infra version " + infraVersion);
                DownloadDao.getInstance().markInfraDownloadFailed(infraVersion);
                if(completionCallback != null) {
                    completionCallback.accept(false);
                }
            }
        }).start();
    }

    // -----------------------------
    // DEBUG
    // -----------------------------

    @Override
    public void dumpState(PrintWriter consoleOut) {
        // The state dump is delegated entirely to the engine, so storage contents are not printed
        // here.
        downloadEngine.dumpState(consoleOut);
    }

}
