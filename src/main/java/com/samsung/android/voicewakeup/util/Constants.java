/*
 * Shared string keys: a package and class name of another component, intent-extra keys for audio
 * parameters and binders, and intent action names for starting, stopping and streaming utterance
 * recording and channel recording.
 */
package com.samsung.android.voicewakeup.util;

/**
 * Constants used in application.
 */

public class Constants {
    public static final String PACKAGE_ATTA = "com.example.bluetoothlechat";

    public static final String CLASS_CHANNEL_SERVICE = "com.example.android.bluetoothchat.ChannelService";

    // Extras
    public static final String EXTRA_AUDIO_PARAMS = "AudioParams";
    /**
     * Extra keys are plain short names, while the action strings below are fully qualified under
     * the app's package.
     */
    public static final String EXTRA_BINDER = "UtteranceBinder";
    public static final String EXTRA_BUNDLE_BINDER = "UtteranceBundle";

    // Actions
    public static final String ACTION_START_UTTERANCE_RECORDING = "com.samsung.android.voicewakeup.action.START_UTTERANCE_RECORDING";
    public static final String ACTION_STOP_UTTERANCE_RECORDING = "com.samsung.android.voicewakeup.action.STOP_UTTERANCE_RECORDING";
    public static final String ACTION_UTTERANCE_RECORDING = "com.samsung.android.voicewakeup.action.UTTERANCE_RECORDING";
    public static final String ACTION_CHANNEL_RECORDING = "com.samsung.android.voicewakeup.action.CHANNEL_RECORDING";
}
