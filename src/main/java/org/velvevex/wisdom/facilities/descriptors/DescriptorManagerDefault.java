/*
 * Keeps a LOCAL, USED and REMOTE version record for each descriptor path, and loads and downloads
 * the JSON descriptor files behind those paths. initializeDescriptor chooses between the copy
 * bundled in assets, the copy in data files and a pending "_New" download, then records the winner
 * as LOCAL. downloadDescriptorsInfo fetches a versions index and records a REMOTE version for each
 * listed path, which the IfNeeded download methods compare with LOCAL. Each download is written to
 * a "_New" file and parsed. When it is newer it is swapped into the main file and becomes LOCAL.
 * The version records are shared across threads and are read and written only through the two
 * synchronized methods.
 */
package org.velvevex.wisdom.facilities.descriptors;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.velvevex.wisdom.data.DataDescriptor;
import org.velvevex.wisdom.data.DescriptorsVersionsDescriptor;
import org.velvevex.wisdom.data.VersionInfo;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.utils.DataUtils;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DownloadUtils;
import org.velvevex.wisdom.utils.DumpingUtils;
import org.velvevex.wisdom.utils.FileUtils;
import org.velvevex.wisdom.utils.TimingUtils;

public class DescriptorManagerDefault extends WisdomFacility implements DescriptorManager {
    /**
     * Paths reported by getVersionedDescriptorKeys and shown by dumpVersions. A downloaded index
     * entry outside this set is logged as an error but its REMOTE version is still stored.
     */
    private static final Set<String> VERSIONED_DESCRIPTORS = DataUtils.set(
            "content/episodes/EpisodesIndex.json",
            "content/episodes/EpisodesMetaData.json",
            "content/episodes/SchoolsDescriptor.json",
            "content/episodes/AdaptivePolicyConfig.json");

    /**
     * Set by updateDescriptorsVersions whenever the downloaded index has a versions list. Until
     * then it is null and both app-version getters return null.
     */
    private DescriptorsVersionsDescriptor latestDownloadedMainDescriptor;
    /**
     * Maps a path to a map from type ("LOCAL", "USED" or "REMOTE") to that version. It is touched
     * only inside the synchronized setDescriptorVersion and getDescriptorVersion.
     */
    private final Map<String, Map<String, VersionInfo>> versionsByPath;

    public DescriptorManagerDefault(Context context) {
        super("DescriptorManager", context);
        versionsByPath = new HashMap<>();
    }

    @Override
    public String getLatestKnownAvailableAppVersion() {
        // The field is read once into a local so the null check and the field access use the same
        // object even if a download thread replaces it in between.
        DescriptorsVersionsDescriptor descriptor = latestDownloadedMainDescriptor;
        return descriptor == null ? null : descriptor.latestAppVersion;
    }

    @Override
    public String getLatestKnownAppDownloadFilename() {
        DescriptorsVersionsDescriptor descriptor = latestDownloadedMainDescriptor;
        return descriptor == null ? null : descriptor.appDownloadFilename;
    }

    @Override
    public List<String> getVersionedDescriptorKeys() {
        // Stream.toList returns an unmodifiable list, so callers cannot change the managed set
        // through it.
        return VERSIONED_DESCRIPTORS.stream().toList();
    }

    @Override
    public synchronized void setDescriptorVersion(String path, String type, VersionInfo version) {
        // The inner map is created on the first version stored for a path. Doing this under the
        // lock stops two threads from each creating one and losing a version.
        Map<String, VersionInfo> map = versionsByPath.get(path);
        if (map == null) {
            map = new HashMap<>();
            versionsByPath.put(path, map);
        }
        map.put(type, version);
    }

    @Override
    public void setDescriptorVersion(String path, String type, DataDescriptor descriptor) {
        VersionInfo version = VersionInfo.deriveVersionInfo(descriptor);
        // The name is overwritten with the path, so versions derived from files carry the same
        // name as the entries of the downloaded index, whose name is the path.
        version.name = path;
        setDescriptorVersion(path, type, version);
    }

    @Override
    public void markAppliedLocalVersion(String path) {
        // Copies whatever LOCAL holds into USED; if there is no LOCAL record, USED is set to null.
        // isNewerVersionToApply then compares USED against LOCAL.
        setDescriptorVersion(path, "USED", getDescriptorVersion(path, "LOCAL"));
    }

    @Override
    public synchronized VersionInfo getDescriptorVersion(String path, String type) {
        Map<String, VersionInfo> map = versionsByPath.get(path);
        if (map == null) {
            return null;
        }
        return map.get(type);
    }

    @Override
    public boolean isNewerRemoteVersionAvailable(String path) {
        VersionInfo localVersion = getDescriptorVersion(path, "LOCAL");
        VersionInfo remoteVersion = getDescriptorVersion(path, "REMOTE");
        // When no REMOTE record exists, this reports a newer version instead of comparing.
        // isNewerVersionToDownload makes the same comparison but leaves a null REMOTE to
        // VersionInfo.isNewer.
        if (remoteVersion == null) {
            Debug.error("DESCRIPTORS", "Remove version of " + path + " is somehow null");
            return true;
        }
        return VersionInfo.isNewer(remoteVersion, localVersion);
    }

    @Override
    public boolean isNewerVersionToApply(String path) {
        VersionInfo applied = getDescriptorVersion(path, "USED");
        VersionInfo local = getDescriptorVersion(path, "LOCAL");
        return VersionInfo.isNewer(local, applied);
    }

    @Override
    public boolean isNewerVersionToDownload(String path) {
        VersionInfo remote = getDescriptorVersion(path, "REMOTE");
        VersionInfo local = getDescriptorVersion(path, "LOCAL");
        return VersionInfo.isNewer(remote, local);
    }

    @Override
    public DataDescriptor initializeDescriptor(Class<? extends DataDescriptor> schema, String path) {
        FileSystemManager fileSystem = FileSystemManager.getInstance();
        File filesFile = fileSystem.resolveDataFile(path);
        DataDescriptor localDescr;

        String schemaName = schema.getSimpleName();
        // The asset copy is read before the data file, but a missing asset only throws further
        // down, after the data file has also been read.
        DataDescriptor assetsDescr = fileSystem.readJsonFromAssets(path, schema);
        DataDescriptor finalDescr = assetsDescr;

        String source;
        DataDescriptor filesDescr = fileSystem.readJsonFromDataFile(filesFile, schema);
        if (filesDescr == null) {
            source = describeVersion("Assets", null, null);
            localDescr = assetsDescr;
        }
        else {
            source = describeVersion("Local", filesFile, null);
            localDescr = filesDescr;
        }

        // Each managed descriptor must be bundled; a data-file copy alone is not enough to
        // initialize it.
        if (assetsDescr == null) {
            throw new RuntimeException("Descriptor " + path + " is not bundled with the app");
        }

        File tempFile = null;

        // A previously downloaded version may still be waiting under the "_New" suffix
        boolean foundNewTempFile = false;
        // The "_New" file is consulted only when the main data file could not be read. It then
        // stands in for the data copy in the comparison below and, outside the cheat mode, is
        // renamed over the main file.
        if (filesDescr == null) {
            tempFile = FileUtils.getSimilarFileWithSuffix(filesFile, "_New");
            DataDescriptor tempDescr = fileSystem.readJsonFromDataFile(tempFile, schema);
            if (tempDescr != null) {
                foundNewTempFile = true;
                filesDescr = tempDescr;
            }
            else {
                tempFile = null;
            }
        }

        // In this cheat mode the bundled copy is returned without any comparison, copying or
        // renaming of a pending "_New" file.
        if (Cheats.isMode("readDescriptorsFromAssets")) {
            source = describeVersion("Assets", null, "cheats - read from assets");
        } else {
            VersionInfo.debugCompare(schemaName, "Assets", assetsDescr, "Files", filesDescr);
            // Cases: no data copy means the asset is copied into data files. Same version means
            // the asset is used without copying. Assets newer means the asset is copied over the
            // data file. Data copy newer means it is returned instead of the asset.
            if (filesDescr == null || VersionInfo.isSameOrNewer(assetsDescr, filesDescr)) {
                try {
                    if (Cheats.isMode("skipCopyDescriptors") ||
                            (filesDescr != null && VersionInfo.isSameVersion(assetsDescr, filesDescr))) {
                        source = describeVersion("Assets", null, "no local or same version");
                    } else {
                        fileSystem.copyFileFromAssets(path, path);
                        finalDescr = assetsDescr;
                        source = describeVersion("Assets", null, "Copied to files");
                    }
                } catch (Exception e) {
                    Debug.error("INITIALIZATION", "Failed to copy descriptor from assets " + path + " to data files " + path);
                    source = describeVersion("Assets", null, "exception");
                }
            } else {
                // Local files are newer than the bundled assets
                finalDescr = filesDescr;
            }
            // The pending file replaces the main file only after the main file has been deleted.
            // If deletion fails, the file stays under "_New" and this is attempted again on the
            // next initialization.
            if (foundNewTempFile && tempFile != null) {
                if (filesFile.exists()) {
                    if (filesFile.delete()) {
                        tempFile.renameTo(filesFile);
                    }
                }
                else {
                    tempFile.renameTo(filesFile);
                }
            }
        }

        // Whatever is returned becomes LOCAL, named after the path. Later REMOTE comparisons and
        // markAppliedLocalVersion build on this record.
        setDescriptorVersion(path, "LOCAL", finalDescr);
        Debug.info("DESCRIPTORS", "Read descriptor " + path + " from " + source + " version " + VersionInfo.deriveVersionInfo(finalDescr));

        return finalDescr;
    }

    private String describeVersion(String namePrefix, File file, String comment) {
        // Example: ("Local", a file named X.json, null) gives "Local(X.json)", ("Assets", null,
        // "exception") gives "Assets(exception)", and ("Assets", null, null) gives just "Assets".
        StringBuilder sb = new StringBuilder(namePrefix);
        if (file != null || comment != null) {
            sb.append("(");
            if (file != null) {
                sb.append(file.getName());
            }
            if (comment != null) {
                if (file != null) {
                    sb.append(", ");
                }
                sb.append(comment);
            }
        }
        if (file != null || comment != null) {
            sb.append(")");
        }
        return sb.toString();
    }

    @Override
    public void downloadDescriptorsInfo(Consumer<Boolean> downloadHandler, Runnable failureHandler) {
        // Runs on a new thread. currentVersions is null, so the index itself is never rejected as
        // not newer. The handler gets true when any listed descriptor has a REMOTE version newer
        // than its recorded LOCAL.
        downloadDescriptorNewVersion(
                DescriptorsVersionsDescriptor.class,
                "content/episodes/DescriptorsVersions.json",
                "DescriptorsVersions.json",
                null,
                descriptor -> {
                    boolean foundNewer = updateDescriptorsVersions((DescriptorsVersionsDescriptor) descriptor);
                    if (downloadHandler != null) {
                        downloadHandler.accept(foundNewer);
                    }
                },
                failureHandler);
    }

    @Override
    public void downloadDescriptorsInfoSync(Consumer<Boolean> downloadHandler, Runnable failureHandler) throws IOException {
        // Same as downloadDescriptorsInfo but on the calling thread; an IOException from the
        // download propagates to the caller.
        downloadDescriptorSync(
                DescriptorsVersionsDescriptor.class,
                "content/episodes/DescriptorsVersions.json",
                "DescriptorsVersions.json",
                null,
                descriptor -> {
                    boolean foundNewer = updateDescriptorsVersions((DescriptorsVersionsDescriptor) descriptor);
                    if (downloadHandler != null) {
                        downloadHandler.accept(foundNewer);
                    }
                },
                failureHandler);
    }

    /**
     * When versions is null it returns false and latestDownloadedMainDescriptor keeps its previous
     * value. A path with no LOCAL record yet never counts as newer, but its REMOTE version is
     * still stored.
     */
    private boolean updateDescriptorsVersions(DescriptorsVersionsDescriptor descriptor) {
        List<VersionInfo> versions = descriptor.versions;
        if (versions == null) {
            Debug.error("DESCRIPTORS", "Downloaded descriptors versions descriptor doesn't specify versions");
            return false;
        }
        boolean foundNewer = false;
        latestDownloadedMainDescriptor = descriptor;
        for (VersionInfo version : descriptor.versions) {
            String path = version.name;
            if (path == null) {
                Debug.error("DESCRIPTORS", "No path specified for a descriptor version.");
                // An entry without a path is skipped entirely, since the path is the key for the
                // stored version.
                continue;
            }
            if (!VERSIONED_DESCRIPTORS.contains(path)) {
                Debug.error("DESCRIPTORS", "Descriptor '" + path + "' is not known as a managed descriptor.");
            }

            VersionInfo localVersion = getDescriptorVersion(path, "LOCAL");
            if (localVersion != null && VersionInfo.isNewer(version, localVersion)) {
                foundNewer = true;
            }
            setDescriptorVersion(path, "REMOTE", version);
        }
        return foundNewer;
    }

    @Override
    public void downloadDescriptorNewVersion(Class<? extends DataDescriptor> schema, String path, String remotePath, VersionInfo currentVersions, Consumer<DataDescriptor> downloadHandler, Runnable failureHandler) {
        // Any exception from the download or from either handler is caught on this thread, logged,
        // and reported through failureHandler.
        new Thread(() -> {
            try {
                downloadDescriptorSync(schema, path, remotePath, currentVersions, downloadHandler, failureHandler);
            } catch (Exception e) {
                Debug.error("DESCRIPTORS", "Failed to download descriptor " + path);
                if (failureHandler != null) {
                    failureHandler.run();
                }
            }
        }).start();
    }

    @Override
    public void downloadDescriptorNewVersionIfNeeded(Class<? extends DataDescriptor> schema, String path, String remotePath, Consumer<DataDescriptor> downloadHandler, Runnable failureHandler) {
        // LOCAL is passed as currentVersions, so the download is discarded again unless it is
        // newer than LOCAL. When no download starts, neither handler is called.
        VersionInfo localVersion = getDescriptorVersion(path, "LOCAL");
        VersionInfo remoteVersion = getDescriptorVersion(path, "REMOTE");
        if (VersionInfo.isNewer(remoteVersion, localVersion)) {
            downloadDescriptorNewVersion(schema, path, remotePath, localVersion, downloadHandler, failureHandler);
        }
    }

    @Override
    public void downloadDescriptorSyncIfNeeded(Class<? extends DataDescriptor> schema, String path, String remotePath, Consumer<DataDescriptor> downloadHandler, Runnable failureHandler) throws IOException {
        VersionInfo localVersion = getDescriptorVersion(path, "LOCAL");
        VersionInfo remoteVersion = getDescriptorVersion(path, "REMOTE");
        if (VersionInfo.isNewer(remoteVersion, localVersion)) {
            downloadDescriptorSync(schema, path, remotePath, localVersion, downloadHandler, failureHandler);
        }
    }

    @Override
    public void downloadDescriptorSync(Class<? extends DataDescriptor> schema, String path, String remotePath, VersionInfo currentVersions, Consumer<DataDescriptor> downloadHandler, Runnable failureHandler) throws IOException {
        FileSystemManager fileSystem = FileSystemManager.getInstance();
        File originalFile = fileSystem.resolveDataFile(path);
        // Null only when no "_New" path could be derived; the failure handler runs and nothing is
        // downloaded.
        File targetFile = prepareDescriptorTargetFile(path);
        if (targetFile == null) {
            if (failureHandler != null) {
                failureHandler.run();
            }
            return;
        }
        Debug.info("DESCRIPTORS", "Downloading descriptor to " + targetFile);

        // A body that cannot be parsed yields null, while an IOException from the transfer
        // propagates to the caller.
        DataDescriptor descriptor = downloadDescriptorFile(schema, targetFile, remotePath);
        if (descriptor == null) {
            if (failureHandler != null) {
                failureHandler.run();
            }
            return;
        }
        Debug.info("DESCRIPTORS", "Downloaded version of " + path + " " + descriptor.creationDateFormatted + " while existing version is " + currentVersions + " file " + targetFile);
        // Null skips the comparison, as for the versions index. Otherwise a download that is not
        // strictly newer is left in the "_New" file and reported as a failure.
        if (currentVersions != null) {
            VersionInfo downloadedVersion = VersionInfo.deriveVersionInfo(descriptor);
            if (!VersionInfo.isNewer(downloadedVersion, currentVersions)) {
                Debug.info("DESCRIPTORS", "Downloaded version of " + path + " is not newer than the current one, so it was not replaced.");
                if (failureHandler != null) {
                    failureHandler.run();
                }
                return;
            }
        }

        // A main file that existed is deleted and the download renamed into its place. If either
        // step fails, the download stays under "_New" and initializeDescriptor renames it into
        // place on the next run.
        if (originalFile != null) {
            // If deleting the old file fails, the download stays under "_New" and
            // initializeDescriptor only looks at it when the main file cannot be read.
            if (originalFile.exists()) {
                Debug.info("DESCRIPTORS", "Deleting previous descriptor file " + originalFile);
                if (!originalFile.delete()) {
                    Debug.error("DESCRIPTORS", "Failed to delete original file " + originalFile);
                } else {
                    Debug.info("DESCRIPTORS", "Previous descriptor " + originalFile + " deleted successfully");
                    targetFile.renameTo(originalFile);
                }
            }
            else {
                Debug.info("DESCRIPTORS", "No previous version of descriptor " + path + " so simply renaming " + targetFile + " to " + originalFile);
                boolean result = targetFile.renameTo(originalFile);
                if (result) {
                    Debug.info("DESCRIPTORS", "Successfully renamed " + targetFile + " to " + originalFile);
                }
                else {
                    Debug.error("DESCRIPTORS", "Failed to rename new file " + targetFile + " to " + originalFile);
                }
            }
        }
        TimingUtils.delay(50);
        // LOCAL is updated even when deleting or renaming failed, so the record can describe a
        // file still sitting under "_New".
        setDescriptorVersion(path, "LOCAL", descriptor);

        if (downloadHandler != null) {
            downloadHandler.accept(descriptor);
        }
    }

    /**
     * Deletes a stale "_New" file so that a new download starts from an empty target. A failed
     * delete is only logged and the same file is returned.
     */
    private File prepareDescriptorTargetFile(String path) {
        FileSystemManager fileSystem = FileSystemManager.getInstance();
        File originalFile = fileSystem.resolveDataFile(path);
        File newVersionFile = FileUtils.getSimilarFileWithSuffix(originalFile, "_New");
        if (newVersionFile == null) {
            Debug.error("DESCRIPTORS", "Unexpected error: failed getting new version file for " + originalFile);
            return null;
        }
        else if (newVersionFile.exists()) {
            if (!newVersionFile.delete()) {
                Debug.error("DESCRIPTORS", "While updating " + path + " failed to delete " + newVersionFile);
            }
        }
        return newVersionFile;
    }

    private <T> T downloadDescriptorFile(Class<T> schema, File tempFile, String remotePath) throws IOException {
        // The config property overrides the built-in base URL. remotePath is appended directly, so
        // a base URL needs its trailing slash.
        Object baseUrl = getConfigProperty("descriptorsBaseUrl");
        URL downloadURL = new URL((baseUrl != null ? baseUrl : "https://cdn.example/descriptors/") + remotePath);
        Debug.info("DESCRIPTORS", "Downloading descriptor from " + downloadURL);
        DownloadUtils.downloadFile(downloadURL, tempFile);
        // The unchecked cast relies on FileUtils.readJsonOrNull producing an instance of schema or
        // null.
        T descriptor = (T) FileUtils.readJsonOrNull(tempFile, schema);
        if (descriptor == null) {
            Debug.error("DESCRIPTORS", "Failed to read/resolve downloaded descriptor.");
        }
        return descriptor;
    }

    @Override
    public void dumpState(PrintWriter out) {
        dumpVersions(out, true);
        out.println();
        dumpVersions(out, false);
    }

    private void dumpVersions(PrintWriter out, boolean shortVersion) {
        List<String> keys = getVersionedDescriptorKeys();
        String[] headings = new String[] { "Name", "Local", "Used", "Remote" };
        String[] types = new String[] { "LOCAL", "USED", "REMOTE" };
        DumpingUtils.printTable(out, headings, keys, key -> {
            // Column 0 holds the path, so type i fills column i + 1. A "?" stays wherever there is
            // no version or it has no creation date. For example, a date text with a space keeps
            // only the part before the first space in the short table.
            String[] values = new String[] {key, "?", "?", "?"};
            for (int i = 0; i < types.length; i++) {
                String type = types[i];
                VersionInfo version = getDescriptorVersion(key, type);
                if (version != null) {
                    String dateText = version.creationDateFormatted;
                    if (dateText != null) {
                        if (shortVersion) {
                            dateText = dateText.split(" ")[0];
                        }
                        values[i + 1] = dateText;
                    }
                }
            }
            return values;
        });
    }
}
