/*
 * Thin wrappers over android.util.Log at the debug, info and error levels.
 */
package com.samsung.phoebus.utils;

import android.util.Log;

/**
 * Plain message logging under the given tag.
 */
public final class PhLog {
    private PhLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
