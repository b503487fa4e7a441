/*
 * Keeps a user's data changes until the server has them, and can restore that user's state from
 * disk. appendUpdate queues each change in memory and can also write it to a file. takeSnapshot
 * works in two phases. Under the lock it copies the queue and captures the state of every dynamic
 * DAO. It then sends the copied changes to the server. Once the server answers, completeSnapshot
 * drops those changes from memory, writes the captured state under the id the server returned, and
 * deletes their files. A main-thread timer can call takeSnapshot at a fixed interval, and the
 * snapshotInProgress flag lets only one commit run at a time.
 */
package org.velvevex.wisdom.updates;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.velvevex.wisdom.data.DynamicDao;
import org.velvevex.wisdom.data.WisdomPaths;
import org.velvevex.wisdom.data.adaptive.AdaptiveStateDao;
import org.velvevex.wisdom.data.avatar.AvatarDao;
import org.velvevex.wisdom.data.instance.EpisodeInstanceDao;
import org.velvevex.wisdom.data.maps.MapDao;
import org.velvevex.wisdom.data.progress.EpisodeProgressDao;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.server.ServerApiManager;
import org.velvevex.wisdom.server.updates.DataUpdatePacked;
import org.velvevex.wisdom.server.updates.StoreUpdatesRequest;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.FileUtils;
import org.velvevex.wisdom.utils.TimingUtils;
import org.json.JSONObject;

/**
 * Local storage of DataUpdatesManagerDefault, under users/user_<username>/ in the app's files:
 * uncommitted updates (updates/update_<id>.json), snapshots (snapshots/snapshot_<lastUpdateId>.json)
 * and episode recordings (recordings/). Updates appended since the last commit are kept in memory
 * until a snapshot commits them to the server.
 */
public class DataUpdatesStore {

    /**
     * Time between automatic snapshot attempts; the first one starts one interval after
     * startAutoSnapshots.
     */
    private static final long AUTO_SNAPSHOT_INTERVAL = TimingUtils.MINUTE;
    /**
     * Recording files are named recording_<slug>_<millis>.json.
     */
    private static final String RECORDING_PREFIX = "recording_";
    /**
     * Shared by update, snapshot and recording files, and used to filter folder listings so other
     * files are ignored.
     */
    private static final String JSON_EXTENSION = ".json";

    /**
     * Serializes updates and snapshot state; reading updates back needs updatesGson instead.
     */
    private final Gson gson = new Gson();
    /**
     * Reads stored updates into the subclass named by their type field.
     */
    private final Gson updatesGson = new GsonBuilder()
            .registerTypeAdapter(DataUpdate.class, new DataUpdateDeserializer())
            .create();

    /**
     * Posted to the main looper, so autoSnapshotTick, and so each automatic takeSnapshot, starts
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable instance, so removeCallbacks in stopAutoSnapshots can find and cancel the
     * posted task.
     */
    private final Runnable autoSnapshotTask = this::autoSnapshotTick;
    /**
     * Guarded by this object's monitor, as are the other mutable fields.
     */
    private boolean autoSnapshotsActive;

    /**
     * Updates of the current user not yet committed to the server, in the order they were applied.
     */
    private final List<DataUpdate> uncommittedUpdates = new ArrayList<>();
    /**
     * Set when a commit request is sent. It is cleared on a server answer, on a server error, or
     * on an exception after the start. While it is set, takeSnapshot reports false at once.
     */
    private boolean snapshotInProgress;

    public DataUpdatesStore() {
    }

    // Auto snapshots
    //=========================================================================

    public synchronized boolean isAutoSnapshotsActive() {
        return autoSnapshotsActive;
    }

    public synchronized void startAutoSnapshots() {
        // Without this check a second call would post a second chain of ticks.
        if (autoSnapshotsActive) {
            return;
        }
        autoSnapshotsActive = true;
        handler.postDelayed(autoSnapshotTask, AUTO_SNAPSHOT_INTERVAL);
    }

    public synchronized void stopAutoSnapshots() {
        // Clearing the flag also stops a tick that was already dequeued before removeCallbacks
        // ran.
        autoSnapshotsActive = false;
        handler.removeCallbacks(autoSnapshotTask);
    }

    private void autoSnapshotTick() {
        // The flag check and the re-posting share the lock, so a tick cannot re-post after a stop
        // has cleared the flag.
        synchronized (this) {
            if (!autoSnapshotsActive) {
                return;
            }
            // The next tick is queued before this snapshot runs, so the chain continues however
            // the snapshot ends.
            handler.postDelayed(autoSnapshotTask, AUTO_SNAPSHOT_INTERVAL);
        }
        // Called outside the synchronized block so the lock is not held while the request is built
        // and sent.
        triggerSnapshot();
    }

    // Updates
    //=========================================================================

    /**
     * Keeps the update as uncommitted. When persist is set it is also written to
     * update_<id>.json of the current user.
     */
    public synchronized void appendUpdate(int id, DataUpdate dataUpdate, boolean persist) {
        // The update is added before the persist and user checks, so it stays queued for the next
        // commit even when the file write is skipped or fails.
        uncommittedUpdates.add(dataUpdate);
        if (!persist) {
            return;
        }

        String username = UserManager.getInstance().getCurrentUsername();
        if (username == null) {
            Debug.error("UPDATES", "Cannot persist update " + id + ", there is no current user");
            return;
        }
        try {
            // The file name comes from the id argument, not from a field of the update.
            File file = new File(getUpdatesFolder(username), updateFileName(id));
            FileUtils.writeJson(file, dataUpdate);
        } catch (Exception e) {
            // A failed write is only logged; the update is still committed with the next snapshot
            // but has no file until then.
            Debug.error("UPDATES", "Failed to persist update " + id + " of user " + username, e);
        }
    }

    /**
     * Returns the stored uncommitted updates of the user ordered by id. Updates of unknown types
     * are skipped; an unreadable file throws.
     */
    public List<DataUpdate> readUncommittedUpdates(String username) {
        File folder = getUpdatesFolder(username);
        // The ids come from the numbers in the file names. They are sorted numerically, so files
        // 10, 2 and 3 are read in the order 2, 3, 10.
        int[] ids = FileUtils.extractIntegerSuffixes(folder, JSON_EXTENSION, WisdomPaths.UNCOMMITTED_UPDATE_PREFIX);
        Arrays.sort(ids);

        List<DataUpdate> updates = new ArrayList<>();
        for (int id : ids) {
            // A read error throws out of the method, so no updates are returned at all.
            String text = FileUtils.readText(new File(folder, updateFileName(id)));
            DataUpdate dataUpdate = updatesGson.fromJson(text, DataUpdate.class);
            // A null result means the type was not recognised; the remaining files are still read.
            if (dataUpdate == null) {
                Debug.warn("UPDATES", "Skipping stored update " + id + " of user " + username + ", unknown type");
                continue;
            }
            updates.add(dataUpdate);
        }
        return updates;
    }

    public void deleteAllUpdateFilesForCurrentUser() {
        String username = UserManager.getInstance().getCurrentUsername();
        // Without a current user nothing is deleted; the call is only logged.
        if (username == null) {
            Debug.error("UPDATES", "Requested to delete update files of the current user, but there is no current user");
            return;
        }
        deleteAllUpdateFiles(username);
    }

    public void deleteAllUpdateFiles(String username) {
        // The in-memory updates of the current user go together with their files.
        if (username.equals(UserManager.getInstance().getCurrentUsername())) {
            // Only the list clearing needs the lock; the files are deleted outside it.
            synchronized (this) {
                uncommittedUpdates.clear();
            }
        }
        File folder = getUpdatesFolder(username);
        // Only files with the update prefix and the .json extension are removed; each failure is
        // logged and the rest are still tried.
        deleteFiles(FileUtils.listFilesByExtensionAndPrefix(folder, JSON_EXTENSION, WisdomPaths.UNCOMMITTED_UPDATE_PREFIX));
    }

    public synchronized void reset() {
        // Clears memory only; update files stay on disk and readUncommittedUpdates still returns
        // them.
        uncommittedUpdates.clear();
    }

    // Snapshots
    //=========================================================================

    /**
     * Restores every dynamic DAO from snapshot_<lastUpdateId>.json of the user. Throws when the
     * snapshot cannot be read or applied.
     */
    public void recoverFromSnapshot(String username, int lastUpdateId) {
        File file = getSnapshotFile(username, lastUpdateId);
        UserDataSnapshot snapshot = FileUtils.readJsonOrNull(file, UserDataSnapshot.class);
        // A missing or unreadable file throws before any DAO is changed.
        if (snapshot == null) {
            throw new RuntimeException("Failed to read snapshot " + lastUpdateId + " of user " + username);
        }
        // DAOs are restored in getDynamicDaos order. If one throws, the DAOs before it are already
        // restored.
        for (DynamicDao dao : getDynamicDaos()) {
            dao.recoverFromSnapshot(snapshot);
        }
    }

    public String readSnapshotAsString(String username, int lastUpdateId) {
        // Returns the raw JSON text as written by completeSnapshot or takeSnapshotLocally.
        return FileUtils.readTextOrNull(getSnapshotFile(username, lastUpdateId));
    }

    /**
     * Returns the highest id among the user's snapshot files, or -1 when there are none.
     */
    public int resolveUserLastCommittedUpdateIdFromSnapshots(String username) {
        File folder = getSnapshotsFolder(username);
        // The number in the file name decides this, not the lastUpdateId field inside the file.
        return FileUtils.findMaximalIntegerSuffix(folder, JSON_EXTENSION, WisdomPaths.SNAPSHOT_PREFIX);
    }

    public void deleteAllSnapshotFilesForCurrentUser() {
        String username = UserManager.getInstance().getCurrentUsername();
        if (username == null) {
            Debug.error("UPDATES", "Requested to delete snapshot files of the current user, but there is no current user");
            return;
        }
        deleteAllSnapshotFiles(username);
    }

    public void deleteAllSnapshotFiles(String username) {
        File folder = getSnapshotsFolder(username);
        // Only files with the snapshot prefix and the .json extension are removed.
        deleteFiles(FileUtils.listFilesByExtensionAndPrefix(folder, JSON_EXTENSION, WisdomPaths.SNAPSHOT_PREFIX));
    }

    public void triggerSnapshot() {
        // The result is only logged; the automatic tick uses this.
        takeSnapshot((success) -> Debug.info("UPDATES", success ? "Snapshot taken" : "Failed to take snapshot"));
    }

    /**
     * Commits the uncommitted updates of the current user to the server, then writes the state
     * they lead to as snapshot_<lastUpdateId>.json, with the id the server returns, and deletes
     * their update files. The callback is called exactly once, with true when there was nothing to
     * commit or when the commit and the snapshot succeeded.
     */
    public void takeSnapshot(Consumer<Boolean> callback) {
        // Keeps the caller's callback to one call, even if both a server callback and the catch
        // block below try to report.
        AtomicBoolean called = new AtomicBoolean(false);
        Consumer<Boolean> callOnce = (success) -> {
            if (called.compareAndSet(false, true)) {
                callback.accept(success);
            }
        };

        // Records whether this call set snapshotInProgress, so the catch block clears the flag
        // only when this call set it.
        boolean started = false;
        try {
            UserManager userManager = UserManager.getInstance();
            String username = userManager.getCurrentUsername();
            if (username == null) {
                Debug.error("UPDATES", "Requested to take a snapshot, but there is no current user");
                callOnce.accept(false);
                return;
            }

            List<DataUpdate> updates;
            JsonObject snapshot;
            synchronized (this) {
                // The check and the set happen under one lock, so two concurrent callers cannot
                // both start a commit.
                if (snapshotInProgress) {
                    Debug.warn("UPDATES", "Requested to take a snapshot while another one is in progress");
                    callOnce.accept(false);
                    return;
                }
                if (uncommittedUpdates.isEmpty()) {
                    // With nothing queued, no request is made and no snapshot file is written.
                    callOnce.accept(true);
                    return;
                }
                // A copy, so updates appended during the request are left out and stay queued
                // afterwards.
                updates = new ArrayList<>(uncommittedUpdates);
                // The state is captured together with the updates it includes.
                snapshot = gson.toJsonTree(createSnapshot(0)).getAsJsonObject();
                snapshotInProgress = true;
                started = true;
            }

            // Each update is sent as its type plus its full JSON, in the order it was applied.
            DataUpdatePacked[] packedUpdates = new DataUpdatePacked[updates.size()];
            for (int i = 0; i < packedUpdates.length; i++) {
                DataUpdate dataUpdate = updates.get(i);
                DataUpdatePacked packed = new DataUpdatePacked();
                packed.updateType = dataUpdate.type;
                packed.data = gson.toJson(dataUpdate);
                packedUpdates[i] = packed;
            }

            // The user id and token are read after the lock is released.
            StoreUpdatesRequest request = new StoreUpdatesRequest(
                    userManager.getCurrentUserId(), userManager.getCurrentUserToken(), packedUpdates);

            // On success, completeSnapshot's result becomes the callback's result.
            ServerApiManager.getInstance().storeUpdates(request,
                    (response) -> callOnce.accept(
                            completeSnapshot(username, updates, snapshot, response.lastUpdateId)),
                    (error, message) -> {
                        Debug.error("UPDATES", "Failed to store updates: " + error + " " + message);
                        synchronized (this) {
                            // Cleared so a later snapshot can run; the updates stay queued and are
                            // sent again next time.
                            snapshotInProgress = false;
                        }
                        callOnce.accept(false);
                    });
        } catch (Exception e) {
            Debug.error("UPDATES", "Failed to take snapshot", e);
            // Cleared only if this call set the flag; an exception before that leaves another
            // call's flag alone.
            if (started) {
                synchronized (this) {
                    snapshotInProgress = false;
                }
            }
            callOnce.accept(false);
        }
    }

    private boolean completeSnapshot(String username, List<DataUpdate> committedUpdates,
                                     JsonObject snapshot, int lastUpdateId) {
        // Updates appended while the request ran are not in committedUpdates, so they stay queued.
        synchronized (this) {
            // The server holds these now, so they are not sent again.
            uncommittedUpdates.removeAll(committedUpdates);
            // Cleared before the file write, so a failed write returns false without blocking
            // later snapshots.
            snapshotInProgress = false;
        }
        try {
            // The server's id goes both into the file and into its name: id 57 gives
            // snapshot_57.json with lastUpdateId 57.
            snapshot.addProperty("lastUpdateId", lastUpdateId);
            FileUtils.writeJson(getSnapshotFile(username, lastUpdateId), snapshot);
        } catch (Exception e) {
            Debug.error("UPDATES", "Failed to write snapshot " + lastUpdateId + " of user " + username, e);
            return false;
        }
        // Update files are deleted only once the snapshot that includes them is written.
        File folder = getUpdatesFolder(username);
        for (DataUpdate dataUpdate : committedUpdates) {
            // Files are named by each update's clientId; a failed delete is ignored.
            new File(folder, updateFileName(dataUpdate.clientId)).delete();
        }
        return true;
    }

    /**
     * Writes the current state of the current user as snapshot_<lastUpdateId>.json, without
     * committing anything.
     */
    public boolean takeSnapshotLocally(int lastUpdateId) {
        // Takes no lock and no in-progress flag, and leaves the queued updates untouched.
        String username = UserManager.getInstance().getCurrentUsername();
        if (username == null) {
            Debug.error("UPDATES", "Requested to take a local snapshot, but there is no current user");
            return false;
        }
        try {
            FileUtils.writeJson(getSnapshotFile(username, lastUpdateId), createSnapshot(lastUpdateId));
            return true;
        } catch (Exception e) {
            Debug.error("UPDATES", "Failed to write snapshot " + lastUpdateId + " of user " + username, e);
            return false;
        }
    }

    private UserDataSnapshot createSnapshot(int lastUpdateId) {
        // Each DAO writes its part into this one object, in getDynamicDaos order.
        UserDataSnapshot snapshot = new UserDataSnapshot();
        snapshot.lastUpdateId = lastUpdateId;
        for (DynamicDao dao : getDynamicDaos()) {
            dao.updateSnapshot(snapshot);
        }
        return snapshot;
    }

    private DynamicDao[] getDynamicDaos() {
        // Capture and recovery both use this list, so a DAO added here is both saved and restored.
        return new DynamicDao[] {
                EpisodeInstanceDao.getInstance(),
                EpisodeProgressDao.getInstance(),
                AdaptiveStateDao.getInstance(),
                MapDao.getInstance(),
                AvatarDao.getInstance(),
        };
    }

    // Episode recordings
    //=========================================================================

    /**
     * Writes the recording of an episode played by the current user into its own file.
     */
    public void saveEpisodeRecording(String slug, String instanceId, String mapId, String anchorId,
                                     JSONObject recordingScript, EpisodeExecutionData executionData) {
        String username = UserManager.getInstance().getCurrentUsername();
        if (username == null) {
            Debug.error("UPDATES", "Cannot save recording of '" + slug + "', there is no current user");
            return;
        }
        try {
            // One value serves both the timestamp field and the file name, so the two match.
            long now = System.currentTimeMillis();
            JSONObject recording = new JSONObject();
            recording.put("username", username);
            recording.put("slug", slug);
            recording.put("instanceId", instanceId);
            recording.put("mapId", mapId);
            recording.put("anchorId", anchorId);
            recording.put("timestamp", now);
            // Without execution data the session, stars, score and play-time fields are left out
            // instead of written as null.
            if (executionData != null) {
                recording.put("episodeSessionId", executionData.getEpisodeSessionId());
                recording.put("stars", executionData.getStars());
                recording.put("score", executionData.getScore());
                recording.put("playTime", executionData.getPlayTime());
            }
            recording.put("script", recordingScript);

            String filename = RECORDING_PREFIX + slug + "_" + now + JSON_EXTENSION;
            // Each recording gets its own file in the user's recordings folder.
            FileUtils.writeText(new File(getRecordingsFolder(username), filename), recording.toString());
        } catch (Exception e) {
            // A failure is only logged; the caller is not told.
            Debug.error("UPDATES", "Failed to save recording of '" + slug + "'", e);
        }
    }

    public String readEpisodeRecordingContent(String username, String filename) {
        // The file name is used as given and resolved inside the user's recordings folder.
        return FileUtils.readTextOrNull(new File(getRecordingsFolder(username), filename));
    }

    public boolean deleteEpisodeRecording(String username, String filename) {
        // Returns false when the file is missing or cannot be deleted.
        return new File(getRecordingsFolder(username), filename).delete();
    }

    /**
     * Returns the file names of the user's recordings, or null when there is no such user.
     */
    public String[] listEpisodeRecordings(String username) {
        // A null user gives null rather than an empty array.
        if (username == null) {
            return null;
        }
        // Only names with the recording prefix and the .json extension are listed, in listing
        // order.
        List<File> files = FileUtils.listFilesByExtensionAndPrefix(getRecordingsFolder(username), JSON_EXTENSION, RECORDING_PREFIX);
        String[] names = new String[files.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = files.get(i).getName();
        }
        return names;
    }

    public int getRecordingCount(String username) {
        String[] recordings = listEpisodeRecordings(username);
        // A null user counts as zero recordings.
        return recordings == null ? 0 : recordings.length;
    }

    // Files
    //=========================================================================

    private static String updateFileName(int id) {
        // For id 12 this is the update prefix followed by 12.json.
        return WisdomPaths.UNCOMMITTED_UPDATE_PREFIX + id + JSON_EXTENSION;
    }

    private File getSnapshotFile(String username, int lastUpdateId) {
        return new File(getSnapshotsFolder(username), WisdomPaths.SNAPSHOT_PREFIX + lastUpdateId + JSON_EXTENSION);
    }

    private File getUpdatesFolder(String username) {
        // Every per-user folder is obtained through UserManager, each with its own subpath.
        return UserManager.getInstance().getOrCreateUserFolder(username, WisdomPaths.UNCOMMITTED_UPDATES_PATH);
    }

    private File getSnapshotsFolder(String username) {
        return UserManager.getInstance().getOrCreateUserFolder(username, WisdomPaths.SNAPSHOTS_PATH);
    }

    private File getRecordingsFolder(String username) {
        return UserManager.getInstance().getOrCreateUserFolder(username, WisdomPaths.RECORDINGS_PATH);
    }

    private void deleteFiles(List<File> files) {
        for (File file : files) {
            // A failed delete is logged and the remaining files are still tried.
            if (!file.delete()) {
                Debug.warn("UPDATES", "Failed to delete " + file);
            }
        }
    }
}
