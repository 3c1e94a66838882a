/*
 * Stand-in for the device's WebRTC voice-activity engine (not available off the device): the
 * detector's frame size, sample rate, mode and channels, each mapped to VoiceActivityDetector's.
 * Only the members this project calls.
 */
package com.samsung.android.external.vad.webrtc;

import com.samsung.android.voice.engine.VoiceActivityDetector;

public final class VadConfig {

    public enum FrameSize {
        FRAME_SIZE_320(320);

        final int mSamples;

        FrameSize(int samples) {
            mSamples = samples;
        }
    }

    public enum SampleRate {
        SAMPLE_RATE_16K(VoiceActivityDetector.SampleRate.SAMPLE_RATE_16K);

        final VoiceActivityDetector.SampleRate mRate;

        SampleRate(VoiceActivityDetector.SampleRate rate) {
            mRate = rate;
        }
    }

    public enum Mode {
        NORMAL(VoiceActivityDetector.VadMode.MODE_DEFAULT);

        final VoiceActivityDetector.VadMode mMode;

        Mode(VoiceActivityDetector.VadMode mode) {
            mMode = mode;
        }
    }

    public enum PCMChannel {
        CHANNEL_IN_MONO(VoiceActivityDetector.Channel.MONO, 1);

        final VoiceActivityDetector.Channel mChannel;
        final int mCount;

        PCMChannel(VoiceActivityDetector.Channel channel, int count) {
            mChannel = channel;
            mCount = count;
        }
    }

    final FrameSize mFrameSize;
    final SampleRate mSampleRate;
    final Mode mMode;
    final PCMChannel mChannel;

    private VadConfig(Builder builder) {
        mFrameSize = builder.mFrameSize;
        mSampleRate = builder.mSampleRate;
        mMode = builder.mMode;
        mChannel = builder.mChannel;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private FrameSize mFrameSize = FrameSize.FRAME_SIZE_320;
        private SampleRate mSampleRate = SampleRate.SAMPLE_RATE_16K;
        private Mode mMode = Mode.NORMAL;
        private PCMChannel mChannel = PCMChannel.CHANNEL_IN_MONO;

        public Builder setFrameSize(FrameSize frameSize) {
            mFrameSize = frameSize;
            return this;
        }

        public Builder setSampleRate(SampleRate sampleRate) {
            mSampleRate = sampleRate;
            return this;
        }

        public Builder setMode(Mode mode) {
            mMode = mode;
            return this;
        }

        public Builder setPCMChannel(PCMChannel channel) {
            mChannel = channel;
            return this;
        }

        public VadConfig build() {
            return new VadConfig(this);
        }
    }
}
