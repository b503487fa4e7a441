package org.velvevex.wisdom.server.login;

import java.util.function.Consumer;

import org.velvevex.wisdom.activities.login.LoginTrace;
import org.velvevex.wisdom.facilities.Facilities;
import org.velvevex.wisdom.initialization.LoginOptions;
import org.velvevex.wisdom.server.CommunicationErrors;

/**
 * This brokers between the local SharedPreferences and the
 * remote Login Authentication call to the server.
 * It is primarily concerned with the authenticationToken.
 */
public interface AuthenticationManager {
    String FACILITY_NAME = "AuthenticationManager";

    /**
     * Looks the implementation up by FACILITY_NAME; the cast throws if another type is registered
     * under that name.
     */
    static AuthenticationManager getInstance() {
        return (AuthenticationManager) Facilities.getFacility(FACILITY_NAME);
    }

    /**
     * Failure and timeout both report CommunicationErrors; callers tell them apart only by which
     * callback fires.
     */
    void login(String username, String password,
               LoginOptions options, LoginTrace loginTrace,
               Consumer<LoginResponse> onSuccess,
               Consumer<CommunicationErrors> onFailure,
               Consumer<CommunicationErrors> onTimeout);

    String getAuthenticationToken();

    String getUserId();
    String getUsername();

    boolean isLoggedIn();
}
