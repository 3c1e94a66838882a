/*
 * Exposes audio from a Bluetooth RFCOMM connection as a readable byte channel. Nothing connects at
 * construction. The first read() opens a socket to the fixed service UUID, wraps its buffered
 * input in a channel and hands it to Tube.createAsync with a new SbcDecoderChannel. Later reads
 * come from the channel Tube returns. close() marks this channel closed and closes the socket.
 */
package com.samsung.android.bixby.wakeup;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.samsung.phoebus.utils.LogDog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * SBCAudioSourceEvent reads SBC audio from a Bluetooth SPP connection
 * and exposes the decoded audio as a readable channel.
 */
class SBCAudioSourceEvent implements ReadableByteChannel {
    private static final String TAG = SBCAudioSourceEvent.class.getSimpleName();

    public static final UUID MY_UUID = UUID.fromString("B4A9D6A0-B2E3-4E40-976D-A69F167EA895");
    private final BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    private ReadableByteChannel mTube;
    private InputStream is = null;
    private Supplier<Boolean> mClosed = () -> false;

    private SBCAudioSourceEvent(BluetoothDevice device) {
        LogDog.i(TAG, "SBCAudioSourceEvent created with ", device.getAddress());
        mDevice = device;
    }

    public static SBCAudioSourceEvent fromSpp(BluetoothDevice device) {
        return new SBCAudioSourceEvent(device);
    }

    /**
     * Built once; the null test repeated under this object's lock keeps concurrent first reads
     * from creating two tubes.
     */
    private ReadableByteChannel getReadableByteChannel() throws IOException {
        if (mTube == null) {
            synchronized (this) {
                if (mTube == null) {
                    mTube = Tube.createAsync(Channels.newChannel(getInputStream()), 2000, new SbcDecoderChannel());
                }
            }
        }
        return mTube;
    }

    private InputStream getInputStream() throws IOException {
        if (is == null) {
            synchronized (this) {
                if (is == null) {
                    mSocket = mDevice.createRfcommSocketToServiceRecord(MY_UUID);
                    LogDog.i(TAG, "connecting...");
                    // On a failed connect the socket is closed before rethrowing, with any close
                    // error attached as suppressed. Because is stays null, the next read tries a
                    // fresh connection.
                    try {
                        mSocket.connect();
                    } catch (IOException e) {
                        try {
                            mSocket.close();
                        } catch (IOException closeError) {
                            e.addSuppressed(closeError);
                        }
                        throw e;
                    }
                    LogDog.i(TAG, "connected. get inputstream");
                    is = new BufferedInputStream(mSocket.getInputStream());
                }
            }
        }
        return is;
    }

    /**
     * Reflects only whether close() was called, not the socket's state.
     */
    @Override
    public boolean isOpen() {
        return !mClosed.get();
    }

    @Override
    public void close() {
        LogDog.i(TAG, "close");

        try {
            mClosed = () -> true;
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The first call blocks while the socket connects, and an IOException from connecting reaches
     * the caller.
     */
    @Override
    public int read(ByteBuffer byteBuffer) throws IOException {
        return getReadableByteChannel().read(byteBuffer);
    }
}
