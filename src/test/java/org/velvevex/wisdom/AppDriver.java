package org.velvevex.wisdom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.activities.loading.LoadingActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;

/**
 * Does the host's part under Robolectric: starts the stand-in server on the port that
 * RuntimeConfig.json names, launches the launcher activity as Android does, runs the main looper
 * while the app's threads and the server work, and opens each screen that the app starts.
 */
public final class AppDriver {
    private AppDriver() {}

    public static void startServer() throws Exception {
        StubServer.start(8443, new File("stubs/server/data"));
    }

    /**
     * Runs the main looper until the condition holds, letting its clock move a millisecond at a
     * time so that the frames which lay out views run too; fails after the timeout.
     */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Launches LoadingActivity, lets the loading thread run and follows the app to its login screen. */
    public static LoginPageActivity launch() {
        Robolectric.buildActivity(LoadingActivity.class).setup();
        return follow(LoginPageActivity.class);
    }

    /** Waits until the app starts an activity of the given class, then creates, starts and resumes it. */
    public static <T extends Activity> T follow(Class<T> type) {
        Intent[] started = new Intent[1];
        waitUntil("the app to start " + type.getSimpleName(), () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        }, 60000);
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    /** Types the credentials into the login form and taps its login button. */
    public static void typeLogin(LoginPageActivity login, String username, String password) {
        ((TextView) login.findViewById(R.id.username_input)).setText(username);
        ((TextView) login.findViewById(R.id.password_input)).setText(password);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Connects the device to Wi-Fi, or leaves it with no network. */
    public static void setWifi(boolean connected) {
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
    }
}
