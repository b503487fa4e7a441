/*
 * Wraps a JSON object supplied by the caller as a request body, adds the username under "userId"
 * along with the session token, and serializes the result with toJson.
 */
package org.velvevex.wisdom.server.tracking;

import org.json.JSONException;
import org.json.JSONObject;

public class SendTrackingEventsRequest {
    private final JSONObject body;

    public SendTrackingEventsRequest(JSONObject body, String username, String sessionToken) {
        // The caller's object is stored by reference and then changed in place, so the caller's
        // JSONObject also gains the two added keys.
        this.body = body;
        try {
            this.body.put("userId", username);
            this.body.put("sessionToken", sessionToken);
        }
        catch (JSONException exc) {
            throw new RuntimeException("Failed to create tracking events request", exc);
        }
    }

    public String toJson() {
        return body.toString();
    }
}
