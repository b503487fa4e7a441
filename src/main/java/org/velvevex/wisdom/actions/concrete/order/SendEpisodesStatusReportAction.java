/*
 * Defines an action named SendEpisodesStatusReport whose execution step has an empty body.
 */
package org.velvevex.wisdom.actions.concrete.order;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;

public class SendEpisodesStatusReportAction extends WisdomAction {
    public SendEpisodesStatusReportAction() {
        // The string passed to the superclass is the action's name, following the same pattern as
        // the other actions.
        super("SendEpisodesStatusReport");
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters parameters) throws Exception {

    }
}
