package org.velvevex.wisdom.utils;

import android.content.Context;

import java.io.File;

public class CacheUtils {
    private static final long BYTES_IN_MEGABYTE = 1024 * 1024;
    /**
     * 50 MB, which is 52,428,800 bytes.
     */
    private static final long CACHE_FOLDERS_LIMIT_BYTES = 50 * BYTES_IN_MEGABYTE;

    /**
     * Compute the size of the cache folders.
     * If the folders size reaches a given limit, they will be deleted recursively.
     *
     * @param appContext Interface for global information about the application environment context.
     * @return Returns the number of bytes reclaimed, if the folder's size exceeded some threshold, and 0 otherwise.
     */
    public static long clearCacheFoldersIfLarge(Context appContext) {
        long bytes = computeCacheFoldersSize(appContext);
        // Integer division rounds down, so anything under 1 MB logs as 0 MB.
        Debug.info("CACHE", "Cache folders hold " + bytes / BYTES_IN_MEGABYTE + " MB");

        // Strictly below the limit is kept; exactly 50 MB or more triggers clearing.
        if (bytes < CACHE_FOLDERS_LIMIT_BYTES)
            return 0;

        return clearCacheFolders(appContext);
    }

    /**
     * Computes the total size of the folders in the app's cache directory.
     *
     * @param appContext Interface for global information about the application environment context.
     * @return Returns the size, in bytes, of the cache folders.
     */
    public static long computeCacheFoldersSize(Context appContext) {
        long total = 0;

        File[] folders = listCacheFolders(appContext);
        if (folders == null)
            return 0;

        for (File folder : folders) {
            // Only subdirectories are counted. Loose files directly in the cache directory are
            // ignored.
            if (folder.isDirectory()) {
                total += FileUtils.computeFolderSize(folder);
            }
        }

        return total;
    }

    /**
     * Clears the cache folders. Returns the number of bytes clered.
     * NOTE: Whenever the files are not removed, the method logs an error.
     *
     * @param appContext Interface for global information about the application environment context.
     * @return Returns the number of bytes reclaimed.
     */
    public static long clearCacheFolders(Context appContext) {
        File[] folders = listCacheFolders(appContext);

        if (folders == null)
            return 0;

        // The size is measured before deleting. The result is the pre-deletion total even when
        // some deletions fail.
        long reclaimedBytes = computeCacheFoldersSize(appContext);
        for (File folder : folders) {
            if (folder.isDirectory()) {
                if (!FileUtils.deleteRecursively(folder))
                    Debug.error("CACHE", "Failed to fully delete cache folder " + folder);
            }
        }

        Debug.info("CACHE", "Cleared cache folders, reclaimed " + reclaimedBytes / BYTES_IN_MEGABYTE + " MB");
        return reclaimedBytes;
    }

    /**
     * Lists all entries in the app's cache directory.
     *
     * @param appContext Interface for global information about the application environment context.
     * @return Array of files in the cache directory, or null if unavailable.
     */
    private static File[] listCacheFolders(Context appContext) {
        // Returns null for a null context or a missing cache directory. listFiles() also returns
        // null if the directory cannot be read.
        File cache = (appContext == null) ? null : appContext.getCacheDir();
        if (cache == null)
            return null;
        return cache.listFiles();
    }
}
