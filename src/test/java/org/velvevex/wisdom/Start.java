package org.velvevex.wisdom;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.activities.login.LoginPageActivity;

/**
 * The start: the host's part, as Android does it. The stand-in server (stubs/server) starts, then
 * Robolectric launches the manifest's launcher, LoadingActivity, in landscape as the app asks; the
 * loading thread and the main looper run and each screen reached is printed.
 * Run: mvn -B -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Start {
    public static void main(String[] args) throws Exception {
        AppDriver.startServer();
        Result result = new JUnitCore().run(Start.class);
        StubServer.stop();
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        System.out.println("Screen: LoadingActivity");
        LoginPageActivity login = AppDriver.launch();
        System.out.println("Screen: " + login.getClass().getSimpleName() + " showing "
                + login.findViewById(R.id.login_form_container).getClass().getSimpleName() + " with its login form");
    }
}
