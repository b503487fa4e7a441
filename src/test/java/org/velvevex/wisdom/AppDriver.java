package org.velvevex.wisdom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void waitUntil(String what, BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
}
