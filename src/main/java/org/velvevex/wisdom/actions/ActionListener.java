/*
 * Receives an action's start, then its end with a success flag.
 */
package org.velvevex.wisdom.actions;

public interface ActionListener {
    void onActionStarted(WisdomAction action);

    void onActionEnded(WisdomAction action, boolean success);
}
