package org.velvevex.wisdom.facilities.downloads;

/***
 * Empty implementation of the episode download listener, so subclasses can handle only selected events.
 */
public class EpisodeDownloadEmptyListener implements EpisodeDownloadListener {
    /**
     * Every method is a no-op, so any event a subclass does not override is ignored without
     * notice.
     */
    @Override
    public void onDownloadProcessStarted(int jobAmount) {
    }

    @Override
    public void onDownloadStarted(String episodeName) {
    }

    @Override
    public void onDownloadFinished(String episodeName) {
    }

    @Override
    public void onDownloadFailed(String episodeName) {
    }

    @Override
    public void onDownloadVoiceoverFinished(String episodeName) {
    }

    /**
     * Arguments are ignored here, as in every other method of this class.
     */
    @Override
    public void onDownloadProcessFinished(boolean interrupted, int forceQuitWorkersCount) {
    }
}
