/*
 * Turns SBC-encoded bytes written into it into decoded bytes read out of it. write() hands bytes
 * to the native decoder, whose callback puts each decoded block into a ring buffer, and read()
 * drains that buffer through a BufReader. close() only clears the open flag, which BufReader is
 * given as its open check.
 */
package com.samsung.android.bixby.wakeup;

import com.samsung.android.audio.BufReader;
import com.samsung.jni.SBCdec;
import com.samsung.phoebus.container.RingBuffer;
import com.samsung.phoebus.utils.LogDog;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

class SbcDecoderChannel implements ByteChannel {
    private static final String TAG = SbcDecoderChannel.class.getSimpleName();
    private final SBCdec mDecoder;
    private final BufReader mBufReader;
    private final RingBuffer buf;
    private boolean mOpen = true;

    public SbcDecoderChannel(RingBuffer buf) {
        LogDog.i(TAG, "SbcDecoderChannel created");
        this.buf = buf;
        mBufReader = new BufReader(buf, this::isOpen);
        mDecoder = new SBCdec();
        mDecoder.setConsumer(d -> decoded(d));
    }

    public SbcDecoderChannel() {
        this(new RingBuffer(100000));
    }

    @Override
    public int read(ByteBuffer byteBuffer) throws IOException {
        return mBufReader.read(byteBuffer);
    }

    @Override
    public int write(ByteBuffer byteBuffer) throws IOException {
        int limit = byteBuffer.remaining();
        LogDog.i(TAG, "put data to SBC Decoder", limit);
        // Reads straight from the backing array at the current position, so the buffer must be
        // array-backed. The position then jumps to the limit, so every remaining byte counts as
        // written.
        mDecoder.put(byteBuffer.array(), byteBuffer.position(), limit);
        ((Buffer) byteBuffer).position(byteBuffer.limit());
        return limit;
    }

    @Override
    public boolean isOpen() {
        return mOpen;
    }

    @Override
    public void close() throws IOException {
        LogDog.i(TAG, "close");
        mOpen = false;
    }

    private void decoded(byte[] data) {
        LogDog.i(TAG, "decoded :: ", data.length);
        buf.put(ByteBuffer.wrap(data));
    }
}
