/*
 * Asks for a username and, if that user is known on the device, deletes the user's snapshot and
 * update files through DataUpdatesManager, then reports the result.
 */
package org.velvevex.wisdom.actions.concrete.users;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.users.UserInfo;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.updates.DataUpdatesManager;
import org.velvevex.wisdom.utils.DialogUtils;
import org.velvevex.wisdom.utils.TextUtils;

public class DeleteUserDataAction extends WisdomAction {
    public DeleteUserDataAction() {
        super("DeleteUserData");
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters parameters) throws Exception {
        DialogUtils.prompt(activity, "Enter Username",
                (username) -> {
                    // Blank or "none"-style input is ignored, with no message.
                    if (!TextUtils.isBlankOrNone(username)) {
                        deleteUsernameData(activity, username);
                    }
                });
    }

    private void deleteUsernameData(WisdomActivity activity, String username) {
        UserManager userManager = UserManager.getInstance();
        DataUpdatesManager dataUpdatesManager = DataUpdatesManager.getInstance();

        // Check if this username exists
        UserInfo userInfo = userManager.getUserInfoByUsername(username);
        // The lookup serves only as an existence check; the user record kept by UserManager is not
        // removed.
        if (userInfo == null) {
            // No such username was found locally
            showMessage(activity, "No data of this user is found on this device.");
            return;
        }

        // Delete the data of this user
        dataUpdatesManager.deleteAllSnapshotFiles(username);
        // Snapshot files are removed first, then update files, both selected by username.
        dataUpdatesManager.deleteAllUpdateFiles(username);

        // Notify the user
        showMessage(activity, "Local data of user " + username + " has been deleted.");
    }
}
