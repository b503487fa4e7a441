package org.velvevex.wisdom.actions.concrete.content;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.activities.episode_list.EpisodeListActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.utils.RandomUtils;

/**
 * Sabotages episodes so that they fail to load.
 *
 * We do that by deleting from each episode one random image of its {@code images} folder.
 * Deleting and downloading the episode again repairs it.
 *
 * Must be run from the episode list screen, on the episodes that we wish to sabotage.
 */
public class SabotageEpisodeAction extends WisdomAction {
	//
	// Constants
	//

	/**
	 * The name of the images folder inside an episode folder.
	 */
	private static final String IMAGES_FOLDER_NAME = "images";

	/**
	 * The file extensions that are considered images.
	 */
	private static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList("png", "jpg", "jpeg", "webp"));

	//
	// Setup
	//

	/**
	 * Creates the action.
	 */
	public SabotageEpisodeAction() {
		super("SabotageEpisode");

		setAsync(true);
	}

	//
	// Overrides
	//

	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params) {
		//
		// Get the selected episodes
		//

		if ( !(activity instanceof EpisodeListActivity) ) {
			showMessage(activity, "Can only be run from the episode lists screen");
			return;
		}

		EpisodeListActivity episodeListActivity = (EpisodeListActivity)activity;
		List<String> selectedSlugs = episodeListActivity.getSelectedSlugs();
		if ( selectedSlugs.isEmpty() ) {
			showMessage(activity, "No selected episodes");
			return;
		}

		EpisodeRegistry episodeRegistry = EpisodeRegistry.getInstance();
		Set<String> sabotagedEpisodes = new HashSet<>();    // Episodes we have already handled
		List<String> summary = new ArrayList<>();    // Episode and the file that we deleted of it

		//
		// Sabotage each selected episode once
		//

		for ( String selectedSlug : selectedSlugs ) {
			String episodeName = episodeRegistry.getEpisodeNameBySlug(selectedSlug);
			if ( episodeName == null ) {
				continue;   // Not found
			}
			if ( sabotagedEpisodes.contains(episodeName) ) {
				continue;   // The episode was already handled
			}
			// The name is recorded before sabotaging, so an episode that fails is still counted in
			// episodeCount and is not retried through another slug.
			sabotagedEpisodes.add(episodeName);

			//
			// Sabotage
			//

			String deletedImage = sabotageEpisode(episodeName);
			if ( deletedImage != null ) {
				summary.add(episodeName + " - " + deletedImage);
			}
		}

		//
		// Report the results
		//

		reportResult(activity, summary, sabotagedEpisodes.size());
	}

	//
	// Helpers
	//

	/**
	 * Sabotages the given episode by deleting one image of it.
	 *
	 * @param episodeName The name of the episode to sabotage.
	 * @return                  The name of a file that was deleted, or {@code null} if the episode
	 *                          could not be sabotaged.
	 */
	private String sabotageEpisode(String episodeName) {
		//
		// Locate the images folder of the episode
		//

		File imagesFolder = resolveImagesFolder(episodeName);
		if ( imagesFolder == null ) {
			return null;
		}

		//
		// Delete
		//

		List<File> images = listImages(imagesFolder);
		if ( images.isEmpty() ) {
			error("Episode " + episodeName + " has no images to delete under " + imagesFolder);
			return null;
		}

		// One random image is deleted, so each repeated run removes one more image, and runs may
		// hit different files.
		File fileToDelete = RandomUtils.chooseFromList(images);
		// File.delete returns false instead of throwing when the file cannot be removed.
		boolean deleted = fileToDelete.delete();
		if ( !deleted ) {
			error("Failed to delete " + fileToDelete + " of episode " + episodeName);
			return null;
		}

		info("Sabotaged episode " + episodeName + " by deleting " + fileToDelete.getName());
		return fileToDelete.getName();
	}

	/**
	 * Locates the images folder of the given episode.
	 *
	 * @param episodeName Episode name.
	 * @return                  Images folder, or {@code null} if it is not found.
	 */
	private File resolveImagesFolder(String episodeName) {
		DownloadDao downloadDao = DownloadDao.getInstance();
		FileSystemManager fileSystemManager = FileSystemManager.getInstance();

		String folderName = downloadDao.getDownloadedEpisodeFolderName(episodeName);
		if ( folderName == null ) {
			error("Episode " + episodeName + " is not downloaded, nothing to sabotage.");
			return null;
		}
		// Episode folders sit under content/episodes in the data folder, under the folder name
		// recorded for the download.
		File episodesFolder = fileSystemManager.getDataFile("content/episodes");
		if ( episodesFolder == null ) {
			error("Episodes folder not found when requesting to sabotage an episode.");
			return null;
		}
		File episodeFolder = new File(episodesFolder, folderName);
		File imagesFolder = new File(episodeFolder, IMAGES_FOLDER_NAME);

		// isDirectory is false both when the path is missing and when it is a regular file.
		if ( !imagesFolder.isDirectory() ) {
			error("Episode " + episodeName + " has no images folder at " + imagesFolder);
			return null;
		}

		return imagesFolder;
	}

	/**
	 * Lists all the image files that can be potentially deleted.
	 *
	 * @param imagesFolder The images folder where the image files are located.
	 * @return List of images.
	 */
	private List<File> listImages(File imagesFolder) {
		List<File> res = new ArrayList<>();

		// listFiles returns null on an I/O error or when the path is not a directory, and that
		// case gives an empty list.
		File[] files = imagesFolder.listFiles();
		if ( files != null ) {
			for ( File file : files ) {
				// Subfolders and files without an image extension are skipped.
				if ( file.isFile() && isImage(file.getName()) ) {
					res.add(file);
				}
			}
		}

		return res;
	}

	/**
	 * Returns whether the given file name has an image extension.
	 *
	 * @param fileName The base name of some file.
	 * @return {@code true} iff its extension is one of the image extensions.
	 */
	private boolean isImage(String fileName) {
		// The last dot is used, so "a.b.PNG" has the extension "png" after lowercasing. A name
		// with a trailing dot gives an empty extension, which is not an image.
		int dotIndex = fileName.lastIndexOf('.');
		if ( dotIndex < 0 ) {
			return false;
		}

		String extension = fileName.substring(dotIndex + 1).toLowerCase();
		return IMAGE_EXTENSIONS.contains(extension);
	}

	/**
	 * Prints a summary of what was deleted from which episodes.
	 *
	 * @param activity          Invoking activity.
	 * @param sabotagedEpisodes The episodes we sabotaged, with the name of the file deleted in each.
	 * @param episodeCount      The number of distinct selected episodes.
	 */
	private void reportResult(WisdomActivity activity, List<String> sabotagedEpisodes, int episodeCount) {
		// An empty summary means every episode failed, for a reason that was logged earlier.
		if ( sabotagedEpisodes.isEmpty() ) {
			showMessage(activity, "Nothing was sabotaged, see the log for the reason.");
			return;
		}

		StringBuilder message = new StringBuilder();
		// With 2 of 3 distinct selected episodes sabotaged, this gives "Deleted an image of 2 out
		// of 3 episodes:". episodeCount includes the episodes that failed.
		message.append("Deleted an image of ").append(sabotagedEpisodes.size());
		message.append(" out of ").append(episodeCount).append(" episodes:");

		for ( String entry : sabotagedEpisodes ) {
			message.append("\n");
			message.append(entry);
		}

		message.append("\n\nThey should now fail to load. Delete and download them again to repair.");

		showMessage(activity, message.toString());
	}
}
