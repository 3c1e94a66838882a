/*
 * Logs incoming detectors and audio stream orders. detection only logs the detector. order logs
 * the order, then wraps it in an OrderPrinter and hands its pre, print and post callbacks to
 * runAtFixedRate on the shared main audio stream chain. It passes a period of 200 and
 * order::isOpen as the condition that keeps the monitoring running.
 */
package com.samsung.android.bixby.wakeup.debug;

import com.samsung.android.audio.AudioStreamEvent;
import com.samsung.android.env.HotWordDetector;
import com.samsung.phoebus.track.Cue;
import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.concurrent.MessageAtRateChain;
import com.samsung.phoebus.utils.concurrent.ThreadFactory;

/**
 * Logs received HotWordDetectors and monitors audio stream orders
 * while they stay open.
 */
public class DebugSummary {
    private static final String TAG = DebugSummary.class.getSimpleName();

    public DebugSummary() {
    }

    public void detection(HotWordDetector detector) {
        LogDog.i(TAG, "recv detector ", detector);
    }

    public void order(AudioStreamEvent order) {
        LogDog.i(TAG, "recv order ", order);
        OrderPrinter monitor = new OrderPrinter(order);
        MessageAtRateChain mainAudioStreamChain = ThreadFactory.mainAudioStreamChain;
        // Each call creates its own OrderPrinter, so several orders can be monitored at the same
        // time, each one logging only its own order.
        mainAudioStreamChain.runAtFixedRate(
                monitor::pre,
                monitor::print,
                monitor::post,
                200L,
                order::isOpen);
    }

    private void cueDisplayer(Cue audioSize) {
        LogDog.e(TAG, audioSize);
    }

    private static class DetectionCompletePrinter {
        private final HotWordDetector mDetector;
        public DetectionCompletePrinter(HotWordDetector detector) {
            mDetector = detector;
        }
        private void detectionComplete(Boolean result, Throwable th) {
            LogDog.i(TAG, "detection ", result, " Throw: ", th);
            LogDog.i(TAG, "AudioTrack Length: ", mDetector.getAudioTrack().size());
        }

        public boolean isMonitoring() {
            return false;
        }
    }

    /**
     * Holds a single order so that all three callbacks log the same event. Apart from that order
     * it keeps no state.
     */
    private static class OrderPrinter {
        private final AudioStreamEvent mOrder;
        private OrderPrinter(AudioStreamEvent order) {
            mOrder = order;
        }
        public void pre() {
            LogDog.d(TAG, "start monitoring ", mOrder);

        }

        public void print() {
            LogDog.d(TAG, mOrder);
        }

        public void post() {
            LogDog.d(TAG, "stop monitoring ", mOrder);

        }
    }
}
