/*
 * Logs a user in through the server API and keeps the returned session token, user id and username
 * in fields and in a private preferences file. The login success callback fills the fields and
 * then calls saveToken, so the preferences edit is applied before onSuccess runs. loadToken
 * restores the fields from preferences, and clearToken wipes both. The getters and isLoggedIn only
 * read the fields, so they show nothing stored on disk until loadToken runs.
 */
package org.velvevex.wisdom.server.login;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.function.Consumer;

import org.velvevex.wisdom.activities.login.LoginTrace;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.initialization.LoginOptions;
import org.velvevex.wisdom.server.CommunicationErrors;
import org.velvevex.wisdom.server.ServerApiManager;
import org.velvevex.wisdom.updates.DataUpdatesManager;
import org.velvevex.wisdom.utils.Debug;

/**
 * This brokers between the local SharedPreferences and the
 * remote Login authentication call to the server.
 */
public class AuthenticationManagerDefault extends WisdomFacility implements AuthenticationManager {
    private static final String PREFERENCES_NAME = "wisdom_authentication";
    private static final String KEY_TOKEN = "authentication_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";

    /**
     * These fields are the in-memory copy of the login state; null means no login or a cleared
     * one.
     */
    private String sessionToken;
    private String userId;
    private String username;

    public AuthenticationManagerDefault(Context applicationContext) {
        super(FACILITY_NAME, applicationContext);
    }

    public void login(String username, String password,
                      LoginOptions options, LoginTrace trace,
                      Consumer<LoginResponse> onSuccess,
                      Consumer<CommunicationErrors> onFailure,
                      Consumer<CommunicationErrors> onTimeout) {
        ServerApiManager serverApi = ServerApiManager.getInstance();
        // The request carries the last committed update id for this username, read from its
        // snapshots as they stand now.
        int lastUpdateId = DataUpdatesManager.getInstance().resolveUserLastCommittedUpdateIdFromSnapshots(username);
        LoginRequest request = new LoginRequest(username, password);
        request.setLastUpdateId(lastUpdateId);
        serverApi.login(request,
                (response) -> {
                    // The username passed in is written onto the response and the field, replacing
                    // any username the server sent.
                    response.username = username;

                    // Store at this level, the authentication token and credentials.
                    this.sessionToken = response.sessionToken;
                    this.userId = response.userId;
                    this.username = username;
                    trace.remoteAuthenticationResponseTime = System.currentTimeMillis();
                    Debug.info("LOGIN", "Login successful, userId: " + userId);
                    // The fields must be set before this call because saveToken reads them;
                    // apply() only queues the disk write.
                    saveToken();
                    onSuccess.accept(response);
                },
                (errors, message) -> {
                    trace.remoteAuthenticationResponseTime = System.currentTimeMillis();
                    Debug.error("LOGIN", errors.toString());
                    onFailure.accept(errors);
                },
                (errors, message) -> {
                    // Unlike the success and failure paths, the timeout path leaves the trace's
                    // response time unset.
                    Debug.error("LOGIN", errors.toString());
                    onTimeout.accept(errors);
                }
        );
    }

    public void saveToken() {
        Context context = getApplicationContext();
        // When sessionToken is null the write is skipped, so stored values are kept; userId and
        // username can still be written as null when a token is present.
        if (sessionToken != null) {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            prefs.edit()
                    .putString(KEY_TOKEN, sessionToken)
                    .putString(KEY_USER_ID,userId)
                    .putString(KEY_USERNAME, username)
                    .apply();
        }
    }

    public boolean loadToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A key that is missing from the preferences becomes a null field, so an empty store
        // leaves the manager logged out and returns false.
        this.sessionToken = prefs.getString(KEY_TOKEN, null);
        this.userId = prefs.getString(KEY_USER_ID,null);
        this.username = prefs.getString(KEY_USERNAME,null);
        return (sessionToken != null);
    }

    public void clearToken(Context context) {
        sessionToken = null;
        userId = null;
        username = null;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // clear() removes every key in this preferences file, not just the three that saveToken
        // writes.
        prefs.edit().clear().apply();
    }

    public String getAuthenticationToken() {
        return sessionToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public boolean isLoggedIn() {
        if (sessionToken != null) {
            return true;
        } else {
            return false;
        }
    }

}
