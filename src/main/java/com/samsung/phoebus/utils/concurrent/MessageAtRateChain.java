/*
 * Runs a task repeatedly on a scheduled executor until a condition says stop. An optional pre step
 * runs once, then the main step runs, and then the until check decides whether to schedule another
 * pass after periodInMs or to finish. When the loop finishes, the optional post step runs once. A
 * static counter shared by all tasks tracks how many loops are live, for logging. All steps of one
 * loop run on the given executor, and each pass is scheduled by the one before it.
 */
package com.samsung.phoebus.utils.concurrent;

import com.samsung.phoebus.utils.LogDog;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public interface MessageAtRateChain {

    static MessageAtRateChain create(ScheduledExecutorService executor) {
        return new MessageChainImpl(executor);
    }

    default void runAtFixedRate(Runnable exec, long periodInMs, BooleanSupplier until) {
        // Passes null for pre and post, and RepeatableTask skips any null step.
        runAtFixedRate(null, exec, null, periodInMs, until);
    }

    void runAtFixedRate(Runnable pre, Runnable exec, Runnable post, long periodInMs, BooleanSupplier until);

    default void shutdown() {

    }

    class RepeatableTask {
        private static final String TAG = "RepeatableTask";
        /**
         * Shared by every task; it goes up when a task is built and down when it closes, so the
         * logged value is the number of loops not yet finished.
         */
        private static final AtomicInteger mCounting = new AtomicInteger();
        private final ScheduledExecutorService mExecutor;
        private final Runnable mExec;
        private final Runnable mPre;
        private final Runnable mPost;
        private final long mPeriodInMs;
        private final BooleanSupplier mUntil;

        private RepeatableTask(ScheduledExecutorService executor, Runnable pre, Runnable exec, Runnable post, long periodInMs,
                BooleanSupplier until) {
            mExecutor = executor;
            mPre = pre;
            mExec = exec;
            mPost = post;
            mPeriodInMs = periodInMs;
            mUntil = until;
            LogDog.i(TAG, "inc+ ", mCounting.incrementAndGet(), " with interval: ", mPeriodInMs);
        }

        /**
         * The until check runs only after exec, so exec always runs at least once even if until is
         * false from the start. The next pass is scheduled periodInMs after this exec returns, so
         * run time adds to the spacing: a 30 ms exec with a 100 ms period starts passes about 130
         * ms apart.
         */
        private void iteration() {
            try {
                mExec.run();
                if (hasNext()) {
                    mExecutor.schedule(() -> iteration(), mPeriodInMs, TimeUnit.MILLISECONDS);
                } else {
                    close();
                }
            } catch (Exception e) {
                LogDog.e(TAG, e);
                close();
            }
        }

        private synchronized void close() {
            if (mPost != null)
                mPost.run();
            LogDog.i(TAG, "dec- ", mCounting.decrementAndGet());
        }

        private boolean hasNext() {
            return mUntil.getAsBoolean();
        }

        /**
         * Pre runs outside iteration's try block, so an exception from pre stops the loop before
         * exec, and neither post nor the counter decrement runs.
         */
        private void exec() {
            if (mPre != null)
                mPre.run();
            iteration();
        }
    }

    class MessageChainImpl implements MessageAtRateChain {
        private final ScheduledExecutorService executor;

        private MessageChainImpl(ScheduledExecutorService executor) {
            this.executor = executor;
        }

        @Override
        public void runAtFixedRate(Runnable pre, Runnable exec, Runnable post, long periodInMs, BooleanSupplier until) {
            RepeatableTask task = new RepeatableTask(executor, pre, exec, post, periodInMs, until);
            // The first pass is handed to the executor at once with no delay; each later pass is
            // scheduled by iteration.
            executor.execute(task::exec);
        }

        @Override
        public void shutdown() {

        }
    }
}
