/*
 * Base server that holds a name, an Android context, a lifecycle state, a send map and a receive
 * map of packets keyed by message uid, and a set of listeners stored with their registration time.
 * init moves the state through Initializing to Initialized and empties both maps and the
 * listeners. deInit empties them again without touching the state. requestSend accepts a packet
 * only while the state is Starting or Started, and then queues it through pushToSndQ. In this
 * class start, stop and both send overloads only log and return fixed results. Each map is a
 * synchronized wrapper around a ConcurrentHashMap, and compound check-then-put steps hold that
 * map's lock.
 */
package com.samsung.android.mdw.network;

import android.content.Context;

import com.samsung.android.mdw.network.misc.IPacket;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IServer {

    /**
     * Codes are grouped by hundreds, and each finished state is its in-progress code plus one:
     * Initializing 100 gives Initialized 101, Starting 200 gives Started 201.
     */
    public enum State {
        Unknown(0), Initializing(100), Initialized(Initializing.getInt() + 1),
        Starting(200), Started(Starting.getInt() + 1), Stopping(300), Stopped(Stopping.getInt() + 1),
        Error(400), OutOf(999);

        private final int mInt;
        private State(int i) {
            mInt = i;
        }
        public int getInt() {
            return mInt;
        }

        /**
         * Reverse lookup from a code to a state. Any code not listed falls to default, which
         * shares the Unknown branch, so 102 or -1 both give Unknown.
         */
        public static State getEnum(int val) {
            State ret;

            switch (val) {
                default:
                case 0: //Unknown(0),
                    ret = Unknown; break;
                case 100: //Initializing(100),
                    ret = Initializing; break;
                case 101: //Initialized(Initializing.getInt() + 1),
                    ret = Initialized; break;
                case 200: //Starting(200),
                    ret = Starting; break;
                case 201: //Started(Starting.getInt() + 1),
                    ret = Started; break;
                case 300: //Stopping(300),
                    ret = Stopping; break;
                case 301: //Stopped(Stopping.getInt() + 1),
                    ret = Stopped; break;
                case 400: //Error(400),
                    ret = Error; break;
                case 999: //OutOf(999);
                    ret = OutOf; break;
            }
            return ret;
        }
    }

    public interface Listener {
        public void onStarted();
        public void onStopped();
        public void onErrored(String errMsg);
        public void onSent(IPacket packet);
        public void onReceived(IPacket packet);
    }

    private final static String TAG = IServer.class.getSimpleName();

    private long mTsStarted;
    private long mTsStopped;
    /**
     * Set once in the constructor. mTsInitiated is set by init and reset to 0 by deInit.
     */
    private long mTsCreated;
    private long mTsInitiated;

    /**
     * Stays null until init first calls setState. Before that, getState returns null and
     * requestSend refuses every packet.
     */
    private State mState;
    private String mName;
    private Context mContext;

    /**
     * The value is the registration time in milliseconds; it is only read to report when a
     * duplicate listener was first added.
     */
    private Map<Listener, Long> mListeners;
    /**
     * Keyed by the packet's own message uid, so a second packet with a uid that is already queued
     * is refused rather than overwriting the first.
     */
    private Map<String, IPacket> mSndQ;
    private Map<String, IPacket> mRcvQ;
    /**
     * Start at 0 and are not changed in this class.
     */
    protected int mReceivedCnt;
    protected int mSentCnt;

    public IServer(String aName, Context aContext) {

        MdwDebugLog.d(TAG, "name : " + aName);

        mReceivedCnt = 0;
        mSentCnt = 0;

        mContext = aContext;
        mName = aName;

        // ConcurrentHashMap rejects null keys and values, which is why packets and uids are
        // checked before each put.
        mRcvQ = Collections.synchronizedMap(new ConcurrentHashMap<String, IPacket>());
        mSndQ = Collections.synchronizedMap(new ConcurrentHashMap<String, IPacket>());
        mListeners = Collections.synchronizedMap(new ConcurrentHashMap<Listener, Long>());

        mTsCreated = System.currentTimeMillis();


    }

    public boolean init() {

        // The state is Initializing while the maps are cleared and becomes Initialized only after
        // mTsInitiated is recorded.
        setState(State.Initializing);

        clearSndQ();
        clearRcvQ();
        clearListeners();

        mTsInitiated = System.currentTimeMillis();

        setState(State.Initialized);
        return true;
    }

    public boolean start() {

        MdwDebugLog.d(TAG, "Super me");
        return true;
    }

    public boolean stop() {

        MdwDebugLog.d(TAG, "Super me");
        return true;
    }

    /**
     * Leaves mState as it was, so a server that was Started still reports Started after deInit.
     */
    public boolean deInit() {

        MdwDebugLog.d(TAG, "Super me");

        clearSndQ();
        clearRcvQ();
        clearListeners();

        mTsInitiated = 0;
        return true;
    }

    /**
     * Returns false for a null packet, an empty uid, or any state other than Starting or Started;
     * otherwise it returns the result of pushToSndQ. For example, in the Initialized state the
     * packet is refused and false is returned.
     */
    public boolean requestSend(IPacket packet) {

        boolean ret = false;

        if (packet == null) {
            MdwLog.e(TAG, "Null packet to send");
            return ret;
        }

        String uid = packet.getMsgUid();
        if (uid.length() == 0) {
            MdwLog.e(TAG, "empty message uid");
            return ret;
        }

        State curState = getState();
        if ((curState != State.Starting) && (curState != State.Started)) {
            MdwLog.e(TAG, "Can't request to send. check state first.");
            return ret;
        }

        ret = pushToSndQ(packet);
        return ret;
    }

    /**
     * Checks the packet and its uid, then only logs; it returns false in every case in this class.
     */
    protected boolean send(IPacket packet) {

        boolean ret = false;

        if (packet == null) {
            MdwLog.e(TAG, "Null packet to send");
            return ret;
        }

        String uid = packet.getMsgUid();
        if (uid.length() == 0) {
            MdwLog.e(TAG, "empty message uid");
            return ret;
        }

        MdwLog.e(TAG, "Imple me!");

        return ret;
    }

    /**
     * The count stays 0 here, so a non-empty map also triggers the nothing-sent warning.
     */
    protected int send(Map<String, IPacket> packets) {

        int ret = 0;

        if (packets == null) {
            MdwLog.e(TAG, "Null packets to send");
            return ret;
        }
        if (packets.size() == 0) {
            MdwLog.e(TAG, "Empty packets to send");
            return ret;
        }

        MdwLog.e(TAG, "Imple me!");

        if (ret == 0) {
            MdwLog.w(TAG, "Nothing Sent!");
        }

        return ret;
    }

    protected Context getCtx() {
        return mContext;
    }

    public String getName() {
        return mName;
    }

    protected void setName(String mName) {
        this.mName = mName;
    }

    /**
     * Holding the map's lock makes the containsKey and put a single step for other code that locks
     * mListeners. A duplicate keeps its first timestamp and returns false.
     */
    public boolean registerListener(Listener listener) {

        synchronized (mListeners) {
            boolean ret = false;
            if (mListeners.containsKey(listener)) {
                // Unboxing cannot see null here, because the key was just found under the lock and
                // the map holds no null values.
                long curTs = mListeners.get(listener);
                MdwLog.e(TAG, "Already registered listener[" + listener +
                        "] at [" + curTs + "]. Can't add");
                return ret;
            }

            mListeners.put(listener, System.currentTimeMillis());

            ret = true;
            return true;
        }
    }

    /**
     * Returns true only when the listener was present and has been removed; an unknown listener is
     * logged and gives false.
     */
    public boolean unRegisterListener(Listener listener) {

        synchronized (mListeners) {

            boolean ret = false;

            if (mListeners.containsKey(listener) == true) {

                mListeners.remove(listener);
                ret = true;
            } else {
                MdwLog.e(TAG, "Threr is no listener for [" + listener + "]. Can't remove");
                return ret;
            }
            return ret;
        }
    }

    /**
     * Returns the live map rather than a copy. A caller that iterates it should hold its lock, as
     * a synchronized map requires.
     */
    protected Map<Listener, Long> getListeners() {

        synchronized (mListeners) {
            return mListeners;
        }
    }

    public State getState() {
        return mState;
    }

    protected void setState(State mState) {
        this.mState = mState;
    }

    /**
     * Keeps the first packet stored under a uid. For example, pushing two packets with uid "a"
     * gives true and then false, and only the first stays queued.
     */
    protected boolean pushToSndQ(IPacket packet) {

        boolean ret = false;

        if (packet == null) {
            MdwLog.e(TAG, "Null packet to send");
            return ret;
        }

        String uid = packet.getMsgUid();
        if (uid.length() == 0) {
            MdwLog.e(TAG, "empty message uid");
            return ret;
        }

        synchronized (mSndQ) {

            if (mSndQ.containsKey(uid) == false) {
                mSndQ.put(uid, packet);
                ret = true;
            } else {
                MdwLog.e(TAG, "Duplicated message uid : " + uid);
            }
        }

        if (ret == false) {
            MdwLog.w(TAG, "Failed to en-queue!");
        }

        return ret;
    }

    /**
     * The keys of the given map are ignored; each packet goes in under its own uid. Null packets
     * are skipped without logging. An empty uid is logged but still inserted. The return value is
     * the number added: packets with uids a, b, a give 2.
     */
    protected int pushToSndQ(Map<String, IPacket> packets) {

        int ret = 0;

        if (packets == null) {
            MdwLog.e(TAG, "Null packets to send");
            return ret;
        }
        if (packets.size() == 0) {
            MdwLog.e(TAG, "Empty packets to send");
            return ret;
        }

        synchronized (mSndQ) {

            Iterator it = packets.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry pair = (Map.Entry)it.next();
                    IPacket p = (IPacket) pair.getValue();

                    if (p == null) {
                        continue;
                    }

                    String uid = p.getMsgUid();
                    if (uid.length() == 0) {
                        MdwLog.e(TAG, "empty message uid");
                    }

                    if (mSndQ.containsKey(uid) == false) {
                        mSndQ.put(uid, p);
                        ret++;
                    } else {
                        MdwLog.e(TAG, "Duplicated message uid : " + uid);
                    }
                }
            }

            if (ret == 0) {
                MdwLog.w(TAG, "Nothing en-queued!");
            }

            return ret;
        }

    protected void clearSndQ() {

        synchronized (mSndQ) {
            mSndQ.clear();
        }
    }

    /**
     * Same rules as the single-packet pushToSndQ, applied to the receive map.
     */
    protected boolean pushToRcvQ(IPacket packet) {

        boolean ret = false;

        if (packet == null) {
            MdwLog.e(TAG, "Null packet to send");
            return ret;
        }

        String uid = packet.getMsgUid();
        if (uid.length() == 0) {
            MdwLog.e(TAG, "empty message uid");
            return ret;
        }

        synchronized (mRcvQ) {

            if (mRcvQ.containsKey(uid) == false) {
                mRcvQ.put(uid, packet);
                ret = true;
            } else {
                MdwLog.e(TAG, "Duplicated message uid : " + uid);
            }
        }

        if (ret == false) {
            MdwLog.w(TAG, "Failed to en-queue!");
        }

        return ret;
    }

    /**
     * Mirrors the batch pushToSndQ for the receive map, including the handling of null packets and
     * empty uids.
     */
    protected int pushToRcvQ(Map<String, IPacket> packets) {

        int ret = 0;

        if (packets == null) {
            MdwLog.e(TAG, "Null packets to send");
            return ret;
        }
        if (packets.size() == 0) {
            MdwLog.e(TAG, "Empty packets to send");
            return ret;
        }

        synchronized (mRcvQ) {

            Iterator it = packets.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                IPacket p = (IPacket) pair.getValue();

                if (p == null) {
                    continue;
                }

                String uid = p.getMsgUid();
                if (uid.length() == 0) {
                    MdwLog.e(TAG, "empty message uid");
                }

                if (mRcvQ.containsKey(uid) == false) {
                    mRcvQ.put(uid, p);
                    ret++;
                } else {
                    MdwLog.e(TAG, "Duplicated message uid : " + uid);
                }
            }
        }

        if (ret == 0) {
            MdwLog.w(TAG, "Nothing en-queued!");
        }

        return ret;
    }

    /**
     * Also called from init and deInit, so received packets do not survive a re-initialisation.
     */
    protected void clearRcvQ() {

        synchronized (mRcvQ) {
            mRcvQ.clear();
        }
    }

    protected void clearListeners() {

        synchronized (mListeners) {
            mListeners.clear();
        }
    }
}
