/*
 * Holds a message id, type and body as plain strings.
 */
package org.velvevex.wisdom.server.messages;

public class ServerMessage {
    public String messageId;
    public String type;
    public String body;
}
