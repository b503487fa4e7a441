/*
 * Pairs a log level with its message text; both are fixed at construction, and the text is read
 * through getMessage.
 */
package org.velvevex.wisdom.utils;

/**
 * One log line with its level.
 */
public class LogMessage {

    private final LogLevel level;
    private final String message;

    public LogMessage(LogLevel level, String message) {
        this.level = level;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
