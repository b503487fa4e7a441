/*
 * Downloads one episode by name after several checks. A missing name ends in failure. An episode
 * that is already downloaded ends in success unless this is an upgrade. A download already in
 * progress ends in success with no new work. A missing infra download ends in failure. After that
 * it calls DownloadManager.downloadEpisode, records the outcome in DownloadDao and reports it
 * through notifyEnded, which every return path calls because auto-finish is off.
 */
package org.velvevex.wisdom.actions.concrete.content;

import com.google.gson.JsonObject;

import java.io.IOException;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.facilities.downloads.DownloadManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;

/**
 * Downloads episode.
 */
public class DownloadEpisodeAction extends WisdomAction {
	//
	// Constants
	//

	/**
	 * The episode to download.
	 */
	public static final String EPISODE_PARAMETER = "episode";

	/**
	 * Whether this is an upgrade.
	 */
	public static final String UPGRADE_PARAMETER = "upgrade";

	//
	// Setup
	//

	/**
	 * Creates the action to download an episode.
	 */
	public DownloadEpisodeAction() {
		super("DownloadEpisode");

		setConfig(new JsonObject());
		// Auto-finish is off, so doExecute reports its own completion through notifyEnded.
		setAutoFinish(false);
	}

	/**
	 * Creates the action to download a specific episode.
	 * @param episodeName The name of the episode.
	 * @param upgrade Whether this is an upgrade.
	 */
	public DownloadEpisodeAction(String episodeName, boolean upgrade) {
		this();

		setConfigParameter(EPISODE_PARAMETER, episodeName);
		setConfigParameter(UPGRADE_PARAMETER, upgrade);
	}

	//
	// Overrides
	//

	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params) throws Exception {
		EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
		DownloadDao downloadDao = DownloadDao.getInstance();
		DownloadManager downloadManager = DownloadManager.getInstance();

		String episodeName = getStringParameter(EPISODE_PARAMETER, null);
		boolean upgrade = getBooleanParameter(UPGRADE_PARAMETER, false);
		// Read before the download starts because it decides, at the end, how the DB is updated.
		boolean downloaded = downloadDao.isDownloaded(episodeName);

		//
		// Validate
		//

		if ( episodeName == null ) {
			error("Requested to download episode, but its name was not specified");
			notifyEnded(false);
			return;
		}

		// The upgrade flag is what allows an episode that is already downloaded to be downloaded
		// again.
		if ( !upgrade && downloaded ) {
			error("Requested to download episode " + episodeName + ", but it is already downloaded");
			// An episode that is already downloaded counts as a successful end, even though an
			// error is logged.
			notifyEnded(true);
			return;
		}

		// Ends as a success without starting a second download or touching the DB.
		if ( downloadDao.isDownloading(episodeName) ) {
			notifyEnded(true);
			return;
		}

		// The infra version checked is the one of the episode's latest version.
		String infraVersion = episodeRegistry.getLatestEpisodeVersionInfo(episodeName).infraVersion;

		if ( !downloadDao.isInfraDownloaded(infraVersion) ) {
			error("Skipping download of " + episodeName + " because its infra was not downloaded.");
			notifyEnded(false);
			return;
		}

		//
		// Download
		//

		boolean ended = false;

		try {
			info("Downloading episode " + episodeName + " ...");
			// ended stays false when an IOException is thrown.
			ended = downloadManager.downloadEpisode(episodeName, true);
			if ( ended ) {
				info("Successfully downloaded episode " + episodeName);
			} else {
				error("Failed to download episode " + episodeName, null);
			}
		} catch (IOException ex) {
			error("Failed to download episode " + episodeName, ex);
		}

		//
		// Update DB
		//

		if ( downloaded || ended ) {
			// Example: a failed upgrade of a downloaded episode has downloaded true and ended
			// false, so it stays marked downloaded while the action still ends with false.
			downloadDao.markEpisodeDownloaded(episodeName);
		} else {
			// Reached only when the episode was not downloaded before and this attempt did not
			// succeed.
			downloadDao.markEpisodeDownloadFailed(episodeName);
		}

		//
		// Done
		//

		notifyEnded(ended);
	}
}
