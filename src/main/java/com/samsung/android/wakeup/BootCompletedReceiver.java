/*
 * Records the wall-clock time of any broadcast it receives and, for boot completion, dispatches a
 * settings refresh event. sinceBoot reports the milliseconds elapsed since that recorded time.
 */
package com.samsung.android.wakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.android.voicewakeup.setting.SettingChanged;
import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.utils.LogDog;

public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = BootCompletedReceiver.class.getSimpleName();

    private static long bootingTime = -1L;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogDog.i(TAG, "Intent received is : ",action);
        // Set for every action, not only boot completion, so sinceBoot counts from the latest
        // broadcast received.
        bootingTime = System.currentTimeMillis();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            EventDispatcher.getDefault().dispatchEvent(SettingChanged.class, SettingChanged.REFRESH);
        }
    }

    public static long sinceBoot() {
        long now = System.currentTimeMillis();
        // -1 means no broadcast has arrived in this process yet.
        if (bootingTime == -1L) {
            return -1L;
        }else {
            return now - bootingTime;
        }
    }
}
