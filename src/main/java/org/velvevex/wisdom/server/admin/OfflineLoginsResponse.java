/*
 * Holds a list of login responses in one public field.
 */
package org.velvevex.wisdom.server.admin;

import java.util.List;

import org.velvevex.wisdom.server.login.LoginResponse;

public class OfflineLoginsResponse {
    public List<LoginResponse> logins;
}
