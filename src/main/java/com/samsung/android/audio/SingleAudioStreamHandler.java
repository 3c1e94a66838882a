/*
 * Runs at most one audio stream at a time by keeping the active AudioStreamEvent in an atomic slot
 * on a single shared handler. Each accepted request closes and clears whatever stream is in the
 * slot. KILLALL stops there. Any other request claims the slot and starts a ByteTransfer on the
 * shared audio chain with a 15 period. Each run of the transfer moves bytes from the event's
 * source to its destination. When the source ends, a read or write fails, or 30000 ms pass, the
 * transfer finishes. It then frees the slot, but only if it still holds this request, and closes
 * both channels.
 */
package com.samsung.android.audio;

import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.concurrent.MessageAtRateChain;
import com.samsung.phoebus.utils.concurrent.ThreadFactory;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.concurrent.atomic.AtomicReference;

class SingleAudioStreamHandler implements AudioStreamHandler {
    private static final String TAG = "AudioStreamHandler";
    /**
     * The single shared instance through which the one-stream limit holds.
     */
    static final AudioStreamHandler mSingleSessionAllowedStreamHandler = new SingleAudioStreamHandler();
    private final AtomicReference<AudioStreamEvent> mSingleSession = new AtomicReference<>();

    private int totalCallCount = 0;
    @Override
    public void accept(AudioStreamEvent request) {
        LogDog.i(TAG,"NEW:" +  request);
        LogDog.i(TAG,"OLD:" + mSingleSession.toString());
        // Passing the active request again is rejected with an exception, so it is not closed and
        // restarted.
        if (request == mSingleSession.get())
            throw new RuntimeException("break");

        if (mSingleSession.get() != null) {
            LogDog.i(TAG, "There is already AudioStreamEvent. So close previous one.");
            try {
                // The slot is cleared even if close throws, so the new request can still start.
                mSingleSession.get().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Cleared after close even when close throws, so the new request can still claim the
            // slot.
            mSingleSession.set(null);
        }

        if (request == AudioStreamEvent.KILLALL)
            return;

        // Fails only if another thread filled the slot after it was cleared above. The new request
        // is then closed instead of started.
        if (mSingleSession.compareAndSet(null, request)) {
            LogDog.i(TAG, totalCallCount++ , "start transfer ", request);
            ByteTransfer transfer = new ByteTransfer(request.getSource(), request.getDest(),
                    () -> mSingleSession.compareAndSet(request,null), 30000);

            MessageAtRateChain mainAudioStreamChain = ThreadFactory.mainAudioStreamChain;
            mainAudioStreamChain.runAtFixedRate(transfer::pre,transfer::loop,transfer::post,transfer.getInterval(),transfer::ongoing);

        } else {
            LogDog.w(TAG, "ALREADY one stream are working. drop new event ");
            try {
                request.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static class ByteTransfer {
        /**
         * Holds one chunk of at most 690 bytes between reads and writes. Bytes the sink did not
         * accept stay here for the next run.
         */
        private final ByteBuffer myBuffer = ByteBuffer.allocate(3 * 230);
        private final ReadableByteChannel mSource;
        private final WritableByteChannel mSink;
        private final Runnable mFinished;
        private final int mTimeout;
        private long startTime;
        private boolean mClosed = false;
        private int count, readCount;

        private ByteTransfer(ReadableByteChannel src, WritableByteChannel out, Runnable finished, int timeout) {
            this.mSource = src;
            this.mSink = out;
            this.mFinished = finished;
            this.mTimeout = timeout;
        }

        private void pre() {
            startTime = System.currentTimeMillis();
            myBuffer.clear();
            // Limit 0 makes the buffer look empty, so the first loop run starts by reading from
            // the source.
            myBuffer.limit(0);
            LogDog.i(TAG, "transfer started :: ", myBuffer.remaining());
            count = 0;
            readCount = 0;
        }

        /**
         * Makes up to six passes per run (retry 5 down to 0). Each pass first resends leftover
         * bytes, or else reads a new chunk and writes it. A run stops early when the source has
         * nothing yet, when the sink leaves bytes unsent, or at end of stream. For example, with
         * 1000 bytes waiting and a sink that takes everything, the first pass sends 690, the
         * second sends 310, the third reads 0 and stops, so count grows by 1000.
         */
        private void loop() {

            try {
                int writeCount = 0;
                for (int retry = 5; true; retry -= 1) {
                    if (myBuffer.hasRemaining()) {
                        writeCount += mSink.write(myBuffer);
                        LogDog.i(TAG, "transfer sent again ", writeCount, "/", (writeCount + count), " buffer remaining : ", myBuffer.remaining());
                    } else {
                        int readed = readSourceOnBuffer();
                        if(readed > 0) {
                            int result = mSink.write(myBuffer);
                           LogDog.i(TAG, "transfer sent ", result, "/", (result + writeCount + count), " buffer remaining : ", myBuffer.remaining());
                             writeCount += result;
                        } else if(readed == 0){
                            break;
                        } else {
                            // End of stream marks the transfer closed, so ongoing returns false
                            // and post runs.
                            mClosed = true;
                            break;
                        }
                    }

                    // The sink accepted only part of the chunk. Waiting until the next run avoids
                    // spinning on a full sink.
                    if (myBuffer.hasRemaining())
                        break;
                    if (retry <= 0)
                        break;
                }
                count = writeCount + count;
                // A run that sent nothing while the source has closed ends the transfer.
                if(writeCount <= 0 && !mSource.isOpen()) {
                    LogDog.e(TAG,"source is closed");
                    mClosed = true;
                }

            } catch (IOException ex) {
                LogDog.e(TAG, ex);
                LogDog.i(TAG, "Got Error!!!!! ");
                mClosed = true;
            }
        }

        private void post() {
            LogDog.i(TAG, "transfer finished mSource ", mSource.isOpen(), " mSink ", mSink.isOpen());

            // The slot is released before the channels are closed, so a new request is not blocked
            // by a slow close.
            mFinished.run();
            if (mSource.isOpen())
                try {
                    mSource.close();
                } catch (IOException e) {
                    LogDog.e(TAG, "got error ", e.toString());
                    e.printStackTrace();
                }
            if (mSink.isOpen())
                try {
                    mSink.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            mClosed = true;
        }

        private boolean ongoing() {
            // Measured from pre. With the 30000 ms timeout, the transfer stops once more than
            // 30000 ms have passed, even if data is still flowing.
            if (mTimeout < (System.currentTimeMillis() - startTime)) {
                LogDog.e(TAG, "Timeout");
                return false;
            }
            return !mClosed;
        }

        /**
         * Returns the byte count read, 0 when a BufferUnderflowException is caught, or a negative
         * value at end of stream. Whatever happens, the finally block flips the buffer so it holds
         * exactly the bytes just read, ready for writing. After a negative result, that means an
         * empty buffer.
         */
        private int readSourceOnBuffer() throws IOException {
            int retCount = 0;

            try {
                myBuffer.clear();
                if((retCount = mSource.read(myBuffer)) < 0) {
                    return retCount;
                }
                readCount += retCount;
            } catch (BufferUnderflowException ex){
                // nothing was read; return 0
            }finally {
                myBuffer.flip();
            }
            return retCount;
        }

        private long getInterval() {
            return 15;
        }
    }

}
