/*
 * Log severities declared from DEBUG up to FATAL, so ordinal order follows increasing severity.
 */
package org.velvevex.wisdom.utils;

public enum LogLevel {

    DEBUG,
    INFO,
    WARNING,
    ERROR,
    FATAL

}
