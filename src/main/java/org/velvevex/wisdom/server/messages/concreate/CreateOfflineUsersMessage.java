/*
 * Message carrying a list of user entries, plus a grade and a school code as public fields.
 */
package org.velvevex.wisdom.server.messages.concreate;

import java.util.List;

public class CreateOfflineUsersMessage {
    public List<UserCreationInfo> users;
    public String grade;
    public String schoolCode;
}
