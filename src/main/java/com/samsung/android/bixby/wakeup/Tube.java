/*
 * A readable byte channel that is filled by calls to next() and drained by read(), in three forms.
 * Buf copies its source into a ring buffer and reads back from its own offset. ConvBuf writes
 * every source byte into a converter channel and serves reads from that converter. RawBuf reads an
 * InputStream directly, and its next() does nothing. runAsync hands next and isOpen to the shared
 * audio-stream scheduler; createAsync returns a ConvBuf already scheduled that way, while the
 * other factories leave scheduling to the caller.
 */
package com.samsung.android.bixby.wakeup;

import com.samsung.phoebus.container.RingBuffer;
import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.concurrent.ThreadFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.function.Supplier;

public interface Tube extends ReadableByteChannel {
    /**
     * Reads from the result come out of the converter, not src, and next() is scheduled before the
     * tube is returned.
     */
    static Tube createAsync(ReadableByteChannel src, int capacity, ByteChannel converter){
        return new ConvBuf(src, capacity, converter).runAsync();
    }

    static Tube create(ReadableByteChannel src, int capacity){
        return new Buf(src, capacity);
    }

    static Tube create(InputStream raw){
        return new RawBuf(raw);
    }

    default Tube runAsync(){
        return runAsync(10);
    }

    /**
     * Gives the scheduler next as the task and isOpen as its check, then returns this so the call
     * can be chained.
     */
    default Tube runAsync(int interval){
        ThreadFactory.mainAudioStreamChain.runAtFixedRate(this::next, interval, this::isOpen);
        return this;
    }

    void next();

    class Buf implements Tube{
        private final ByteBuffer mCache = ByteBuffer.allocate(640);
        private final ReadableByteChannel mSrc;
        private final RingBuffer mRingBuffer;
        /**
         * Read cursor into the ring buffer, moved only by read(); next() never changes it.
         */
        private int mOffset = 0;

        public Buf(ReadableByteChannel src, RingBuffer ringBuffer){
            mSrc = src;
            mRingBuffer = ringBuffer;

        }

        public Buf(ReadableByteChannel src, int capacity){
            this(src, new RingBuffer(capacity));
        }

        @Override
        public void next() {
            try {
                // Drains what the source has now, 640 bytes per pass: with 1500 bytes ready, the
                // passes copy 640, 640 and 220, then a read of 0 or -1 returns. An IOException is
                // printed and ends the pass.
                while (true){
                    mCache.clear();
                    int readed = mSrc.read(mCache);
                    if (readed <= 0) return;
                    mCache.flip();
                    mRingBuffer.put(mCache);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int read(ByteBuffer to) {
            // Asks the ring buffer for up to to.remaining() bytes from this tube's offset; a
            // result of 0 or less leaves the offset where it was.
            int readed = mRingBuffer.get(mOffset, to.remaining(), to);
            if (readed > 0) mOffset += readed;
            return readed;
        }

        @Override
        public boolean isOpen() {
            return mSrc.isOpen();
        }

        @Override
        public void close() throws IOException {
            mSrc.close();
        }
    }

    class ConvBuf implements Tube {
        private static final String TAG = "ConvBuf";

        private final ReadableByteChannel mSrc;
        private final ByteBuffer buf;
        private final ByteChannel mConverter;

        private ConvBuf(ReadableByteChannel src, int capacity, ByteChannel converter){
            buf = ByteBuffer.allocate(capacity);
            mSrc = src;
            mConverter = converter;
        }

        @Override
        public void next() {
            LogDog.d(TAG, "next +++ ");
            int readed = 1;
            // readed starts at 1 so the loop is entered. The loop ends on a read of 0, with both
            // channels left open, or on -1, after both channels have been closed.
            while (readed > 0){
                try {
                    buf.clear();
                    readed = mSrc.read(buf);
                    if (readed > 0) {
                        buf.flip();
                        LogDog.d(TAG, "next ::: write to decoder : "+readed);
                        mConverter.write(buf);
                    } else if (readed < 0) {
                        this.close();
                    }
                } catch (IOException e) {
                    // A failed read or write closes both channels and leaves the loop; a failure
                    // while closing is only printed.
                    e.printStackTrace();
                    try {
                        this.close();
                    } catch (IOException ioException) {
                        ioException.printStackTrace();
                    }
                    break;
                }
            }
            LogDog.d(TAG, "next --- ");
        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            return mConverter.read(dst);
        }

        @Override
        public boolean isOpen() {
            return mConverter.isOpen();
        }

        @Override
        public void close() throws IOException {
            LogDog.i(TAG, "close");
            mSrc.close();
            mConverter.close();
        }
    }

    class RawBuf implements Tube{
        private final String TAG = "RawBuf";
        private final InputStream mSrc;
        /**
         * Starts true and is swapped to false once a read returns -1; after that, isOpen() stays
         * false.
         */
        private Supplier<Boolean> mOpened = () -> true;

        public RawBuf(InputStream raw){
            mSrc = raw;

        }

        @Override
        public void next() {

        }

        @Override
        public int read(ByteBuffer dst) throws IOException {
            InputStream src = mSrc;
            int pos = dst.position();
            // Bounds the request by available() as well as by the room in dst. With 320 bytes free
            // and 100 available, 100 are read; with none available, 0 is returned and no read is
            // made.
            int nread = Math.min(dst.remaining(), src.available());
            if (nread > 0) {
                int n = 0;
                try {
                    // One bulk read into the backing array at the index for position. The position
                    // moves only on a positive count, and -1 is returned as is.
                    if (dst.hasArray()) {
                        n = src.read(dst.array(), dst.arrayOffset() + pos, nread);
                        if (n>0) dst.position(pos + n);
                        return n;
                    }
                    // no backing array: copy byte by byte until the end of the stream
                    while (nread-- > 0) {
                        n = src.read();
                        if (n == -1) break;
                        dst.put((byte) n);
                    }
                    return dst.position() - pos;
                } finally {
                    if (n == -1) {
                        mOpened = () -> false;
                    }
                }
            } else {
                return dst.position() - pos;
            }
        }

        @Override
        public boolean isOpen() {
            return mOpened.get();
        }

        @Override
        public void close() throws IOException {
            LogDog.i(TAG, "close");
            mSrc.close();
        }
    }
}
