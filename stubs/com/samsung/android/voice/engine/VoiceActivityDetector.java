/*
 * Stand-in for the device's voice-activity engine (not available off the device). Only the
 * members this project calls. It decides speech from the samples it is given: a frame is loud
 * when the RMS of its 16-bit samples reaches the mode's threshold, and speech lasts from the first
 * loud frame until HANGOVER_MS have passed without one.
 */
package com.samsung.android.voice.engine;

public class VoiceActivityDetector {

    /** Speech is held this long after the last loud frame, so short pauses don't split it. */
    private static final int HANGOVER_MS = 200;

    public enum VadDecision {
        /** Each frame's decision goes straight back to the caller. */
        DECISION_PASSTHROUGH
    }

    public enum VadMode {
        /** RMS of about -36 dBFS. */
        MODE_DEFAULT(500);

        private final int mThreshold;

        VadMode(int threshold) {
            mThreshold = threshold;
        }
    }

    public enum SampleRate {
        SAMPLE_RATE_16K(16000);

        private final int mHz;

        SampleRate(int hz) {
            mHz = hz;
        }
    }

    public enum Channel {
        MONO(1);

        private final int mCount;

        Channel(int count) {
            mCount = count;
        }
    }

    public enum SpeechState {
        STATE_NO_SPEECH(0),
        STATE_SPEECH(1);

        private final int mCode;

        SpeechState(int code) {
            mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    private VadMode mMode;
    private int mHangoverSamples;
    /** Samples of quiet still counted as speech; 0 when the hangover is over. */
    private int mHangoverLeft;

    public void init(VadDecision decision, VadMode mode, SampleRate rate, Channel channel) {
        mMode = mode;
        mHangoverSamples = rate.mHz / 1000 * HANGOVER_MS * channel.mCount;
        mHangoverLeft = 0;
    }

    /**
     * Decides one frame of interleaved 16-bit samples: the first length of them.
     */
    public SpeechState process(short[] samples, int length) {
        if (mMode == null) {
            throw new IllegalStateException("not initialized");
        }
        long sum = 0;
        for (int i = 0; i < length; i++) {
            sum += samples[i] * samples[i];
        }
        double rms = Math.sqrt((double) sum / Math.max(1, length));
        if (rms >= mMode.mThreshold) {
            mHangoverLeft = mHangoverSamples;
            return SpeechState.STATE_SPEECH;
        }
        if (mHangoverLeft > 0) {
            // A quiet frame still counts as speech while the hangover lasts.
            mHangoverLeft -= Math.min(mHangoverLeft, length);
            return SpeechState.STATE_SPEECH;
        }
        return SpeechState.STATE_NO_SPEECH;
    }

    public void release() {
        mMode = null;
    }
}
