/*
 * Callbacks a LoginForm raises for login and relogin clicks.
 */
package org.velvevex.wisdom.activities.login;

public interface LoginListener {
    void onLoginRequested(String username, String password);
    void onReloginRequested();
}
