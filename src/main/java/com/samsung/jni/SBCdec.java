/*
 * Decodes a byte stream of mSBC frames through a native library and hands each decoded frame to a
 * consumer. put copies each chunk into a list and chains one sending task onto a
 * CompletableFuture, so chunks are decoded one at a time in arrival order on the chosen executor.
 * Each task alternates two parsers: the header parser scans for a three-byte sync pattern, then
 * the body parser collects 54 bytes, which process decodes into a shared 240-byte buffer. Parser
 * state survives between tasks, so a frame may span several puts. release drops queued chunks and
 * chains native teardown after the pending tasks.
 */
package com.samsung.jni;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;
import java.util.function.Function;

public class SBCdec {

    private static final String TAG = "SBCdec";

    static {
        // Runs at class load; if the library cannot be found, the class fails to initialize with
        // an UnsatisfiedLinkError.
        System.loadLibrary("sbc-libs");
    }

    /**
     * Held as Functions so they can be chained onto mSentFuture; the Boolean is passed along, and
     * once done returns false every later stage skips its work.
     */
    private final Function<Boolean, Boolean> mSendingTask = b -> sending(b);

    private final Function<Boolean, Boolean> mDoneTask = b -> done(b);

    private final List<byte[]> mList = new LinkedList<>();

    /**
     * Reused for every frame, so the consumer gets the same array each time and its contents are
     * overwritten by the next frame.
     */
    private final byte[] decoded = new byte[240];

    private final SBCParser mHeaderParser;
    private final SBCParser mBodyParser;
    private SBCParser mCurrentParser;

    private CompletableFuture<Boolean> mSentFuture;

    private Executor mExecutor = ForkJoinPool.commonPool();

    private Consumer<byte[]> mConsumer;

    public SBCdec() {
        mHeaderParser = new SBCHeaderParser();
        mBodyParser = new SBCBodyParser();
        mCurrentParser = mHeaderParser;
        Log.d(TAG, "make SBCdecoder");
        init_msbc();
        // An already-completed future seeds the chain, so the first put's task can start at once.
        mSentFuture = CompletableFuture.completedFuture(true);
    }

    private Boolean done(Boolean b) {
        // Only a true input tears down the native decoder; since done returns false, a second
        // release or any sending task chained after it does nothing.
        if (b == true) {
            Log.d(TAG, "delete SBCdecoder");
            deinit_msbc();
        }
        return false;
    }

    private Boolean sending(Boolean b) {
        if (b == true) {
            InputStream reader = null;
            // TAG is a static constant, so this lock is shared by every SBCdec instance, not just
            // this one.
            synchronized (TAG) {
                try {
                    // the list may have been cleared by release() before this task runs
                    byte[] rmItem = mList.isEmpty() ? null : mList.remove(0);
                    if (rmItem == null) {
                        Log.v(TAG, "sending complete By Empty: " + b);
                        return b;
                    }
                    reader = new ByteArrayInputStream(rmItem);

                } catch (Exception e) {

                }
            }
            try {
                Log.v(TAG, "check reader +++" + reader.available());
            } catch (IOException e) {
                e.printStackTrace();
            }

            // alternate between looking for a frame header and reading a frame body
            while (mCurrentParser.check(reader)) {
                // The header parser's get returns null, so only completed 54-byte bodies are
                // decoded.
                byte[] rs = mCurrentParser.get();
                if (rs != null) {
                    process(rs, decoded);
                    if (mConsumer != null)
                        mConsumer.accept(decoded);
                }
                // Switching after each successful check makes header and body alternate; when
                // check returns false the chunk is used up and the current parser, with its
                // partial state, resumes on the next chunk.
                mCurrentParser = (mCurrentParser == mHeaderParser) ? mBodyParser : mHeaderParser;
            }
        }
        return b;
    }

    public void setConsumer(Consumer<byte[]> consumer) {
        setConsumer(consumer, ForkJoinPool.commonPool());
    }

    public void setConsumer(Consumer<byte[]> consumer, Executor executor) {
        mExecutor = executor;
        mConsumer = consumer;
    }

    /**
     * end is used as a length: put(buf, 10, 60) copies the 60 bytes at indices 10 to 69.
     */
    public void put(byte[] data, int start, int end) {
        synchronized (TAG) {
            mList.add(Arrays.copyOfRange(data, start, start + end));
            // Each task is chained onto the previous future, so it starts only after the prior
            // chunk finishes, even on a multi-threaded executor.
            mSentFuture = mSentFuture.thenApplyAsync(mSendingTask, mExecutor);
        }
    }

    public void release() {
        synchronized (TAG) {
            mList.clear();
            // thenApply runs done on the thread that completes the previous stage, or in this
            // caller if the chain is already complete; pending sending tasks run first and find
            // the list empty.
            mSentFuture = mSentFuture.thenApply(mDoneTask);
        }
    }

    private interface SBCParser {
        boolean check(InputStream reader);

        byte[] get();
    }

    private static class SBCBodyParser implements SBCParser {
        private static final int SIZE = 54;
        private final byte[] mBody = new byte[SIZE];
        /**
         * Carries across calls so a body split between chunks keeps filling; it resets to 0 once
         * 54 bytes are in, and get returns the same array, which the next body overwrites.
         */
        private int off = 0;

        @Override
        public boolean check(InputStream reader) {
            try {
                int ch;
                while ((ch = reader.read()) != -1) {
                    mBody[off++] = (byte) ch;

                    if ((SIZE - off) == 0) {
                        off = 0;
                        return true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public byte[] get() {
            return mBody;
        }
    }

    private static class SBCHeaderParser implements SBCParser {
        private static final Queue<Byte> syncPattern = new LinkedList<>(
                Arrays.asList((byte) 0xAD, (byte) 0x00, (byte) 0x00)
        );

        private final Queue<Byte> mCurrent = new LinkedList<>();

        @Override
        public boolean check(InputStream reader) {
            try {
                int ch = 0;
                while ((ch = reader.read()) != -1) {
                    mCurrent.offer((byte) ch);
                    // Keeps a sliding window of the last three bytes read.
                    if (mCurrent.size() > 3) {
                        mCurrent.poll();
                    }
                    // The window is compared only when the latest byte is zero, the pattern's last
                    // byte; bytes 0xAD, 0x00, 0x00 match, so the window is cleared and the body
                    // parser takes over.
                    if (ch == '\0') {
                        boolean isValiad = mCurrent.equals(syncPattern);
                        if (isValiad) {
                            mCurrent.clear();
                            return true;
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public byte[] get() {
            return null;
        }
    }

    /**
     * Decodes one 54-byte body into the decode buffer; the int result is not checked by sending.
     */
    private native int process(byte[] data, byte[] decode);

    private native void init_msbc();

    private native void deinit_msbc();


}
