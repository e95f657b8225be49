/*
 * A static logging facade in which every call goes to one Logger at debug level, shared by all
 * callers.
 */
package com.ixtavio.cmn.an.log;

import com.heytap.common.Logger;

/**
 * The library's log calls, written through the SDK's one logger.
 */
public final class LogTool {

    private static final Logger LOGGER = new Logger(Logger.LogLevel.LEVEL_DEBUG);

    private LogTool() {
    }

    public static void d(String tag, String msg) {
        LOGGER.debug(tag, msg);
    }

    public static void d(String tag, String msg, Throwable throwable) {
        // Only the throwable's toString is appended to the message, so its stack trace is lost
        // here, unlike the warn overload below, which passes the throwable on.
        LOGGER.debug(tag, msg + ": " + throwable);
    }

    public static void i(String tag, String msg) {
        LOGGER.info(tag, msg);
    }

    public static void w(String tag, String msg) {
        LOGGER.warn(tag, msg);
    }

    public static void w(String tag, String msg, Throwable throwable) {
        LOGGER.warn(tag, msg, throwable);
    }
}
