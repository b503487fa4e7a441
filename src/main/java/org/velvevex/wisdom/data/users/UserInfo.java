/*
 * Mutable record saved as each user's JSON file: the password hash, the session token with its
 * issue and expiry times in milliseconds, and the profile fields.
 */
package org.velvevex.wisdom.data.users;

public class UserInfo {

    public String passwordHash;
    public String sessionToken;
    public long tokenAllocationDate;
    public long tokenExpirationDate;

    public String userId;
    public String username;
    public String grade;
    public String schoolCode;
    public String role;
}
