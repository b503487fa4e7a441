/*
 * Callbacks that EpisodeDownloadEngine posts on the main thread for per-episode events and for
 * each worker's start and end.
 */
package org.velvevex.wisdom.facilities.downloads;

public interface EpisodeDownloadListener {

    void onDownloadStarted(String episodeName);
    void onDownloadFinished(String episodeName);
    void onDownloadVoiceoverFinished(String episodeName);
    void onDownloadFailed(String episodeName);

    void onDownloadProcessStarted(int downloadSize);
    void onDownloadProcessFinished(boolean interrupted, int leftover);
}
