/*
 * Turns off the wake-up and seamless flags in the shared preferences file when the soft-reset
 * broadcast arrives. Other actions are only logged.
 */
package com.samsung.android.voicewakeup.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.samsung.phoebus.utils.GlobalConstant;
import com.samsung.phoebus.utils.PhLog;

/** Reset wake-up and seamless settings when given action is received*/
public class SettingsResetReceiver extends BroadcastReceiver {

    private static final String TAG = SettingsResetReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PhLog.d(TAG, "Intent received is : " + action);
        // Uses the global context rather than the receiver's, and opens the same file that
        // SettingsProvider reads.
        SharedPreferences prefs = GlobalConstant.getGlobalContext().getSharedPreferences(
                SettingConstants.DEFAULT_PREFERENCE, Context.MODE_PRIVATE);
        if (SettingConstants.ACTION_SET_SOFT_RESET.equals(action)) {
            // Both flags are written in one apply. No SettingChanged event is dispatched here,
            // unlike SettingsProvider.update, so event listeners are not told of the reset.
            prefs.edit().putBoolean(SettingConstants.WAKEUP_ENABLED, false)
                    .putBoolean(SettingConstants.SEAMLESS_ENABLED, false).apply();
        }
    }
}
