package org.velvevex.wisdom.server;

/**
 * Gson serializes this as the JSON body, and the field names become the JSON keys.
 */
public class AuthorizedRequest {
	
	// A user id
	public String userId;
	
	// A session token
	public String sessionToken;
	
	public AuthorizedRequest() {
		
	}
	
	public AuthorizedRequest(String userId, String sessionToken) {
		this.userId = userId;
		this.sessionToken = sessionToken;
	}
	
}
