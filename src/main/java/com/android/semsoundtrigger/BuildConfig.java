package com.android.semsoundtrigger;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final String DSP_AUDIO_START = "g_voice_wakeup_seamless_enable=true";
    public static final String DSP_AUDIO_STOP = "g_voice_wakeup_seamless_enable=false";
    public static final String DSP_EXTRA = "voice_trig=1300;wakeup_mode=3;";
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.android.semsoundtrigger";
    public static final String VERSION_NAME = "2.0.1";
    public static final int VERSION_CODE = 1;
}
