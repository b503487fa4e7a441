/*
 * Holds the list of ServerMessage entries in one public field.
 */
package org.velvevex.wisdom.server.messages;

import java.util.List;

public class MessagesResponse {
    public List<ServerMessage> messages;
}
