/*
 * Handles power-key events that arrive as a "KEYEVENT" extra in start commands. A power key-down
 * that is not part of a key combination starts a FastTrack cycle whose audio opens about 200 ms
 * after the physical press. The same key-down also schedules a forward of the intent to another
 * package's service 300 ms later, on the shared audio executor. Any other event tries to cancel
 * that pending forward and then asks FastTrack to release the track for that press.
 */
package com.samsung.android.bixby;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.samsung.phoebus.utils.GlobalConstant;
import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.concurrent.ThreadFactory;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BixbyKeySService extends Service {

    private final String TAG = "BixbyKeySService";
    /**
     * Pending forward from the last key-down, kept across start commands so a later event can
     * cancel it; it is not cleared after a successful cancel.
     */
    private ScheduledFuture<?> preIntentFuture;
    public static final String ACTION_LAUNCH_WITH_PRE_WAKEUP = "com.samsung.android.bixby.action.PRE_WAKEUP_LAUNCH_BIXBY";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogDog.i(TAG, "onStartCommand: ", intent);

        printIntent(intent);

        KeyEvent keyEvent = intent.getParcelableExtra("KEYEVENT");
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_POWER && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
            if (intent.getBooleanExtra("KEY_COMBINATION", false) == true) {
                return START_NOT_STICKY;
            }
            // The delay is measured from the press, not from this call: if the command arrives 50
            // ms after the press, the track opens 150 ms from now. A gap above 200 ms gives a
            // negative delay, which a ScheduledExecutorService runs at once.
            long gap = SystemClock.uptimeMillis() - keyEvent.getDownTime();
            LogDog.i(TAG, "gap : ", gap);

            FastTrack.init(keyEvent);
            FastTrack.prepare(keyEvent, 200L - gap,
                    ThreadFactory.mainAudioStreamExecutor);
            preIntentFuture = ThreadFactory.mainAudioStreamExecutor.schedule(() -> {
                forClientLatencyPreIntent(intent);
            }, 300L, TimeUnit.MILLISECONDS);
        } else {
            // cancel returns false when the forward already ran, is running or was cancelled
            // before; in that case an intent without an action is forwarded immediately instead.
            if (preIntentFuture != null && !preIntentFuture.cancel(true)) {
                if (intent.getAction() == null) {
                    ThreadFactory.mainAudioStreamExecutor.schedule(() -> {
                        forClientLatencyPreIntent(intent);
                    }, 0, TimeUnit.MILLISECONDS);
                    preIntentFuture = null;
                }
            }
            FastTrack.release(keyEvent, ThreadFactory.mainAudioStreamExecutor);
        }
        return START_NOT_STICKY;
    }

    /**
     * Readdresses the same Intent object to the agent package's service with the pre-wakeup
     * action, so every original extra, KEYEVENT included, travels with it.
     */
    private void forClientLatencyPreIntent(Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra("KEYEVENT");
        intent.setComponent(ComponentName.createRelative("com.samsung.android.bixby.agent",
                "com.samsung.android.bixby.BixbyKeyLService"));
        intent.setAction(ACTION_LAUNCH_WITH_PRE_WAKEUP);
        GlobalConstant.getGlobalContext().startService(intent);
        LogDog.i(TAG, "send ACTION_LAUNCH_WITH_PRE_WAKEUP with KeyEvent ", keyEvent, intent.toString());
    }

    /**
     * Logs the action and each extra; a null intent logs nothing.
     */
    private void printIntent(Intent intent) {

        if (intent == null) {
            return;
        }
        LogDog.i(TAG, "Got Intent Action:", intent.getAction());
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                LogDog.i(TAG, "\t extra:", key, "::", bundle.get(key));
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; binding is not supported.
        return null;
    }
}
