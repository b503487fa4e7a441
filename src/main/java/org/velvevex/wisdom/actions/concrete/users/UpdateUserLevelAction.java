package org.velvevex.wisdom.actions.concrete.users;

import com.google.gson.JsonObject;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.adaptive.AdaptiveStateDao;
import org.velvevex.wisdom.updates.DataUpdatesManager;

/**
 * Shifts the adaptive level by the "by" run parameter, with the result kept at 0 or above.
 */
public class UpdateUserLevelAction extends WisdomAction {
    public static final String ACTION_NAME = "UpdateUserLevel";

    // The amount to change the user's level
    public static final String BY_PARAMETER = "by";

    public UpdateUserLevelAction() {
        super(ACTION_NAME);

        // No parameters as config, only as running parameters
        JsonObject config = new JsonObject();
        setConfig(config);
    }

    @Override
    protected void doExecute(WisdomActivity activity, ActionParameters parameters) throws Exception {
        DataUpdatesManager updatesManager = DataUpdatesManager.getInstance();

        AdaptiveStateDao stateDao = AdaptiveStateDao.getInstance();
        int currentLevel = stateDao.getLevelIndex();

        // Get the relevant parameters for range update
        int levelChange = getIntParameter(BY_PARAMETER, 0);

        // Change the level by the desired value
        int newLevel = currentLevel + levelChange;
        int newMin = 0;
        int newMax = 0;

        // Clip level value at 0
        newLevel = Math.max(0, newLevel);

        // If the level hasn't changed - don't do anything
        if (newLevel == currentLevel) {
            return;
        }

        // Update adaptive range as the action is configured
        updatesManager.updateAdaptiveRange(newLevel, newMin, newMax);
    }
}
