package org.velvevex.wisdom.server.login;

/**
 * Gson serializes this as the body of POST auth/login; the field names are the JSON keys.
 */
public class LoginRequest {

    private String username;
    private String password;

    /**
     * The last update id committed for this user on the device, so the server can answer with the
     * updates that came after it.
     */
    private int lastUpdateId;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void setLastUpdateId(int lastUpdateId) {
        this.lastUpdateId = lastUpdateId;
    }
}
