/*
 * An action named "TestGridView" that, when executed, starts the episode grid screen from the
 * current activity with a plain explicit intent and no extras.
 */
package org.velvevex.wisdom.actions.concrete.other;

import android.content.Intent;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.activities.episode_list_grid.EpisodeGridActivity;

/**
 * Opens the episode grid activity.
 */
public class TestGridViewAction extends WisdomAction {

	public TestGridViewAction() {
		super("TestGridView");
	}

	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters parameters) throws Exception {
		Intent intent = new Intent(activity, EpisodeGridActivity.class);
		activity.startActivity(intent);
	}
}
