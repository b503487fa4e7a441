/*
 * A screen that starts and stops the shared MaintenanceEngine and shows its log. Start clears the
 * log and launches the engine with fixed parameters. Each LogMessage the engine reports is handed
 * to postLogLine, which re-posts it to the main looper before appending it, so the TextView is
 * only touched on the UI thread. The Stop button and onDestroy both call stop on the same
 * singleton.
 */
package org.velvevex.wisdom.activities.maintanance;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.velvevex.wisdom.R;
import org.velvevex.wisdom.activities.WisdomActivity;
import org.velvevex.wisdom.data.users.UserRole;
import org.velvevex.wisdom.facilities.maintenance.MaintenanceEngine;
import org.velvevex.wisdom.facilities.maintenance.MaintenanceParameters;
import org.velvevex.wisdom.utils.LogMessage;

public class MaintenanceActivity extends WisdomActivity  {

    private ScrollView logScrollView;
    private TextView logTextView;
    private Button startButton;
    private Button stopButton;

    /**
     * Bound to the main looper so postLogLine can deliver engine callbacks to the UI thread,
     * whatever thread they arrive on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);
        addBackButtonIfNeeded();
        setupViews();
    }

    private void setupViews() {
        logScrollView = findViewById(R.id.logScrollView);
        logTextView = findViewById(R.id.logTextView);

        setupButtons();

        appendLogLine("Ready. Press Start.");
    }

    private void setupButtons() {
        startButton = findViewById(R.id.startButton);
        stopButton = findViewById(R.id.stopButton);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleStartMaintenance();
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MaintenanceEngine.getInstance().stop();
            }
        });
    }

    /**
     * The log is cleared before the engine starts, so each run begins on an empty view. The
     * callback goes through postLogLine rather than appendLogLine because the engine may report
     * from a thread other than the UI thread.
     */
    private void handleStartMaintenance() {
        clearLog();

        MaintenanceParameters parameters = new MaintenanceParameters();
        parameters.role = UserRole.COORDINATOR;
        parameters.initialDelay = 50;
        parameters.delayBetweenTasks = 10;
        parameters.reportProgress = true;

        MaintenanceEngine.getInstance().start(parameters, (LogMessage message) -> postLogLine(message.getMessage()));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine is a process-wide singleton, so it is told to stop here as well as by the
        // Stop button.
        MaintenanceEngine.getInstance().stop();
    }

    private void clearLog() {
        logTextView.setText("");
    }

    private void appendLogLine(String text) {
        logTextView.append(text + "\n");
        scrollToBottom();
    }
    private void postLogLine(final String text) {
        mainHandler.post(new Runnable() {
            public void run() {
                appendLogLine(text);
            }
        });
    }

    /**
     * Scrolling is posted to the ScrollView so it runs after the appended text has been laid out;
     * scrolling at once could stop short of the new last line.
     */
    private void scrollToBottom() {
        logScrollView.post(new Runnable() {
            public void run() {
                logScrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

}
