/*
 * Failure categories handed to the failure callbacks together with a message.
 */
package org.velvevex.wisdom.server;

public enum CommunicationErrors {
    WRONG_CREDENTIALS,
    NETWORK_ERROR,
    TIMEOUT,
    OTHER
}
