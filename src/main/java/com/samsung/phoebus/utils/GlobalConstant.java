package com.samsung.phoebus.utils;

import android.app.ActivityThread;
import android.app.Application;

/**
 * The process-wide application context. It is read from the running process, so it is there
 * before the application's own onCreate, while the app is being injected.
 */
public final class GlobalConstant {
    private GlobalConstant() {
    }

    public static Application getGlobalContext() {
        return ActivityThread.currentApplication();
    }
}
