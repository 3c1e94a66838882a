/*
 * Logs every broadcast it receives, and adds a second log line when the app's own package has been
 * replaced.
 */
package com.samsung.android.wakeup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.samsung.phoebus.utils.LogDog;

public class AlwaysMicOnReceiver extends BroadcastReceiver {

    private static final String TAG = AlwaysMicOnReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        LogDog.i(TAG, "Intent received is : ",action);
        // The action is compared case-insensitively against the platform constant.
        if(Intent.ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(action)){
            LogDog.i(TAG, "WakeUp App is updated");
        }
    }
}
