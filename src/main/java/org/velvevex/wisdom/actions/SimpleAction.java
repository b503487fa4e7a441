/*
 * Wraps a Runnable as an action, so ad hoc code gets the base class's confirmation, timing,
 * listener calls and error reporting.
 */
package org.velvevex.wisdom.actions;

import org.velvevex.wisdom.activities.WisdomActivity;

public class SimpleAction extends WisdomAction {
    private final Runnable task;

    public SimpleAction(String name, Runnable task) {
        super(name);
        this.task = task;
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters actionParameters) throws Exception {
        task.run();
    }
}
