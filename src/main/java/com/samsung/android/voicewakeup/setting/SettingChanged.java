/*
 * Stands for a change event that names a setting key. All implementations share one
 * SharedPreferences file.
 */
package com.samsung.android.voicewakeup.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.samsung.phoebus.utils.GlobalConstant;

public interface SettingChanged {

    /**
     * SettingsProvider uses REFRESH only to reach the shared preferences.
     */
    SettingChanged REFRESH = () -> "";

    /**
     * Opened when the interface is first initialized, so the global context must already be set by
     * then.
     */
    SharedPreferences sSetting = GlobalConstant.getGlobalContext().getSharedPreferences(
            SettingConstants.DEFAULT_PREFERENCE, Context.MODE_PRIVATE);

    String getKey();

    default SharedPreferences getPreferences() {
        return sSetting;
    }
}
