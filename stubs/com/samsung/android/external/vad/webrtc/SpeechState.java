/*
 * Stand-in for the device's WebRTC voice-activity engine (not available off the device): the
 * states WebRTCVAD reports, named like VoiceActivityDetector's, which decides them.
 */
package com.samsung.android.external.vad.webrtc;

public enum SpeechState {
    STATE_NO_SPEECH,
    STATE_SPEECH
}
