/*
 * Declares the user facility: a registry of locally stored users looked up by username or user id,
 * and a single current user with logged-in and offline flags. It also covers offline password
 * checks against stored hashes, session-token refresh from a server LoginResponse, and saving user
 * data and per-user folders. Callers reach the implementation through getInstance, which fetches
 * whatever facility is registered under FACILITY_NAME.
 */
package org.velvevex.wisdom.data.users;

import java.io.File;
import java.util.List;

import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.initialization.LoginInitializationOutcome;
import org.velvevex.wisdom.server.login.LoginResponse;

public interface UserManager {
    String FACILITY_NAME = "UserManager";

    /**
     * The cast throws ClassCastException if the facility registered under this name does not
     * implement this interface.
     */
    static UserManager getInstance() {
        return (UserManager) Facilities.getFacility(FACILITY_NAME);
    }

    UserInfo updateUserInfo(String username, UserInfo userInfo, LoginResponse loginResponse);

    UserInfo createNewUser(String username, LoginResponse loginResponse);

    UserInfo getUserInfoByUsername(String username);

    UserInfo getUserInfoByUserId(String userId);

    int getLastCommittedUpdateId(String username);

    boolean hasUncommittedChanges(String username);

    boolean resolveHasUncommittedChanges(String username);

    void setLastLoginOutcome(String username, LoginInitializationOutcome outcome);

    LoginInitializationOutcome getLastLoginOutcome(String username);

    boolean hasOfflineLoginData(String username);

    boolean supportsOfflineLogin(String username);

    long getTokenAllocationDate(String username);

    List<String> getRegisteredUsers();

    void setCurrentUser(String username, String userId);

    void resetCurrentUser();

    void markedLoggedIn(boolean loggedIn, boolean offlineLogin);

    boolean isLoggedIn();

    boolean isOfflineLogin();

    String getCurrentUsername();

    String getCurrentUserId();

    UserRole getCurrentRole();

    boolean isTestSchoolUser();

    boolean hasCurrentUser();

    void setSessionToken(String sessionToken);

    String getCurrentUserToken();

    String performOfflineAuthentication(String username, String password);

    boolean storeUserCredentials(String username, String password, LoginResponse response);

    boolean updateUserSessionToken(String username, LoginResponse response, boolean saveUserInfo);

    boolean saveUserData(String username);

    /**
     * dataType names a subfolder inside the user's folder; in the default implementation, null
     * yields the user folder itself.
     */
    File getOrCreateUserFolder(String username, String dataType);

}
