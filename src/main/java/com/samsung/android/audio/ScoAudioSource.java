/*
 * Readable channel of mono 16-bit PCM captured over a Bluetooth SCO link. Creating it starts a
 * ScoSession for the device. The session calls scoConnected once the SCO link is up, or with an
 * error if voice recognition could not start. When the link drops, the session calls
 * scoDisconnected. Until the native recorder exists, read returns 0 bytes rather than failing.
 * Closing stops the recorder, if one was built, and asks the session to stop voice recognition.
 */
package com.samsung.android.audio;

import android.bluetooth.BluetoothDevice;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.samsung.android.phoebus.util.ScoDevice;
import com.samsung.phoebus.utils.LogDog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

public class ScoAudioSource implements ReadableByteChannel {
    private static final String TAG = "ScoAudioSource";
    private boolean mOpened = true;
    private AudioSources.NativeAudioSource mAudioSource;
    private final ScoSession<ScoAudioSource> mScoSession;

    private ScoAudioSource(BluetoothDevice device) {
        LogDog.i(TAG, "ScoAudioSource created");

        // The session is started before the disconnect handler is attached. whenDisconnected only
        // creates the future that the session completes later.
        mScoSession = ScoSession.whenConnected(device, this::scoConnected);
        mScoSession.whenDisconnected(this::scoDisconnected);

    }

    public static ScoAudioSource of(BluetoothDevice device) {
        return new ScoAudioSource(device);
    }


    /**
     * The session passes back the value scoConnected returned. Comparing it with this ensures only
     * this instance closes itself.
     */
    private Void scoDisconnected(ScoAudioSource source, Throwable err) {
        LogDog.i(TAG, "scoDisconnected");
        if (source == this) {
            try {
                source.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * An error marks the channel closed. A connected device gets an AudioRecord using the
     * VOICE_RECOGNITION source at the device's maximum sample rate, with a 32000-byte buffer.
     * Returning this makes the session hand this object back to scoDisconnected.
     */
    private ScoAudioSource scoConnected(ScoDevice scoDevice, Throwable e) {
        LogDog.i(TAG, "scoConnected called");
        if (e != null) {
            LogDog.e(TAG, "got error so fail");
            mOpened = false;
        } else if (scoDevice.isScoConnected()) {
            LogDog.i(TAG, "sco connected");
            int bufferSize = 32000;
            mAudioSource = AudioSources.NativeAudioSource.createAudioSource(
                    new AudioRecord.Builder()
                            .setBufferSizeInBytes(bufferSize).setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                            .setAudioFormat(new AudioFormat.Builder().setSampleRate(scoDevice.getMaxSampleRate())
                                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .build())
            );
            LogDog.i(TAG, "got sco audio source");

        }
        return this;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // Delegates once the recorder exists. Before that, 0 means no data yet.
        if (mAudioSource != null)
            return mAudioSource.read(dst);
        return 0;
    }

    @Override
    public boolean isOpen() {
        return mOpened;
    }

    @Override
    public void close() throws IOException {
        LogDog.i(TAG, "close");
        // Marked closed first, so isOpen reports false even if closing the recorder throws.
        mOpened = false;
        if (mAudioSource != null)
            mAudioSource.close();
        mScoSession.close();
    }
}
