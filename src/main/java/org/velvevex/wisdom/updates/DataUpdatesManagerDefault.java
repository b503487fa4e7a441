/*
 * Default facility that turns user actions into DataUpdate objects and routes each by its type
 * string to a registered handler. When the handler accepts an update, it is stamped with the next
 * sequential id and the current time and appended to the DataUpdatesStore. Packed updates and
 * uncommitted updates read back from storage go through the same routing, but the packed path
 * assigns no id and appends nothing. The lastUpdateId counter ties these paths together: reset
 * sets it to zero and recoverFromSnapshot sets it to the given id. Recordings, snapshots and file
 * deletion are passed straight to the store.
 */
package org.velvevex.wisdom.updates;

import android.content.Context;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.velvevex.wisdom.data.adaptive.AdaptiveStateDao;
import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.rewards.Reward;
import org.velvevex.wisdom.server.updates.DataUpdatePacked;
import org.velvevex.wisdom.updates.concrete.AdaptiveRangeHandler;
import org.velvevex.wisdom.updates.concrete.AdaptiveRangeUpdate;
import org.velvevex.wisdom.updates.concrete.AvatarChangeUpdate;
import org.velvevex.wisdom.updates.concrete.AvatarChangedHandler;
import org.velvevex.wisdom.updates.concrete.InstanceAssignmentHandler;
import org.velvevex.wisdom.updates.concrete.InstanceAssignmentUpdate;
import org.velvevex.wisdom.updates.concrete.InstanceCreationHandler;
import org.velvevex.wisdom.updates.concrete.InstanceCreationUpdate;
import org.velvevex.wisdom.updates.concrete.InstanceStateHandler;
import org.velvevex.wisdom.updates.concrete.InstanceStateUpdate;
import org.velvevex.wisdom.updates.concrete.RewardsHandler;
import org.velvevex.wisdom.updates.concrete.RewardsUpdate;
import org.velvevex.wisdom.utils.Debug;
import org.json.JSONObject;

public class DataUpdatesManagerDefault extends WisdomFacility implements DataUpdatesManager {

    private final DataUpdatesStore store;
    private final DataUpdateUnpacker unpacker;
    /**
     * A type with no entry here is rejected by doApplyUpdate, so a new update type needs an entry
     * here as well as one in DataUpdateTypes for packed input.
     */
    private final Map<String, DataUpdateHandler> handlerByType;
    private final Set<String> deprecatedUpdates;

    /**
     * Id of the last update numbered by this manager; it is incremented before each append, so
     * numbering starts at 1 after a reset.
     */
    private int lastUpdateId;

    public DataUpdatesManagerDefault(Context context) {
        super(DataUpdatesManager.FACILITY_NAME, context);
        this.store = new DataUpdatesStore();
        this.unpacker = new DataUpdateUnpacker();
        handlerByType = new HashMap<>();
        deprecatedUpdates = new HashSet<>();
        registerHandlers();
        lastUpdateId = 0;
    }

    private void registerHandlers() {
        // There's a map technically between data update types and handlers, one handler might handle multiple update types
        handlerByType.put(DataUpdateType.INSTANCE_CREATED, new InstanceCreationHandler());
        handlerByType.put(DataUpdateType.INSTANCE_ASSIGNMENT, new InstanceAssignmentHandler());
        // These keys are the same ten strings DataUpdateTypes maps to classes, so every type the
        // unpacker can build has a handler; each of the five state types gets its own
        // InstanceStateHandler instance.
        handlerByType.put(DataUpdateType.EPISODE_STARTED, new InstanceStateHandler());
        handlerByType.put(DataUpdateType.EPISODE_COMPLETED, new InstanceStateHandler());
        handlerByType.put(DataUpdateType.EPISODE_ABORTED, new InstanceStateHandler());
        handlerByType.put(DataUpdateType.EPISODE_FAILURE, new InstanceStateHandler());
        handlerByType.put(DataUpdateType.INSTANCE_STATE_UPDATE, new InstanceStateHandler());

        handlerByType.put(DataUpdateType.ADAPTIVE_RANGE_UPDATE, new AdaptiveRangeHandler());
        handlerByType.put(DataUpdateType.AVATAR_CHANGE, new AvatarChangedHandler());
        handlerByType.put(DataUpdateType.REWARDS, new RewardsHandler());

        // Checked before handler lookup, so these names are dropped even if a handler were
        // registered for them.
        deprecatedUpdates.add("Maintenance");
        deprecatedUpdates.add("Login");
        deprecatedUpdates.add("Logout");
    }

    /**
     * Check if automatic snapshots are currently active.
     *
     * @return true if the automatic snapshot trigger is running
     */
    public boolean isAutoSnapshotsActive() {
        return store.isAutoSnapshotsActive();
    }

    /**
     * Starts the automatic snapshot trigger.
     */
    public void startAutoSnapshots() {
        store.startAutoSnapshots();
    }

    /**
     * Stops the automatic snapshot trigger.
     */
    synchronized public void stopAutoSnapshots() {
        store.stopAutoSnapshots();
    }


    @Override
    public void applyUpdate(DataUpdate dataUpdate) {

        // The handler runs first; an update that is declined, deprecated or of an unknown type
        // returns here without consuming an id or being stored.
        if (!doApplyUpdate(dataUpdate)) {
            return;
        }

        // Stamped only after handling, so the handler sees the previous clientId and
        // clientTimestamp. Example: with lastUpdateId at 4, an accepted update gets clientId 5 and
        // is appended under id 5.
        dataUpdate.clientId = ++lastUpdateId;
        dataUpdate.clientTimestamp = System.currentTimeMillis();

        // The final true is where this path differs from recoverUpdate, which passes false.
        store.appendUpdate(lastUpdateId, dataUpdate,true);
    }

    /**
     * Returns false for deprecated types and types without a handler, and otherwise the handler's
     * result; it never touches lastUpdateId, so callers decide whether to number and store the
     * update.
     */
    private boolean doApplyUpdate(DataUpdate dataUpdate) {

        String dataUpdateType = dataUpdate.type;
        if (deprecatedUpdates.contains(dataUpdateType)) {
            return false;
        }

        DataUpdateHandler dataUpdateHandler = handlerByType.get(dataUpdate.type);
        if (dataUpdateHandler == null) {
            return false;
        }

        return dataUpdateHandler.handleUpdate(dataUpdate);
    }

    @Override
    public void applyPackedUpdate(DataUpdatePacked packedUpdate) {

        // A null entry, for example inside the array given to applyPackedUpdates, is logged and
        // skipped.
        if (packedUpdate == null) {
            Debug.warn("LOGIN", "Requested to apply a null packed update");
            return;
        }

        String updateType = packedUpdate.updateType;
        DataUpdate dataUpdate = unpacker.unpack(packedUpdate);

        if (dataUpdate == null) {
            Debug.warnOnce("LOGIN", "FailedUnpacking-" + updateType, "Failed to unpack update of type '" + packedUpdate.updateType + "', when recovering user state, this can be a deprecated update type, skipping the update");
            return;
        }

        // The handler's result is ignored and no id is assigned, so lastUpdateId and the store
        // stay as they were.
        doApplyUpdate(dataUpdate);
    }

    @Override
    public void applyPackedUpdates(DataUpdatePacked[] packedUpdates) {
        // This is just applying the packed updates one by one
        for (DataUpdatePacked packedUpdate : packedUpdates) {
            // Entries are applied in array order; one that is null or fails to unpack is logged
            // and skipped without stopping the loop.
            applyPackedUpdate(packedUpdate);
        }
    }


    @Override
    public void recoverUncommittedUpdates(String username) {
        // Any exception, from reading or from a handler, ends the loop; updates already applied
        // stay applied and the remaining ones are skipped.
        try {
            // These updates were from recovery, no need to persist them again
            for (DataUpdate dataUpdate : store.readUncommittedUpdates(username)) {
                recoverUpdate(dataUpdate);
            }
        } catch (Exception e) {
            Debug.error("LOGIN", "Failed to apply updates");
            return;
        }
    }

    private void recoverUpdate(DataUpdate dataUpdate) {
        if (!doApplyUpdate(dataUpdate)) {
            return;
        }

        // Numbering continues from the current counter while the clientId and clientTimestamp read
        // from storage are kept. Example: after recoverFromSnapshot(user, 10), three recovered
        // updates are appended under ids 11, 12 and 13.
        store.appendUpdate(++lastUpdateId, dataUpdate,false);
    }


    @Override
    public String createInstance(String slug) {
        InstanceCreationUpdate instanceCreationUpdate = new InstanceCreationUpdate();
        instanceCreationUpdate.slug = slug;
        applyUpdate(instanceCreationUpdate);
        // The id is read back after applyUpdate, so it is whatever the handler or the update
        // filled in; if the update is declined, the field is returned as it stands.
        return instanceCreationUpdate.instanceId;
    }

    @Override
    public String assignInstanceToNextAnchor(String mapId, String instanceId) {
        InstanceAssignmentUpdate instanceAssignmentUpdate = new InstanceAssignmentUpdate();
        instanceAssignmentUpdate.mapId = mapId;
        instanceAssignmentUpdate.instanceId = instanceId;
        applyUpdate(instanceAssignmentUpdate);
        // The anchor id is likewise only known after the handler has run.
        return instanceAssignmentUpdate.anchorId;
    }

    @Override
    public void updateEpisodeInstanceState(String instanceId, EpisodeInstanceState state) {
        applyUpdate(InstanceStateUpdate.createForInstance(DataUpdateType.INSTANCE_STATE_UPDATE, instanceId, state));
    }

    @Override
    public void updateEpisodeStarted(String instanceId, String mapId, String anchorId) {
        // A started episode is recorded with state VIEWED, the same state updateEpisodeAborted
        // uses.
        applyUpdate(InstanceStateUpdate.createForInstanceInMap(DataUpdateType.EPISODE_STARTED, instanceId, mapId, anchorId, EpisodeInstanceState.VIEWED));
    }

    @Override
    public void updateEpisodeFailure(String slug) {

        // Without a slug there is nothing to record
        if (slug == null) {
            return;
        }

        applyUpdate(InstanceStateUpdate.createForSlug(DataUpdateType.EPISODE_FAILURE, slug));
    }

    @Override
    public void updateEpisodeCompleted(String instanceId, String mapId, String anchorId, int stars, float durationSeconds, int submissionCount) {
        InstanceStateUpdate instanceStateUpdate = InstanceStateUpdate.createForInstanceInMap(DataUpdateType.EPISODE_COMPLETED, instanceId, mapId, anchorId, EpisodeInstanceState.COMPLETED);
        instanceStateUpdate.setStars(stars);
        // The cast truncates toward zero, so 12.9 seconds is stored as 12; all three values are
        // set before applyUpdate so the handler sees them.
        instanceStateUpdate.setDuration((int)durationSeconds);
        instanceStateUpdate.setSubmissions(submissionCount);
        applyUpdate(instanceStateUpdate);
    }

    @Override
    public void updateEpisodeAborted(String instanceId, String mapId, String anchorId, int durationSeconds, int submissionCount) {
        InstanceStateUpdate instanceStateUpdate = InstanceStateUpdate.createForInstanceInMap(DataUpdateType.EPISODE_ABORTED, instanceId, mapId, anchorId, EpisodeInstanceState.VIEWED);
        instanceStateUpdate.setDuration(durationSeconds);
        instanceStateUpdate.setSubmissions(submissionCount);
        applyUpdate(instanceStateUpdate);
    }

    @Override
    public void updateAvatarChanged(Map<String, String> selectedSlugByCategorySlug) {
        AvatarChangeUpdate avatarChangeUpdate = new AvatarChangeUpdate();
        avatarChangeUpdate.addSelections(selectedSlugByCategorySlug);
        applyUpdate(avatarChangeUpdate);
    }

    @Override
    public void updateReceivedRewards(List<Reward> rewards) {

        // Null or empty lists produce no update and consume no id.
        if (rewards == null || rewards.isEmpty()) {
            return;
        }

        applyUpdate(new RewardsUpdate(rewards));
    }

    @Override
    public void updateAdaptiveRange(int levelIndex, int advancedInARow, int retreatedInARow) {
        applyUpdate(new AdaptiveRangeUpdate(levelIndex, advancedInARow, retreatedInARow));
    }

    // Resets only the advanced counter, retains the retreat counter
    @Override
    public void updateAdaptiveResetAdvances() {
        // The current adaptive state is read so that the fields not being reset are written back
        // unchanged.
        AdaptiveStateDao dao  = AdaptiveStateDao.getInstance();
        int levelIndex = dao.getLevelIndex();
        int advancedInARow = dao.getAdvancedInARow();
        int retreatedInARow = dao.getRetreatedInARow();
        // Nothing is recorded when the counter is already 0. Example: level 3, advanced 2,
        // retreated 1 yields an update of (3, 0, 1).
        if (advancedInARow > 0) {
            updateAdaptiveRange(levelIndex, 0, retreatedInARow);
        }
    }

    // Resets only the retreat counter, retains the advanced counter
    @Override
    public void updateAdaptiveResetRetreats() {
        AdaptiveStateDao dao  = AdaptiveStateDao.getInstance();
        int levelIndex = dao.getLevelIndex();
        int advancedInARow = dao.getAdvancedInARow();
        int retreatedInARow = dao.getRetreatedInARow();
        // Example: level 3, advanced 0, retreated 4 yields (3, 0, 0); with retreated at 0 no
        // update is made.
        if (retreatedInARow > 0) {
            updateAdaptiveRange(levelIndex, advancedInARow, 0);
        }
    }

    @Override
    public void handleEpisodeRecording(String slug,
                                       String instanceId, String mapId, String anchorId,
                                       JSONObject recordingScript, EpisodeExecutionData executionData) {
        // Spawn new thread to avoid blocking the main execution
        new Thread(() -> {
            // Each call starts its own thread, so this method returns before the recording is
            // saved, several saves can overlap, and an exception in the save never reaches the
            // caller.
            store.saveEpisodeRecording(slug, instanceId, mapId, anchorId,recordingScript, executionData);
        }).start();
    }

    @Override
    public String readEpisodeRecordingContent(String username, String filename) {
        return store.readEpisodeRecordingContent(username, filename);
    }

    @Override
    public boolean deleteEpisodeRecording(String username, String filename) {
        return store.deleteEpisodeRecording(username, filename);
    }

    @Override
    public String[] listEpisodeRecordings(String username) {
        return store.listEpisodeRecordings(username);
    }

    @Override
    public int getRecordingCount(String username) {
        return store.getRecordingCount(username);
    }

    @Override
    public void deleteAllUpdateFilesForCurrentUser() {
        store.deleteAllUpdateFilesForCurrentUser();
    }

    @Override
    public void deleteAllUpdateFiles(String username) {
        store.deleteAllUpdateFiles(username);
    }

    @Override
    public void reset() {
        // The store is reset first; afterwards the next applied update gets id 1.
        store.reset();
        lastUpdateId = 0;
    }

    @Override
    public void recoverFromSnapshot(String username, int forUpdateId) {
        store.recoverFromSnapshot(username, forUpdateId);
        // Example: recoverFromSnapshot(user, 42) makes the next applied or recovered update id 43;
        // the counter moves only after the store call returns.
        lastUpdateId = forUpdateId;
    }

    @Override
    public String readSnapshotAsString(String username, int updateId) {
        return store.readSnapshotAsString(username, updateId);
    }

    @Override
    public int resolveUserLastCommittedUpdateIdFromSnapshots(String username) {
        return store.resolveUserLastCommittedUpdateIdFromSnapshots(username);
    }

    @Override
    public void deleteAllSnapshotFilesForCurrentUser() {
        store.deleteAllSnapshotFilesForCurrentUser();
    }

    @Override
    public void deleteAllSnapshotFiles(String username) {
        store.deleteAllSnapshotFiles(username);
    }

    @Override
    public void triggerSnapshot() {
        store.triggerSnapshot();
    }

    @Override
    public void takeSnapshot(Consumer<Boolean> callback) {
        // The callback receives the result of taking the snapshot
        store.takeSnapshot(callback);
    }

    @Override
    public boolean takeSnapshotLocally(int lastUpdateId) {
        // The parameter shadows the field, so the caller's id is passed on and the manager's
        // counter is neither read nor changed.
        return store.takeSnapshotLocally(lastUpdateId);
    }
}
