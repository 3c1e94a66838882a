package com.samsung.sep.extension;

import android.media.MediaRecorder;

/**
 * Stand-in for the device's audio extension: the device's own microphone source for the voice
 * assistant is not available here, so the plain AOSP voice-recognition source, which the host's
 * AudioRecord accepts, takes its place.
 */
public class SepAudioManager {

    public static int getBixbyInputSource() {
        return MediaRecorder.AudioSource.VOICE_RECOGNITION;
    }
}
