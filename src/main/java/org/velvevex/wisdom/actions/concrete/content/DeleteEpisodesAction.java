/*
 * Deletes downloaded episode content, chosen by two boolean parameters. "allEpisodes" erases all
 * content through DownloadManager. Otherwise "selectedEpisodes" deletes the folders of the
 * episodes selected on the episode list screen. With neither parameter set nothing happens. Each
 * path that acts ends with a long toast, and the action is marked async.
 */
package org.velvevex.wisdom.actions.concrete.content;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.activities.episode_list.EpisodeListActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.facilities.downloads.DownloadManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.utils.DialogUtils;

/**
 * Deletes all downloaded episodes, or the episodes selected in the episode list.
 */
public class DeleteEpisodesAction extends WisdomAction {
	//
	// Constants
	//

	/**
	 * Whether to delete all episodes.
	 */
	public static final String ALL_EPISODES = "allEpisodes";

	/**
	 * Whether to delete selected episodes.
	 */
	public static final String SELECTED_EPISODES = "selectedEpisodes";

	/**
	 * The names of the episodes to delete.
	 */
	public static final String NAMED_EPISODES = "namedEpisodes";

	//
	// Setup
	//

	/**
	 * Creates the action.
	 */
	public DeleteEpisodesAction() {
		super("DeleteAllEpisodes");

		setAsync(true);
	}

	//
	// Overrides
	//

	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params) {
		boolean allEpisodes = getBooleanParameter(ALL_EPISODES, false);
		boolean selectedEpisodes = getBooleanParameter(SELECTED_EPISODES, false);

		// When both flags are true, only the delete-all path runs.
		if ( allEpisodes ) {
			deleteAllEpisodes(activity);
		} else if ( selectedEpisodes ) {
			deleteSelectedEpisodes(activity);
		}
	}

	//
	// Helper methods
	//

	private void deleteAllEpisodes(WisdomActivity activity) {
		DownloadManager downloadManager = DownloadManager.getInstance();

		downloadManager.eraseContent();

		DialogUtils.longToast(activity, "Deleted all episodes");
	}

	private void deleteSelectedEpisodes(WisdomActivity activity) {
		if ( !(activity instanceof EpisodeListActivity) ) {
			DialogUtils.longToast(activity, "Can only be run from episode lists screen");
			return;
		}
		EpisodeListActivity episodeListActivity = (EpisodeListActivity)activity;

		// Several selected slugs can belong to the same episode, so the loop below removes
		// duplicates by episode name.
		List<String> selectedSlugs = episodeListActivity.getSelectedSlugs();
		if ( selectedSlugs.isEmpty() ) {
			DialogUtils.longToast(activity, "No selected episodes");
			return;
		}

		DownloadManager downloadManager = DownloadManager.getInstance();
		EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
		DownloadDao downloadDao = DownloadDao.getInstance();

		Set<String> deletedEpisodes = new HashSet<>();
		int deletedCount = 0;

		for ( String selectedSlug : selectedSlugs ) {
			String episodeName = episodeRegistry.getEpisodeNameBySlug(selectedSlug);
			// Example: if slugs a1 and a2 both map to episode E, E is handled once and counts at
			// most once.
			if ( deletedEpisodes.contains(episodeName) ) {
				continue;
			}

			// The name is recorded before the folder lookup, so an episode that is not downloaded
			// is also looked up only once.
			deletedEpisodes.add(episodeName);

			String folderName = downloadDao.getDownloadedEpisodeFolderName(episodeName);
			// An episode with no downloaded folder is skipped and not counted.
			if ( folderName == null ) {
				continue;
			}

			downloadManager.deleteEpisodeFolder(folderName, true);

			deletedCount++;
		}

		// The count covers folders actually deleted, which can be fewer than the number of
		// selected slugs.
		DialogUtils.longToast(activity, "Deleted " + deletedCount + " episodes");
	}
}
