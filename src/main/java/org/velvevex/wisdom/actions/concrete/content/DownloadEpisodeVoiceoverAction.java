/*
 * Downloads an episode's voiceover in the current region's language. The episode comes from the
 * "episode" parameter, or else from the last selected slug in GeneralConfigManager. If the
 * voiceover is already downloaded, the action ends in success at once. Otherwise a new thread
 * calls DownloadManager.downloadEpisodeVoiceover and reports the result with notifyEnded;
 * auto-finish is off, so doExecute returns before the download ends.
 */
package org.velvevex.wisdom.actions.concrete.content;

import com.google.gson.JsonObject;

import java.io.IOException;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.regions.RegionRegistry;
import org.velvevex.wisdom.facilities.downloads.DownloadManager;
import org.velvevex.wisdom.facilities.general.GeneralConfigManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;

/**
 * Downloads episode voiceover.
 */
public class DownloadEpisodeVoiceoverAction extends WisdomAction {
	//
	// Constants
	//

	/**
	 * The episode to download the voiceover for.
	 */
	public static final String EPISODE_PARAMETER = "episode";

	//
	// Setup
	//

	/**
	 * Creates the action to download the currently selected episode's voiceover.
	 */
	@SuppressWarnings("WeakerAccess")
	public DownloadEpisodeVoiceoverAction() {
		super("DownloadEpisodeVoiceover");

		setConfig(new JsonObject());
		setAutoFinish(false);
	}

	/**
	 * Creates the action to download a specific episode's voiceover.
	 * @param episodeName The name of the episode.
	 */
	@SuppressWarnings("unused")
	public DownloadEpisodeVoiceoverAction(String episodeName) {
		this();

		setConfigParameter(EPISODE_PARAMETER, episodeName);
	}

	//
	// Overrides
	//

	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params) throws Exception {
		//
		// Obtain parameters
		//

		EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
		DownloadDao downloadDao = DownloadDao.getInstance();

		String episodeName = getStringParameter(EPISODE_PARAMETER, null);
		RegionRegistry regionRegistry = RegionRegistry.getInstance();
		// The language code is read here on the calling thread and passed to the worker thread.
		String languageCode = regionRegistry.getCurrentRegion().languageCode;

		if ( episodeName == null ) {
			GeneralConfigManager generalConfigManager = GeneralConfigManager.getInstance();
			// Fallback example: with no parameter and last selected slug "x", the episode is
			// whatever name the registry maps "x" to.
			String slug = generalConfigManager.getLastSelectedSlug();
			episodeName = episodeRegistry.getEpisodeNameBySlug(slug);

			// Failure is reported only when neither the parameter nor the last selected slug
			// yields an episode name.
			if ( episodeName == null ) {
				error("Requested to download episode, but its name was not specified");
				notifyEnded(false);
				return;
			}
		}

		//
		// Early exit
		//

		if ( downloadDao.isVoiceoverDownloaded(episodeName) ) {
			// The action ends in success without any download.
			notifyEnded(true);
			return;
		}

		//
		// Run
		//

		downloadVoiceover(languageCode, episodeName);
	}

	//
	// Helper methods
	//

	private void downloadVoiceover(final String languageCode, final String episodeName) {
		// A new thread is started for each download and is not joined, so doExecute returns as
		// soon as it starts.
		new Thread(() -> {
			DownloadManager downloadManager = DownloadManager.getInstance();

			//
			// Download
			//

			boolean ended = false;

			try {
				downloadManager.downloadEpisodeVoiceover(languageCode, episodeName);
				// Set only after the download call returns without an IOException.
				ended = true;
			} catch (IOException ex) {
				error("Failed to download episode voiceover " + episodeName, ex);
			}

			//
			// Done
			//

			notifyEnded(ended);
		}).start();
	}
}
