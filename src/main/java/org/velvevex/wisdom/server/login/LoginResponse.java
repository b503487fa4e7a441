/*
 * Plain login result fields; Gson maps ignoreLocalSnapshot to and from the JSON name
 * dropLocalData.
 */
package org.velvevex.wisdom.server.login;

import com.google.gson.annotations.SerializedName;

import org.velvevex.wisdom.server.updates.DataUpdatePacked;

public class LoginResponse {
    public String grade;
    public String role;
    public String userId;
    public String username;
    public String sessionToken;
    public int    expiresInSeconds;
    public int    lastUpdateId;

    public boolean isOfflineLogin;

    @SerializedName("dropLocalData")
    public boolean ignoreLocalSnapshot;

    public String schoolCode;
    public DataUpdatePacked[] updates;
}
