/*
 * Fetches the server's offline login list for one school code and grade and caches it in
 * GeneralConfigManager temporary data. The cache key comes from formatKey, which SyncUserAction
 * also uses to find a user's entry later. The request is authorized with the current user's id and
 * token.
 */
package org.velvevex.wisdom.actions.concrete.users;

import java.util.List;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.facilities.general.GeneralConfigManager;
import org.velvevex.wisdom.server.ServerApiManager;
import org.velvevex.wisdom.server.admin.OfflineLoginsRequest;
import org.velvevex.wisdom.server.admin.OfflineLoginsResponse;
import org.velvevex.wisdom.server.login.LoginResponse;
import org.velvevex.wisdom.utils.Debug;

public class FetchUsersDataAction extends WisdomAction {
    /**
     * The class to fetch is fixed when the action is built, so each school and grade needs its own
     * instance.
     */
    private final String schoolCode;
    private final String grade;

    /**
     * For example, formatKey("S1", "7") gives "UsersInfo_S1_7". String concatenation turns a null
     * argument into the text "null".
     */
    public static String formatKey(String schoolCode, String grade) {
        return "UsersInfo_" + schoolCode + "_" + grade;
    }

    public FetchUsersDataAction(String schoolCode, String grade) {
        super("FetchUsersDataAction");
        this.schoolCode = schoolCode;
        this.grade = grade;
    }

    @Override
    protected void doExecute(WisdomActivity activity,
                             ActionParameters parameters) throws Exception {
        UserManager manager = UserManager.getInstance();
        String userId = manager.getCurrentUserId(), userToken = manager.getCurrentUserToken();

        OfflineLoginsRequest request = new OfflineLoginsRequest(userId, userToken, schoolCode, grade);

        ServerApiManager server = ServerApiManager.getInstance();
        server.getOfflineLogins(request,
                (OfflineLoginsResponse response) -> {
                    // The fields are passed on unchanged, so the key matches the class that was
                    // requested.
                    handleUsersData(activity, schoolCode, grade, response.logins);
                },
                (error, errorMessage) -> {
                    // On failure nothing is stored, and whatever was cached earlier under this key
                    // is left as it was.
                    Debug.error("ACTIONS", "Failed to get offline logins info");
                });
    }

    private void handleUsersData(WisdomActivity activity,
                                 String schoolCode,
                                 String grade,
                                 List<LoginResponse> logins) {
        Debug.info("ACTION", "Received offline logins " + logins.size());

        // Store result in the general config manager
        GeneralConfigManager configManager = GeneralConfigManager.getInstance();

        String key = formatKey(schoolCode, grade);
        // The list is stored as the response delivered it, with no filtering.
        configManager.storeTemporaryData(key, logins);
    }
}
