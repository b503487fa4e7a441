/*
 * Static helpers that build or adjust LoginResponse objects without calling the server.
 */
package org.velvevex.wisdom.server.login;

import org.velvevex.wisdom.server.updates.DataUpdatePacked;
import org.velvevex.wisdom.utils.TextUtils;

public class LoginHelper {

    public static LoginResponse createEmptyResponse(String username, String userId, String grade, String sessionToken) {
        LoginResponse response = new LoginResponse();
        response.username = username;
        response.userId = userId;
        response.grade = grade;
        response.sessionToken = sessionToken;
        // The updates field gets an empty array rather than null.
        response.updates = new DataUpdatePacked[0];
        return response;
    }

    public static LoginResponse resolveLoginResponse(LoginResponse response) {
        String grade = response.grade;
        // A blank grade, or "K" in any case, becomes "G1", so "k" gives "G1" and "G3" stays as it
        // is. The response is changed in place and the same object is returned.
        if (TextUtils.isBlank(grade) || "K".equalsIgnoreCase(grade)) {
            grade = "G1";  // provide a default
        }
        response.grade = grade;
        return response;
    }
}
