/*
 * Filters log lines by a minimum level and offers each passing line to an optional hook. Lines the
 * hook does not claim go to Logcat with the Android priority matching their level.
 */
package com.heytap.common;

import android.util.Log;

/**
 * The SDK's one logger. Kotlin callers use the instance methods; Java callers use the static
 * forms, which do nothing for a null logger.
 */
public class Logger {

    /**
     * Order matters: the ordinal drives both the filter and the priority table, and with
     * LEVEL_NONE as the minimum every line is dropped.
     */
    public enum LogLevel { LEVEL_VERBOSE, LEVEL_DEBUG, LEVEL_INFO, LEVEL_WARNING, LEVEL_ERROR, LEVEL_NONE }

    /** Receives every line the logger lets through; return true to keep it from Logcat. */
    public interface ILogHook {
        boolean log(LogLevel level, String tag, String msg, Throwable throwable);
    }

    private final LogLevel minLevel;
    private ILogHook logHook;

    public Logger(LogLevel minLevel) {
        // A null level falls back to LEVEL_INFO.
        this.minLevel = minLevel == null ? LogLevel.LEVEL_INFO : minLevel;
    }

    public void setLogHook(ILogHook logHook) {
        this.logHook = logHook;
    }

    public void verbose(String tag, String msg) { print(LogLevel.LEVEL_VERBOSE, tag, msg, null); }
    public void debug(String tag, String msg) { print(LogLevel.LEVEL_DEBUG, tag, msg, null); }
    public void info(String tag, String msg) { print(LogLevel.LEVEL_INFO, tag, msg, null); }
    public void warn(String tag, String msg) { print(LogLevel.LEVEL_WARNING, tag, msg, null); }
    public void warn(String tag, String msg, Throwable throwable) { print(LogLevel.LEVEL_WARNING, tag, msg, throwable); }
    public void error(String tag, String msg) { print(LogLevel.LEVEL_ERROR, tag, msg, null); }
    public void error(String tag, String msg, Throwable throwable) { print(LogLevel.LEVEL_ERROR, tag, msg, throwable); }
    public void e(String tag, String msg) { error(tag, msg); }

    /**
     * The static log form writes at verbose level.
     */
    public static void log(Logger logger, String tag, String msg) {
        if (logger != null) logger.print(LogLevel.LEVEL_VERBOSE, tag, msg, null);
    }

    public static void info(Logger logger, String tag, String msg) {
        if (logger != null) logger.print(LogLevel.LEVEL_INFO, tag, msg, null);
    }

    public static void warn(Logger logger, String tag, String msg) {
        if (logger != null) logger.print(LogLevel.LEVEL_WARNING, tag, msg, null);
    }

    public static void e(Logger logger, String tag, String msg) {
        if (logger != null) logger.print(LogLevel.LEVEL_ERROR, tag, msg, null);
    }

    private void print(LogLevel level, String tag, String msg, Throwable throwable) {
        // For example, a LEVEL_WARNING minimum (ordinal 3) drops debug (1) and keeps error (4).
        if (level.ordinal() < minLevel.ordinal()) return;
        // The hook only sees lines that passed the filter.
        if (logHook != null && logHook.log(level, tag, msg, throwable)) return;
        // Indexed by ordinal, so the array must follow the enum's order.
        int priority = new int[]{Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ASSERT}[level.ordinal()];
        // A throwable's stack trace follows the message on a new line.
        Log.println(priority, tag, throwable == null ? msg : msg + '\n' + Log.getStackTraceString(throwable));
    }
}
