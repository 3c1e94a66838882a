/*
 * Runs the WebRTC voice activity detector over 16 kHz mono audio read from a channel and records,
 * keyed by byte offset, each frame whose speech state differs from the previous frame's. pre, run
 * and post are handed to the shared audio stream chain along with isOpen: pre swaps in a fresh
 * initialised detector and clears old points, run drains the source frame by frame and then closes
 * it, and post detaches and releases the detector. Each new point fires the listener so the track
 * can read the points back.
 */
package com.samsung.android.audio;

import com.samsung.android.external.vad.webrtc.SpeechState;
import com.samsung.android.external.vad.webrtc.VadConfig;
import com.samsung.android.external.vad.webrtc.WebRTCVAD;
import com.samsung.android.voice.engine.VoiceActivityDetector;
import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.concurrent.ThreadFactory;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class WebRTCVADSwitcher implements ToggleCCTrack.Switcher {

    private final String TAG = WebRTCVADSwitcher.class.getSimpleName();

    /**
     * Insertion order is kept and offsets are inserted as they grow, so the keys come back in
     * increasing order.
     */
    private final Map<Integer, SpeechState> mTogglePoints = new LinkedHashMap<>();
    private AtomicBoolean isOpen = new AtomicBoolean();
    private final ReadableByteChannel mSource;
    /**
     * An atomic reference lets pre swap and post remove the detector in one step; after post, run
     * finds null and returns.
     */
    private AtomicReference<WebRTCVAD> mVoiceActivityDetector = new AtomicReference<>(null);
    private Runnable mOnChangedRunnable;
    private SpeechState mPrevState = SpeechState.STATE_NO_SPEECH;
    private int mReadOffset = 0;

    public WebRTCVADSwitcher(ReadableByteChannel source) {

        LogDog.d(TAG, "webRTC cc track ( " + source + " ) created");
        mSource = source;
        isOpen.set(source.isOpen());

        execute();
    }

    public static ToggleCCTrack.Switcher of(AudioTrack track){
        return new WebRTCVADSwitcher(track.get());
    }

    private WebRTCVADSwitcher execute() {
        ThreadFactory.mainAudioStreamChain.runAtFixedRate(
                this::pre,
                this::run,
                this::post,
                1 * 3,
                this::isOpen
        );
        return this;
    }


    @Override
    public void setListener(Runnable runnable) {
        mOnChangedRunnable = runnable;
    }

    @Override
    public boolean isOpen() {
        return isOpen.get();
    }

    @Override
    public void close() {
        try {
            mSource.close();
        } catch (Exception ex) {
            LogDog.w(TAG, "Failed to close source. " + ex.getMessage());
        } finally {
            // isOpen is cleared even when closing the source fails.
            isOpen.set(false);
        }
    }

    private void pre() {
        LogDog.d(TAG, "webRTC::pre");
        // release any previous detector and initialise the new one
        mVoiceActivityDetector.accumulateAndGet(new WebRTCVAD(VadConfig.newBuilder()
                .setFrameSize(VadConfig.FrameSize.FRAME_SIZE_320)
                .setSampleRate(VadConfig.SampleRate.SAMPLE_RATE_16K)
                .setMode(VadConfig.Mode.NORMAL)
                .setPCMChannel(VadConfig.PCMChannel.CHANNEL_IN_MONO)
                .build()), (prev, next) -> {
            // The previous detector, if any, is released before the new one is initialised, and
            // the new one is what gets stored.
            Optional.ofNullable(prev).ifPresent(WebRTCVAD::release);
            Optional.ofNullable(next).ifPresent(WebRTCVAD::init);
            return next;
        });
        clearToggles();
    }

    private void run() {
        LogDog.d(TAG, "webRTC::run");
        final WebRTCVAD rtcvad = mVoiceActivityDetector.get();
        if (rtcvad == null) {
            LogDog.w(TAG, "Stopped running because webRTC is not created.");
            return;
        }
        if (rtcvad.getState() != WebRTCVAD.State.INITIALIZED) {
            LogDog.e(TAG, "Stopped running because WebRTC is not ready. ");
            return;
        }
        // Both the byte buffer and the short array are sized by the detector; a frame is processed
        // only once the byte buffer is completely full.
        ByteBuffer cache = ByteBuffer.allocate(rtcvad.getRequiredBufferSize(2)).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // Offsets restart at 0 on each run and count bytes of full frames.
            mReadOffset = 0;
            // The short view shares the byte buffer's content from its start, so after each flip
            // it is cleared to read the frame from index 0 rather than from where it last stopped.
            ShortBuffer shorts = cache.asShortBuffer();
            short[] rtcInput = new short[rtcvad.getRequiredBufferSize(1)];
            // Loops until read returns 0 or end of stream; either way the outer finally closes the
            // source, so one run drains what is available and then marks the switcher closed.
            while (mSource.read(cache) > 0) {
                if (!cache.hasRemaining()) {
                    // The inner finally resets the cache even when the detector throws, before the
                    // outer catch logs the error.
                    try {
                        ((Buffer) cache).flip();
                        ((Buffer) shorts).clear();
                        shorts.get(rtcInput, 0, rtcInput.length);
                        final SpeechState state = rtcvad.isSpeech(rtcInput);
                        if (mPrevState != state) {
                            LogDog.d(TAG, "Changed State : " + state.name() + " on " + mReadOffset);
                            updateToggle(mReadOffset, state);
                        }
                        mPrevState = state;
                        mReadOffset += cache.capacity();
                    } finally {
                        ((Buffer) cache).clear();
                    }
                }
            }
        } catch (Exception ex) {
            LogDog.w(TAG, "Some error on run " + ex.getMessage());
        } finally {
            close();
        }
    }

    private void post() {
        LogDog.d(TAG, "webRTC::post");
        Optional.ofNullable(mVoiceActivityDetector.getAndSet(null)).ifPresent(WebRTCVAD::release);
    }

    private void clearToggles() {
        mTogglePoints.clear();
    }

    private void updateToggle(int point, SpeechState state) {
        LogDog.d(TAG, "webRTC::updateToggle - " + point + "," + state);
        mTogglePoints.put(point, state);
        Optional.ofNullable(mOnChangedRunnable).ifPresent(Runnable::run);
    }

    @Override
    public long limit() {
        return mReadOffset;
    }

    @Override
    public List<Integer> getSwitchingPoint() {
        // Returns a copy, so the caller's list is not changed by later points.
        return new LinkedList<>(mTogglePoints.keySet());
    }

    @Override
    public String getValue(int i) {
        // Only an exact point matches; any other offset gets the no-speech name from the
        // VoiceActivityDetector enum.
        final String defaultValue = VoiceActivityDetector.SpeechState.STATE_NO_SPEECH.toString();
        final SpeechState state = mTogglePoints.get(i);
        return state != null ? state.toString() : defaultValue;
    }
}
