package org.velvevex.wisdom.actions.concrete.cheats;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.activities.game.GameActivity;

/**
 * Runs the {@code MobileEventsMain} test episode. Must be run from the game screen.
 */
public class RunTestEpisodeAction extends WisdomAction {
	//
	// Setup
	//

	/**
	 * Creates the action.
	 */
	public RunTestEpisodeAction() {
		super("RunTestEpisode");
	}

	//
	// Overrides
	//

	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params) throws Exception {
		// The cast fails with ClassCastException on any other screen, which is why this action
		// must be run from the game screen.
		GameActivity gameActivity = (GameActivity)activity;

		gameActivity.runTestEpisode("MobileEventsMain");
	}
}
