/*
 * Dagger module that supplies the app-wide event dispatcher, component callbacks and
 * uncaught-exception handler. The dispatcher provider wires handlers for settings changes,
 * hot-word detectors and audio-stream events into the default EventDispatcher, then dispatches a
 * REFRESH setting change. The callbacks and the exception handler only print to standard output.
 */
package com.samsung.android.bixby.wakeup;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.samsung.android.audio.AudioStreamEvent;
import com.samsung.android.audio.AudioStreamHandler;
import com.samsung.android.bixby.wakeup.clients.HotWordClients;
import com.samsung.android.env.HotWordDetector;
import com.samsung.android.voicewakeup.setting.SettingChanged;
import com.samsung.phoebus.event.EventDispatcher;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class AppModule {

    @Provides
    static public EventDispatcher providesMainEventDispatcher() {
        System.out.println("Make Default Dispatcher");
        EventDispatcher ret = EventDispatcher.getDefault();
        ret.registerHandler(SettingChanged.class, DetectionStarter.handler);
        ret.registerHandler(HotWordDetector.class, HotWordClients::handler);
        ret.registerHandler(AudioStreamEvent.class, AudioStreamHandler.getHandler());
        // Registration comes first so the REFRESH has a SettingChanged handler to reach.
        ret.dispatchEvent(SettingChanged.class, SettingChanged.REFRESH);
        return ret;
    }

    @Provides
    @Singleton
    static public ComponentCallbacks2 providesMainComponentCallbacks() {
        return new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                System.out.println(newConfig);
            }

            @Override
            public void onLowMemory() {
                System.out.println("onLowMemory");
            }

            @Override
            public void onTrimMemory(int level) {
                System.out.println("onTrimMemory :: " + level);
            }
        };
    }

    @Provides
    @Singleton
    static public Thread.UncaughtExceptionHandler providesMainExceptionHandler() {
        // Prints the thread and stack trace without rethrowing.
        return (thread, ex) -> {
            System.out.println("Thread::" + thread + " got " + ex);
            ex.printStackTrace();
        };
    }
}
