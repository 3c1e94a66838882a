/*
 * Collects peer records reported by other managers into a queue keyed by each record's update
 * timestamp, and exposes a separate peer map through getPeers. start launches a
 * PeerGatheringHandle thread that polls once per millisecond until it is interrupted or its time
 * window (ValidSessionTime) runs out, then clears the queue. init, deInit and cancel clear both
 * the queue and the peer map. prepare only returns true. Only one gathering thread is tracked at a
 * time, because start stops the current one before creating another.
 */
package com.samsung.android.mdw.network;

import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.PeerItem;
import com.samsung.android.mdw.network.base.IContextManager;
import com.samsung.android.mdw.network.base.IContextModule;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PeerMgr extends IContextManager {

    private final static String TAG = PeerMgr.class.getSimpleName();

    /**
     * Length in milliseconds of each gathering thread's window, passed to PeerGatheringHandle by
     * _start.
     */
    private static int ValidSessionTime = 5000;

    private Thread mThread = null;

    private PeerItem mMine;

    /**
     * Keyed by PeerItem.getTsUpdated(), so a second item with the same timestamp replaces the
     * first.
     */
    private Map<Long, PeerItem> mPeerQ;
    private Map<String, PeerItem> mPeers;

    private Map<String, PeerItem> mAwakenPeers;

    public PeerMgr(IContextModule parent) {
        super(parent);

        mPeerQ = Collections.synchronizedMap(new ConcurrentHashMap<Long, PeerItem>());
        mPeers = Collections.synchronizedMap(new ConcurrentHashMap<String, PeerItem>());
        mAwakenPeers = Collections.synchronizedMap(new ConcurrentHashMap<String, PeerItem>());
    }

    // control
    @Override
    public boolean init() {
        boolean ret = _init();
        if (!ret) {
            MdwLog.e(TAG, "Failed to init");
        }
        return ret;
    }
    @Override
    public boolean deInit() {
        return _deInit();
    }

    public boolean prepare() {
        boolean ret = _prepare();
        if (!ret) {
            MdwLog.e(TAG, "Failed to prepare");
        }
        return ret;
    }
    public boolean start() {
        return _start();
    }
    public boolean stop() {
        return _stop();
    }

    public void cancel() {
        _cancel();
    }

    // peer management

    public boolean requestToUpdatePeer(PeerItem item) {

        // The item must be non-null, because it is dereferenced for logging before any check. Once
        // logging succeeds the method always returns true.
        MdwDebugLog.d(TAG, "PeerMgr::requestToUpdatePeer At [" +
                DateUtils.getCurrentTimeStr() + "] ........................................");
        MdwDebugLog.d(TAG, "Requester [" + DefConnect.Protocol.getProtocolFromInt(item.getProtocols()) + "]");
        if (item.getIpAddress().length() > 0) {
            MdwDebugLog.d(TAG, "IpAddress [" + item.getIpAddress() + "]");
        }
        if (item.getBtAddress().length() > 0) {
            MdwDebugLog.d(TAG, "BtAddress [" + item.getBtAddress() + "]");
        }
        MdwDebugLog.d(TAG, "...................................................................................................");

        boolean ret = false;

        if (mPeerQ != null) {

            synchronized (mPeerQ) {
                mPeerQ.put(item.getTsUpdated(), item);
            }
        }

        ret = true;

        return ret;
    }

    /**
     * Builds a PeerItem from the competitor and stores the protocol's integer code in it; the
     * protocol must be non-null.
     */
    public boolean requestToUpdatePeer(Competitor competitor,
            DefConnect.Protocol protocol) {
        PeerItem item = new PeerItem(competitor);
        item.setProtocols(protocol.getInt());

        return requestToUpdatePeer(item);
    }

    /**
     * Reflects only whether the field is set, not whether the thread is alive. The thread clears
     * the field itself when it finishes.
     */
    public boolean getOnRunning() {

        boolean ret = false;

        ret = (mThread != null);

        return ret;
    }

    private boolean _init() {

        boolean ret = false;

        _clearPeerQ();
        _clearPeers();

        ret = true;
        return ret;
    }

    /**
     * A running thread is stopped first, then a new handle and thread replace it; the result is
     * always true.
     */
    private boolean _start() {

        boolean ret = false;

        if (getOnRunning()) {
            // need to stop first
            stop();
        }

        PeerGatheringHandle peerGatheringHandle = new PeerGatheringHandle(ValidSessionTime);
        mThread = new Thread(peerGatheringHandle);
        mThread.start();
        ret = true;

        return ret;
    }

    /**
     * Interrupts the thread and waits at most 10 ms. The field is cleared even if the thread is
     * still running after that wait. If the calling thread is interrupted during join, the field
     * stays set and false is returned.
     */
    private boolean _stop() {

        boolean ret = false;

        MdwLog.d(TAG, "PeerMgr::stop");
        if (mThread != null) {

            Thread.State thState = mThread.getState();

            MdwDebugLog.w(TAG, "PeerMgr::stop thState : " + thState);

            try {
                mThread.interrupt();
                mThread.join(10);
                mThread = null;
                ret = true;
            } catch (InterruptedException e) {
                MdwDebugLog.w(TAG, "PeerMgr::stop - failed to stop thread. " + e.getMessage());
            }
        }

        return ret;
    }

    private boolean _deInit() {

        boolean ret = false;

        _clearPeerQ();
        _clearPeers();

        ret = true;
        return ret;
    }

    private void _cancel() {
        _clearPeerQ();
        _clearPeers();
    }

    private void _clearPeerQ() {

        if (mPeerQ != null) {

            synchronized (mPeerQ) {
                mPeerQ.clear();
            }
        }
    }

    private void _clearPeers() {
        if (mPeers != null) {
            synchronized (mPeers) {
                mPeers.clear();
            }
        }
    }

    private boolean _prepare() {

        boolean ret = false;

        ret = true;
        return ret;
    }

    public Map<String, PeerItem> getPeers() {

        Map<String, PeerItem> ret = null;

        if (mPeers != null) {

            synchronized(mPeers) {
                ret = mPeers;
            }
        }

        return ret;
    }

    /**
     * Runs for at most its given duration, then clears the peer queue and releases mThread if it
     * still points to this thread.
     */
    private class PeerGatheringHandle implements Runnable {

        private final String THREAD_TAG = PeerMgr.class.getSimpleName() +
                "::" + PeerGatheringHandle.class.getSimpleName();

        private int mDuration = 0;
        private long mTsCreated = 0;
        private long mTsStarted = 0;
        private long mTsFinished = 0;

        private long mTsToCut = 0;
        public long getTsToCut() {
            return mTsToCut;
        }

        public PeerGatheringHandle(int duration) {
            mDuration = duration;
        }

        @Override
        public void run() {

            long tsStarted = System.currentTimeMillis();

            mTsStarted = tsStarted;
            // For example, a thread that starts at time T with the 5000 ms window stops looping at
            // T + 5000.
            mTsToCut = tsStarted + mDuration;

            MdwLog.d(THREAD_TAG, "Thread Started at [" + DateUtils.getTimeStr(tsStarted) + "]");
            MdwLog.d(THREAD_TAG, "Thread will be run till ["
                    + DateUtils.getTimeStr(mTsToCut) + "]["+ getTsToCut() + "]");

            try {
                while (true) {
                    // An interrupt that arrives while sleeping throws InterruptedException instead
                    // of setting the flag; that path also leaves the loop, through the catch.
                    if (Thread.currentThread().isInterrupted()) {
                        MdwLog.d(THREAD_TAG, ":: interupted by system");
                        break;
                    }
                    if (System.currentTimeMillis() > mTsToCut) {
                        MdwLog.w(THREAD_TAG, "cut time expired");
                        break;
                    }
                    // Sleeps for 1 ms so the loop checks for an interrupt or expiry about once per
                    // millisecond.
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                MdwDebugLog.e(THREAD_TAG, "Thread InterruptedException caught : " + e.getMessage());
            } catch (Exception e) {
                MdwDebugLog.e(THREAD_TAG, "Thread Exception caught : " + e.getMessage());
            }

            MdwLog.d(TAG, "Thread Started at [" + DateUtils.getTimeStr(System.currentTimeMillis()) + "]");

            // Runs after the loop whether it expired, was interrupted or threw, so queued peer
            // updates are dropped each time a gathering window ends.
            _clearPeerQ();

            // Clears the field only if it still refers to this thread, so an older thread
            // finishing late does not clear a newer thread that start has since created.
            if (mThread == Thread.currentThread()) {
                mThread = null;
            }
        }
    }
}
