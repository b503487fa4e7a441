package org.velvevex.wisdom.utils;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Debug class provides an implementation of a logging and debugging tool.
 * It supports various log levels (INFO, WARNING, ERROR, etc.) and allows for the categorization and tracking of log messages.
 *
 * The class supports tracking specific categories for detailed logging and maintains a buffer of recent log messages for inspection.
 * It also includes utility methods for logging messages just once, and for threading-aware logging.
 *
 * Additionally, the class can be utilized to trace the execution path ('How did I get here') of the application, useful for debugging complex scenarios.
 */
public class Debug {
    /** A set that stores the categories that are being tracked for logging. */
    private static final Set<String> trackedCategories = new HashSet<>();

    /** A rotating queue to store recent log messages up to a capacity of 50. */
    private static final RotatingQueue<LogMessage> recentMessages = new RotatingQueue<>(50);

    /** A set that keeps track of messages that have been logged using `XXXOnce` methods to not repeat them. */
    private static final Set<String> occurred = new HashSet<>();

    static {
        // Runs at class load, so these categories are buffered from the first message.
        traceCategory("SETUP");
        traceCategory("LOGIN");
        traceCategory("JAVASCRIPT");
    }

    /**
     * Logs an informational message under the specified category.
     * @param category The category under which to log the message.
     * @param message The informational message to log.
     */
    public static void info(String category, String message) {
        log(LogLevel.INFO, category, message, null);
    }

    /**
     * Logs an informational message under the specified category, only once per key.
     * @param category The category under which to log the message.
     * @param key A unique key to identify the message.
     * @param message The informational message to log.
     */
    public static synchronized void infoOnce(String category, String key, String message) {
        // Keys are shared across all levels and categories, so infoOnce, warnOnce and errorOnce
        // with the same key suppress each other. Keys are never removed.
        if (occurred.contains(key))
            return;

        occurred.add(key);
        log(LogLevel.INFO, category, message, null);
    }

    /**
     * Logs a warning message under the specified category.
     * @param category The category under which to log the message.
     * @param message The warning message to log.
     */
    public static void warn(String category, String message) {
        log(LogLevel.WARNING, category, message, null);
    }

    /**
     * Logs a warning message under the specified category, only once per key.
     * @param category The category under which to log the message.
     * @param key A unique key to identify the message.
     * @param message The warning message to log.
     */
    public static synchronized void warnOnce(String category, String key, String message) {
        if (occurred.contains(key))
            return;

        occurred.add(key);
        log(LogLevel.WARNING, category, message, null);
    }

    /**
     * Logs an error message along with a throwable under the specified category.
     * @param category The category under which to log the message.
     * @param message The error message to log.
     * @param throwable The throwable associated with the error.
     */
    public static void error(String category, String message, Throwable throwable) {
        log(LogLevel.ERROR, category, message, throwable);
    }

    /**
     * Logs an error message under the specified category.
     * @param category The category under which to log the message.
     * @param message The error message to log.
     */
    public static void error(String category, String message) {
        log(LogLevel.ERROR, category, message, null);
    }

    /**
     * Logs an error message under the specified category, only once per key.
     * @param category The category under which to log the message.
     * @param key A unique key to identify the error.
     * @param message The error message to log.
     */
    public static void errorOnce(String category, String key, String message) {
        errorOnce(category, key, message, null);
    }

    /**
     * Logs an error message along with a throwable under the specified category, only once per key.
     * @param category The category under which to log the message.
     * @param key A unique key to identify the error.
     * @param message The error message to log.
     * @param throwable The throwable associated with the error.
     */
    public static synchronized void errorOnce(String category, String key, String message, Throwable throwable) {
        if (occurred.contains(key))
            return;

        occurred.add(key);
        log(LogLevel.ERROR, category, message, throwable);
    }

    /**
     * Logs a message with thread-awareness.
     * @param category The category under which to log the message.
     * @param message The message to log, prefixed with the current thread name.
     */
    public static void threadAware(String category, String message) {
        // Prefixes the thread name, for example "(main) message".
        info(category, "(" + Thread.currentThread().getName() + ") " + message);
    }

    /**
     * Logs a message at a specified log level under a given category.
     * @param level The log level of the message (INFO, WARNING, ERROR, etc.).
     * @param category The category under which to log the message.
     * @param message The message to log.
     * @param throwable An optional throwable to associate with the log message (can be null).
     */
    private static synchronized void log(LogLevel level, String category, String message, Throwable throwable) {
        // Every message goes to the system log. Only traced categories are also buffered, keeping
        // the level and text but not the category or throwable.
        systemLog(level, category, message, throwable);
        if (isTraced(category))
            recentMessages.add(new LogMessage(level, message));
    }

    /**
     * Logs a message to the system's default logs, at a specified log level.
     * @param level The log level of the message (INFO, WARNING, ERROR, etc.).
     * @param category The category under which to log the message.
     * @param message The message to log.
     * @param throwable An optional throwable to associate with the log message (can be null).
     */
    private static void systemLog(LogLevel level, String category, String message, Throwable throwable) {
        // The public methods here use INFO, WARNING and ERROR. INFO and DEBUG drop the throwable.
        switch (level) {
            case FATAL:
                Log.wtf(category, message, throwable);
                break;
            case ERROR:
                Log.e(category, message, throwable);
                break;
            case WARNING:
                Log.w(category, message, throwable);
                break;
            case INFO:
                Log.i(category, message);
                break;
            case DEBUG:
                Log.d(category, message);
                break;
            default:
                break;
        }
    }

    /**
     * Starts tracking a specific log category. Tracked categories will have their messages retained in a rotating buffer.
     * @param category The category to trace.
     */
    public static synchronized void traceCategory(String category) {
        trackedCategories.add(category);
    }

    /**
     * Stops tracking a specific log category.
     * @param category The category to stop tracing.
     */
    public static synchronized void untraceCategory(String category) {
        trackedCategories.remove(category);
    }

    /**
     * Checks if a specific category is being traced.
     * @param category The category to check.
     * @return `true` if the category is being traced, `false` otherwise.
     */
    public static synchronized boolean isTraced(String category) {
        return trackedCategories.contains(category);
    }

    /**
     * Retrieves a list of log messages from tracked categories, logged using the rotating log buffer.
     * @return A list of tracked log messages.
     */
    public static synchronized List<LogMessage> getTracedMessages() {
        ArrayList<LogMessage> messages = new ArrayList<>();
        // A new list is passed in on every call.
        return recentMessages.getItems(messages);
    }

    /**
     * Prints the last 10 steps of the current execution stack trace, to understand why a certain method executed and how.
     * For each step of the current execution stack trace, prints the class name, method name, and current line.
     * Used for debugging and tracing execution paths in complex scenarios.
     * @param message The message to associate with the execution trace.
     */
    public static void howDidIGetHere(String message) {
        // Logged under GENERAL, which is not traced by default, so these lines stay out of the
        // buffer unless that category is traced.
        error("GENERAL", "============================ " + message + "============================");
        // Created only to capture the stack and never thrown. Element 0 is this method itself.
        Exception t = new Exception();
        StackTraceElement[] stackTrace = t.getStackTrace();
        // Caps output at 10 frames, or fewer on a shallow stack.
        int limit = Math.min(10, stackTrace.length);
        for (int idx = 0; idx < limit; ++idx) {
            StackTraceElement sl = stackTrace[idx];
            error("GENERAL", sl.getClassName() + "." + sl.getMethodName() + " #" + sl.getLineNumber());
        }
        error("GENERAL", "======================================================================");
    }
}
