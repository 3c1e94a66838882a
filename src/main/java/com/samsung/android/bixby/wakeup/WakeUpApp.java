/*
 * Application class that, after injection, makes the injected handler the default for uncaught
 * exceptions and registers the injected component callbacks.
 */
package com.samsung.android.bixby.wakeup;

import android.content.ComponentCallbacks2;

import com.samsung.phoebus.event.EventDispatcher;

import dagger.hilt.android.HiltAndroidApp;

import javax.inject.Inject;

@HiltAndroidApp
public class WakeUpApp extends Hilt_WakeUpApp {
    private static final String TAG = "WakeUpApp";

    @Inject Thread.UncaughtExceptionHandler mainExceptionHandler;
    @Inject ComponentCallbacks2 mainComponentOb;
    @Inject EventDispatcher mainEventDispatcher;

    @Override
    public void onCreate() {
        // Must come first: Hilt's base class injects the fields in its onCreate, and the lines
        // below read two of them.
        super.onCreate();

        System.out.println("WakeUpApp onCreate() ");

        //Crash Handler
        Thread.setDefaultUncaughtExceptionHandler(mainExceptionHandler);

        registerComponentCallbacks(mainComponentOb);
    }
}
