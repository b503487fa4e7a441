/*
 * Contract for the action registry, reached by name through the facility lookup; actions are keyed
 * by their registered name, and display names map back to those keys.
 */
package org.velvevex.wisdom.actions;

import java.util.List;

import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.facilities.Facilities;

public interface WisdomActionManager {
    String FACILITY_NAME = "WisdomActionManager";
    /**
     * The facility registered under FACILITY_NAME must implement this interface, or the cast
     * fails.
     */
    static WisdomActionManager getInstance() {
        return (WisdomActionManager) Facilities.getFacility(FACILITY_NAME);
    }
    List<String> getActionNames();
    String getActionDisplayName(String actionName);
    void registerActions(List<ActionDescriptor> actionDescriptors);
    void registerAction(ActionDescriptor actionDescriptor);
    String findActionByDisplayName(String displayName);
    void executeByName(WisdomActivity activity, String name);
    void execute(WisdomActivity activity, WisdomAction action);
}
