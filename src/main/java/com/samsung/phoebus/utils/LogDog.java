/*
 * Logging helpers. Each level method joins its arguments into one message before printing at that
 * level, and log is the debug level.
 */
package com.samsung.phoebus.utils;

import android.util.Log;

/**
 * Logs its arguments joined into one message; a Throwable argument adds its stack trace.
 */
public final class LogDog {
    private LogDog() {
    }

    public static void v(String tag, Object... args) {
        Log.println(Log.VERBOSE, tag, join(args));
    }

    public static void d(String tag, Object... args) {
        Log.println(Log.DEBUG, tag, join(args));
    }

    public static void i(String tag, Object... args) {
        Log.println(Log.INFO, tag, join(args));
    }

    public static void w(String tag, Object... args) {
        Log.println(Log.WARN, tag, join(args));
    }

    public static void e(String tag, Object... args) {
        Log.println(Log.ERROR, tag, join(args));
    }

    public static void log(String tag, Object... args) {
        d(tag, args);
    }

    /**
     * Concatenates with no separator. For example, join("n=", 3, null) gives "n=3null". A
     * Throwable contributes its full stack trace string instead of its toString.
     */
    static String join(Object... args) {
        StringBuilder sb = new StringBuilder();
        for (Object arg : args) {
            sb.append(arg instanceof Throwable ? Log.getStackTraceString((Throwable) arg) : String.valueOf(arg));
        }
        return sb.toString();
    }
}
