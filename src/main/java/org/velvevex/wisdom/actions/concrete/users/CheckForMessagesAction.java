/*
 * Polls the server for messages for the current user and acts on those of type CreateOfflineUsers
 * by storing local credentials for the users they list. Control runs from doExecute through the
 * retrieveMessages success callback into handleReceivedMessages, which walks the list on a new
 * thread. Each CreateOfflineUsers body is parsed with Gson, and its first entry supplies the
 * school code and grade for a getOfflineLogins request. A second new thread then pairs each
 * returned login with the password from the message by username, creates or updates the stored
 * user, counts the outcomes and reports them in one toast. Both server requests carry the current
 * user's id and token from UserManager.
 */
package org.velvevex.wisdom.actions.concrete.users;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.users.UserInfo;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.server.AuthorizedRequest;
import org.velvevex.wisdom.server.ServerApiManager;
import org.velvevex.wisdom.server.admin.OfflineLoginsRequest;
import org.velvevex.wisdom.server.admin.OfflineLoginsResponse;
import org.velvevex.wisdom.server.login.LoginResponse;
import org.velvevex.wisdom.server.messages.ServerMessage;
import org.velvevex.wisdom.server.messages.concreate.CreateOfflineUsersMessage;
import org.velvevex.wisdom.server.messages.concreate.UserCreationInfo;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DialogUtils;
import org.velvevex.wisdom.utils.TextUtils;

public class CheckForMessagesAction extends WisdomAction {
    public CheckForMessagesAction() {
        super("CheckForMessages");
    }

    @Override
    protected void doExecute(final WisdomActivity activity,
                             ActionParameters parameters) throws Exception {
        // The toast only announces the request; the outcome is reported later from the callbacks.
        DialogUtils.shortToast(activity, "Checking for messages...");

        UserManager manager = UserManager.getInstance();
        // Both requests in this class are authorized with the credentials of whoever is logged in
        // when the action runs.
        String userId = manager.getCurrentUserId(), userToken = manager.getCurrentUserToken();

        AuthorizedRequest request = new AuthorizedRequest(userId, userToken);

        ServerApiManager server = ServerApiManager.getInstance();
        // The success callback passes on just the message list; the failure callback logs and
        // shows a notice, so no message is handled in that case.
        server.retrieveMessages(request,
                response -> handleReceivedMessages(activity, response.messages),
                (error, errorMessage) -> {
                    Debug.error("ACTIONS", "Failed retrieve messages");
                    showMessage(activity, "Failed to receive messages");
                });
    }

    private void handleReceivedMessages(WisdomActivity activity, final List<ServerMessage> messages) {
        // A null list and an empty list get the same notice, and no thread is started.
        if (messages == null || messages.isEmpty()) {
            Debug.info("MESSAGES", "No messages received");
            showMessage(activity, "No messages received.");
            return;
        }

        Debug.info("MESSAGES", messages.size() + " messages received.");
        DialogUtils.shortToast(activity, "Found " + messages.size() + " messages");

        // Messages are handled one after another in list order on this single thread rather than
        // on the caller's.
        new Thread(() -> {
            for (ServerMessage message: messages) {
                handleReceivedMessage(activity, message);
            }
        }).start();
    }

    private void handleReceivedMessage(WisdomActivity activity, ServerMessage message) {
        String type = message.type;
        String body = message.body;

        Debug.info("MESSAGES", "Received message of type " + type);

        // Any other type is only logged above and then ignored; putting the constant first means a
        // null type simply fails the match.
        if ("CreateOfflineUsers".equals(type)) {
            handleCreateOfflineUsers(activity, body);
        }
    }

    private void handleCreateOfflineUsers(WisdomActivity activity, String messageBody) {
        // Parse message body
        CreateOfflineUsersMessage message = (new Gson())
                .fromJson(messageBody, CreateOfflineUsersMessage.class);

        // Get the users listed in the message
        List<UserCreationInfo> usersToCreate = message.users;

        if (usersToCreate == null || usersToCreate.isEmpty()) {
            Debug.error("ACTIONS", "Received a message to create " +
                    "offline users, but no users are listed.");
            return;
        }

        // The first listed user's school code and grade stand for the whole message, so only that
        // one class is fetched. Message users outside that class get no login back and are not
        // counted at all.
        UserCreationInfo sampleUserCreationInfo = usersToCreate.get(0);

        String schoolCode = sampleUserCreationInfo.schoolCode;
        String grade = sampleUserCreationInfo.grade;

        // Without both values no class can be requested, so the whole message is dropped.
        if (TextUtils.isBlank(schoolCode) || TextUtils.isBlank(grade)) {
            Debug.error("ACTIONS", "Received a message to create offline " +
                    "users, but missing schoolCode or grade information, ignoring.");
            return;
        }

        DialogUtils.shortToast(activity, "Fetching " + schoolCode + " " + grade);

        // The parsed message is passed along so its passwords are still available when the logins
        // arrive.
        fetchSessionsAndCreateUsers(activity, message, schoolCode, grade);
    }

    private void fetchSessionsAndCreateUsers(final WisdomActivity activity,
                                             final CreateOfflineUsersMessage message,
                                             final String schoolCode,
                                             final String grade) {
        UserManager manager = UserManager.getInstance();
        String userId = manager.getCurrentUserId(), userToken = manager.getCurrentUserToken();

        OfflineLoginsRequest request = new OfflineLoginsRequest(userId, userToken, schoolCode, grade);

        ServerApiManager server = ServerApiManager.getInstance();
        // The logins are processed on a new thread rather than inside the callback.
        server.getOfflineLogins(request, (OfflineLoginsResponse response) -> {
                    new Thread(() -> {
                        createOfflineLogins(activity, message, schoolCode, grade, response.logins);
                    }).start();
                },
                (error, errorMessage) -> {
                    Debug.error("ACTIONS", "Failed to get offline logins info");

                    // The failure toast names the class so the user knows which fetch failed.
                    DialogUtils.longToast(activity, "Failed to fetch info about " +
                            schoolCode + " " + grade);
                });
    }

    private void createOfflineLogins(WisdomActivity activity,
                                     CreateOfflineUsersMessage message,
                                     String schoolCode,
                                     String grade,
                                     List<LoginResponse> logins) {
        // Enumerate passwords
        Map<String, String> passwords = resolvePasswords(message);

        // Return if no logins were found
        if (logins.isEmpty()) {
            Debug.error("ACTION", "Received a request to create offline users, " +
                    "but didn't find any matching users.");
            return;
        }

        // Each login adds exactly one to one of these three counters.
        int usersCreated = 0, usersUpdated = 0, usersFailed = 0;

        // Construct offline logins
        for (LoginResponse user: logins) {
            String username = user.username;
            // A server login whose username is missing from the message counts as failed. For
            // example, if the message lists a and b and the server returns a, b and c, then c
            // fails. If a is created and b is updated, the toast reads "1 users created", "1 users
            // updated" and "1 Failed."
            String password = passwords.get(username);

            if (password == null) {
                Debug.error("ACTION", "Failed to find password for user " + username);
                usersFailed += 1;
                continue;
            }

            UserUpdateResult result = createOrUpdateOfflineUser(schoolCode, grade, user, password);

            switch (result) {
                case CREATED:
                    usersCreated += 1;
                    break;
                case UPDATED:
                    usersUpdated += 1;
                    break;
                case FAILED:
                    usersFailed += 1;
                    break;
            }
        }

        // Report the results to the user
        reportResults(activity, usersCreated, usersUpdated, usersFailed);
    }

    /**
     * The local lookup by username decides the path. An existing user is updated from the login
     * data, and the message password is not used for it.
     */
    private UserUpdateResult createOrUpdateOfflineUser(String schoolCode,
                                                       String grade,
                                                       LoginResponse data,
                                                       String password) {
        UserManager dataManager = UserManager.getInstance();

        // Check if the user exists
        UserInfo existingUser = dataManager.getUserInfoByUsername(data.username);
        if (existingUser != null) {
            // Update the existing user instead
            return updateOfflineUser(data, existingUser);
        } else {
            // Create a new offline user
            return createOfflineUser(schoolCode, grade, data, password);
        }
    }

    private UserUpdateResult createOfflineUser(String schoolCode,
                                               String grade,
                                               LoginResponse data,
                                               String password) {
        UserManager dataManager = UserManager.getInstance();

        String username = data.username;

        // Attach school and grade to the stored login data
        data.schoolCode = schoolCode;
        data.grade = grade;

        boolean ok = dataManager.storeUserCredentials(username, password, data);

        // Check if the operation succeeded
        if (ok) {
            return UserUpdateResult.CREATED;
        } else {
            return UserUpdateResult.FAILED;
        }
    }

    private UserUpdateResult updateOfflineUser(LoginResponse data, UserInfo userInfo) {
        UserManager dataManager = UserManager.getInstance();
        // Only the login data is passed with the username; the school, grade and password values
        // do not reach this update.
        boolean ok = dataManager.updateUserSessionToken(data.username, data, true);

        // Check if the operation succeeded
        if (ok) {
            return UserUpdateResult.UPDATED;
        } else {
            return UserUpdateResult.FAILED;
        }
    }

    private void reportResults(WisdomActivity activity,
                               int usersCreated,
                               int usersUpdated,
                               int usersFailed) {
        // Show detailed results if any users were created or updated
        if (usersCreated+usersUpdated > 0) {
            StringBuilder builder = new StringBuilder();

            if (usersCreated > 0) {
                builder.append(usersCreated).append(" users created.\n");
            }

            if (usersUpdated > 0) {
                builder.append(usersUpdated).append(" users updated.\n");
            }

            if (usersFailed > 0) {
                builder.append(usersFailed).append(" Failed.");
            }

            DialogUtils.longToast(activity, builder.toString());
        } else {
            // No users were created or updated
            if (usersFailed == 0) {
                // Reached only when all three counts are zero.
                DialogUtils.longToast(activity, "Didn't find any matching users.");
            } else {
                DialogUtils.longToast(activity, "Failed to create/update users. " +
                        "(" + usersFailed + " users was supposed to be created/updated).");
            }
        }
    }

    /**
     * If the same username appears twice, HashMap.put keeps the later password.
     */
    private Map<String, String> resolvePasswords(CreateOfflineUsersMessage message) {
        Map<String, String> result = new HashMap<>();

        for (UserCreationInfo creationInfo: message.users) {
            result.put(creationInfo.username, creationInfo.password);
        }

        return result;
    }
}
