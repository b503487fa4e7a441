/*
 * Runs the login screen. onCreate puts a LoginForm into the layout, wires its listener, and sets
 * up the settings button, cheat triggers and optional development auto-login. A login request is
 * checked, then turned into LoginOptions by resolveLoginOptions. It is tried against the server
 * through AuthenticationManager when there is Wifi, and falls back to attemptOfflineLogin when
 * there is none or when the server reports errors other than wrong credentials. Both paths meet in
 * handleAuthenticationSuccess, which runs post-login initialization on a new thread and routes the
 * outcome back on the UI thread. One LoginTrace travels through every step to record how far the
 * attempt got, and consecutiveFailedAttempts is shared between failure reporting and success
 * tracking.
 */
package org.velvevex.wisdom.activities.login;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.util.function.Consumer;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.activities.download.DownloadActivity;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.settings.SettingsScreenActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.users.UserInfo;
import org.velvevex.wisdom.data.users.UserManager;
import org.velvevex.wisdom.data.users.UserRole;
import org.velvevex.wisdom.facilities.cheats.CheatManager;
import org.velvevex.wisdom.facilities.cheats.Cheats;
import org.velvevex.wisdom.facilities.maintenance.MaintenanceEngine;
import org.velvevex.wisdom.facilities.maintenance.MaintenanceParameters;
import org.velvevex.wisdom.facilities.tracking.EventTrackingManager;
import org.velvevex.wisdom.initialization.InitializationManager;
import org.velvevex.wisdom.initialization.LoginInitializationOutcome;
import org.velvevex.wisdom.initialization.LoginOptions;
import org.velvevex.wisdom.metadata.episodes.Grades;
import org.velvevex.wisdom.server.CommunicationErrors;
import org.velvevex.wisdom.server.login.AuthenticationManager;
import org.velvevex.wisdom.server.login.LoginHelper;
import org.velvevex.wisdom.server.login.LoginResponse;
import org.velvevex.wisdom.updates.DataUpdatesManager;
import org.velvevex.wisdom.utils.Debug;
import org.velvevex.wisdom.utils.DialogUtils;
import org.velvevex.wisdom.utils.NetworkUtils;
import org.velvevex.wisdom.utils.RandomUtils;
import org.velvevex.wisdom.utils.TextUtils;
import org.velvevex.wisdom.utils.TimingUtils;

public class LoginPageActivity extends WisdomActivity {

    /**
     * Failures since the last successful login. recordLoginFailure increments it, and
     * updateForSuccessfulLogin reports it and then resets it to 0.
     */
    private int consecutiveFailedAttempts;
    /**
     * Set once a maintenance run has been scheduled, so scheduleCheckForUpdates starts the engine
     * at most once for this activity instance.
     */
    private boolean checkedForUpdate;
    private LoginForm loginForm;
    /**
     * setupCheatTriggers reports each button by its position plus one, so this order maps the
     * buttons to 1 to 5. Reordering the array changes which number each button sends to
     * CheatManager.
     */
    private static final int[] CHEAT_TRIGGER_BUTTON_IDS = {
            R.id.cheat_button_1,
            R.id.cheat_button_2,
            R.id.cheat_button_3,
            R.id.cheat_button_4,
            R.id.cheat_button_5
    };

    // lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout direction follows the locale, so right-to-left languages mirror the screen.
        getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LOCALE);

        // The theme is applied before setContentView so the inflated views pick it up.
        setTheme(R.style.Theme_VelveVex);

        setContentView(R.layout.activity_login_page);

        consecutiveFailedAttempts = 0;

        // The form is built in code and added to the container. It must exist before its listener
        // is set and before onResume calls initialize on it.
        loginForm = new LoginFormFactory().createLoginForm(this);
        ViewGroup loginContainer = findViewById(R.id.login_form_container);
        loginContainer.addView(loginForm);

        loginForm.setLoginListener(new LoginListener() {

            @Override
            public void onLoginRequested(String username, String password) {
                handleLoginRequest(username, password);
            }

            @Override
            public void onReloginRequested() {
                // A relogin skips authentication entirely and reuses the current session. Success
                // is tracked with zero duration, zero failures, the relogin flag set and no trace,
                // and then the map opens.
                loginForm.setReloginLinkVisibility(false);
                if (UserManager.getInstance().isLoggedIn()) {
                    boolean offline = UserManager.getInstance().isOfflineLogin();
                    EventTrackingManager.getInstance().trackLoginSuccessfully(0, 0, offline, true, null);
                    openMap();
                } else {
                    String message = "Sorry cannot return to map.";
                    loginForm.showErrorMessage(message);
                }
            }
        });

        // considerAutoLogin runs last because it uses loginForm and the views set up before it.
        addVersionIndicator();
        prepareMainMenu();
        setupCheatTriggers();
        considerAutoLogin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning from the settings or download screens resets the
        // form.
        loginForm.initialize();

        try {

            // Download counts are recalculated on each resume. If the best-covered grade has fewer
            // than 10 downloads, a download prompt appears; for example, a max of 3 gives the
            // "very few" message and 0 gives the "no content" message. Otherwise the relogin link
            // is shown only while a user is still logged in. Any exception is logged, and the form
            // stays usable.
            DownloadDao dao = DownloadDao.getInstance();
            Debug.info("DOWNLOAD", "download dao is " + dao);
            dao.recalculateDownloadCounts();
            int max = dao.getMaxDownloadCountAcrossGrades();
            int min = 10;

            if (max < min) {
                suggestDownloadContent(max);
            } else {
                loginForm.setReloginLinkVisibility(UserManager.getInstance().isLoggedIn());
            }
        } catch (Exception e) {
            Debug.error("DOWNLOAD", "Failed to compute download count", e);
        }
    }

    // download activities

    private void suggestDownloadContent(int downloadCount) {
        String message;
        if (downloadCount == 0) {
            message = "The application currently has no downloaded content, we recommend that you first go to the download screen from the settings menu and download some content.";
        } else {
            message = "There are very few activities that are currently downloaded to the app, we recommend that you first go to the download screen from the settings menu and download some content.";
        }

        // Pressing the dialog button opens DownloadActivity with the flag that starts downloading
        // at once. The launch is delayed 100 ms on the UI thread so it comes after the dialog
        // callback returns.
        DialogUtils.showAlertDialog(this, message, true, () -> {
            TimingUtils.runInUiThreadWithDelay(() -> {
                Intent intent = new Intent(this, DownloadActivity.class);
                intent.putExtra(DownloadActivity.START_DOWNLOADING_PARAMETER, true);
                startActivity(intent);
            }, 100);
        });
    }

    // view

    private void prepareMainMenu() {
        ImageButton settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener((v) -> {
            Intent intent = new Intent(this, SettingsScreenActivity.class);
            startActivity(intent);
        });
    }

    // logic

    private void handleLoginRequest(String username, String password) {
        // The empty-field checks happen before any trace or network work, and each one still
        // counts as a failed attempt.
        if (username.isEmpty()) {
            notifyLoginFailure(R.string.login_error_username_missing);
            return;
        }

        if (password.isEmpty()) {
            notifyLoginFailure(R.string.login_error_password_missing);
            return;
        }

        LoginTrace trace = new LoginTrace();

        // Only exceptions thrown synchronously inside performLogin reach this catch; code run
        // later in the authentication callbacks is outside it. The caught message is stored on the
        // trace, and the network checks may replace the generic text.
        try {
            performLogin(username, password, trace);
        } catch (Exception e) {
            trace.exceptionMessage = e.getMessage();
            String message = "Sorry, unexpected error occurred during login.";
            notifyDetailedLoginFailure(trace, resolveDetailedLoginFailureMessage(trace, message));
            return;
        }
    }

    /**
     * This overload takes a string resource id, while the public one below takes literal text.
     * Both stop the loading state, count a failure and show the text inline on the form.
     */
    private void notifyLoginFailure(int resId) {
        setLoadingState(false);
        recordLoginFailure();
        loginForm.showErrorMessage(resId);
    }

    public void notifyLoginFailure(String message) {
        setLoadingState(false);
        recordLoginFailure();
        loginForm.showErrorMessage(message);
    }

    /**
     * Unlike the inline variants, this reports the trace to event tracking and shows a modal
     * dialog. The UI work is posted to the UI thread, and any exception is only logged, so a
     * tracking failure cannot crash the screen.
     */
    private void notifyDetailedLoginFailure(LoginTrace trace, String message) {
        try {
            EventTrackingManager eventManager = EventTrackingManager.getInstance();
            eventManager.trackLoginFailed(trace);
            recordLoginFailure();
            TimingUtils.runInUiThread(() -> {
                setLoadingState(false);
                showMessageDialog("Login Failed", message, null);
            });
        } catch (Exception e) {
            Debug.error("LOGIN", "Failed to login or event to display login message");
        }
    }

    private void recordLoginFailure() {
        Debug.info("LOGIN", "Login failed");
        consecutiveFailedAttempts++;
    }

    /**
     * The checks run in a fixed order and the first match wins. For example, with Wifi switched
     * off and airplane mode on, the Wifi message is returned. The default message is used only
     * when Wifi is enabled, airplane mode is off and a Wifi connection exists.
     */
    private String resolveDetailedLoginFailureMessage(LoginTrace trace, String defaultMessage) {
        if (!NetworkUtils.isWifiEnabled(this)) {
            return "Sorry, login failed.\nWe've noticed that the device Wifi is disabled in the settings.\nPlease try to turn it on.";
        }

        if (NetworkUtils.isAirplaneModeOn(this)) {
            return "Sorry, login failed.\nWe've noticed that the device is set to Airplane mode.\nPlease try to turn disable Airplane mode.";
        }

        if (!NetworkUtils.hasWifiConnection(this)) {
            return "Sorry, login failed.\nThere seems to be no Wifi connection.\nPlease check that the Wifi is configured with the right network/password,\nand that the router is connected.";
        }

        return defaultMessage;
    }

    /**
     * The dialog cannot be cancelled, so only OK closes it. next runs after the dismiss, which
     * lets a login continue once the user has read an informational message.
     */
    private void showMessageDialog(String title, String message, Runnable next) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        // Add OK button
        builder.setPositiveButton("OK", (dialog, which) -> {
            dialog.dismiss();
            if (next != null) {
                next.run();
            }
        });

        builder.setCancelable(false);

        // Create and show the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setLoadingState(boolean isLoading) {
        loginForm.setLoadingState(isLoading);
    }

    private void performLogin(String originalUsername, String originalPassword, LoginTrace trace) {
        // The "Login" stopwatch started here is stopped in updateForSuccessfulLogin to measure the
        // login duration. The maintenance engine is stopped before logging in;
        // scheduleCheckForUpdates may start it again for online students.
        TimingUtils.stopwatchStart("Login");
        trace.startTime = System.currentTimeMillis();
        setLoadingState(true);
        loginForm.hideErrorMessage();
        MaintenanceEngine.getInstance().stop();

        trace.originalUsername = originalUsername;
        trace.originalPassword = originalPassword;

        // A null actualUsername or actualPassword in the options means the typed value is kept.
        LoginOptions options = resolveLoginOptions(originalUsername, originalPassword);

        // finalize username and password considering cheats and indications

        String username = (options.actualUsername == null) ? originalUsername : options.actualUsername;
        String password = (options.actualPassword == null) ? originalPassword : options.actualPassword;
        trace.actualUsername = username;
        trace.actualPassword = password;

        EventTrackingManager eventManager = EventTrackingManager.getInstance();
        eventManager.trackLoginRequest(username);

        // Every authentication call passes the original username but the possibly rewritten
        // password. The trace records the rewritten username as actualUsername.
        if (options.offlineLogin) {
            trace.attemptedRemoteAuthentication = false;
            attemptOfflineLogin(originalUsername, password, options, trace);
            return;
        }

        // With no Wifi connection, the server is not tried at all and the trace records that.
        if (!NetworkUtils.hasWifiConnection(this)) {
            trace.hadWifi = false;
            trace.attemptedRemoteAuthentication = false;
            attemptOfflineLogin(originalUsername, password, options, trace);
            return;
        }

        trace.hadWifi = true;
        trace.attemptedRemoteAuthentication = true;

        // All three callbacks are posted to the UI thread and first clear the loading state. On
        // success, the credentials are stored and initialization runs. The first error callback
        // ends the attempt only for WRONG_CREDENTIALS and falls back to local login for any other
        // error. The third callback always falls back to local login.
        AuthenticationManager.getInstance().login(
                originalUsername,
                password,
                options,
                trace,
                (response) -> runOnUiThread(() -> {
                    setLoadingState(false);
                    trace.remoteAuthenticationSucceeded = true;
                    handleServerAuthenticationSuccess(username, password, options, response, trace);
                }),
                (errors) -> runOnUiThread(() -> {
                    setLoadingState(false);
                    trace.remoteAuthenticationSucceeded = false;
                    if (errors == CommunicationErrors.WRONG_CREDENTIALS) {
                        trace.wrongRemoteCredentials = true;
                        String message = "Authentication failed.";
                        notifyLoginFailure(message);
                        return;
                    } else {
                        attemptOfflineLogin(originalUsername, password, options, trace);
                    }
                }),
                (errors) -> runOnUiThread(() -> {
                    setLoadingState(false);
                    attemptOfflineLogin(originalUsername, password, options, trace);
                })
        );
    }

    private LoginOptions resolveLoginOptions(String username, String password) {
        LoginOptions options = new LoginOptions();

        // Either of these two cheat modes forces a local-only login.
        if (Cheats.isMode("skipRemoteLogin")) {
            options.offlineLogin = true;
        }

        if (Cheats.isMode("simulateNoNetwork")) {
            options.offlineLogin = true;
        }

        // special password
        if (UsernameScheme.isStickerUsername(username)) {
            final String DEVELOPMENT_PASSWORD = "777";
            String suffix = UsernameScheme.getSpecialPasswordSuffix(password);
            if (DEVELOPMENT_PASSWORD.equals(suffix)) {
                options.actualPassword = TextUtils.removeSuffix(password, suffix);
            }
        }

        // Shadow mode is recomputed on every attempt, so it is cleared unless this password
        // matches. Passwords shorter than 6 characters are never checked for the suffix. When the
        // suffix matches, it is stripped and shadow mode is turned on. This check reads the typed
        // password, so a match here overwrites any rewrite made by the sticker check above.
        boolean shadowModeSet;

        final String shadowWatchPasswordSuffix = "999";
        if (password.length() < 6) {
            shadowModeSet = false;
        } else {
            String suffix = UsernameScheme.getSpecialPasswordSuffix(password);
            if (shadowWatchPasswordSuffix.equals(suffix)) {
                options.actualPassword = TextUtils.removeSuffix(password, suffix);
                shadowModeSet = true;
            } else {
                shadowModeSet = false;
            }
        }

        Cheats.setMode("shadow", shadowModeSet);

        // With cheats on, a username of "test" plus at least two more characters is read as a
        // grade. For example, "testab" is checked as "AB". A known grade makes this an offline
        // test user with that grade.
        if (Cheats.isMode("cheats") && username.startsWith("test") && username.length() > 5) {
            String grade = TextUtils.removePrefix(username, "test").toUpperCase();
            if (Grades.isKnownGrade(grade)) {
                options.testUser = true;
                options.grade = grade;
                options.offlineLogin = true;
            }
        }

        return options;
    }

    private void handleServerAuthenticationSuccess(String actualUsername, String actualPassword, LoginOptions options, LoginResponse response, LoginTrace trace) {
        UserManager userManager = UserManager.getInstance();
        // The credentials are stored before initialization, using the rewritten username and
        // password rather than what was typed.
        userManager.storeUserCredentials(actualUsername, actualPassword, response);
        handleAuthenticationSuccess(options, response, trace);
    }

    private void attemptOfflineLogin(String username, String password, LoginOptions options, LoginTrace trace) {
        LoginResponse response;

        UserManager userManager = UserManager.getInstance();

        // Test users skip all local checks. They get a fabricated response that ignores the local
        // snapshot, starts from update id -1 and is marked offline.
        if (Cheats.isMode("cheats") && options.testUser) {
            response = LoginHelper.createEmptyResponse(username, username, options.grade, "123");
            response.ignoreLocalSnapshot = true;
            response.lastUpdateId = -1;
            response.isOfflineLogin = true;
            trace.isTestUser = true;
            handleAuthenticationSuccess(options, response, trace);
            return;
        }

        // The local checks run in order: offline data exists, the stored validation has not
        // expired, then the password authenticates. Each failure shows its own message, and the
        // trace flags set so far show which step stopped the attempt.
        trace.attemptedLocalAuthentication = true;

        boolean hasOfflineLogin = userManager.hasOfflineLoginData(username);
        if (!hasOfflineLogin) {
            String message = "Cannot reach server, and username not registered locally.";
            notifyLoginFailure(message);
            return;
        }

        trace.hasLocalUser = true;

        trace.tokenAllocationDate = userManager.getTokenAllocationDate(username);
        boolean supportsOffline = userManager.supportsOfflineLogin(username);
        if (!supportsOffline) {
            String message = "Cannot reach server, and local validation expired.";
            notifyLoginFailure(message);
            return;
        }

        trace.hasValidLocalToken = true;

        String token = userManager.performOfflineAuthentication(username, password);
        UserInfo userInfo = userManager.getUserInfoByUsername(username);

        if (token == null || userInfo == null) {
            String message = "Cannot reach server, and local authentication failed.";
            notifyLoginFailure(message);
            return;
        }

        trace.localAuthenticationSucceeded = true;

        DataUpdatesManager updateManager = DataUpdatesManager.getInstance();
        // The response is built locally. Its lastUpdateId is the last update committed in the
        // local snapshots, so initialization continues from the device's own state.
        int lastSnapshotId = updateManager.resolveUserLastCommittedUpdateIdFromSnapshots(username);

        response = LoginHelper.createEmptyResponse(username, userInfo.userId, userInfo.grade, token);
        response.lastUpdateId = lastSnapshotId;
        response.isOfflineLogin = true;

        handleAuthenticationSuccess(options, response, trace);
    }

    private void handleAuthenticationSuccess(LoginOptions options, LoginResponse response, LoginTrace trace) {
        Debug.threadAware("LOGIN", "handleAuthenticationSuccess");
        LoginHelper.resolveLoginResponse(response);

        InitializationManager initializationManager = InitializationManager.getInstance();
        logLoginResponse(response);

        trace.initializationStartTime = System.currentTimeMillis();
        // Initialization runs on a new thread. Its listener records the outcome against the user
        // and then moves to the UI thread before any dialogs or navigation happen.
        Runnable runnable = () -> {
            Consumer<LoginInitializationOutcome> listener = (outcome) -> {
                String username = trace.actualUsername;
                UserManager userManager = UserManager.getInstance();
                userManager.setLastLoginOutcome(username, outcome);
                TimingUtils.runInUiThread(() -> {
                    handleLoginInitializationOutcome(response, outcome, trace);
                });
            };

            initializationManager.postLoginInitialization(options, response, trace, listener);
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    private void handleLoginInitializationOutcome(LoginResponse response, LoginInitializationOutcome outcome, LoginTrace trace) {
        Debug.threadAware("LOGIN", "handleLoginInitializationOutcome " + outcome);
        trace.loginOutcome = outcome.name();
        trace.loginSuccessful = outcome.isSuccessful();
        trace.finishTime = System.currentTimeMillis();

        // SUCCESS goes straight on. The two success variants first show a dialog and continue only
        // when OK is pressed. Each FAILED outcome shows the detailed failure dialog and reports
        // the trace.
        switch (outcome) {
            case SUCCESS: {
                handleSuccessfulLogin(response, trace);
                break;
            }
            case SUCCESS_DROPPED_LOCAL_CHANGES: {
                String message =
                        "The login was successful, but there were local changes stored on the device that had to be dropped. " +
                                "This is probably because you are playing on a different device then you did last time, " +
                                "and you didn't have internet connection the last time.";

                showMessageDialog("Login Successful", message, () -> {
                    handleSuccessfulLogin(response, trace);
                });
                break;
            }
            case SUCCESS_SOME_ACTIVITIES_NOT_DOWNLOADED: {
                String message = "The login was successful, but there are some activities along your path that are not downloaded on this device, " +
                        "you have probably played on another device. " +
                        "These activities will be downloaded later on or you can go to the download screen to download them now.";
                showMessageDialog("Login Successful", message, () -> handleSuccessfulLogin(response, trace));
                break;
            }
            case FAILED_STORE_USER_DATA: {
                String message = "The username/password is fine, but failed to store the data of the user on the device.";
                notifyDetailedLoginFailure(trace, message);
                break;
            }
            case FAILED_CLEANED_DATA_TRY_AGAIN: {
                String message = "The username/password is fine, but there was a failure in recovering from the stored updates on the device. " +
                        "Performed cleanup. Please try to login again.";
                notifyDetailedLoginFailure(trace, message);
                break;
            }
            case FAILED_ASSIGNING_INITIAL_EPISODES: {
                String message =
                        "There are not enough activities downloaded for the relevant grade in order to perform the initial assignment of activities. " +
                                "Please go to the download page from the settings and download activities for the relevant grade.";
                notifyDetailedLoginFailure(trace, message);
                break;
            }
            case FAILED_OTHER: {
                String message = "Sorry, an unexpected error occurred during login.";
                notifyDetailedLoginFailure(trace, message);
            }
        }
    }

    private void handleSuccessfulLogin(LoginResponse response, LoginTrace trace) {
        trace.loginSuccessful = true;
        trace.finishTime = System.currentTimeMillis();

        // Duration and failure count are tracked before navigating. Only online logins start
        // automatic snapshots and event tracking.
        updateForSuccessfulLogin(response, trace);
        UserRole role = UserRole.getByName(response.role);
        if (!response.isOfflineLogin) {
            final DataUpdatesManager dataManager = DataUpdatesManager.getInstance();
            final EventTrackingManager eventManager = EventTrackingManager.getInstance();
            dataManager.startAutoSnapshots();
            eventManager.start();
        }

        // Coordinators go to settings, and this activity is not finished. Students go to the map
        // and, when online, get a delayed update check. Any other role goes to the map.
        switch (role) {
            case COORDINATOR:
                Intent coordinatorIntent = new Intent(this, SettingsScreenActivity.class);
                startActivity(coordinatorIntent);
                break;

            case STUDENT:
                openMap();
                if (!response.isOfflineLogin) {
                    scheduleCheckForUpdates();
                }
                break;

            default:
                openMap();
                break;
        }
    }

    private void updateForSuccessfulLogin(LoginResponse response, LoginTrace trace) {
        try {
            // The duration comes from the stopwatch started in performLogin. The failure count is
            // captured before it is reset, and any exception here is logged without blocking
            // navigation.
            float durationSeconds = TimingUtils.toSeconds(TimingUtils.stopwatchStop("Login"));
            int consecutiveFailures = consecutiveFailedAttempts;
            boolean offline = response.isOfflineLogin;
            consecutiveFailedAttempts = 0;

            EventTrackingManager eventManager = EventTrackingManager.getInstance();
            eventManager.trackLoginSuccessfully(durationSeconds, consecutiveFailures, offline, false, trace);
        } catch (Exception e) {
            Debug.error("LOGIN", "Failed to update for successful login.");
        }
    }

    /**
     * The login screen is finished after the map opens, so going back does not return here.
     */
    private void openMap() {
        Intent intent = new Intent(this, GameActivity.class);
        startActivity(intent);
        finishActivity("after login");
    }

    private void scheduleCheckForUpdates() {
        if (checkedForUpdate) {
            return;
        }
        if (Cheats.isMode("skipDownloadDescriptorsByUsers")) {
            return;
        }
        // The check is skipped without Wifi, and checkedForUpdate stays false, so a later student
        // login can still schedule it.
        if (NetworkUtils.hasWifiConnection(this)) {
            checkedForUpdate = true;
            // The first maintenance task waits a random 300 to 720 seconds; for example, 300
            // becomes 300000 ms. After that, tasks run 120000 ms (two minutes) apart.
            long waitSeconds = RandomUtils.randomInt(300, 720);
            long wait = waitSeconds * 1000;
            MaintenanceParameters parameters = new MaintenanceParameters();
            parameters.role = UserRole.STUDENT;
            parameters.initialDelay = wait;
            parameters.delayBetweenTasks = 120 * 1000;
            parameters.reportProgress = true;
            MaintenanceEngine.getInstance().start(parameters, null);
        }
    }

    private void logLoginResponse(LoginResponse response) {
        // A null updates array is logged as 0 updates.
        int updatesCount = (response.updates == null) ? 0 : response.updates.length;
        Debug.info("LOGIN", "Login Response: " + updatesCount + " updates");
    }

    // development

    private void considerAutoLogin() {
        // Auto-login happens only in skipLogin mode with a configured, non-blank development
        // username; otherwise the normal form is used.
        if (Cheats.isMode("skipLogin")) {
            String username = CheatManager.getInstance().getConfig().developmentUsername;
            if (username == null ||
                    username.isBlank()) {
                return;
            }
            handleAutoLogin(username);
        }
    }

    /**
     * The response is fabricated using the configured development grade and default options. It is
     * posted to the main looper with a 200 ms delay, so handleAuthenticationSuccess runs after
     * onCreate has returned.
     */
    private void handleAutoLogin(String username) {
        LoginOptions options = new LoginOptions();

        loginForm.hideErrorMessage();
        setLoadingState(false);
        final String token = "token123";
        final String userId = "userId123";
        LoginResponse response = LoginHelper.createEmptyResponse(username, userId, CheatManager.getInstance().getConfig().developmentGrade, token);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            LoginTrace trace = new LoginTrace();
            handleAuthenticationSuccess(options, response, trace);
        }, 200);
    }

    // cheats

    private void setupCheatTriggers() {
        // Buttons missing from the layout are skipped. Each click reports the button's 1-based
        // position to CheatManager. When an unlock completes, the cheats views are shown or hidden
        // according to the current "cheats" mode.
        for (int i = 0; i < CHEAT_TRIGGER_BUTTON_IDS.length; ++i) {
            View triggerButton = findViewById(CHEAT_TRIGGER_BUTTON_IDS[i]);
            if (triggerButton != null) {
                Debug.info("CHEAT", "Clicked button " + i);
                final int index = i;
                triggerButton.setOnClickListener((v) -> {
                    boolean cheatsEnabled = CheatManager.getInstance().attemptUnlockCheat(index + 1);
                    if (cheatsEnabled) {
                        boolean enabled = Cheats.isMode("cheats");
                        updateCheatsVisibility(enabled);
                    }
                });
            }
        }
    }
}
