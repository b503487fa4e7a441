/*
 * Uploads a user's snapshot at their latest committed update to the server under the "snapshots"
 * category. doExecute checks login, resolves the username and the last committed update id, reads
 * that snapshot as JSON and passes it to uploadFile. Each failure on the way calls
 * notifyEnded(false). The server's success or error callback ends the action with the outcome,
 * since auto-finish is off. The resolved username is kept in the field, and uploadFile reads it
 * from there for both the request and the file name.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import com.google.gson.JsonObject;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.server.ServerApiManager;
import org.velvevex.wisdom.server.admin.UploadFileRequest;
import org.velvevex.wisdom.updates.DataUpdatesManager;
import org.velvevex.wisdom.utils.SystemUtils;

public class UploadUserSnapshotAction extends WisdomAction {

    private String username;

    public UploadUserSnapshotAction() {
        super("UpdateUserSnapshot");
        setConfig(new JsonObject());
        setAutoFinish(false);
    }

    /**
     * A null username here behaves like the no-argument constructor, which uses the logged-in user
     * when the action runs.
     */
    public UploadUserSnapshotAction(String username) {
        this();
        this.username = username;
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters actionParameters) {

        UserManager userManager = UserManager.getInstance();
        DataUpdatesManager dataUpdatesManager = DataUpdatesManager.getInstance();

        if (!userManager.isLoggedIn()) {
            error("Must be logged-in in order to upload a snapshot.");
            notifyEnded(false);
            return;
        }

        // Falls back to the logged-in user when no username was given
        String user = this.username == null ? userManager.getCurrentUsername() : this.username;
        // The resolved name is written back because uploadFile reads the field. A later run of the
        // same instance then keeps that name instead of falling back again.
        this.username = user;

        int lastCommittedUpdateId = dataUpdatesManager.resolveUserLastCommittedUpdateIdFromSnapshots(user);
        // An id of zero or below counts as no committed update, so nothing is read or uploaded.
        if (lastCommittedUpdateId <= 0) {
            error("User '" + this.username + "' has no committed updates");
            notifyEnded(false);
            return;
        }

        String snapshotAsJson = dataUpdatesManager.readSnapshotAsString(
            this.username, lastCommittedUpdateId);
        if (snapshotAsJson == null) {
            error("Failed to read snapshot");
            notifyEnded(false);
            return;
        }

        uploadFile(snapshotAsJson, lastCommittedUpdateId);
    }

    private void uploadFile(String data, int lastCommittedUpdateId) {

        UserManager userManager = UserManager.getInstance();

        UploadFileRequest request = new UploadFileRequest();
        request.userId = userManager.getCurrentUserId();
        request.sessionToken = userManager.getCurrentUserToken();
        request.username = this.username;
        request.category = "snapshots";
        request.data = data;
        request.tabletId = SystemUtils.getDeviceId();
        // For username "u1" and update 42 this gives "u1_snapshot_42".
        request.fileName = this.username + "_snapshot_" + lastCommittedUpdateId;

        ServerApiManager.getInstance().uploadFile(
            request,
            () -> {
                info("Uploaded file successfully");
                notifyEnded(true);
            },
            (errors, message) -> {
                error("Failed to upload file");
                notifyEnded(false);
            }
        );
    }
}
