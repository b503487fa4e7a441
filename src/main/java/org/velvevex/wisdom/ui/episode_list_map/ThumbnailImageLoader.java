/*
 * Finds episode thumbnail PNGs inside a downloaded episode's folder and decodes them through the
 * base path cache. getBitmap(SlugInfo) first turns a slug into an absolute file path, then hands
 * that path to the inherited getBitmap. Found paths and slugs with no file are both remembered, so
 * the file system is checked once per slug. clearCache also drops these two tables, so a thumbnail
 * that appears on disk later can be found after a clear.
 */
package org.velvevex.wisdom.ui.episode_list_map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.metadata.episodes.SlugInfo;

public class ThumbnailImageLoader extends ImageLoaderBase {

    private static final String DOWNLOADED_EPISODES_PATH = "content/episodes";

    /**
     * Returns null when the episode has no downloaded folder or the file is absent; otherwise the
     * path is content/episodes/<folder>/thumbnails/<slug>.png under the data folder.
     */
    public static File resolveThumbnailFile(String episodeName, String thumbnailSlugName) {
        DownloadDao downloadDao = DownloadDao.getInstance();
        String downloadedEpisodeFolderName = downloadDao.getDownloadedEpisodeFolderName(episodeName);
        if (downloadedEpisodeFolderName == null) {
            return null;
        }

        final FileSystemManager fsManager = FileSystemManager.getInstance();

        File downloadedEpisodesFolder = fsManager.getOrCreateDataFolder(DOWNLOADED_EPISODES_PATH);
        // the downloaded episode folder will have a standard structure
        File downloadedEpisodeFolder = new File(downloadedEpisodesFolder, downloadedEpisodeFolderName);
        File thumbnailsFolder = new File(downloadedEpisodeFolder, "thumbnails");
        File thumbnailFile = new File(thumbnailsFolder, thumbnailSlugName + ".png");
        if (thumbnailFile.exists()) {
            return thumbnailFile;
        } else {
            return null;
        }
    }


    private final Map<String, String> pathBySlug = new HashMap<>();
    /**
     * Slugs that had no file; without this set every bind of such a row would hit DownloadDao and
     * the disk again.
     */
    private final Set<String> failedSlugs = new HashSet<>();

    public ThumbnailImageLoader(int imageSizeWoScreenScale) {
        super(imageSizeWoScreenScale);
    }

    @Override
    protected Bitmap loadBitmap(String path) throws IOException {
        // BitmapFactory returns null rather than throwing for an undecodable file, so such a file
        // is retried by the base on each call.
        return BitmapFactory.decodeFile(path);
    }

    public Bitmap getBitmap(SlugInfo slugInfo) {
        String path = resolvePath(slugInfo);
        if (path == null) return null;
        return getBitmap(path);
    }

    protected String resolvePath(SlugInfo slugInfo) {
        // Both memo tables are keyed by slug name alone; the episode name only matters on the
        // first lookup.
        String slugName = slugInfo.name;
        String path = pathBySlug.get(slugName);
        if (path != null) return path;
        if (failedSlugs.contains(slugName)) return null;
        File file = resolveThumbnailFile(slugInfo.episodeName, slugName);
        if (file != null) {
            path = file.getAbsolutePath();
            pathBySlug.put(slugName, path);
            return path;
        } else {
            failedSlugs.add(slugName);
            return null;
        }
    }

    @Override
    public void clearCache() {
        super.clearCache();
        pathBySlug.clear();
        failedSlugs.clear();
    }

}
