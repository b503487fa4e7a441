/*
 * Mutable record of one login attempt made only of public fields: entered and actual credentials,
 * timing values, connectivity, remote and local authentication outcomes, error details and the
 * final result. It holds no logic, so whatever runs the login must fill it.
 */
package org.velvevex.wisdom.activities.login;

public class LoginTrace {

    public String originalUsername;
    public String originalPassword;
    public String actualUsername;
    public String actualPassword;
    public long startTime;
    public long initializationStartTime;
    public long finishTime;

    public boolean hadWifi;
    
    public long remoteAuthenticationResponseTime;
    public boolean attemptedRemoteAuthentication;
    public boolean remoteAuthenticationSucceeded;

    public boolean isFirstEverLogin;
    public boolean hasLocalUser;
    public boolean hasValidLocalToken;
    public boolean attemptedLocalAuthentication;
    public boolean localAuthenticationSucceeded;

    public boolean deletedLocalData;
    public String exceptionMessage;

    public boolean wrongRemoteCredentials;

    public int remoteUpdateCount;

    public long tokenAllocationDate;

    public boolean isTestUser;

    public String loginOutcome;

    public boolean loginSuccessful;
}
