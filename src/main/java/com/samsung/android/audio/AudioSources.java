/*
 * Supplies the shared microphone channel and the AudioRecord-backed channel behind it. getSink
 * prefers a 16 kHz stereo source and falls back to a 16 kHz mono voice-recognition source if the
 * first cannot be set up. Each NativeAudioSource switches the function behind read: the first read
 * builds and starts the recorder and picks a mono or stereo reader, close swaps in a function that
 * always returns -1, and reset swaps the start function back in. Both readers hand the caller
 * 16-bit mono bytes.
 */
package com.samsung.android.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.samsung.phoebus.utils.LogDog;
import com.samsung.sep.extension.SepAudioManager;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.util.function.Function;

public class AudioSources {

    /**
     * Touching SEC_MIC.INSTANCE runs that holder's initialisation; an Error thrown there, for
     * example a class or method the platform lacks, drops to the plain mono source instead.
     */
    public static ReadableByteChannel getSink() {
        try {
            return SEC_MIC.INSTANCE.reset();
        } catch (Error e) {
            return NORMAL_MIC.INSTANCE.reset();
        }
    }

    /**
     * Holder class, so the source is created on first use of INSTANCE and only once per process.
     */
    static class NORMAL_MIC {
        static final NativeAudioSource INSTANCE = NativeAudioSource.createAudioSource();
    }

    /**
     * Records 16 kHz 16-bit stereo from the input source that SepAudioManager supplies; the stereo
     * reader keeps only one channel.
     */
    static class SEC_MIC {
        static final NativeAudioSource INSTANCE = NativeAudioSource.createAudioSource(new AudioRecord.Builder()
                .setBufferSizeInBytes(64000)
                .setAudioSource(SepAudioManager.getBixbyInputSource())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
        );
    }

    @SuppressWarnings("unused")
    public static class NativeAudioSource implements ReadableByteChannel {
        private static final String TAG = "NativeAudioSource";

        private final AudioRecord.Builder mBuilder;
        private AudioRecord mAudioRecord;
        /**
         * Kept in a field so reset can put back the same function reference.
         */
        private final Function<ByteBuffer, Integer> mStartAndIteration = this::startAndIteration;
        /**
         * isOpen and reset compare against this exact instance, so closing must assign it, not an
         * equal lambda.
         */
        public static final Function<ByteBuffer, Integer> CLOSED_ITERATION = cb -> -1;
        private Function<ByteBuffer, Integer> mIteration = mStartAndIteration;
        private final Function<ByteBuffer, Integer> mMonoIteration = this::innerMonoRead;
        private final Function<ByteBuffer, Integer> mStereoIteration = this::innerStereoRead;

        private ByteBuffer mNativeBuf;

        private NativeAudioSource(AudioRecord.Builder builder) {
            LogDog.i(TAG, "native audio created");
            this.mBuilder = builder;
        }

        public static NativeAudioSource createAudioSource(AudioRecord.Builder builder) {
            return new NativeAudioSource(builder);
        }
        public static NativeAudioSource createAudioSource() {
            return createAudioSource(16_000);
        }
        public static NativeAudioSource createAudioSource(int samplingRate) {
            AudioFormat format = new AudioFormat.Builder()
                    .setSampleRate(samplingRate)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();

            return createAudioSource(new AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setBufferSizeInBytes(64000)
                    .setAudioFormat(format));
        }

        /**
         * The recorder is built once and reused after reset. An uninitialised recorder is
         * released and the read fails, so the next read builds it again.
         */
        private synchronized int startAndIteration(ByteBuffer originBuf) {
            if (mAudioRecord == null) {
                LogDog.i(TAG, "recorder building");
                mAudioRecord = mBuilder.build();
            }

            if (mAudioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
                LogDog.e(TAG, "init fail");
                mAudioRecord.release();
                mAudioRecord = null;
                return -1;
            }

            // A two-channel recorder uses the stereo reader, which keeps one channel; any other
            // count reads the bytes as they come.
            if (mAudioRecord.getChannelCount() == 2) {
                mIteration = mStereoIteration;
            } else {
                mIteration = mMonoIteration;
            }
            LogDog.i(TAG, "recording call+++");
            // Reads are non-blocking, so the first read just after starting may return 0.
            mAudioRecord.startRecording();
            LogDog.i(TAG, "recording call---");
            return mIteration.apply(originBuf);
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            // A negative result from any stage becomes ClosedChannelException; 0 means no data yet
            // and is returned as it is.
            Integer apply = mIteration.apply(dst);
            if(apply < 0){
                LogDog.i(TAG, "got error return::", apply );
                throw new ClosedChannelException();
            }
            return apply;
        }

        private synchronized int innerMonoRead(ByteBuffer originBuf) {
            // Gives 0 rather than an error while the recorder is not recording.
            if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return 0;
            }
            // AudioRecord.read with a ByteBuffer does not move the buffer's position, so the
            // position is advanced by hand.
            if (originBuf.isDirect()) {
                int read = mAudioRecord.read(originBuf, originBuf.remaining(), AudioRecord.READ_NON_BLOCKING);
                if (read > 0) {
                    ((Buffer) originBuf).position(originBuf.position() + read);
                }
                return read;
            }
            // Heap buffers go through the shared 2560-byte direct buffer. The request is capped at
            // the smaller of 2560 and the room in originBuf, so with 1000 bytes free at most 1000
            // are read.
            ByteBuffer tempBuf = getNativeBuf();
            ((Buffer) tempBuf).clear();
            int read = mAudioRecord.read(tempBuf, Math.min(tempBuf.remaining(), originBuf.remaining()), AudioRecord.READ_NON_BLOCKING);
            if (read > 0) {
                ((Buffer) tempBuf).limit(read);
                originBuf.put(tempBuf);
            }

            return read;
        }
        private synchronized int innerStereoRead(ByteBuffer originBuf) {
            if (mAudioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return 0;
            }

            ByteBuffer tempBuf = getNativeBuf();
            ((Buffer) tempBuf).clear();
            // Example: 2560 stereo bytes are 640 frames, 1280 mono bytes written, and 40 ms at 16
            // kHz. The returned count is the mono bytes put into originBuf, half the stereo bytes
            // taken from the recorder.
            int read = mAudioRecord.read(tempBuf, Math.min(tempBuf.remaining(), originBuf.remaining()), AudioRecord.READ_NON_BLOCKING);
            if (read > 0) {
                ((Buffer) tempBuf).limit(read);

                // keep the first two bytes of each four-byte frame
                while (tempBuf.hasRemaining()) {
                    originBuf.put(tempBuf.get());
                    originBuf.put(tempBuf.get());

                    tempBuf.get();
                    tempBuf.get();
                }
            }

            // Error codes from the recorder are negative and pass through unchanged, so read turns
            // them into ClosedChannelException.
            return read > 0 ? read / 2 : read;
        }

        /**
         * Allocated once with double-checked locking and shared by both readers, so both depend on
         * being synchronized on this.
         */
        private ByteBuffer getNativeBuf() {
            if (mNativeBuf == null) {
                synchronized (this) {
                    if (mNativeBuf == null) {
                        mNativeBuf = ByteBuffer.allocateDirect(2560);
                    }
                }
            }

            return mNativeBuf;
        }
        @Override
        public boolean isOpen() {
            // Only close makes this false, and reset makes it true again.
            boolean x = mIteration != CLOSED_ITERATION;

            System.out.println("is Open:: " + x);
            return x;
        }

        @Override
        public synchronized void close() throws IOException {
            LogDog.i(TAG, "close call");
            // The reader is switched to the closed function before the recorder stops, so reads
            // return -1 from then on. The recorder is stopped but kept, so after reset the next
            // read restarts the same recorder without building it again.
            mIteration = CLOSED_ITERATION;
            if (mAudioRecord != null) {
                mAudioRecord.stop();
            }
        }

        /**
         * Leaves an open source untouched, so repeated getSink calls share one live source instead
         * of restarting it.
         */
        private ReadableByteChannel reset() {
            if (mIteration == CLOSED_ITERATION) {
                mIteration = mStartAndIteration;
            }
            return this;
        }
    }
}
