/*
 * Reference-counted reader that keeps a source channel drained into a 192000-byte ring buffer. The
 * constructor takes the first reference and starts a periodic task on the shared audio chain. The
 * task copies up to 2048 bytes per run from the source into the ring buffer. The task keeps
 * running while isOpen is true. isOpen turns false when the last reference is released or when a
 * read fails, and after that post closes the source. Callers that want to share the reader call
 * incRef, which succeeds only while it is still open.
 */
package com.samsung.android.audio;

import com.samsung.phoebus.container.RingBuffer;
import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.concurrent.ThreadFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.concurrent.atomic.AtomicInteger;

public class RefBufferedReader implements ReadableByteChannel {
    private static final String TAG = "BufferedReader";

    final RingBuffer mRingBuffer;
    private final ByteBuffer cache = ByteBuffer.allocate(2048);
    private final ReadableByteChannel mSource;
    private final AtomicInteger mRefCount = new AtomicInteger();
    private boolean mOpened;


    /**
     * Anything other than a ReadableByteChannel yields a reader that is closed from the start,
     * backed by Channels.ClosedChannel and with no ring buffer.
     */
    public RefBufferedReader(Object obj) {
        if (obj instanceof ReadableByteChannel) {
            LogDog.i(TAG, "set source ( ", obj, " / ", mRefCount.incrementAndGet());
            mSource = (ReadableByteChannel) obj;
            mRingBuffer = new RingBuffer(192000);
            mOpened = mSource.isOpen();
            startFeeding();
        } else {
            mSource = Channels.ClosedChannel;
            mOpened = false;
            mRingBuffer = null;
        }
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        return 0;
    }

    private void startFeeding() {
        // Hands pre, fill and post to the shared audio chain with a period of 7 and isOpen as the
        // test for continuing.
        ThreadFactory.mainAudioStreamChain.runAtFixedRate(this::pre,this::fill,this::post,7,this::isOpen);
    }

    private void pre(){
    }
    private void post(){
        LogDog.i(TAG, "closed inner ( ", mSource);
        try {
            mSource.close();
        } catch (IOException e) {
            LogDog.e(TAG, e);
        }
    }

    /**
     * Reads into the scratch buffer and copies only the bytes actually read. A read of 0 or -1
     * leaves the ring buffer unchanged.
     */
    void fill() {
        try {
            cache.clear();
            int read = mSource.read(cache);
            if (read > 0) {
                cache.flip();
                mRingBuffer.put(cache);
            }
        } catch (IOException ex) {
            LogDog.e(TAG,"close by exception " , ex);
            // Clearing the flag makes isOpen false, which ends the periodic feeding.
            mOpened = false;
        }
    }

    public int count() {
        return mRefCount.get();
    }

    @Override
    public boolean isOpen() {
        return mOpened;
    }

    /**
     * Only the release that brings the count to exactly 0 closes the reader. For example, two
     * incRef calls after construction give a count of 3, so the third close does it.
     */
    @Override
    public void close()  {
        if (mRefCount.decrementAndGet() == 0)
            mOpened = false;
        LogDog.i(TAG, "closed called ( ", mSource, " / ", mRefCount.get());
    }

    public int limit() {
        return mRingBuffer.limit();
    }

    /**
     * Refuses a new reference once the reader is closed, so a closed reader cannot be revived.
     */
    public boolean incRef() {
        if (mOpened) {
            LogDog.i(TAG, "set source ( ", mSource, " / ", mRefCount.incrementAndGet());
            return true;
        } else {
            LogDog.i(TAG, "set source ( ", mSource, " / ", mRefCount.get(), " but already closed ");
            return false;
        }
    }


}
