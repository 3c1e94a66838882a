/*
 * Wraps a blocking WritableByteChannel so that write returns within a few tens of milliseconds.
 * Each call copies at most 690 bytes into one internal buffer and hands the blocking write of that
 * buffer to a MessageChain. If the chained write has not finished within 10 ms, its Future is
 * kept, and later write calls return 0 until it is done. This way the internal buffer is never
 * refilled while a chained write may still be draining it. A result of -1 from the chained write
 * surfaces as ClosedChannelException on the caller's thread.
 */
package com.samsung.android.audio;

import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.concurrent.MessageChain;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.NonWritableChannelException;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class NonBlockingWritableByteChannel implements java.nio.channels.WritableByteChannel {
    private static final String TAG = "NonBlockWBC";
    /**
     * At most 690 bytes are taken from the caller's buffer per write call, so a 1000-byte source
     * leaves 310 bytes for the next call.
     */
    private static final int TRANSFER_SIZE = 3 * 230;
    /**
     * Holds the chained write that timed out, null after a write that finished in time, or a
     * completed future of 0 before the first write.
     */
    private Future<Integer> previousWriting;
    private final WritableByteChannel mDest;
    private boolean mClosed = false;
    private final MessageChain mMessageChain;
    /**
     * Shared by write and writeBlocking. It is only refilled once previousWriting is null or done,
     * so both sides never touch it at the same time.
     */
    private final ByteBuffer mBuffer = ByteBuffer.allocate(TRANSFER_SIZE);
    /**
     * Matches the -1 that writeBlocking returns when the destination reports end of stream or
     * fails.
     */
    final private int CHANNEL_EOF = -1;

    NonBlockingWritableByteChannel(WritableByteChannel channel) {
        this.mDest = channel;
        this.mMessageChain = MessageChain.create();
        // Starts as an already finished write of 0 bytes so the first call passes the isDone check
        // and the EOF check.
        this.previousWriting = CompletableFuture.completedFuture(0);
    }

    @Override
    public int write(ByteBuffer src) throws IOException {
        synchronized (this) {
            if (previousWriting == null || previousWriting.isDone()) {
                try {
                    // The earlier write is already done, so this get returns at once. Its value is
                    // checked only to detect a closed destination.
                    if (previousWriting != null && previousWriting.get(10, TimeUnit.MILLISECONDS) == CHANNEL_EOF) {
                        throw new ClosedChannelException();
                    }
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                    throw new IOException(e.getLocalizedMessage());
                } catch (TimeoutException e) {
                    // Nothing was taken from src, so reporting 0 bytes lets the caller retry with
                    // the same data.
                    return 0;
                }

                // Copies byte by byte until src is empty or the internal buffer is full. The flip
                // then exposes exactly the copied bytes to writeBlocking.
                while (src.hasRemaining() && mBuffer.hasRemaining())
                    mBuffer.put(src.get());
                mBuffer.flip();
                int remain = mBuffer.remaining();
                // The blocking write runs on the chain's thread, not the caller's.
                Future<Integer> future = mMessageChain.thenRunInChain(this::writeBlocking);

                try {
                    Integer written = future.get(10, TimeUnit.MILLISECONDS);
                    previousWriting = null;
                    if (written < 0)
                        throw new ClosedChannelException();

                    // Reports the bytes consumed from src, not the bytes the destination accepted.
                    return remain;

                } catch (ExecutionException | InterruptedException e) {
                    LogDog.e(TAG, "Exception in NonBlockingWritableByteChannel : ", e.getLocalizedMessage());
                    throw new IOException(e.getLocalizedMessage());
                } catch (TimeoutException e) {
                    LogDog.e(TAG,"TimeoutException : " , e.getLocalizedMessage());
                    System.out.println(" Could not send full in times " + remain);
                    // The bytes already left src, so their count is returned even though they may
                    // still be in flight. Keeping the future makes later calls return 0 until it
                    // completes.
                    previousWriting = future;
                    return remain;
                }
            } else {
                // the previous write is still running in the chain
                return 0;
            }
        }
    }

    /**
     * Runs on the message chain. It writes the flipped buffer to mDest until the count of bytes
     * still to send reaches zero. It returns the total written, or -1 when the destination reports
     * end of stream or throws. When it throws, the destination is also closed.
     */
    private Integer writeBlocking() {
        int i = 0;
        int result = i;
        try {
            int remaining = mBuffer.remaining();
            for (i = 0; remaining > 0; i += result) {
                mBuffer.position(i);
                result = mDest.write(mBuffer);
                if (result < 0) {
                    return -1;
                }
                remaining -= result;
            }
            return i;
        } catch (NonWritableChannelException | IOException e) {
            LogDog.i(TAG, "got closed from mSrc ", e);
            close();
            return -1;
        } finally {
            LogDog.i(TAG, "final write buffer : ", mBuffer.position(),"/",i);
            // Clearing here, on every exit path, leaves the buffer empty and writable for the next
            // write call.
            mBuffer.clear();
        }
    }


    @Override
    public boolean isOpen() {
        return !mClosed;
    }

    @Override
    public void close() {
        System.out.println(" DelegatedOutputChannel  CLOSED " + mClosed);
        try {
            mDest.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set after mDest.close, and set even when that close throws.
        mClosed = true;
    }

}
