/*
 * Holds threads shared across the app. A three-thread scheduled pool runs at Android audio
 * priority and backs one shared MessageAtRateChain. A cached pool uses named threads and logs
 * uncaught exceptions. A HandlerThread is started on first request, and its Looper is handed out.
 */
package com.samsung.phoebus.utils.concurrent;

import android.os.HandlerThread;
import android.os.Looper;

import com.samsung.phoebus.utils.LogDog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

public interface ThreadFactory {

    ScheduledExecutorService mainAudioStreamExecutor = Executors.newScheduledThreadPool(3, ThreadFactory::audioThreadFactory);
    MessageAtRateChain mainAudioStreamChain = MessageAtRateChain.create(mainAudioStreamExecutor);

    static Thread audioThreadFactory(Runnable runnable) {
        return new Thread(() -> {
            // The priority is set inside the new thread, because setThreadPriority with one
            // argument changes only the calling thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            runnable.run();
        }, "VF-ATP-" + CommonPool.poolNumber.getAndIncrement());
    }

    default Looper getCommonLooper() {
        // The lock on the thread object keeps two callers from both calling start, since a second
        // start throws IllegalThreadStateException.
        synchronized (CommonHandler.commonThread) {
            if (!CommonHandler.commonThread.isAlive()) CommonHandler.commonThread.start();
        }
        // HandlerThread.getLooper waits until the started thread has made its Looper.
        return CommonHandler.commonThread.getLooper();
    }

    class CommonPool {
        /**
         * Shared with audioThreadFactory, so the numbers in VF-TP- and VF-ATP- thread names do not
         * repeat across the two pools.
         */
        private static final AtomicInteger poolNumber = new AtomicInteger(1);
        private static final Thread.UncaughtExceptionHandler handler = (t, e) -> {LogDog.e("POOL", t, e);};

        static final ExecutorService pool =  Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setName("VF-TP-"+poolNumber.getAndIncrement());
            t.setUncaughtExceptionHandler(handler);
            return t;
        });
    }

    class CommonHandler {
        static final HandlerThread commonThread = new HandlerThread("VF-T-L");
    }
}
