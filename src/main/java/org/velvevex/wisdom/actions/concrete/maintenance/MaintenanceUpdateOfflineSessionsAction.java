/*
 * For one class, given by the school code and grade passed at construction, asks the server for
 * its offline logins with the current user's id and token, then refreshes the session tokens of
 * those users already registered locally. The success callback hands the logins to
 * updateOfflineLogins, which counts updates, logs a summary and ends the action; the error
 * callback ends it as failed. Logins for usernames that are not registered locally are skipped,
 * never added.
 */
package org.velvevex.wisdom.actions.concrete.maintenance;

import java.util.List;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.actions.concrete.users.UserUpdateResult;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.schools.SchoolDao;
import org.velvevex.wisdom.data.users.UserInfo;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.server.ServerApiManager;
import org.velvevex.wisdom.server.admin.OfflineLoginsRequest;
import org.velvevex.wisdom.server.login.LoginResponse;
import org.velvevex.wisdom.utils.Debug;

/**
 * Retrieves the offline logins of a class from the server and updates
 * the session tokens of the matching local users.
 *
 */
public class MaintenanceUpdateOfflineSessionsAction extends WisdomAction {

    private String schoolCode;
    private String grade;

    public MaintenanceUpdateOfflineSessionsAction() {
        super("MaintenanceUpdateOfflineSessionsAction");
        // Auto-finish is off: every outcome ends through notifyEnded, either in the error callback
        // or in updateOfflineLogins.
        setAutoFinish(false);
    }

    public MaintenanceUpdateOfflineSessionsAction(String schoolCode, String grade) {
        this();
        this.schoolCode = schoolCode;
        this.grade = grade;
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters parameters) throws Exception {

        UserManager userManager = UserManager.getInstance();
        String userId = userManager.getCurrentUserId();
        String userToken = userManager.getCurrentUserToken();

        // The request pairs the current user's credentials with the class this action was built
        // for.
        OfflineLoginsRequest request = new OfflineLoginsRequest(userId, userToken, this.schoolCode, this.grade);

        ServerApiManager apiManager = ServerApiManager.getInstance();
        apiManager.getOfflineLogins(request,

                response -> {

                    List<LoginResponse> offlineLogins = response.logins;
                    Debug.info("ACTION", "Received offline logins " + offlineLogins.size());

                    //
                    // Update the session tokens of the local users.
                    //
                    updateOfflineLogins(offlineLogins);
                },

                (errors, serverMessage) -> {
                    info("Failed to receive information about users.");
                    notifyEnded(false);
                }
        );
    }

    private void updateOfflineLogins(List<LoginResponse> offlineLogins) {
        try {
            int usersUpdated = 0;
            for (LoginResponse login : offlineLogins) {

                String username = login.username;
                Debug.info("ACTION", "User: " + username);

                // Only UPDATED raises the count; FAILED, from an unknown user or a rejected token
                // update, is passed over and the loop goes on.
                switch (updateOfflineUser(login)) {
                    case UPDATED:
                        ++usersUpdated;
                        break;
                }
            }

            reportResults(usersUpdated);

            notifyEnded(true);
        } catch (Exception ex) {
            error("Failed to update offline users.");
            notifyEnded(false);
        }
    }

    private void reportResults(int usersUpdated) {

        SchoolDao schoolDao = SchoolDao.getInstance();
        String schoolName = schoolDao.getSchoolName(this.schoolCode);

        // The suffix is empty when the school name is null; e.g. 3 updates for a school named
        // "North", grade "5", log "Updated 3 users from North 5".
        String className = (schoolName == null ? "" : "from " + schoolName + " " + this.grade);
        if (usersUpdated > 0) {
            info("Updated " + usersUpdated + " users " + className);
        } else {
            info("Didn't update any user " + className);
        }
    }

    private UserUpdateResult updateOfflineUser(LoginResponse login) {

        UserManager userManager = UserManager.getInstance();

        String username = login.username;
        String sessionToken = login.sessionToken;

        //
        // Check if the user is already registered
        //
        UserInfo userInfo = userManager.getUserInfoByUsername(username);
        // Only users already known to the UserManager are touched.
        if (userInfo != null) {

            //
            // The user is already registered, just update their
            // session with the received login.
            //
            if (userManager.updateUserSessionToken(username, login, true)) {
                // A true result from updateUserSessionToken, called with the whole login and true,
                // counts as an update; false counts as FAILED.
                return UserUpdateResult.UPDATED;
            } else {
                return UserUpdateResult.FAILED;
            }
        } else {

            //
            // Unknown user: move on, not touching their data.
            //
            return UserUpdateResult.FAILED;
        }
    }

}
