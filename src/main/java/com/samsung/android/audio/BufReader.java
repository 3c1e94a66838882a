/*
 * Reads a RingBuffer from its own absolute offset, letting several readers share one buffer. Each
 * read copies from that offset up to the buffer's limit and moves the offset on. A reader that has
 * fallen behind the buffer's position skips ahead. Open state and close behaviour come from the
 * functions passed in.
 */
package com.samsung.android.audio;

import com.samsung.phoebus.container.ByteReader;
import com.samsung.phoebus.container.RingBuffer;
import com.samsung.phoebus.utils.LogDog;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.function.Supplier;

public class BufReader implements ReadableByteChannel {
    private static final String TAG = "BufReader";
    private final ByteReader mBuffer;
    /**
     * Absolute index into the ring buffer, compared against position and limit.
     */
    private int mOffset;
    private final Supplier<Boolean> mIsOpen;
    private final Runnable mClose;

    public BufReader(RingBuffer buffer, Supplier<Boolean> openChecker) {
        this(buffer, openChecker, () -> {});
    }
    public BufReader(RingBuffer buffer, Supplier<Boolean> openChecker, Runnable onClose) {
        this(buffer, buffer.position(), openChecker, onClose);
    }

    public BufReader(RingBuffer buffer, int offset, Supplier<Boolean> openChecker, Runnable onClose) {
        this.mOffset = offset;
        this.mBuffer = buffer;
        this.mIsOpen = openChecker;
        this.mClose = onClose;

        LogDog.i(TAG," CREATE CALLED :: ", this);
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        // reader fell behind the ring buffer; skip ahead past the overwritten data
        if (mOffset < mBuffer.position()) {
            LogDog.e(TAG," CAUTION!!! UnderFlow :: ", mBuffer.position(), mOffset);
            // Jumps 640 bytes beyond the oldest retained byte. With position 10000 and offset
            // 9000, the offset becomes 10640.
            mOffset = mBuffer.position() + 640;
        }
        // Copies no more than dst can hold and no more than the buffer holds beyond the offset.
        int peekLimit = Math.min(dst.remaining(), mBuffer.limit() - mOffset);
        try {
            int read = mBuffer.get(mOffset, peekLimit, dst);

            if (read > 0) {
                // The offset moves only when bytes were actually copied.
                mOffset += read;
            }
            return read;
        } catch (BufferUnderflowException ex) {
            LogDog.e(TAG, " UnderFlow :: ", ex);
            // Underflow is reported as 0 bytes read rather than as an exception.
            return 0;
        }
    }

    @Override
    public boolean isOpen() {
        return mIsOpen.get();
    }

    @Override
    public void close() throws IOException {
        LogDog.i(TAG," CLOSE CALLED :: ", this);

        // Only runs the supplied callback; the ring buffer is not changed.
        mClose.run();
    }

}
