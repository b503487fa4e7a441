/*
 * Checks that an unpacked episode folder holds the required files, the required subfolders and a
 * readable episode info. validateEpisodeFolder returns the first problem as text, or null when the
 * folder is valid, and isValidEpisodeFolder turns that result into a boolean.
 */
package org.velvevex.wisdom.facilities.downloads;

import java.io.File;

import org.velvevex.wisdom.metadata.episodes.EpisodeInfo;

/***
 * Validates file structure of a downloaded episode package.
 */
public class DownloadValidator {

    /**
     * Each inner array lists alternatives, at least one of which must exist with non-zero length;
     * the failure message names only the first, so a folder with neither episode.js nor
     * episode-all.js reports episode.js.
     */
    private static final String[][] EPISODE_FILES = {
            {"index.html"}, {"episode_info.json"}, {"episode.js", "episode-all.js"},
    };
    private static final String[] EPISODE_FOLDERS = {
            "images", "thumbnails"
    };

    public boolean isValidEpisodeFolder(File folder) {
        return validateEpisodeFolder(folder) == null;
    }

    public String validateEpisodeFolder(File folder) {
        // Make sure all required files exist.
        for(String[] episodeFile : EPISODE_FILES) {
            if(!ensureOneOfExists(folder, episodeFile)) {
                return "Episode missing file " + episodeFile[0];
            }
        }
        for(String episodeFolder : EPISODE_FOLDERS) {
            if(!ensureFolderExist(folder, episodeFolder)) {
                return "Episode missing folder " + episodeFolder;
            }
        }
        // Sanity check on the episode info.
        EpisodeInfo info = EpisodeStorage.readEpisodeInfo(folder);
        if(info == null) {
            return "Invalid episode info file.";
        }

        return null;
    }

    private boolean ensureOneOfExists(File parent, String[] fileNames) {
        for(String fileName : fileNames) {
            File file = new File(parent, fileName);
            if(file.exists() && (file.length() > 0)) {
                return true;
            }
        }
        return false;
    }

    private boolean ensureFolderExist(File parent, String folderName) {
        File folder = new File(parent, folderName);
        return folder.exists() && folder.isDirectory();
    }

}
