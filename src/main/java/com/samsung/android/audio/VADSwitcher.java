/*
 * Runs a voice activity detector over audio read from a channel and records the byte offset of
 * every frame whose speech state differs from the previous frame's, together with that state's
 * code. The work is handed to the shared audio stream chain as pre, run and post steps, with
 * isOpen passed along too; pre builds the detector, run drains whatever bytes are available, and
 * post releases the detector. Each recorded point fires the listener set by the track, which then
 * reads the points and values back.
 */
package com.samsung.android.audio;

import com.samsung.android.voice.engine.VoiceActivityDetector;
import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.concurrent.ThreadFactory;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

/**
 * Switcher that reads 16 kHz mono PCM from the source channel and records
 * a toggle point whenever the voice activity detector's speech state changes.
 */
public class VADSwitcher implements ToggleCCTrack.Switcher {

    private static final String TAG = "VADTrack";
    private final List<Integer> togglePoints = new ArrayList<>();

    /**
     * Holds one frame of 320 little-endian 16-bit samples, 640 bytes, which is 20 ms at 16 kHz.
     */
    private final ByteBuffer cache;
    private final short[] vadShorts;

    private final ReadableByteChannel mSource;

    private VoiceActivityDetector mVoiceActivityDetector;
    private Runnable mOnChanged;
    private boolean isOpen;
    /**
     * Byte offset of the next frame, advanced by 640 per processed frame; toggle points and
     * limit() are measured in it.
     */
    private int mRead;

    /**
     * Parallel to togglePoints: entry n is the state code recorded at point n.
     */
    private final List<String> valueList = new ArrayList<>();

    public VADSwitcher(ReadableByteChannel source) {
        cache = ByteBuffer.allocate(320 * 2).order(ByteOrder.LITTLE_ENDIAN);
        vadShorts = new short[320];
        mRead = 0;
        prev = VoiceActivityDetector.SpeechState.STATE_NO_SPEECH;
        LogDog.i(TAG, "vad cc track ( " , source, " ) created");
        mSource = source;
        isOpen = source.isOpen();

        execute();
    }

    public static VADSwitcher of(AudioTrack track){
        return new VADSwitcher(track.get());
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public void close() {
        try {
            mSource.close();
            isOpen = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private VADSwitcher execute() {
        ThreadFactory.mainAudioStreamChain.runAtFixedRate(
                this::pre,
                this::run,
                this::post,
                3*5,
                this::isOpen
        );

        return this;
    }

    private void pre() {
        mVoiceActivityDetector = new VoiceActivityDetector();
        mVoiceActivityDetector.init(
                VoiceActivityDetector.VadDecision.DECISION_PASSTHROUGH,
                VoiceActivityDetector.VadMode.MODE_DEFAULT,
                VoiceActivityDetector.SampleRate.SAMPLE_RATE_16K,
                VoiceActivityDetector.Channel.MONO
        );

        ((Buffer) cache).clear();
        System.out.println(cache);
    }

    private void post() {
        LogDog.i(TAG, "post");
        mVoiceActivityDetector.release();
    }

    private void run() {
        int read;
        for (; ; ) {
            try {
                read = mSource.read(cache);
            } catch (IOException e) {
                LogDog.i(TAG, e.getMessage());
                close();
                break;

            }

            // End of stream closes the source and ends this pass.
            if( read < 0 ){
                close();
                break;
            }

            // Zero bytes means nothing is available right now, so this pass stops until the next
            // one.
            if( read <= 0 )
                break;


            // Since mRead moves in 640-byte steps, this logs at every tenth frame boundary.
            if( mRead % 6400 == 0 ) {
                LogDog.i(TAG, "read ", read , " / total ", mRead, " cache remaining ", cache.remaining());
            }

            // wait until a full frame has been buffered
            if (cache.hasRemaining()) {
                // The cache is not cleared here, so the partial frame is completed by later reads.
                break;
            }

            ((Buffer) cache).flip();

            ShortBuffer shorts = cache.asShortBuffer();
            shorts.get(vadShorts, 0, vadShorts.length);

            final VoiceActivityDetector.SpeechState decision = mVoiceActivityDetector.process(vadShorts, vadShorts.length);
            // prev starts as no speech, so speech first detected in the third frame is recorded at
            // offset 1280.
            if ( prev != decision ) {
                check(mRead, decision);
            }
            prev = decision;

            mRead += cache.capacity();

            ((Buffer) cache).clear();
        }

    }

    private void check(int i, VoiceActivityDetector.SpeechState decision) {
        LogDog.i(TAG , "check " , i , " " , decision.getCode());
        togglePoints.add(i);
        valueList.add(String.valueOf(decision.getCode()));

        if(mOnChanged != null)
            mOnChanged.run();
    }

    private VoiceActivityDetector.SpeechState prev;

    @Override
    public void setListener(Runnable runnable) {
        mOnChanged = runnable;
    }

    @Override
    public List<Integer> getSwitchingPoint() {
        return togglePoints;
    }


    /**
     * Bytes of full frames processed so far.
     */
    @Override
    public long limit() {
        return mRead;
    }

    @Override
    public String getValue(int i) {

        // Scans from the newest point back and returns the value of the latest point at or before
        // i; with points [1280, 6400] and i = 3000 it returns the value recorded at 1280. Before
        // the first point the no-speech code is returned.
        for ( int index = togglePoints.size() - 1; 0 <= index; --index ){
            if( i >= togglePoints.get(index) ){
                return valueList.get(index);
            }
        }

        return String.valueOf(VoiceActivityDetector.SpeechState.STATE_NO_SPEECH.getCode());
    }


    public static String getTrackName() {
        return "VADTrack";
    }

    @Override
    public long offset() {
        return 0;
    }
}
