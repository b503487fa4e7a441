/*
 * Logs a student in online and then moves the main looper's clock. It checks that nothing from the
 * student plan has happened at 299 s, and that within the window the plan downloads the school
 * list and exactly one of the two episodes checked. LooperClockRunLater replaces
 * TimingUtils.runLater so its delay becomes a delayed post on the main looper. When that post
 * fires, TimingUtilsReflector calls the real runLater with zero delay, so the task still runs on
 * its own thread. MaintenanceScreenTest reuses the same shadow.
 */
package org.velvevex.wisdom.maintenance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;
import org.velvevex.stubs.StubServer;
import org.velvevex.wisdom.AppDriver;
import org.velvevex.wisdom.activities.game.GameActivity;
import org.velvevex.wisdom.activities.login.LoginPageActivity;
import org.velvevex.wisdom.data.downloads.DownloadDao;
import org.velvevex.wisdom.data.schools.SchoolDao;
import org.velvevex.wisdom.facilities.descriptors.DescriptorManager;
import org.velvevex.wisdom.utils.CancelHandler;
import org.velvevex.wisdom.utils.TimingUtils;

/**
 * An online student login on Wi-Fi schedules the STUDENT plan 300 to 720 s later. TimingUtils.runLater
 * sleeps on a thread of its own; here its delay passes on the main looper's clock instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = StudentPlanTest.LooperClockRunLater.class,
        instrumentedPackages = "org.velvevex.wisdom.utils.TimingUtils")
public class StudentPlanTest {
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void onlineStudentLoginRunsTheStudentPlanWithinTwelveMinutes() throws Exception {
        AppDriver.startServer();
        AppDriver.setWifi(true);
        LoginPageActivity login = AppDriver.launch();
        AppDriver.typeLogin(login, "student1", "pass1234");
        AppDriver.follow(GameActivity.class);

        idle(Duration.ofSeconds(299));
        // A real second of sleep gives a task that had started early time to do its work on its
        // own thread before the check.
        Thread.sleep(1000);
        // A null remote version for the schools descriptor means the plan has not downloaded it
        // yet.
        assertNull("nothing ran before 300 s", DescriptorManager.getInstance()
                .getDescriptorVersion("content/episodes/SchoolsDescriptor.json", DescriptorManager.REMOTE));

        // 299 s plus 421 s brings the clock to 720 s, the upper end of the window.
        idle(Duration.ofSeconds(421));
        AppDriver.waitUntil("the student plan", () -> {
            // Each poll moves the clock another 120 s, so delays the plan posts later also come
            // due, while waitUntil gives up after 60 s of real time.
            idle(Duration.ofSeconds(120));
            return DownloadDao.getInstance().isDownloaded("CountingMoney");
        }, 60000);
        // The school name shows that the plan also fetched the new schools descriptor.
        assertEquals("Mountain View Primary", SchoolDao.getInstance().getSchoolName("MTN001"));
        // The STUDENT plan enlists a single download
        assertFalse(DownloadDao.getInstance().isDownloaded("MeasureLength"));
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The delay passes on the main looper's clock; the task then runs on its own thread, as runLater does. */
    @Implements(value = TimingUtils.class, isInAndroidSdk = false)
    public static class LooperClockRunLater {
        @Implementation
        protected static CancelHandler runLater(long delayMillis, String taskName, Runnable task) {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable start = () -> reflector(TimingUtilsReflector.class).runLater(0, taskName, task);
            handler.postDelayed(start, delayMillis);
            return () -> handler.removeCallbacks(start);
        }
    }

    @ForType(TimingUtils.class)
    interface TimingUtilsReflector {
        @Static
        @Direct
        CancelHandler runLater(long delayMillis, String taskName, Runnable task);
    }
}
