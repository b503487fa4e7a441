/*
 * Outcome of storing one offline user, counted by kind in CheckForMessagesAction.
 */
package org.velvevex.wisdom.actions.concrete.users;

public enum UserUpdateResult {
    FAILED,
    UPDATED,
    CREATED
}
