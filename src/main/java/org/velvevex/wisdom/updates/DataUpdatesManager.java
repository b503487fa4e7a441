package org.velvevex.wisdom.updates;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.velvevex.wisdom.control.EpisodeExecutionData;
import org.velvevex.wisdom.data.progress.EpisodeInstanceState;
import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.facilities.rewards.Reward;
import org.velvevex.wisdom.server.updates.DataUpdatePacked;
import org.json.JSONObject;

/**
 * Facility that applies user actions as updates, numbers and persists them, and restores state
 * from snapshots plus the uncommitted updates stored after them.
 */
public interface DataUpdatesManager {

    public static final String FACILITY_NAME = "DataUpdatesManager";

    /**
     * Returns whatever facility is registered under FACILITY_NAME. The cast throws if that
     * facility does not implement this interface.
     */
    static DataUpdatesManager getInstance() {
        return (DataUpdatesManager)Facilities.getFacility(FACILITY_NAME);
    }

    /**
     * Applies a user action presented as a DataUpdate and stores it locally.
     * @param dataUpdate the update to apply
     */
    public void applyUpdate(DataUpdate dataUpdate);

    /**
     * Unpacks and applies a packed update without storing it again.
     * @param packedUpdate the packed update to apply
     */
    public void applyPackedUpdate(DataUpdatePacked packedUpdate);


    /**
     * Batched version of applyPackedUpdate method.
     * @param packedUpdates the packed updates to apply
     */
    public void applyPackedUpdates(DataUpdatePacked[] packedUpdates);

    /***
     * Reapplies the user's uncommitted updates read from local storage
     * */
    public void recoverUncommittedUpdates(String username);

    public String createInstance(String slug);

    public String assignInstanceToNextAnchor(String mapId, String instanceId);

    public void updateEpisodeInstanceState(String instanceId, EpisodeInstanceState state);

    public void updateEpisodeStarted(String instanceId, String mapId, String anchorId);

    public void updateEpisodeFailure(String slug);

    public void updateEpisodeCompleted(String instanceId, String mapId, String anchorId, int stars, float durationSeconds, int submissionCount);

    public void updateEpisodeAborted(String instanceId, String mapId, String anchorId, int durationSeconds, int submissionCount);

    public void updateAvatarChanged(Map<String, String> selectedSlugByCategorySlug);

    public void updateReceivedRewards(List<Reward> rewards);

    /**
     * Records the whole adaptive triple rather than a change. The two reset methods below resend
     * the current level and keep the other counter.
     */
    public void updateAdaptiveRange(int levelIndex, int advancedInARow, int retreatedInARow);

    void updateAdaptiveResetAdvances();

    void updateAdaptiveResetRetreats();

    public void handleEpisodeRecording(String slug, String instanceId, String mapId, String anchorId,
                                       JSONObject recordingScript, EpisodeExecutionData executionData);

    public String readEpisodeRecordingContent(String username, String filename);

    public boolean deleteEpisodeRecording(String username, String filename);

    public String[] listEpisodeRecordings(String username);

    public int getRecordingCount(String username);

    public void deleteAllUpdateFilesForCurrentUser();

    public void deleteAllUpdateFiles(String username);

    // Resets the stored user data and the update ID counter
    public void reset();

    // Used to recover the system from a local snapshot. The given update ID determines the next update ID.
    public void recoverFromSnapshot(String username, int lastUpdateId);
    /**
     * Snapshots are addressed by username and by the last update ID they include.
     */
    public String readSnapshotAsString(String username, int lastUpdateId);

    public int resolveUserLastCommittedUpdateIdFromSnapshots(String username);
    public void deleteAllSnapshotFilesForCurrentUser();
    public void deleteAllSnapshotFiles(String username);

    public void triggerSnapshot();

    void takeSnapshot(Consumer<Boolean> callback);
    /**
     * Synchronous counterpart of takeSnapshot. It stores the snapshot under the given update ID
     * and reports whether that succeeded.
     */
    public boolean takeSnapshotLocally(int lastUpdateId);

    public boolean isAutoSnapshotsActive();
    public void startAutoSnapshots();
    public void stopAutoSnapshots();

}
