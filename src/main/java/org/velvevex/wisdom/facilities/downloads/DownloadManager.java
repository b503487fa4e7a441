package org.velvevex.wisdom.facilities.downloads;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import org.velvevex.wisdom.facilities.Facilities;

/***
 * Manages download and installation of episode content front-end.
 */
public interface DownloadManager {

    /**
     * Key under which the facility is registered; getInstance looks it up with this same name.
     */
    String FACILITY_NAME = "DownloadManager";

    /**
     * The cast throws ClassCastException if an object of another type is registered under this
     * name.
     */
    static DownloadManager getInstance() {
        return (DownloadManager)Facilities.getFacility(FACILITY_NAME);
    }

    // -------------------------------
    // EPISODES DOWNLOADING
    // -------------------------------

    void markAllGradesForDownload();
    void unmarkAllGradesForDownload();
    void setEnableGradeDownload(String gradeCode, boolean enabled);
    void addEpisodeDownloadListener(EpisodeDownloadListener listener);
    void removeEpisodeDownloadListener(EpisodeDownloadListener listener);
    boolean enlistEpisodeForDownload(String episodeName);
    int enlistEpisodesForDownload(List<String> episodes);
    boolean enlistVoiceoverForDownload(String languageCode, String episodeName);
    void enlistVoiceoversForDownload(String languageCode, List<String> episodes);
    int enlistGradeForDownload(String gradeCode);
    boolean hasEpisodesToDownload();
    void startDownloading();
    void stopDownloading();
    boolean isCurrentlyDownloading();

    // UTILITY - Downloading workers
    void downloadInfraVersion(String infraVersion) throws IOException;
    /**
     * Returns false when no folder was produced; I/O failures come out as IOException, not as
     * false.
     */
    boolean downloadEpisode(String episodeName, boolean forceUpdate) throws IOException;
    boolean downloadEpisodeVoiceover(String languageCode, String episodeName) throws IOException;

    // -------------------------------
    // EXPOSED UTILITIES
    // -------------------------------

    /* Returns the remote base path of all zip packages on the cdn */
    String getCdnBasePath();


    // -------------------------------
    // MANAGING CONTENT
    // -------------------------------

    /* Copies the bundled content in project assets to in-app file storage */
    void copyBundledContent();

    /* Lists the folder names of all downloaded infra versions in the app's storage. */
    List<String> listDownloadedInfraVersions();

    /* Deletes the downloaded infra version files from the app's storage. */
    void deleteInfraVersion(String infraVersion);

    /* Determines if the download of an infra version has successfully completed.*/
    boolean isInfraDownloadValid(String infraVersion);

    /* Iterates over all folders in the app storage, registering downloads metadata for
       all previously downloaded infra versions and episodes. */
    void discoverDownloadedEpisodesAndInfra();

    /* Registers an already downloaded episode by exploring its folder on file storage. */
    void discoverDownloadedEpisode(File episodeFolder);

    /* Erases all episodes and infra versions from in-app file storage */
    void eraseContent();

    /* Deletes an episode folder in the device storage */
    void deleteEpisodeFolder(String episodeFolderName, boolean assertEdisodeFolder);

    /* Checks a registered episode (or slug) and, if its infra version is invalid or the episode
       is not downloaded, downloads the missing content asynchronously and reports the result
       through the callback. Ignored when called too frequently or while downloading. */
    void attemptRecoverEpisode(String episodeOrSlug, Consumer<Boolean> completionCallback);
}
