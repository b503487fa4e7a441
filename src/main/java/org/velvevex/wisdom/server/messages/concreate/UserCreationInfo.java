/*
 * Plain data holder for one user's grade, school code, username and password.
 */
package org.velvevex.wisdom.server.messages.concreate;

public class UserCreationInfo {
    public String grade;
    public String schoolCode;
    public String username;
    public String password;
}
