/*
 * Finds a local user's entry in the offline login list that FetchUsersDataAction cached for the
 * user's school and grade, and reads the server's last update id from it.
 */
package org.velvevex.wisdom.actions.concrete.users;

import java.util.List;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.users.UserInfo;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.facilities.general.GeneralConfigManager;
import org.velvevex.wisdom.server.login.LoginResponse;
import org.velvevex.wisdom.utils.Debug;

public class SyncUserAction extends WisdomAction {
    private final String username;

    public SyncUserAction(String username) {
        super("SyncUserAction");
        this.username = username;
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters parameters) throws Exception {
        UserManager userManager = UserManager.getInstance();

        LoginResponse userResponse = fetchDataForUser(username);
        // A null result covers three cases: the username is unknown locally, no list is cached for
        // the user's class, or the list has no entry for the user.
        if (userResponse == null) {
            Debug.error("MAINTENANCE",
                    "Failed to find data for sync of user " + username);
            return;
        }

        int remoteUpdateId = userResponse.lastUpdateId;
    }

    /**
     * The temporary data store is untyped, so the cast relies on FetchUsersDataAction having
     * stored a list of LoginResponse under this key.
     */
    @SuppressWarnings("unchecked")
    private LoginResponse fetchDataForUser(String username) {
        UserManager userManager = UserManager.getInstance();
        GeneralConfigManager configManager = GeneralConfigManager.getInstance();

        // Get user info
        UserInfo userInfo = userManager.getUserInfoByUsername(username);
        if (userInfo == null) {
            return null;
        }

        // Get relevant data for user
        String key = FetchUsersDataAction.formatKey(userInfo.schoolCode, userInfo.grade);
        List<LoginResponse> userResponses = (List<LoginResponse>) configManager.readTemporaryData(key);

        // Check if there is no data for this class
        if (userResponses == null) {
            return null;
        }

        // Find the relevant data
        for (LoginResponse userResponse: userResponses) {
            // The match is exact and case-sensitive, and the first matching entry is returned.
            if (username.equals(userResponse.username)) {
                return userResponse;
            }
        }

        // No data was found for this user
        return null;
    }
}
