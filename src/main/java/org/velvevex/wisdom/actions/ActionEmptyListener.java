package org.velvevex.wisdom.actions;

/**
 * A stub implementation of {@link ActionListener}.
 */
public class ActionEmptyListener implements ActionListener {

    /**
     * Lets a caller override just one callback.
     */
    @Override
    public void onActionStarted(WisdomAction action) {}

    @Override
    public void onActionEnded(WisdomAction action, boolean success) {}
}
