package org.velvevex.wisdom.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A utility class with methods for measuring time and running threaded tasks.
 */
public class TimingUtils {

    public static final long SECOND = 1000;
    public static final long MINUTE = 60 * SECOND;
    public static final long HOUR = 60 * MINUTE;
    /**
     * DAY is 86,400,000 ms. All units are milliseconds to match System.currentTimeMillis.
     */
    public static final long DAY = 24 * HOUR;

    private static final String PREFERENCES_FILE_NAME = "persisted_timestamps";
    /**
     * Shared by isTooFrequent and the stopwatch methods, so an event name equal to a stopwatch key
     * overwrites it.
     */
    private static final Map<String, Long> timestamps = new HashMap<>();
    /**
     * Held only in memory, so it resets when the process restarts, unlike the persisted
     * timestamps.
     */
    private static final Set<String> performedInCurrentSession = new HashSet<>();


    // Delaying
    //=========================================================================

    public static void delay(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
            // Ignore, do nothing...
        }
    }

    public static float toSeconds(long millis) {
        // Multiplying back by 1000 before rounding keeps three decimals: 1234 ms gives 1.234.
        return Math.round(millis / 1000f * 1000f) / 1000f;
    }

    /**
     * Marks an event about to happen and verifies that it does not happen more frequently than given by the indicated threshold.
     * Returns true, if not enough time has passed between previous event occurrence and now.
     */
    public static boolean isTooFrequent(String event, long milliSecThreshold) {
        long now = System.currentTimeMillis();
        // An unseen event reads as 0, so its first call passes for any threshold below the current
        // epoch time.
        long diff = now - DataUtils.mapGetLong(timestamps, event, 0l);
        if (diff < milliSecThreshold) {
            Debug.info("EXECUTION", "Skipping '"+event+"' as too frequent: "+diff+" msec");
            return true;
        }
        else {
            // The time is stored only when the event is allowed, so skipped calls do not push the
            // window forward.
            timestamps.put(event, now);
            return false;
        }
    }

    public static boolean wasPerformedInCurrentSession(String eventKey) {
        return performedInCurrentSession.contains(eventKey);
    }

    public static void markPerformedInCurrentSession(String eventKey) {
        performedInCurrentSession.add(eventKey);
    }


    // Persistent timestamps
    //=========================================================================

    /**
     * Take and record a timestamp value associated with the given event name.
     */
    public static void takePersistedTimestamp(Context context, String eventName) {
        try {
            long now = System.currentTimeMillis();
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
            // apply() writes asynchronously. Failures are logged and swallowed, so callers never
            // see an exception.
            prefs.edit().putLong(eventName, now).apply();
        }
        catch(Throwable t) {
            Debug.error("TIMESTAMPS", "Failed to take timestamp: " + eventName);
        }
    }

    /**
     * Returns the number of milliseconds since the last timestamp associated with the given event name.
     * If there is no such timestamp, then return 'long.MAXVALUE'.
     * If there is such a timestamp, and argument 'takeNewTimestamp' is true, then take a new timestamp before returning.
     */
    public static long sincePersistedTimestamp(Context context, String eventName, boolean takeNewTimestamp) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
            // -1 stands for no stored value, since real epoch times are positive.
            long last = prefs.getLong(eventName, -1);
            if (last < 0) {
                return Long.MAX_VALUE;
            }
            long now = System.currentTimeMillis();
            // Measured before the new timestamp is taken, so the result is the gap to the previous
            // one.
            long millisSince = now - last;
            if (takeNewTimestamp) {
                takePersistedTimestamp(context, eventName);
            }
            return millisSince;
        }
        catch(Throwable t) {
            Debug.error("TIMESTAMPS", "Failed to read timestamp: " + eventName);
            // A read failure returns 0, which callers cannot tell apart from a timestamp taken
            // just now.
            return 0;
        }
    }


    // TimeSpan Measuring
    //=========================================================================

    public static void stopwatchStart(String key) {
        timestamps.put(key, System.currentTimeMillis());
    }

    public static long stopwatchStop(String key) {
        return stopwatchStop(key, false, null);
    }

    public static long stopwatchStop(String key, boolean log, String tag) {
        // A key never started reads as 0, giving the time since the epoch. The start time is kept,
        // so repeated stops measure from the same start.
        long startTime = DataUtils.mapGetLong(timestamps, key, 0l);
        long timeSpan = System.currentTimeMillis() - startTime;
        if (log) {
            if (tag == null) {
                tag = "DURATION";
            }
            Debug.info(tag, "Completed "+key+" in "+toSeconds(timeSpan)+" seconds");
        }
        return timeSpan;
    }


    // Threading
    //=========================================================================

    /**
     * Runs the given task after the indicated delay on a separate thread.
     * Returns a handle that can be used to cancel the task.
     */
    public static CancelHandler runLater(long delayMillis, String taskName, Runnable task) {
        // Create task to run on worker thread.
        CancellableThread cancellableThread = new CancellableThread();
        // Cancellation takes effect only during the delay or before the task begins. Once
        // task.run() starts, cancel only interrupts the thread.
        Runnable runnable = () -> {
            // Wait minimum of given delay.
            try {
                Thread.sleep(delayMillis);
            }
            catch (InterruptedException e) {
                // Thread was interrupted - assume cancellation.
                cancellableThread.cancel();
                return;
            }
            // Check that thread was not canceled externally.
            if (!cancellableThread.wasCanceled()) {
                // All good - run the task.
                try {
                    task.run();
                } catch (Exception e) {
                    Debug.error("EXECUTION", "Failed to run delayed task " + taskName, e);
                } finally {
                    // Runs only when the task was started, so a canceled task never reports
                    // finished.
                    cancellableThread.markFinished();
                }
            }
        };
        // Create and run the worker thread.
        Thread thread = new Thread(runnable);
        // The thread is attached before start so that cancel() can interrupt it from the first
        // moment.
        cancellableThread.setThread(thread);
        thread.start();
        return cancellableThread;
    }

    public static void runInUiThread(Runnable task) {
        // Always posts, even from the main thread, so the task runs after the current message
        // completes.
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void runInUiThreadWithDelay(Runnable task, int delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
    }

    static class CancellableThread implements CancelHandler {
        private Thread thread;
        private boolean finished;
        private boolean canceled;

        public CancellableThread() {
            this.thread = null;
            this.finished = false;
            this.canceled = false;
        }

        public CancellableThread(Thread thread) {
            this.thread = thread;
        }

        public void setThread(Thread thread) {
            this.thread = thread;
        }

        @Override
        public void cancel() {
            Thread thread = this.thread;
            if (thread != null) {
                // Interrupt the thread.
                thread.interrupt();
            }
            // Mark the thread as canceled.
            this.canceled = true;
            // Remove reference to enable garbage collection.
            this.thread = null;
        }

        public void markFinished() {
            // Remove reference to enable garbage collection.
            this.thread = null;
            this.finished = true;
        }

        public boolean hasFinished() {
            return this.finished;
        }

        public boolean wasCanceled() {
            return this.canceled;
        }

    }


    // Date Parsing & Formatting
    //=========================================================================

    /**
     * Parses the given date string according to the given date format, and returns the epoch equivalent.
     */
    public static long resolveEpochFromDateString(String dateFormat, String dateString) {
        if (dateString == null) {
            return 0;
        }
        try {
            // The pattern must include time fields, since LocalDateTime.parse fails on date-only
            // input. Null input, bad patterns and parse errors all give 0. Times are read in the
            // device's default zone.
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
            LocalDateTime date = LocalDateTime.parse(dateString, formatter);
            ZonedDateTime zdt = date.atZone(ZoneId.systemDefault());
            return zdt.toInstant().toEpochMilli();
        }
        catch (Exception e) {
            return 0;
        }
    }


    /**
     * Formats the given epoch using the given date format, and returns the formatted string.
     */
    public static String formatDate(long epoch, String dateFormat) {
        // 0 is the failure value of resolveEpochFromDateString and prints as "None", which
        // isBlankOrNone recognises.
        if (epoch == 0) {
            return "None";
        }
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
        LocalDateTime date = LocalDateTime.ofInstant(Instant.ofEpochMilli(epoch), ZoneId.systemDefault());
        String dateString = date.format(formatter);
        return dateString;
    }

    public static String formatDate(long epoch) {
        // Two-digit day, month and year joined by dashes, in the device's default zone.
        return formatDate(epoch, "dd-MM-yy");
    }

}
