/*
 * Builds a login response for the configured development user through LoginHelper, then, 200 ms
 * later on the main looper, runs post-login initialization. On success it opens the game screen
 * and finishes the current activity; on failure it shows an alert. The grade comes from the
 * "grade" parameter and falls back to the cheat config's development grade.
 */
package org.velvevex.wisdom.actions.concrete.cheats;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.velvevex.wisdom.actions.ActionParameters;
import org.velvevex.wisdom.actions.WisdomAction;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginTrace;
import org.velvevex.wisdom.facilities.cheats.CheatManager;
import org.velvevex.wisdom.facilities.cheats.CheatManagerConfig;
import org.velvevex.wisdom.initialization.InitializationManager;
import org.velvevex.wisdom.initialization.LoginOptions;
import org.velvevex.wisdom.server.login.LoginHelper;
import org.velvevex.wisdom.server.login.LoginResponse;
import org.velvevex.wisdom.utils.DialogUtils;
import org.velvevex.wisdom.utils.TimingUtils;

/**
 * Skips the server login by using an empty login response for the development user,
 * and moves directly to the game screen.
 */
public class SkipLoginAction  extends WisdomAction {
	//
	// Constants
	//

	/**
	 * The grade to log in with.
	 */
	public static final String GRADE = "grade";

	//
	// Setup
	//

	/**
	 * Creates the action.
	 */
	public SkipLoginAction() {
		super("SkipLogin");
	}

	//
	// Overrides
	//

	@Override
	protected void doExecute(WisdomActivity activity, ActionParameters params) throws Exception {
		// A final copy of the activity for the anonymous Runnable below to capture.
		final WisdomActivity finalActivity = activity;

		//
		// Create an empty login response
		//

		CheatManager cheatManager = CheatManager.getInstance();
		CheatManagerConfig config = cheatManager.getConfig();
		// A grade passed as a parameter wins; when none is given, config.developmentGrade is used.
		String grade = getStringParameter(GRADE, config.developmentGrade);
		final LoginResponse loginResponse =
			LoginHelper.createEmptyResponse(
				config.developmentUsername,
				"userId123",
				grade,
				"token123");

		//
		// Wait a bit before launching the game
		//

		new Handler(Looper.getMainLooper()).postDelayed(
			new Runnable() {
				@Override
				public void run() {
					// Runs on the main thread after doExecute has already returned, with a fresh
					// LoginTrace for this attempt.
					doLogin(finalActivity, loginResponse, new LoginTrace());
				}
			},
			200);
	}

	//
	// Helper methods
	//

	private void doLogin(final WisdomActivity activity, final LoginResponse loginResponse, final LoginTrace trace) {
		// Default login options; nothing on them is set before they are handed on.
		final LoginOptions loginOptions = new LoginOptions();

		//
		// Continue start process
		//

		InitializationManager initializationManager = InitializationManager.getInstance();
		// The outcome callback is wrapped in TimingUtils.runInUiThread, so the activity work below
		// runs on the UI thread whichever thread reports the outcome.
		initializationManager.postLoginInitialization(
			loginOptions,
			loginResponse,
			trace,
			outcome -> TimingUtils.runInUiThread(() -> {
				if (outcome.isSuccessful()) {
					activity.startActivity(new Intent(activity, GameActivity.class));
					// The game screen is started before the current activity is finished, so the
					// user moves straight to the game.
					activity.finishActivity("after login");
				} else {
					// On failure no new screen is started and the user stays on the current one.
					DialogUtils.showAlertDialog(activity, "Failed to login");
				}
			}));
	}
}
