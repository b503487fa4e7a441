/*
 * Default action registry. On initialization it reads the action list from a JSON asset, creates
 * each described class by reflection and stores it under its descriptor name. Lookups by name or
 * display name go through that store, and execution is handed to the action itself, which handles
 * confirmation and threading.
 */
package org.velvevex.wisdom.actions;

import android.content.Context;

import com.google.gson.JsonObject;

import java.util.List;

import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.facilities.WisdomFacility;
import org.velvevex.wisdom.facilities.files.FileSystemManager;
import org.velvevex.wisdom.utils.AssociativeArray;
import org.velvevex.wisdom.utils.Debug;

public class WisdomActionManagerDefault extends WisdomFacility implements WisdomActionManager {
    private final AssociativeArray<String, WisdomAction> actions;

    public WisdomActionManagerDefault(Context context) {
        super(WisdomActionManager.FACILITY_NAME, context);
        actions = new AssociativeArray<>();
    }
    @Override
    protected void doInitialize() {
        FileSystemManager fileSystem = FileSystemManager.getInstance();
        ActionsDescriptor actionsDescriptor = fileSystem.readJsonFromAssets(
                "config/ActionsDescriptor.json",
                ActionsDescriptor.class);
        // The asset must contain an actions array.
        registerActions(actionsDescriptor.actions);
    }

    @Override
    public void registerActions(List<ActionDescriptor> actionDescriptors) {
        actionDescriptors.forEach(this::registerAction);
    }

    @Override
    public void registerAction(ActionDescriptor actionDescriptor) {
        String name = actionDescriptor.name;
        String classname = actionDescriptor.classname;
        JsonObject config = actionDescriptor.config;
        // Duplicates are rejected, so the first descriptor with a given name wins.
        if (actions.containsKey(name)) {
            Debug.error("ACTIONS", "Attempt to register action '" + name + "' more than once, skipping.");
            return;
        }
        // A missing config becomes an empty object, so the action's getters never see a null
        // config; otherwise the action shares the descriptor's object.
        if (config == null) {
            config = new JsonObject();
        }
        try {
            // The class needs a public no-argument constructor and must extend WisdomAction; any
            // failure, including an unknown class or a bad cast, is logged and the action is
            // skipped.
            WisdomAction action = (WisdomAction) Class.forName(classname).newInstance();
            action.setName(name);
            action.setConfig(config);
            action.setDescriptor(actionDescriptor);
            actions.add(name, action);
        } catch (Exception ex) {
            Debug.error("ACTIONS", "Failed to register action '" + name + "'", ex);
        }
    }

    @Override
    public List<String> getActionNames() {
        return actions.orderedKeys();
    }

    @Override
    public String getActionDisplayName(String actionName) {
        WisdomAction action = actions.getByKey(actionName);
        return action == null ? null : action.getDisplayName();
    }

    @Override
    public String findActionByDisplayName(String displayName) {
        // Linear scan in the order orderedKeys gives; the first action whose display name matches
        // wins, so an equal display name hides later actions.
        for (String actionName : getActionNames()) {
            String d = getActionDisplayName(actionName);
            if (d != null && d.equals(displayName)) {
                return actionName;
            }
        }
        return null;
    }

    @Override
    public void executeByName(WisdomActivity activity, String name) {
        WisdomAction action = actions.getByKey(name);
        if (action == null) {
            Debug.error("ACTIONS", "No such action '" + name + "'");
            return;
        }
        execute(activity, action);
    }

    @Override
    public void execute(WisdomActivity activity, WisdomAction action) {
        // The manager adds nothing here; confirmation, threading and error handling happen inside
        // WisdomAction.execute.
        action.execute(activity);
    }
}
