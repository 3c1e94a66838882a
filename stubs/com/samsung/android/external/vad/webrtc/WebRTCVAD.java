/*
 * Stand-in for the device's WebRTC voice-activity engine (not available off the device). Only the
 * members this project calls. The decision itself is VoiceActivityDetector's (the voice-engine
 * stand-in): frame energy against a threshold, with a hangover.
 */
package com.samsung.android.external.vad.webrtc;

import com.samsung.android.voice.engine.VoiceActivityDetector;

public class WebRTCVAD {

    public enum State {
        UNINITIALIZED,
        INITIALIZED
    }

    private final VadConfig mConfig;
    private VoiceActivityDetector mDetector;

    public WebRTCVAD(VadConfig config) {
        mConfig = config;
    }

    public synchronized void init() {
        mDetector = new VoiceActivityDetector();
        mDetector.init(VoiceActivityDetector.VadDecision.DECISION_PASSTHROUGH, mConfig.mMode.mMode,
                mConfig.mSampleRate.mRate, mConfig.mChannel.mChannel);
    }

    public synchronized void release() {
        if (mDetector != null) {
            mDetector.release();
            mDetector = null;
        }
    }

    public synchronized State getState() {
        return mDetector != null ? State.INITIALIZED : State.UNINITIALIZED;
    }

    /**
     * The frame's sample count times unitSize: 1 gives the samples of a frame, 2 its bytes as
     * 16-bit PCM.
     */
    public int getRequiredBufferSize(int unitSize) {
        return mConfig.mFrameSize.mSamples * mConfig.mChannel.mCount * unitSize;
    }

    public synchronized SpeechState isSpeech(short[] frame) {
        if (mDetector == null) {
            throw new IllegalStateException("not initialized");
        }
        return SpeechState.valueOf(mDetector.process(frame, frame.length).name());
    }
}
