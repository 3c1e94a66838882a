/*
 * Exposes live 16 kHz mono 16-bit audio from a voice-recognition AudioRecord as a
 * ReadableByteChannel whose reads never wait for data. start must run first, since every other
 * method uses the recorder it builds; stop and close release it. Reads into direct buffers go
 * straight to the recorder, while heap buffers are filled through one shared direct staging
 * buffer.
 */
package com.samsung.android.voicewakeup.soundtrigger;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;

/**
 * Channel over a voice-recognition AudioRecord with non-blocking reads.
 */
public class SemSoundTriggerAudioRecord implements ReadableByteChannel {
    private final String TAG = "SemSoundTriggerAudioRecord";

    /**
     * Recorder buffer size in bytes: at 16000 samples a second of 2 bytes each, 64000 bytes hold 2
     * seconds of audio.
     */
    private static final int BUCKET_SIZE = 64000;
    private static final ByteBuffer EMPTY = ByteBuffer.allocateDirect(0);

    private final AudioManager systemService;
    private AudioRecord mRecorder;
    private ByteBuffer mNativeBuf;

    public SemSoundTriggerAudioRecord(Context context) {
        systemService = context.getSystemService(AudioManager.class);
    }

    public void start() {
        Log.i(TAG, "SemSoundTriggerAudioRecord start");

        // The seamless parameter is set before the recorder is built and cleared only after
        // recording has started and one zero-length read has run.
        systemService.setParameters("g_voice_wakeup_seamless_enable=true;");
        mRecorder = new AudioRecord.Builder().setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(16000).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build())
                .setBufferSizeInBytes(BUCKET_SIZE).build();
        Log.i(TAG, "SSTAR BUILDING COMPLETE:: ");

        mRecorder.startRecording();
        Log.i(TAG, "SSTAR EMPTY  READ SIZE:: " + mRecorder.read(EMPTY, 0, AudioRecord.READ_NON_BLOCKING));
        systemService.setParameters("g_voice_wakeup_seamless_enable=false;");
    }

    public void stop() {
        mRecorder.stop();
        mRecorder.release();
    }

    @Deprecated
    public ByteBuffer get() {
        // Once recording has stopped, this interrupts the calling thread and returns EMPTY.
        // Otherwise the returned buffer is the shared staging buffer, which the next call
        // overwrites.
        if (mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED) {
            System.out.println("BREAK THREAD ::: ");

            Thread.currentThread().interrupt();

            return EMPTY;
        }

        ByteBuffer nativeBuf = getNativeBuf();
        ((Buffer) nativeBuf).clear();
        int ret = mRecorder.read(nativeBuf, nativeBuf.remaining(), AudioRecord.READ_NON_BLOCKING);
        if (ret > 0) {
            ((Buffer) nativeBuf).limit(ret);
            return nativeBuf;
        }

        return EMPTY;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // A recorder that is not recording makes the channel report itself closed.
        if (mRecorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            throw new ClosedChannelException();
        }

        int ret;
        if (dst.isDirect()) {
            ret = mRecorder.read(dst, dst.remaining(), 1/*AudioRecord.READ_NON_BLOCKING*/);
            // AudioRecord.read does not advance the buffer position
            if (ret > 0)
            {
                ((Buffer) dst).position(dst.position() + ret);
            }
        } else {
            ByteBuffer nativeBuf = getNativeBuf();
            ((Buffer) nativeBuf).clear();
            // Heap buffers are read through the 2560-byte staging buffer, so one call copies at
            // most 2560 bytes; with 10000 bytes remaining, up to 2560 arrive. A zero or negative
            // result leaves dst untouched and is returned as is.
            ret = mRecorder.read(nativeBuf,
                    Math.min(nativeBuf.remaining(), dst.remaining()), 1/*AudioRecord.READ_NON_BLOCKING*/);
            if (ret > 0) {
                ((Buffer) nativeBuf).limit(ret);
                dst.put(nativeBuf);
            }
        }

        return ret;
    }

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
        return mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
    }

    @Override
    public void close() throws IOException {
        stop();
    }
}
