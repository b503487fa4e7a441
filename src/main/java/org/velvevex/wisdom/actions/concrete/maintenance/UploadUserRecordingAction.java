/*
 * Uploads one stored episode recording of a given user to the server under the "recordings"
 * category, and can delete the local copy afterwards. doExecute checks that someone is logged in
 * and reads the recording through DataUpdatesManager. It then hands the text to uploadFile, whose
 * server callbacks report true or false back through a callback, and the action ends with that
 * result. The local file is deleted only after a reported success and only when deleteAfterUpload
 * was set, so a failed upload keeps it.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import com.google.gson.JsonObject;

import java.util.function.Consumer;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.server.ServerApiManager;
import org.velvevex.wisdom.server.admin.UploadFileRequest;
import org.velvevex.wisdom.updates.DataUpdatesManager;
import org.velvevex.wisdom.utils.SystemUtils;

public class UploadUserRecordingAction extends WisdomAction {

    private final String username;
    private final String filename;
    private final boolean deleteAfterUpload;

    public UploadUserRecordingAction(String username, String filename, boolean deleteAfterUpload) {
        super("UpdateUserSnapshot");
        setConfig(new JsonObject());
        // With auto-finish off, every exit from doExecute calls notifyEnded itself, including the
        // exit inside the asynchronous upload callback.
        setAutoFinish(false);

        this.username = username;
        this.filename = filename;
        this.deleteAfterUpload = deleteAfterUpload;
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

        // A null result means the read failed, and the action then ends with failure before any
        // request is sent.
        String content = dataUpdatesManager.readEpisodeRecordingContent(username, filename);
        if (content == null) {
            error("Failed to read recording file '" + this.filename + "'");
            notifyEnded(false);
            return;
        }

        uploadFile(content, this.filename, (success) -> {
            // Both conditions must hold, so a failed upload or a false flag keeps the local
            // recording.
            if (success && this.deleteAfterUpload) {
                dataUpdatesManager.deleteEpisodeRecording(username, filename);
            }
            notifyEnded(success);
        });
    }

    /**
     * The request carries the session user's id and token, while username names whose recording it
     * is, and that need not be the logged-in user. The callback gets true from the success handler
     * and false from the error handler, whose errors and message go unlogged.
     */
    private void uploadFile(String data, String fileName, Consumer<Boolean> callback) {

        UserManager userManager = UserManager.getInstance();

        UploadFileRequest request = new UploadFileRequest();
        request.userId = userManager.getCurrentUserId();
        request.sessionToken = userManager.getCurrentUserToken();
        request.username = this.username;
        request.category = "recordings";
        request.data = data;
        request.tabletId = SystemUtils.getDeviceId();
        request.fileName = fileName;

        ServerApiManager.getInstance().uploadFile(
            request,
            () -> {
                info("Uploaded file successfully");
                callback.accept(true);
            },
            (errors, message) -> {
                error("Failed to upload file");
                callback.accept(false);
            }
        );
    }
}
