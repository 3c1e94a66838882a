/*
 * Started service that logs each incoming intent with its extras and passes it to
 * AtticIntentHandler.handler. It refuses binding by returning null and returns START_NOT_STICKY,
 * so it is not restarted after being killed.
 */
package com.samsung.android.bixby.wakeup;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.samsung.phoebus.utils.LogDog;

import java.util.Set;

/**
 * ExternalWakeupService is a wake-up service for Attic from external
 */
public class ExternalWakeupService extends Service {

    private static final String TAG = "ExternalWakeupService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogDog.d(TAG, "onStartCommand: ", intent);
        printIntent(intent);
        AtticIntentHandler.handler.accept(intent);
        return START_NOT_STICKY;
    }

    /**
     * Returns early on a null intent; otherwise logs the action and each extra as key::value.
     */
    private void printIntent(Intent intent) {
        if(intent == null){
            return;
        }
        LogDog.d(TAG, "Got Intent Action:" + intent.getAction());
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                LogDog.d(TAG, "\t extra:" +
                        key +"::"+ bundle.get(key));
            }
        }
    }
}
