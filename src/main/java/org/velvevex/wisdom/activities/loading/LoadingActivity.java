/*
 * Shows the loading layout, runs the application's synchronous initialization on a background
 * thread, then returns to the UI thread to open the login page and leave this screen.
 */
package org.velvevex.wisdom.activities.loading;

import android.content.Intent;
import android.os.Bundle;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.WisdomApplication;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;

public class LoadingActivity extends WisdomActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_loading);

        initializeApplication();
    }

    private void initializeApplication() {
        // initializeAppSync blocks, so it runs off the main thread to keep the loading layout
        // drawn.
        Thread loadingThread = new Thread(() -> {
            WisdomApplication application = (WisdomApplication) getApplication();
            application.initializeAppSync();

            // Starting an activity touches UI state, so the switch is posted to the main thread,
            // and only after initialization has returned.
            runOnUiThread(() -> {
                showStartingActivity();
            });
        });
        loadingThread.start();
    }

    private void showStartingActivity() {
        Intent intent = new Intent(this, LoginPageActivity.class);
        startActivity(intent);
        this.finishActivity("after one time loading activity");
    }

}
