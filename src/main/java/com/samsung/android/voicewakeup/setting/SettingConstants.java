/*
 * Holds the names shared by the settings code: the preferences file, the keys in it, the provider
 * authority and paths, and a reset broadcast action.
 */
package com.samsung.android.voicewakeup.setting;

public class SettingConstants {

    /**
     * File name used by SettingChanged.sSetting and SettingsResetReceiver, so both read and write
     * the same values.
     */
    public static final String DEFAULT_PREFERENCE = "WUSettings";

    /**
     * Some of these keys also serve as URI paths and cursor column names in SettingsProvider.
     * Renaming a key therefore changes the provider's URIs as well.
     */
    public static final String WAKEUP_LANGUAGE = "wakeupLanguage";
    public static final String WAKEUP_ENABLED = "isWakeUpEnabled";
    public static final String WAKEUP_ENROLLED = "isMyVoiceEnrolled";
    public static final String WAKEUP_SENSITIVITY = "wakeupSensitivity";
    public static final String SEAMLESS_ENABLED = "isSeamlessEnabled";
    public static final String WAKEUP_MODE = "wakeupMode";
    public static final String USER_PACKAGE = "userPackage";
    public static final String USER_CLASS = "userClass";

    public static final String UNLOCK_ENABLED = "isVoiceUnlockEnabled";
    public static final String UNLOCK_SUPPORTED = "isVoiceUnlockSupported";
    public static final String DSP_SUPPORTED = "isDSPSupported";
    public static final String MEDIA_OPTION = "isMediaEnabled";
    public static final String CUSTOM_SUPPORTED = "isCustomWakeupSupported";
    public static final String BNR_SUPPORTED = "isBnrSupported";
    public static final String EARMIC_SUPPORTED = "isEarphoneMicSupported";
    public static final String CUSTOM_SUPPORTED_INFO = "customSupportedInfo";
    public static final String CLIENT_LANGUAGE = "language";

    /**
     * SettingsProvider's UriMatcher registers this authority. The ALL_PATH match returns several
     * settings in one row.
     */
    public static final String AUTHORITY = "com.samsung.android.voicewakeup.setting.provider";
    public static final String ALL_PATH = "all";

    /**
     * The only action SettingsResetReceiver acts on.
     */
    public static final String ACTION_SET_SOFT_RESET = "com.samsung.intent.action.SETTINGS_SOFT_RESET";
}
