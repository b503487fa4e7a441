package org.velvevex.wisdom.facilities.downloads;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.velvevex.wisdom.data.VersionInfo;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.metadata.episodes.EpisodeInfo;
import org.velvevex.wisdom.metadata.episodes.EpisodeRegistry;
import org.velvevex.wisdom.metadata.episodes.InfraChecksums;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.FileUtils;
import org.velvevex.wisdom.utils.JsonResolving;
import org.velvevex.wisdom.utils.TextUtils;
import org.velvevex.wisdom.utils.TimingUtils;

/**
 * Handles episode and infra folders stored locally under `content/`.
 */
public class EpisodeStorage {
    private final Context context;

    /**
     * Binds the storage helper to the application context used for local content directories.
     */
    public EpisodeStorage(Context context) {
        this.context = context;
    }

    /**
     * Ensures the extracted-episode root exists and returns it for callers that need to inspect the
     * resulting content area.
     */
    public File ensureEpisodesFolder() {
        // This relative path must stay in step with the "content/episodes" lookups below. With the
        // default FileSystemManager both resolve under getFilesDir().
        var episodesFolder = new File(context.getFilesDir(), "content/episodes");
        if (!episodesFolder.exists()) {
            // A failed mkdirs is only logged, so the returned folder may not exist and callers
            // must check before use.
            if (!episodesFolder.mkdirs()) {
                Debug.error("INITIALIZATION", "Failed to create episodes folder");
            }
        }
        return episodesFolder;
    }

    /**
     * Deletes a single episode folder, optionally guarding against deleting folders that are not
     * marked as downloaded episodes.
     */
    public void deleteEpisodeFolder(String episodeFolder, boolean deleteOnlyEpisode) {
        // getDataFile returns null when the folder is absent, so there is nothing to delete.
        var contentFolder = FileSystemManager.getInstance().getDataFile("content/episodes");
        if (contentFolder == null) {
            Debug.error("STORAGE", "Episodes folder not found when requesting to delete episodes.");
            return;
        }

        var toDelete = new File(contentFolder, episodeFolder);
        if (!toDelete.exists()) {
            Debug.info("DELETE", "Requested to delete episode folder " + toDelete + " but folder doesn't exist.");
            return;
        }

        // When deleteOnlyEpisode is false, any existing entry under the episodes folder is
        // removed, file or folder, with or without metadata.
        if (deleteOnlyEpisode && !isDownloadedEpisodeFolder(toDelete)) {
            Debug.info("DELETE", "Requested to delete episode folder " + toDelete + " but the folder is not an episode folder.");
            return;
        }

        FileUtils.deleteRecursively(toDelete);
        Debug.info("DELETE", "Delete episode folder " + toDelete);
    }

    /**
     * Removes all recognized episode folders from local storage.
     */
    public void eraseContent() {
        var contentFolder = FileSystemManager.getInstance().getDataFile("content/episodes");
        if (contentFolder == null) {
            Debug.error("STORAGE", "Episodes folder not found when requesting to delete episodes.");
            return;
        }

        // File.list() returns null when the path is not a directory or cannot be read. In that
        // case the final "Finished" log is skipped.
        var files = contentFolder.list();
        if (files != null) {
            for (var name : files) {
                var episodeFolder = new File(contentFolder, name);
                // Entries without episode_info.json, such as partial extractions or stray files,
                // are left in place.
                if (!isDownloadedEpisodeFolder(episodeFolder)) continue;
                Debug.info("DELETE", "Deleting " + episodeFolder);
                FileUtils.deleteRecursively(episodeFolder);
            }
        } else {
            Debug.info("STORAGE", "No episodes under episodes folder");
            return;
        }
        Debug.info("DELETE", "Finished deleting episodes.");
    }

    /**
     * Returns whether the requested episode is recorded as downloaded and still present on disk.
     */
    public boolean isEpisodeDownloaded(String episodeIdentifier) {
        var contentFolder = FileSystemManager.getInstance().getDataFile("content/episodes");
        if (contentFolder == null) {
            return false;
        }

        // The folder name comes from the stored download record, not from the identifier, and is
        // null when no record exists.
        var episodeFolderName = DownloadDao.getInstance().getDownloadedEpisodeFolderName(episodeIdentifier);
        if (episodeFolderName == null) {
            return false;
        }

        // The episode counts as downloaded only if it has a record and its folder still holds
        // episode_info.json.
        return isDownloadedEpisodeFolder(new File(contentFolder, episodeFolderName));
    }

    /**
     * Checks whether a folder looks like fully shaped downloaded episode content.
     */
    public static boolean isDownloadedEpisodeFolder(File folder) {
        if (!folder.isDirectory() || !folder.exists()) {
            return false;
        }

        // Only the presence of this file marks an episode. Its contents are not parsed here.
        var metaFile = new File(folder, "episode_info.json");
        return metaFile.exists();
    }

    /**
     * Checks whether a folder name and layout match the expected infrastructure-version shape.
     */
    public static boolean isInfraVersionFolder(File folder) {
        if (folder.isDirectory() && folder.exists()) {
            // The name must be exactly two dot-separated parts, e.g. "3.12". "3.12.1" gives three
            // parts, and "3." gives one because split drops trailing empty strings.
            var parts = folder.getName().split("\\.");
            if (parts.length != 2) return false;
            return TextUtils.isDigitsString(parts[0]) && TextUtils.isDigitsString(parts[1]);
        }
        return false;
    }

    /**
     * Performs the stronger validation needed before declaring that an extracted infrastructure
     * version folder is safe to use.
     */
    public static boolean isValidInfraVersionFolder(File folder) {
        if (!isInfraVersionFolder(folder)) {
            return false;
        }

        // A missing libs folder rejects the version before the full tree walk below.
        var libFolder = new File(folder, "libs");
        if (!libFolder.exists() || !libFolder.isDirectory()) {
            return false;
        }

        var infraName = folder.getName();

        // This walks the whole tree, so the cost grows with the number of files.
        var actualChecksum = PackingChecksumHelper.computeChecksum(folder);
        var checksumInfo = EpisodeRegistry.getInstance().getInfraChecksum(infraName);
        // With no registry entry, the fallback accepts any tree with at least one counted file and
        // more than 500,000 counted bytes.
        if (checksumInfo == null) {
            return actualChecksum.fileCount > 0 &&
                    actualChecksum.totalLength > 500_000;
        }
        if (actualChecksum.matches(checksumInfo)) {
            return true;
        }

        // Tolerance is in percent: 2% when checksumInfo.varies, else 0.5%. For an expected
        // 20,000,000 bytes, 0.5% allows a 100,000-byte difference. File counts must still be
        // equal.
        return PackingChecksumHelper.matchApproximately(
                actualChecksum, checksumInfo,
                checksumInfo.varies ? 2 : 0.5f);
    }

    /**
     * Scans local disk and notifies the caller about each extracted episode folder that looks
     * trustworthy enough to use.
     */
    public void discoverDownloadedEpisodes(Consumer<File> validEpisodeFolderConsumer) {
        Debug.info("SETUP", "EpisodeDownloadManager discoverDownloadedEpisodes");
        // Episodes get only the episode_info.json shape check. No checksum is computed for them.
        discoverDownloadedContent(
                new File(context.getFilesDir(), "content/episodes"),
                EpisodeStorage::isDownloadedEpisodeFolder,
                validEpisodeFolderConsumer);
    }

    /**
     * Scans extracted infrastructure-version folders and notifies the caller about each version that
     * passes validation.
     */
    public void discoverDownloadedInfraVersions(Consumer<File> infraVersionFolderConsumer) {
        Debug.info("SETUP", "EpisodeDownloadManager discoverDownloadedInfraVersions");
        var infraFolder = new File(context.getFilesDir(), "content/infra");
        // A missing infra folder gives null here and no callbacks.
        var files = infraFolder.list();
        if (files != null) {
            for (var versionName : files) {
                var versionFolder = new File(infraFolder, versionName);
                // Each candidate goes through the full checksum validation, which walks its entire
                // tree.
                if (!isValidInfraVersionFolder(versionFolder)) continue;
                infraVersionFolderConsumer.accept(versionFolder);
            }
        }
    }

    /**
     * Lists recognized infra version folder names even if some later validation step rejects them.
     */
    public List<String> listDownloadedInfraVersions() {
        var infraFolder = new File(context.getFilesDir(), "content/infra");
        var infraVersions = new ArrayList<String>();
        var files = infraFolder.list();
        if (files != null) {
            for (var versionName : files) {
                var versionFolder = new File(infraFolder, versionName);
                // Only the name and directory shape are checked, so this can list versions that
                // isInfraDownloadValid rejects.
                if (!isInfraVersionFolder(versionFolder)) continue;
                infraVersions.add(versionFolder.getName());
            }
        }
        return infraVersions;
    }

    /**
     * Deletes one extracted infra version folder.
     */
    public void deleteInfraVersion(String version) {
        var infraFolder = new File(context.getFilesDir(), "content/infra");
        // The name is used as given, with no shape or validity check, and the target is deleted
        // recursively.
        FileUtils.deleteRecursively(new File(infraFolder, version));
    }

    /**
     * Applies the infra-version validation rules to one named local folder.
     */
    public boolean isInfraDownloadValid(String version) {
        var infraFolder = new File(context.getFilesDir(), "content/infra");
        return isValidInfraVersionFolder(new File(infraFolder, version));
    }

    /**
     * Shared discovery helper that lets the caller supply the folder-shape predicate.
     */
    private void discoverDownloadedContent(File folder,
                                           Predicate<File> folderShapeChecker,
                                           Consumer<File> validFolderConsumer) {
        // Entries arrive in File.list() order, which is unspecified.
        var files = folder.list();
        if (files != null) {
            for (var fileName : files) {
                var file = new File(folder, fileName);
                if (!folderShapeChecker.test(file)) continue;
                validFolderConsumer.accept(file);
            }
        }
    }

    /**
     * Reads and hydrates the persisted metadata file for one extracted episode folder.
     */
    public static EpisodeInfo readEpisodeInfo(File folder) {
        var metaFile = new File(folder, "episode_info.json");
        if (!metaFile.exists()) {
            return null;
        }
        // Any exception, including one raised while resolving the parsed object, is logged and
        // turns into null.
        try (var reader = new FileReader(metaFile)) {
            var metaInfo = new Gson().fromJson(reader, EpisodeInfo.class);
            resolveEpisodeInfo(metaInfo, folder);
            return metaInfo;
        } catch (Exception e) {
            Debug.error("DOWNLOADS", "Failed to read info file of " + folder.getName());
            return null;
        }
    }

    /**
     * Fills in derived version metadata so downstream code can rely on a normalized EpisodeInfo
     * object once it has been loaded from disk.
     */
    private static void resolveEpisodeInfo(EpisodeInfo metaInfo, File folder) {
        var versionInfo = metaInfo.versionInfo;
        var infraVersion = metaInfo.infraVersion;
        // Derivation runs only when versionInfo is absent. An existing versionInfo is kept
        // unchanged.
        if (versionInfo == null) {
            versionInfo = new VersionInfo();
            metaInfo.versionInfo = versionInfo;
            // If this file is missing or unreadable, versionInfo stays a fresh empty VersionInfo.
            var packedEpisodeData = FileUtils.readSimpleJsonOrNull(new File(folder, ".slate.packed_episode.json"));
            if (packedEpisodeData != null) {
                // The pattern uses a two-digit year. A missing packedOn passes null to the
                // resolver.
                versionInfo.creationDate = TimingUtils.resolveEpochFromDateString(
                        "dd-MM-yy HH:mm",
                        JsonResolving.resolveString(packedEpisodeData, "packedOn", null));
                // An infraVersion from episode_info.json takes precedence. apiVersion only fills
                // the gap, and it is written to both metaInfo and versionInfo so they agree.
                if (infraVersion == null) {
                    infraVersion = JsonResolving.resolveString(packedEpisodeData, "apiVersion", null);
                    metaInfo.infraVersion = infraVersion;
                }
                versionInfo.infraVersion = infraVersion;
                versionInfo.versionHash = JsonResolving.resolveString(packedEpisodeData, "checksum", null);
                // Defaults to 0 when episodeVersion is absent.
                versionInfo.version = JsonResolving.resolveFloat(packedEpisodeData, "episodeVersion", 0);
            }
        }
    }
}
