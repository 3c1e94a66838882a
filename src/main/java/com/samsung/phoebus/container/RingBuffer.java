package com.samsung.phoebus.container;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Keeps the last capacity bytes written, addressed by absolute offset. Once more than capacity
 * bytes are written, new bytes overwrite the oldest and position moves on with them. For example,
 * with capacity 100 and 250 bytes written, offsets 150 to 249 are held. One writer and any number
 * of readers may use it from different threads.
 */
public class RingBuffer implements ByteReader {

    private final byte[] mBuf;
    private int mLimit;

    public RingBuffer(int capacity) {
        mBuf = new byte[capacity];
    }

    /**
     * Appends all of src's remaining bytes and moves src's position to its limit. When src holds
     * more than the capacity, only its last capacity bytes are kept, but limit still counts them
     * all.
     */
    public synchronized void put(ByteBuffer src) {
        int count = src.remaining();
        int skip = Math.max(0, count - mBuf.length);
        ((Buffer) src).position(src.position() + skip);
        int offset = mLimit + skip;

        while (src.hasRemaining()) {
            int index = offset % mBuf.length;
            int chunk = Math.min(src.remaining(), mBuf.length - index);
            src.get(mBuf, index, chunk);
            offset += chunk;
        }
        mLimit += count;
    }

    @Override
    public synchronized int get(int offset, int length, ByteBuffer dst) {
        // Checked under the lock, so a reader that checked position before a write still gets
        // the underflow instead of overwritten bytes.
        if (offset < position()) {
            throw new BufferUnderflowException();
        }

        int count = Math.min(Math.min(length, dst.remaining()), mLimit - offset);
        int copied = 0;

        while (copied < count) {
            int index = (offset + copied) % mBuf.length;
            int chunk = Math.min(count - copied, mBuf.length - index);
            dst.put(mBuf, index, chunk);
            copied += chunk;
        }
        return copied;
    }

    @Override
    public synchronized int position() {
        return Math.max(0, mLimit - mBuf.length);
    }

    @Override
    public synchronized int limit() {
        return mLimit;
    }
}
