/*
 * Runs one Wi-Fi (UDP) round of a device competition: init builds a connector and two unstarted
 * worker threads, prepare starts them, and stop, deInit or each thread's own deadline ends them.
 * The connector hands each received datagram to onReceived, which only queues it in mQ. The parse
 * thread drains mQ and runs each datagram through header parsing, checks and message handlers that
 * merge senders and their linked devices into the base class's compete map, reply with acks, and
 * record forced results. The compete thread repeatedly sends designated who-am-i or I-won messages
 * to known and historic competitors and broadcasts to anyone listening, slowing or speeding up by
 * the local result. Both threads share the connector, the JSON helpers and the base class's
 * compete map, and each clears its own fields on exit only if they still point to it.
 */
package com.samsung.android.mdw.compete;

import android.content.Context;

import com.samsung.android.mdw.compete.tool.json.JsonComposer;
import com.samsung.android.mdw.compete.tool.json.JsonComposerParam;
import com.samsung.android.mdw.compete.tool.json.JsonParser;
import com.samsung.android.mdw.config.AndroidConfig;
import com.samsung.android.mdw.connect.WifiConnector;
import com.samsung.android.mdw.connect.WifiConnectorListener;
import com.samsung.android.mdw.connect.def.DefDatagram;
import com.samsung.android.mdw.connect.def.DefSocket;
import com.samsung.android.mdw.connect.misc.EndPoint;
import com.samsung.android.mdw.connect.misc.IDatagram;
import com.samsung.android.mdw.connect.misc.WLDatagram;
import com.samsung.android.mdw.def.DefCompete;
import com.samsung.android.mdw.def.DefCompetor;
import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.HistoricCompetitor;
import com.samsung.android.mdw.misc.SniperItem;
import com.samsung.android.mdw.misc.ThanosCompetitor;
import com.samsung.android.mdw.util.MdwEnvironment;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;
import com.samsung.android.mdw.util.log.debug.MdwPktLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wi-Fi flavour of ICompetor that also acts as the connector's listener. Callers are expected to
 * call init(endPoint), then prepare(mine), then start(); prepare is where the threads actually
 * begin running.
 */
public class WifiCompetor extends ICompetor implements WifiConnectorListener {
    /**
     * With debug mode on, logs carry the full class name; otherwise the short tag. Both worker
     * thread tags and thread names are built from this value.
     */
    private static final String TAG = (MdwEnvironment.getDebugMode() == true)
                                            ? WifiCompetor.class.getSimpleName()
                                            : "WC";

    /**
     * Built fresh by each _init and released by _stop or by the compete thread when it exits; a
     * null value makes every send path return 0 or false.
     */
    private WifiConnector mConnector;
    private EndPoint mEndPoint;
    /**
     * The thread and its Runnable handle are kept as pairs; _prepare and _start need all four set,
     * and each handle clears its own pair on exit under the instance lock.
     */
    private Thread mCompeteThread;
    private CompeteThreadHandle mCompeteThreadHandle;
    private Thread mDatagramParseThread;
    private DatagramParseThreadHandle mDatagramParseThreadHandle;

    /**
     * Both lists are emptied on every _deInit.
     */
    private ArrayList<WLDatagram> mReceivedDatagrams;
    private ArrayList<WLDatagram> mSentDatagrams;

    /**
     * Created on first use by _getJsonComposer and _getJsonParser, then reused by both worker
     * threads.
     */
    private JsonComposer mJsonComposer;
    private JsonParser mJsonParser;

    // Async Queue
    private Map<Object, IDatagram> mQ = Collections.synchronizedMap(new ConcurrentHashMap<>());

    /**
     * Registers this competitor with the base class as Wifi type over IpUdp; no threads or
     * connector exist until init.
     */
    public WifiCompetor(Context context, String deviceId) {
        super(context, DefCompetor.Type.Wifi, DefConnect.Protocol.IpUdp, deviceId);

        mReceivedDatagrams = new ArrayList<>();
        mSentDatagrams = new ArrayList<>();
    }

    /**
     * Base init must succeed first; if it fails, _init is never run and no threads or connector
     * are built.
     */
    public boolean init(EndPoint endPoint) {
        MdwDebugLog.d(TAG, "init");

        boolean result = super.init();
        if (!result) {
            MdwLog.e(TAG, "Failed to super init");
            return result;
        }

        result = _init(endPoint);
        return result;
    }

    /**
     * Own threads and connector are torn down before the base class; if _deInit reports false (a
     * join was interrupted), super.deInit is skipped and false is returned.
     */
    @Override
    public boolean deInit() {
        MdwDebugLog.d(TAG, "deInit");

        boolean result = _deInit();
        if (!result) {
            MdwLog.e(TAG, "Failed to _deInit");
            return result;
        }

        result = super.deInit();
        if (!result) {
            MdwLog.e(TAG, "Failed to super deInit");
            return result;
        }

        return result;
    }

    /**
     * Base prepare runs first and a failure there returns before any thread is started; _prepare
     * then starts the parse thread and the compete thread, whose time budgets begin counting at
     * that point.
     */
    @Override
    public boolean prepare(Competitor mine) {
        boolean result = false;

        result = super.prepare(mine);
        if (!result) {
            MdwLog.e(TAG, "Failed to super prepare");
            return result;
        }

        MdwLog.d(TAG, "prepare");

        result = _prepare(mine);
        if (!result) {
            MdwLog.e(TAG, "Wifi provider is not ready to prepare.");
        }

        return result;
    }

    /**
     * The base start result is discarded; _start only confirms that both threads and handles
     * exist, so it returns false when init never succeeded or the threads have already finished
     * and cleared their fields.
     */
    @Override
    public boolean start() {
        boolean result = false;

        super.start();

        MdwLog.d(TAG, "start");

        result = _start();
        if (!result) {
            MdwLog.e(TAG, "Wifi provider is not ready to start.");
        }

        return result;
    }

    /**
     * Base stop runs first, then the connector is released and both threads are interrupted; the
     * result is only the local _stop result.
     */
    @Override
    public boolean stop() {
        super.stop();
        MdwLog.d(TAG, "stop");

        return _stop();
    }

    /**
     * Only the base class cancel runs; the connector and the worker threads keep running until
     * stopped or until their deadlines pass.
     */
    @Override
    public boolean cancel() {
        boolean result = false;

        result = super.cancel();

        MdwLog.d(TAG, "cancel");

        return result;
    }

    /**
     * Returns false both for null and for a real datagram, so sent-callbacks never report handled.
     */
    @Override
    public boolean onSent(IDatagram datagram) {
        MdwPktLog.d(TAG, "onSent");
        if (datagram == null) {
            MdwLog.e(TAG, "onSent, datagram is null");
            return false;
        }

        return false;
    }

    /**
     * Called on the connector's side; parsing is deferred to the parse thread, so this returns as
     * soon as the datagram is queued.
     */
    @Override
    public boolean onReceived(IDatagram datagram) {
        boolean result = false;

        result = requestParse(datagram);

        return result;
    }

    /**
     * A competitor reported with an empty IP is given the all-zero placeholder before the base
     * class records it; both send loops skip that placeholder as well as an empty IP.
     */
    @Override
    public boolean handleCompetitorCrossOver(Competitor competitor, String from) {
        MdwDebugLog.d(TAG, "WifiCompetor::handleCompetitorCrossOver : competitor [" +
                competitor.getSignature() + "] detected from [" + from +
                "]");
        if (competitor.getIpAddress().length() == 0) {
            competitor.setIpAddress("0.0.0.0");
        }

        return super.handleCompetitorCrossOver(competitor, from);
    }

    /**
     * No Wi-Fi specific handling; the base class decides.
     */
    @Override
    public boolean handleThanos(ThanosCompetitor myThanos) {
        return super.handleThanos(myThanos);
    }

    /**
     * The datagram is both key and value, so queuing the same instance again before the next drain
     * keeps one entry. A null datagram makes the backing ConcurrentHashMap throw
     * NullPointerException instead of returning false.
     */
    public boolean requestParse(IDatagram datagram) {
        synchronized (mQ) {
            mQ.put(datagram, datagram);
        }

        return true;
    }

    /**
     * Holds the instance lock, the same monitor each worker thread takes when clearing its fields
     * on exit. _deInit runs first so any previous connector and threads are released and both
     * handle fields are null, which makes the getters below build fresh handles.
     */
    private synchronized boolean _init(EndPoint endPoint) {
        _deInit();

        // The do/while(false) lets any failed step break out to the single false return; only a
        // fully built connector reaches the true return.
        do {
            // * Parser thread handle
            DatagramParseThreadHandle datagramParseThreadHandle = _getDatagramParseThreadHandle();
            if (datagramParseThreadHandle == null) {
                MdwLog.e(TAG, "_init : can't make datagramParseThread handle");
                break;
            }
            // Threads are created but not started here; _startDatagramParseThread checks for the
            // NEW state before starting.
            Thread datagramParseThread = new Thread(datagramParseThreadHandle, TAG + "::" +
                    DatagramParseThreadHandle.class.getSimpleName());
            _setDatagramParseThread(datagramParseThread);

            // * Compete thread
            CompeteThreadHandle competeThreadHandle = _getCompeteThreadHandle();
            if (competeThreadHandle == null) {
                MdwLog.d(TAG, "_init : can't make competeThread handle");
                break;
            }
            Thread competeThread = new Thread(competeThreadHandle, TAG + "::" +
                    CompeteThreadHandle.class.getSimpleName());
            _setCompeteThread(competeThread);

            // * Wifi connector
            mConnector = new WifiConnector(getCtx());
            if (mConnector == null) {
                MdwLog.e(TAG, "Failed to create WifiConnector!");
                break;
            }
            // Guide Mode
            if (getMdw().getConfig().getThanosMode() == DefThanos.Mode.OnBoarding) {
                int duration = DefThanos.Onboarding.GUARD_TIME_TO_RUN;
                mConnector.setBrdcstSktConfTimeoutMs(duration);
                mConnector.setDesignatedSktConfTimeOutMs(duration);
            }
            // Regular Mode
            else {
                int tooWifiSocketTimeoutMs = DefCompete.GUARD_TIME_TO_RUN;
                mConnector.setBrdcstSktConfTimeoutMs(tooWifiSocketTimeoutMs);
                mConnector.setDesignatedSktConfTimeOutMs(tooWifiSocketTimeoutMs);
            }

            // Registers this object as listener, which is what routes incoming datagrams into
            // onReceived and so into mQ; the connector is not started here but inside the compete
            // thread.
            mConnector.init(endPoint, this);

            MdwDebugLog.d(TAG, "_init : " + true);
            return true;
        } while (false);

        return false;
    }

    /**
     * Returns _stop's result; the lists are cleared whether or not both threads joined cleanly.
     */
    private boolean _deInit() {
        boolean result = _stop();

        mReceivedDatagrams.clear();
        mSentDatagrams.clear();

        return result;
    }

    /**
     * All four thread fields must be set, which only holds after a successful _init and before
     * either thread has cleared them. The compete thread is started even when the parse thread
     * failed; the result is true only if both starts report true. Calling this again while they
     * run returns true without restarting anything.
     */
    private boolean _prepare(Competitor mine) {
        do {
            if (mDatagramParseThreadHandle == null) {
                MdwLog.e(TAG, "mDatagramParseThreadHandle is null");
                break;
            }
            if (mDatagramParseThread == null) {
                MdwLog.e(TAG, "mDatagramParseThread is null");
                break;
            }
            if (mCompeteThread == null) {
                MdwLog.e(TAG, "mCompeteThread is null");
                break;
            }
            if (mCompeteThreadHandle == null) {
                MdwLog.e(TAG, "mCompeteThreadHandle is null");
                break;
            }

            boolean result = false;
            // Datagram parse thread
            result = _startDatagramParseThread();
            if (!result) {
                MdwLog.e(TAG, "Failed to start datagram parse thread");
            }

            // Compete thread, started even if the parse thread failed
            result &= _startCompeteThread();
            if (!result) {
                MdwLog.e(TAG, "Failed to start compete thread");
            }

            MdwDebugLog.d(TAG, "_prepare : " + result);
            return result;
        } while (false);

        return false;
    }

    /**
     * Only checks; it neither starts threads nor touches the connector.
     */
    private boolean _start() {
        do {
            if (mDatagramParseThread == null) {
                MdwLog.e(TAG, "mDatagramParseThread is null");
                break;
            }
            if (mDatagramParseThreadHandle == null) {
                MdwLog.e(TAG, "mDatagramParseThreadHandle is null");
                break;
            }
            {
                // The parse thread state is logged at error level on every call, even when the
                // thread is running normally.
                Thread.State dpState = mDatagramParseThread.getState();
                MdwLog.e(TAG, "datagramParseThread is in [" + dpState + "]");
            }

            if (mCompeteThread == null) {
                MdwLog.e(TAG, "mCompeteThread is null");
                break;
            }
            if (mCompeteThreadHandle == null) {
                MdwLog.e(TAG, "mCompeteThreadHandle is null");
                break;
            }

            return true;
        } while (false);

        return false;
    }

    /**
     * The connector is released first and mConnector set to null, so the compete thread, which
     * compares the current connector with its own before deinitializing, will not deinitialize it
     * a second time. Each thread field is nulled whether or not its join finished in time.
     */
    private boolean _stop() {
        if (mConnector != null) {
            mConnector.deInit();
            mConnector = null;
        }

        boolean result = true;
        // *Stop compete Thread
        if (mCompeteThread != null) {
            if (!_stopCompeteThread()) {
                MdwLog.w(TAG, "_stop : can't stop running competeThread");
                result = false;
            }
            mCompeteThread = null;
        }

        // can't stop running thread so thread can be terminated itself
        if (mCompeteThreadHandle != null) {
            mCompeteThreadHandle = null;
        }

        // *Stop datagram parse Thread
        if (mDatagramParseThread != null) {
            if (!_stopDatagramParseThread()) {
                MdwLog.w(TAG, "_stop : can't stop running datagramParseThread");
                result = false;
            }
            mDatagramParseThread = null;
        }

        // can't stop running thread so thread can be terminated itself
        if (mDatagramParseThreadHandle != null) {
            mDatagramParseThreadHandle = null;
        }

        return result;
    }

    private void _cancel() {
        _stop();
        return;
    }

    /**
     * Copies every queued datagram into a new map and empties mQ while holding its lock, so
     * datagrams arriving during processing wait for the next drain. Returns null, not an empty
     * map, when nothing is queued. The copy follows ConcurrentHashMap iteration order, so
     * datagrams are handled in hash order rather than arrival order.
     */
    private Map<Object, IDatagram> _dQ() {
        synchronized (mQ) {
            Map<Object, IDatagram> tmpQ = null;

            for (Map.Entry<Object, IDatagram> entry : mQ.entrySet()) {
                IDatagram datagram = entry.getValue();
                if (datagram != null) {
                    if (tmpQ == null) {
                        tmpQ = Collections.synchronizedMap(new ConcurrentHashMap<>());
                    }
                    tmpQ.put(datagram, datagram);
                }

                continue;
            }

            mQ.clear();

            return tmpQ;
        }
    }

    /**
     * Discards every datagram that has been queued but not yet parsed.
     */
    protected void clearQ() {
        synchronized (mQ) {
            mQ.clear();
        }
    }

    /**
     * Returns the existing handle when one is set. A null config falls back to the regular compete
     * guard time; only onboarding mode switches to the onboarding guard time.
     */
    private CompeteThreadHandle _getCompeteThreadHandle() {
        if (mCompeteThreadHandle == null) {
            AndroidConfig config = getMdw().getConfig();

            int timeout = DefCompete.GUARD_TIME_TO_RUN;
            if (config != null && config.getThanosMode() == DefThanos.Mode.OnBoarding) {
                timeout = DefThanos.Onboarding.GUARD_TIME_TO_RUN;
            }
            mCompeteThreadHandle = new CompeteThreadHandle(timeout);
        }

        return mCompeteThreadHandle;
    }

    /**
     * Same budget rule as the compete handle, so both threads share one deadline length per _init.
     */
    private DatagramParseThreadHandle _getDatagramParseThreadHandle() {
        if (mDatagramParseThreadHandle == null) {
            AndroidConfig config = getMdw().getConfig();

            int timeout = DefCompete.GUARD_TIME_TO_RUN;
            if (config != null && config.getThanosMode() == DefThanos.Mode.OnBoarding) {
                timeout = DefThanos.Onboarding.GUARD_TIME_TO_RUN;
            }
            mDatagramParseThreadHandle = new DatagramParseThreadHandle(timeout);
        }

        return mDatagramParseThreadHandle;
    }

    private WifiConnector _getConnector() {
        return mConnector;
    }

    private void _setConnector(WifiConnector connector) {
        mConnector = connector;
    }

    private Thread _getCompeteThread() {
        return mCompeteThread;
    }

    private void _setCompeteThread(Thread thread) {
        mCompeteThread = thread;
    }

    /**
     * Any state other than NEW, including TERMINATED, is reported as already running and returns
     * true without starting.
     */
    private boolean _startCompeteThread() {
        Thread competeThread = _getCompeteThread();
        if (competeThread == null) {
            MdwLog.e(TAG, "competeThread is not created");
            return false;
        }

        // Test through thread state
        Thread.State competeThreadState = competeThread.getState();
        if (competeThreadState != Thread.State.NEW) {
            MdwDebugLog.e(TAG, "competeThread is not in New [" + competeThreadState +
                    "] - Already running");
            return true;
        }

        // Thread.start throws IllegalThreadStateException if the thread was started before; that
        // and any other failure yield false.
        try {
            competeThread.start();

            return true;
        } catch (IllegalThreadStateException e1) {
            MdwLog.w(TAG, "Already started!. Check Logic");
        } catch (Exception e2) {
            MdwLog.w(TAG, "fail to start competeThread but ignored");
        }

        return false;
    }

    /**
     * Returns false only when the calling thread is interrupted while joining; the field is
     * cleared either way.
     */
    private boolean _stopCompeteThread() {
        Thread competeThread = _getCompeteThread();
        boolean result = true;
        if (competeThread != null) {
            try {
                competeThread.interrupt();
                // The join is bounded, so stopping never waits more than about 20 ms for this
                // thread even if it is busy sending.
                competeThread.join(20L);
            } catch (InterruptedException e) {
                MdwLog.e(TAG, "Failed to stop running competeThread. Critical : " + e.getMessage());
                result = false;
            }

            _setCompeteThread(null);
        }

        return result;
    }

    private Thread _getDatagramParseThread() {
        return mDatagramParseThread;
    }

    private void _setDatagramParseThread(Thread thread) {
        mDatagramParseThread = thread;
    }

    /**
     * Same NEW-state rule as the compete thread: a thread already past NEW, or finished, counts as
     * started.
     */
    private boolean _startDatagramParseThread() {
        Thread datagramParseThread = _getDatagramParseThread();
        if (datagramParseThread == null) {
            MdwLog.e(TAG, "datagramParseThread is not created");
            return false;
        }

        // Test through thread state
        Thread.State dpThreadState = datagramParseThread.getState();
        if (dpThreadState != Thread.State.NEW) {
            MdwDebugLog.e(TAG, "datagramParseThread is not in New [" + dpThreadState +
                    "] -> Already running");
            return true;
        }

        try {
            datagramParseThread.start();

            return true;
        } catch (IllegalThreadStateException e1) {
            MdwLog.w(TAG, "Already started!. Check Logic");
        } catch (Exception e2) {
            MdwLog.w(TAG, "fail to start datagramParseThread but ignored");
        }

        return false;
    }

    /**
     * Interruption ends the parse loop through its sleep or its isInterrupted check; the join
     * waits at most 10 ms.
     */
    private boolean _stopDatagramParseThread() {
        Thread datagramParseThread = _getDatagramParseThread();
        boolean result = true;
        if (datagramParseThread != null) {
            try {
                datagramParseThread.interrupt();
                datagramParseThread.join(10L);
            } catch (InterruptedException e) {
                MdwDebugLog.e(TAG, "Failed to stop running datagramParseThread. Critical : " + e.getMessage());
                result = false;
            }

            _setDatagramParseThread(null);
        }

        return result;
    }

    /**
     * Builds the reply to a datagram that asked for an ack. It reuses the received msgUid so the
     * original sender can match the reply, asks for no ack back, targets the sender's IP on the
     * designated port, and lists only competitors from _findCompetitorsToAck, which skips those
     * the sender already reported unchanged. Returns null if the input, my competitor, the msgUid
     * or the composed message is missing.
     */
    private WLDatagram _buildAckWhoIAm(WLDatagram rceivedDatagram, boolean compact) {
        JsonComposerParam param = null;
        WLDatagram datagram = null;

        do {
            if (rceivedDatagram == null) {
                MdwLog.e(TAG, "rceivedDatagram is NULL");
                break;
            }

            Competitor composer = getMyCompetitor();
            if (composer == null) {
                MdwLog.e(TAG, "mine is NULL");
                break;
            }

            long tsComposed = System.currentTimeMillis();

            // The ack reuses the msgUid of the received datagram
            String orgMsgId = rceivedDatagram.getMsgUid();
            if (orgMsgId.length() == 0) {
                MdwLog.e(TAG, "msgUid is empty");
                break;
            }
            String msgUid = orgMsgId;

            param = new JsonComposerParam();
            param.setAckRequested(false);
            param.setSessionAccessible(getSessionAccessible());
            param.setWinnerDetermined(getWinnerDetermined());
            {
                // Compact mode caps the message at the MTU size, otherwise at the larger maximum;
                // this is passed to the composer.
                int maxMsgSize = (compact == true)
                                    ? DefDatagram.MsgSize.Mtu
                                    : DefDatagram.MsgSize.Max;
                param.setMaxMsgSize(maxMsgSize);
            }
            param.setMsgType(DefDatagram.MsgType.WHO_AM_I);
            param.setMsgMode(DefDatagram.MsgMode.Designated);
            param.setTsComposed(tsComposed);
            param.setLibVersion(composer.getMdwLibVersion());
            param.setMsgUid(msgUid);
            param.setComposer(getMyCompetitor());
            param.setSniper(getMdw().getSniperItem());

            // Make linked device json for grasp
            String orgMsg = rceivedDatagram.getMsg();
            // The sender's linked-device list from the received body is what lets
            // _findCompetitorsToAck leave out entries the sender already holds.
            String orgbodyJsonStr = _getJsonParser().getBody(orgMsg);
            ArrayList<Competitor> linked = _getJsonParser().parseBodyLinkedDevices(orgbodyJsonStr);
            ArrayList<Competitor> toCompose = _findCompetitorsToAck(linked, compact);
            param.setCompetitors(toCompose);

            // Make message
            String msg = _getJsonComposer().getAck(param);
            if (msg.length() == 0) {
                MdwLog.e(TAG, "ack msg is empty");
                break;
            }

            datagram = new WLDatagram();
            datagram.setAckNeed(false);
            datagram.setBrdCst(false);
            datagram.setTargetPort(DefSocket.Port.DESIGNATED);
            // Validity is the compose time plus a fixed window, for example compose time 1000
            // gives 1000 + MsgValidTime.
            datagram.setTsValid(tsComposed + DefDatagram.MsgValidTime);
            datagram.setSenderIp(composer.getIpAddress());
            datagram.setTargetIp(rceivedDatagram.getSenderIp());
            datagram.setMsg(msg);
            datagram.setMsgUid(msgUid);
        } while (false);

        return datagram;
    }

    private WLDatagram _buildBrdCstDatagramWhoIAm(Competitor composer, boolean compact) {
        JsonComposerParam param = null;
        WLDatagram datagram = null;

        do {
            if (composer == null) {
                MdwLog.e(TAG, "composer is NULL");
                break;
            }

            long tsComposed = System.currentTimeMillis();

            String msgUid = composer.getIpAddress() + "@" + Long.toString(tsComposed) + "@" +
                    DefDatagram.MsgMode.BroadCast;
            param = new JsonComposerParam();
            param.setAckRequested(true);
            param.setSessionAccessible(getSessionAccessible());
            param.setWinnerDetermined(getWinnerDetermined());
            {
                int maxMsgSize = (compact == true)
                                    ? DefDatagram.MsgSize.Mtu
                                    : DefDatagram.MsgSize.Max;
                param.setMaxMsgSize(maxMsgSize);
            }
            param.setMsgType(DefDatagram.MsgType.WHO_AM_I);
            param.setMsgMode(DefDatagram.MsgMode.BroadCast);
            param.setTsComposed(tsComposed);
            param.setLibVersion(composer.getMdwLibVersion());
            param.setMsgUid(msgUid);
            param.setComposer(composer);
            param.setSniper(getMdw().getSniperItem());

            ArrayList<Competitor> toCompose = _findCompetitorsToCompose(compact);
            param.setCompetitors(toCompose);

            String msgWhoAmI = _getJsonComposer().getMsgWhoAmI(param);
            if (msgWhoAmI.length() == 0) {
                break;
            }

            datagram = new WLDatagram();
            datagram.setAckNeed(true);
            datagram.setBrdCst(true);
            // Sent to the broadcast port constant, not the designated port used by replies and
            // direct messages.
            datagram.setTargetPort(DefSocket.Port.BROADCAST_DEPRECATED);
            datagram.setTsValid(tsComposed + DefDatagram.MsgValidTime);
            // The sender IP is read from getMyCompetitor rather than from composer; every shown
            // caller passes getMyCompetitor as composer.
            datagram.setSenderIp(getMyCompetitor().getIpAddress());
            datagram.setMsg(msgWhoAmI);
            datagram.setMsgUid(msgUid);
        } while (false);

        return datagram;
    }

    /**
     * Builds a who-am-i sent to one address and requesting an ack. The target address is appended
     * to the msgUid, so messages sent in the same millisecond to different targets still get
     * distinct ids. Returns null for a null composer, an empty target or an empty composed
     * message.
     */
    private WLDatagram _buildDesignatedDatagramWhoIAm(Competitor composer,
                                                      String who, boolean compact) {
        JsonComposerParam param = null;
        WLDatagram datagram = null;

        do {
            if (composer == null) {
                MdwLog.e(TAG, "composer is NULL");
                break;
            }
            if (who.length() == 0) {
                MdwLog.e(TAG, "targetIp is empty");
                break;
            }

            long tsComposed = System.currentTimeMillis();

            String msgUid = composer.getIpAddress() + "@" + Long.toString(tsComposed) + "@" +
                    DefDatagram.MsgMode.Designated + "@" + who;
            if (msgUid.length() == 0) {
                break;
            }

            param = new JsonComposerParam();
            param.setAckRequested(true);
            param.setSessionAccessible(getSessionAccessible());
            param.setWinnerDetermined(getWinnerDetermined());
            {
                int maxMsgSize = (compact == true)
                                    ? DefDatagram.MsgSize.Mtu
                                    : DefDatagram.MsgSize.Max;
                param.setMaxMsgSize(maxMsgSize);
            }
            param.setMsgType(DefDatagram.MsgType.WHO_AM_I);
            param.setMsgMode(DefDatagram.MsgMode.Designated);
            param.setTsComposed(tsComposed);
            param.setLibVersion(composer.getMdwLibVersion());
            param.setMsgUid(msgUid);
            param.setComposer(composer);
            param.setSniper(getMdw().getSniperItem());

            ArrayList<Competitor> toCompose = _findCompetitorsToCompose(compact);
            param.setCompetitors(toCompose);

            String msgWhoAmI = _getJsonComposer().getMsgWhoAmI(param);
            if (msgWhoAmI.length() == 0) {
                break;
            }

            datagram = new WLDatagram();
            datagram.setAckNeed(true);
            datagram.setBrdCst(false);
            datagram.setTargetPort(DefSocket.Port.DESIGNATED);
            datagram.setTsValid(tsComposed + DefDatagram.MsgValidTime);
            datagram.setSenderIp(getMyCompetitor().getIpAddress());
            datagram.setTargetIp(who);
            datagram.setMsg(msgWhoAmI);
            datagram.setMsgUid(msgUid);
        } while (false);

        return datagram;
    }

    /**
     * Sent instead of who-am-i once my simplified result is Won. The type combines WHO_AM_I and
     * ORDER_I_WON, so the receiver runs both its who-am-i merge and its order handler; no ack is
     * requested.
     */
    private WLDatagram _buildDesignatedDatagramOrderIWon(Competitor composer,
                                                         String who, boolean compact) {
        JsonComposerParam param = null;
        WLDatagram datagram = null;

        do {
            if (composer == null) {
                MdwLog.e(TAG, "composer is NULL");
                break;
            }
            if (who.length() == 0) {
                MdwLog.e(TAG, "targetIp is empty");
                break;
            }

            long tsComposed = System.currentTimeMillis();

            String msgUid = composer.getIpAddress() + "@" + Long.toString(tsComposed) + "@" +
                    DefDatagram.MsgMode.Designated + "@" + who;
            if (msgUid.length() == 0) {
                break;
            }

            param = new JsonComposerParam();
            param.setAckRequested(false);
            param.setSessionAccessible(getSessionAccessible());
            param.setWinnerDetermined(getWinnerDetermined());
            {
                int maxMsgSize = (compact == true)
                                    ? DefDatagram.MsgSize.Mtu
                                    : DefDatagram.MsgSize.Max;
                param.setMaxMsgSize(maxMsgSize);
            }
            param.setMsgType(DefDatagram.MsgType.WHO_AM_I | DefDatagram.MsgType.ORDER_I_WON);
            param.setMsgMode(DefDatagram.MsgMode.Designated);
            param.setTsComposed(tsComposed);
            param.setLibVersion(composer.getMdwLibVersion());
            param.setMsgUid(msgUid);
            param.setComposer(composer);
            param.setSniper(getMdw().getSniperItem());

            ArrayList<Competitor> toCompose = _findCompetitorsToCompose(compact);
            param.setCompetitors(toCompose);

            String msgOrderIwon = _getJsonComposer().getMsgOrderIWon(param);
            if (msgOrderIwon.length() == 0) {
                MdwLog.e(TAG, "orderIWon msg is empty");
                break;
            }

            datagram = new WLDatagram();
            datagram.setAckNeed(false);
            datagram.setBrdCst(false);
            datagram.setTargetPort(DefSocket.Port.DESIGNATED);
            datagram.setTsValid(tsComposed + DefDatagram.MsgValidTime);
            datagram.setSenderIp(getMyCompetitor().getIpAddress());
            datagram.setTargetIp(who);
            datagram.setMsg(msgOrderIwon);
            datagram.setMsgUid(msgUid);
        } while (false);

        return datagram;
    }

    private WLDatagram _buildBrdCstDatagramOrderDie(Competitor composer, boolean compact) {
        JsonComposerParam param = null;
        WLDatagram datagram = null;

        do {
            if (composer == null) {
                MdwLog.e(TAG, "composer is NULL");
                break;
            }

            long tsComposed = System.currentTimeMillis();

            String msgUid = composer.getIpAddress() + "@" + Long.toString(tsComposed) + "@" +
                    DefDatagram.MsgMode.BroadCast;
            if (msgUid.length() == 0) {
                break;
            }

            param = new JsonComposerParam();
            param.setAckRequested(false);
            param.setSessionAccessible(getSessionAccessible());
            param.setWinnerDetermined(getWinnerDetermined());
            param.setMsgType(DefDatagram.MsgType.WHO_AM_I | DefDatagram.MsgType.ORDER_DIE);
            param.setMsgMode(DefDatagram.MsgMode.BroadCast);
            param.setTsComposed(tsComposed);
            param.setLibVersion(composer.getMdwLibVersion());
            param.setMsgUid(msgUid);
            param.setComposer(composer);
            param.setSniper(getMdw().getSniperItem());

            ArrayList<Competitor> toCompose = _findCompetitorsToCompose(compact);
            param.setCompetitors(toCompose);

            String msgOrderDie = _getJsonComposer().getMsgOrderDie(param);
            if (msgOrderDie.length() == 0) {
                MdwLog.e(TAG, "orderDie msg is empty");
                break;
            }

            datagram = new WLDatagram();
            datagram.setAckNeed(false);
            datagram.setBrdCst(true);
            datagram.setTargetPort(DefSocket.Port.BROADCAST_DEPRECATED);
            datagram.setTsValid(tsComposed + DefDatagram.MsgValidTime);
            datagram.setSenderIp(getMyCompetitor().getIpAddress());
            datagram.setMsg(msgOrderDie);
            datagram.setMsgUid(msgUid);
        } while (false);

        return datagram;
    }

    private boolean _handleAck(WLDatagram datagram) {
        if (datagram == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        MdwDebugLog.d(TAG, "Acked from [" + datagram.getSenderId() + "], msgUid [" +
                datagram.getMsgUid() + "]");

        String orgMsg = datagram.getMsg();
        if (orgMsg.length() == 0) {
            MdwLog.e(TAG, "No msg there");
            return false;
        }
        String bodyJsonStr = _getJsonParser().getBody(orgMsg);
        if (bodyJsonStr.length() == 0) {
            MdwLog.e(TAG, "No bodyJsonStr there");
            return false;
        }
        Competitor sender = _getJsonParser().parseBodyWhoAmI(bodyJsonStr);
        if (sender == null) {
            MdwLog.e(TAG, "Unrecognized Sender.");
            return false;
        }

        // Don't consider me!!!
        if (sender.checkSameDevice(getMyCompetitor())) {
            MdwLog.e(TAG, "It's what I sent.");
            return false;
        }

        // Extract sniper info
        SniperItem sniperItem = _getJsonParser().parseBodySniper(bodyJsonStr);
        if (sniperItem != null && sniperItem.checkValidity() == true) {
            getMdw().updateSniper(sniperItem);
        }

        if (sender.getDeviceDisguisedId().length() == 0) {
            MdwLog.e(TAG, "Sender doesn't have device id!");
            return false;
        }

        // Add sender and linkedItems to compete map
        Competitor found = null;

        ArrayList<Competitor> linked = _getJsonParser().parseBodyLinkedDevices(bodyJsonStr);
        if (linked != null) {
            if (linked.size() > 0) {
                for (int i = 0; i < linked.size(); i++) {
                    Competitor linkedItem = linked.get(i);
                    if (linkedItem == null)
                        continue;
                    if (linkedItem.getDeviceDisguisedId().length() == 0)
                        continue;

                    // Check Me? Important for existence attribute
                    if (linkedItem.checkSameDevice(getMyCompetitor())) {
                        found = linkedItem;
                    } else {
                        // Add
                        boolean result = addItemToMap(linkedItem);
                        MdwDebugLog.d(TAG, "addItemToMap at wlc _handleAck::linkedItem : " + result);
                    }
                }
            }
        }

        // The flags are set on the sender before it is added, so the map entry already records
        // what the sender knows about me.
        if (found != null) {
            sender.setExistenceAcked(true);
            if (found.hasScore() == true)
                sender.setScoreAcked(true);
        }

        boolean result = addItemToMap(sender);
        MdwDebugLog.d(TAG, "addItemToMap at wlc _handleAck::sender : " + result);

        return true;
    }

    /**
     * Replies with a compact ack through the connector and returns the send result; false when
     * there is no connector or the ack cannot be built.
     */
    private boolean _handleAckRequested(WLDatagram datagram) {
        if (datagram == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        WifiConnector connector = _getConnector();
        if (connector == null) {
            MdwDebugLog.e(TAG, "Connector is null");
            return false;
        }

        do {
            WLDatagram wlDatagram = null;
            wlDatagram = _buildAckWhoIAm(datagram, true);
            if (wlDatagram == null) {
                MdwLog.e(TAG, "Failed to build ack");
                break;
            }

            boolean result = connector.send(wlDatagram);
            if (result == false) {
                MdwLog.e(TAG, "Failed Acking to [" + datagram.getSenderId() + "], msgUid[" +
                        datagram.getMsgUid() + "]");
            } else {
                MdwDebugLog.d(TAG, "Acking to [" + datagram.getSenderId() + "], msgUid[" +
                        datagram.getMsgUid() + "]");
            }

            return result;
        } while (false);

        return false;
    }

    /**
     * Reached only for datagrams that say the session is not accessible. If the local session is
     * already marked inaccessible there is nothing to do and true is returned. Otherwise the
     * sender is parsed, recorded with a WonForced result, and the local session flag is set to the
     * datagram's false value.
     */
    private boolean _handleSessionAccessible(WLDatagram datagram) {
        if (datagram == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        if (getSessionAccessible() == false) {
            return true;
        }

        boolean accessible = datagram.getSessionAccessible();
        if (accessible == true) {
            return false;
        }

        do {
            String orgMsg = datagram.getMsg();
            if (orgMsg.length() == 0) {
                MdwLog.e(TAG, "No msg there");
                break;
            }
            String bodyJsonStr = _getJsonParser().getBody(orgMsg);
            if (bodyJsonStr.length() == 0) {
                MdwLog.e(TAG, "No bodyJsonStr there");
                break;
            }
            Competitor original = _getJsonParser().parseBodyWhoAmI(bodyJsonStr);
            if (original == null) {
                MdwLog.e(TAG, "Unrecognized Sender.");
                break;
            }

            if (original.checkSameDevice(getMyCompetitor())) {
                MdwLog.e(TAG, "It's what I sent.");
                break;
            }

            MdwLog.w(TAG, "Session InAccessible");
            setSessionAccessible(accessible);
            boolean result = _markSessionInAccessible(original);
            if (result) {
                setSessionAccessible(accessible);
            }

            return result;
        } while (false);

        return false;
    }

    /**
     * Reached only for datagrams reporting a winner. If this side already has a winner it returns
     * true at once; otherwise the sender is recorded as WonForced and only then is the local flag
     * set, so a failed map update leaves it unset.
     */
    private boolean _handleWinnerDetermined(WLDatagram datagram) {
        if (datagram == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        if (getWinnerDetermined() == true) {
            return true;
        }

        boolean determined = datagram.getWinnerDetermined();
        if (determined == false) {
            return false;
        }

        do {
            String orgMsg = datagram.getMsg();
            if (orgMsg.length() == 0) {
                MdwLog.e(TAG, "No msg there");
                break;
            }
            String bodyJsonStr = _getJsonParser().getBody(orgMsg);
            if (bodyJsonStr.length() == 0) {
                MdwLog.e(TAG, "No bodyJsonStr there");
                break;
            }
            Competitor original = _getJsonParser().parseBodyWhoAmI(bodyJsonStr);
            if (original == null) {
                MdwLog.e(TAG, "Unrecognized Sender.");
                break;
            }

            if (original.checkSameDevice(getMyCompetitor())) {
                MdwLog.e(TAG, "It's what I sent.");
                break;
            }

            MdwLog.w(TAG, "Winner determined");
            boolean result = _markWinnerAlreadyDetermined(original);
            if (result == true) {
                setWinnerDetermined(determined);
            }

            return result;
        } while (false);

        return false;
    }

    /**
     * Merges a who-am-i into the compete map with the same steps and acknowledgement flags as
     * _handleAck; the result is true only when the sender got as far as being added.
     */
    private boolean _handleWhoAmIMsg(WLDatagram datagram) {
        boolean result = false;
        if (datagram == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        do {
            String orgMsg = datagram.getMsg();
            if (orgMsg.length() == 0) {
                MdwLog.e(TAG, "No msg there");
                break;
            }
            String bodyJsonStr = _getJsonParser().getBody(orgMsg);
            if (bodyJsonStr.length() == 0) {
                MdwLog.e(TAG, "No bodyJsonStr there");
                break;
            }
            Competitor sender = _getJsonParser().parseBodyWhoAmI(bodyJsonStr);
            if (sender == null) {
                MdwLog.e(TAG, "Unrecognized Sender.");
                break;
            }

            // Don't consider me!!!
            if (sender.checkSameDevice(getMyCompetitor())) {
                MdwLog.e(TAG, "It's what I sent.");
                break;
            }

            // Extract sniper info
            SniperItem sniperItem = _getJsonParser().parseBodySniper(bodyJsonStr);
            if (sniperItem != null && sniperItem.checkValidity() == true) {
                getMdw().updateSniper(sniperItem);
            }

            if (sender.getDeviceDisguisedId().length() == 0) {
                MdwLog.e(TAG, "Sender doesn't have device id!");
                break;
            }

            Competitor found = null;
            // Add sender and linkedItems to compete map
            ArrayList<Competitor> linked = _getJsonParser().parseBodyLinkedDevices(bodyJsonStr);
            if (linked != null) {
                if (linked.size() > 0) {
                    for (int i = 0; i < linked.size(); i++) {
                        Competitor linkedItem = linked.get(i);
                        if (linkedItem == null)
                            continue;
                        if (linkedItem.getDeviceDisguisedId().length() == 0)
                            continue;

                        // Check Me? Important for existence attribute
                        if (linkedItem.checkSameDevice(getMyCompetitor())) {
                            found = linkedItem;
                        } else {
                            // Add
                            boolean addResult = addItemToMap(linkedItem);
                            MdwDebugLog.d(TAG, "addItemToMap at wlc _handleWhoAmIMsg::linkedItem : "
                                    + addResult);
                        }
                    }
                }
            }

            // Check me!!!
            if (found != null) {
                sender.setExistenceAcked(true);
                if (found.hasScore() == true)
                    sender.setScoreAcked(true);
            }

            boolean addResult = addItemToMap(sender);
            MdwDebugLog.d(TAG, "addItemToMap at wlc _handleWhoAmIMsg::sender : " +
                    addResult);

            result = true;
        } while (false);

        return result;
    }

    /**
     * Needs a non-empty I-won section in the body; the sender is then recorded with a WonForced
     * result through _markForcedLost.
     */
    private boolean _handleOrderIWon(WLDatagram datagram) {
        if (datagram == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        do {
            String orgMsg = datagram.getMsg();
            if (orgMsg.length() == 0) {
                MdwLog.e(TAG, "No msg there");
                break;
            }
            String bodyJsonStr = _getJsonParser().getBody(orgMsg);
            if (bodyJsonStr.length() == 0) {
                MdwLog.e(TAG, "No bodyJsonStr there");
                break;
            }
            Competitor sender = _getJsonParser().parseBodyWhoAmI(bodyJsonStr);
            if (sender == null) {
                MdwLog.e(TAG, "Unrecognized Sender.");
                break;
            }

            // Don't consider me!!!
            if (sender.checkSameDevice(getMyCompetitor())) {
                MdwLog.e(TAG, "It's what I sent.");
                break;
            }

            // Extract sniper info
            SniperItem sniperItem = _getJsonParser().parseBodySniper(bodyJsonStr);
            if (sniperItem != null && sniperItem.checkValidity() == true) {
                getMdw().updateSniper(sniperItem);
            }

            String bodyMsg = _getJsonParser().parseBodyOrderIWon(bodyJsonStr);
            if (bodyMsg.length() == 0) {
                MdwLog.e(TAG, "No msg there");
                break;
            }

            // Forced Lost
            boolean result = _markForcedLost(sender, "ForcedLost",
                    "Someone says he's won already.");
            return result;
        } while (false);

        return false;
    }

    /**
     * Same flow as _handleOrderIWon but requires the order-die section of the body.
     */
    private boolean _handleOrderDie(WLDatagram datagram) {
        if (datagram == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        do {
            String orgMsg = datagram.getMsg();
            if (orgMsg.length() == 0) {
                MdwLog.e(TAG, "No msg there");
                break;
            }
            String bodyJsonStr = _getJsonParser().getBody(orgMsg);
            if (bodyJsonStr.length() == 0) {
                MdwLog.e(TAG, "No bodyJsonStr there");
                break;
            }
            Competitor sender = _getJsonParser().parseBodyWhoAmI(bodyJsonStr);
            if (sender == null) {
                MdwLog.e(TAG, "Unrecognized Sender.");
                break;
            }

            // Don't consider me!!!
            if (sender.checkSameDevice(getMyCompetitor())) {
                MdwLog.e(TAG, "It's what I sent.");
                break;
            }

            // Extract sniper info
            SniperItem sniperItem = _getJsonParser().parseBodySniper(bodyJsonStr);
            if (sniperItem != null && sniperItem.checkValidity() == true) {
                getMdw().updateSniper(sniperItem);
            }

            String bodyMsg = _getJsonParser().parseBodyOrderDie(bodyJsonStr);
            if (bodyMsg.length() == 0) {
                MdwLog.e(TAG, "No msg there");
                break;
            }

            // Forced Lost
            boolean result = _markForcedLost(sender, "ForcedLost",
                    "Someone says he's won already.");
            return result;
        } while (false);

        return false;
    }

    /**
     * Marks the sender as WonForced and inserts or updates it in the compete map; the local
     * session flag is set by the caller.
     */
    private boolean _markSessionInAccessible(Competitor original) {
        if (original == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        original.setResult(DefResult.Type.WonForced);

        boolean result = addItemToMap(original);
        MdwDebugLog.d(TAG, "addItemToMap at wlc _markSessionInAccessible : " +
                result);

        MdwLog.w(TAG, "set session in-accessible");

        return result;
    }

    /**
     * Same map update as _markSessionInAccessible; the local winner flag is set by the caller only
     * when this returns true.
     */
    private boolean _markWinnerAlreadyDetermined(Competitor original) {
        if (original == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        original.setResult(DefResult.Type.WonForced);

        boolean result = addItemToMap(original);
        MdwDebugLog.d(TAG, "addItemToMap at wlc _markWinnerAlreadyDetermined : " +
                result);

        MdwLog.w(TAG, "set winner determined");

        return result;
    }

    /**
     * The WonForced result is set on the given sender, not on my competitor; my own result is only
     * read, and the reason and description are logged only while it is still Unknown.
     */
    private boolean _markForcedLost(Competitor original, String reason, String desc) {
        if (original == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        original.setResult(DefResult.Type.WonForced);

        boolean result = addItemToMap(original);
        MdwDebugLog.d(TAG, "addItemToMap at wlc _markForcedLost : " + result);

        DefResult.Type came = getMyCompetitor().getResult();
        if (came == DefResult.Type.Unknown) {
            MdwLog.w(TAG, "set forced lost");
            MdwLog.w(TAG, "*Reason : " + reason);
            MdwLog.w(TAG, "*Desc : " + desc);
        }

        return result;
    }

    /**
     * Created on first use and then shared by the compete thread (who-am-i, I-won, die messages)
     * and the parse thread (acks).
     */
    private JsonComposer _getJsonComposer() {
        if (mJsonComposer == null) {
            mJsonComposer = new JsonComposer();
        }

        return mJsonComposer;
    }

    private JsonParser _getJsonParser() {
        if (mJsonParser == null) {
            mJsonParser = new JsonParser();
        }

        return mJsonParser;
    }

    /**
     * Accepts a sender only when its version string starts with the first four characters of the
     * local version. For example, a local "2.3.14" gives the prefix "2.3.", so "2.3.9" passes and
     * "2.4.0" fails; any sender version shorter than four characters is rejected.
     */
    private boolean _verifyCompetitorVersion(WLDatagram datagram) {
        if (datagram == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        if (datagram.getMdwLibVersion().length() < 4) {
            MdwLog.e(TAG, "Unrecognizible version from [" + datagram.getSenderId() + "]");
            return false;
        }

        getMdwEnvironment();
        if (!datagram.getMdwLibVersion().startsWith(MdwEnvironment.getVersion().substring(0, 4))) {
            MdwLog.e(TAG, "Not supported version from [" + datagram.getSenderId() +
                    "], has [" + datagram.getMdwLibVersion() + "]");
            return false;
        }

        return true;
    }

    /**
     * Accepts anyone while my competitor is unknown, grouping is off, or my group id is empty;
     * otherwise the sender's group id must equal mine exactly.
     */
    private boolean _verifyGroupId(WLDatagram datagram) {
        if (datagram == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        Competitor mine = getMyCompetitor();

        if (mine == null)  // Mine info is not known yet
            return true;

        if (mine.getUseGrouping() == false)
            return true;

        if (mine.getGroupId().length() == 0) // No group specified, so anybody can join
            return true;

        return mine.getGroupId().equals(datagram.getGroupId());
    }

    /**
     * The no-argument form always builds compact messages.
     */
    private boolean _brdCstMessageToAnonymous() {
        return _brdCstMessageToAnonymous(true);
    }

    /**
     * Once my simplified result is Won the broadcast becomes the die order; before that it is the
     * who-am-i that invites acks.
     */
    private boolean _brdCstMessageToAnonymous(boolean compact) {
        WifiConnector connector = _getConnector();
        if (connector == null) {
            MdwLog.e(TAG, "Connector is null");
            return false;
        }

        Competitor mine = getMyCompetitor();
        if (mine == null) {
            return false;
        }

        WLDatagram datagram = null;
        if (mine.getResult().getSimplified() == DefResult.Type.Won) {
            datagram = _buildBrdCstDatagramOrderDie(getMyCompetitor(), compact);
        } else {
            datagram = _buildBrdCstDatagramWhoIAm(getMyCompetitor(), compact);
        }

        return connector.brdCst(datagram);
    }

    /**
     * The no-argument form always builds compact messages.
     */
    protected int sendMessageToCompetitor() {
        return sendMessageToCompetitor(true);
    }

    /**
     * Sends one designated message to each competitor in the compete map and counts the successful
     * sends. Skipped are null entries, my own device, empty, fixed-address or placeholder IPs,
     * and, with grouping on, competitors of another group. For example a map holding me, one entry
     * with an empty IP, one of another group and one valid peer yields 1 when that send works. A
     * ConcurrentModificationException or other exception ends the loop and returns the count
     * reached so far.
     */
    protected int sendMessageToCompetitor(boolean compact) {
        int messageSent = 0;

        Map<String, Competitor> compeMap = getCompeteMap();
        if (compeMap == null || compeMap.size() == 0) {
            MdwLog.w(TAG, "There is no valid competition map");
            return 0;
        }

        WifiConnector connector = _getConnector();
        if (connector == null) {
            MdwLog.e(TAG, "Connector is null");
            return 0;
        }

        Competitor mine = getMyCompetitor();
        if (mine == null) {
            return 0;
        }
        // Read once before the loop, so every message in one pass is of the same kind even if the
        // result changes meanwhile.
        DefResult.Type simpleResult = mine.getResult().getSimplified();

        String minLimitIp = "192.168.153.100";

        do {
            try {
                for (Map.Entry<String, Competitor> entry : compeMap.entrySet()) {
                    Competitor competitor = entry.getValue();
                    if (competitor == null)
                        continue;
                    if (competitor.checkSameDevice(mine))
                        continue;

                    // Check IP
                    String targetIp = competitor.getIpAddress();
                    if (targetIp.length() == 0)
                        continue;
                    if (targetIp.equals(minLimitIp))
                        continue;
                    if (targetIp.equals("0.0.0.0"))
                        continue;

                    if (mine.getUseGrouping() == true) {
                        if (mine.getGroupId().equals(competitor.getGroupId()) == false)
                            continue;
                    }

                    WLDatagram datagram = null;
                    if (simpleResult == DefResult.Type.Won) {
                        datagram = _buildDesignatedDatagramOrderIWon(mine, competitor.getIpAddress(), compact);
                    } else {
                        datagram = _buildDesignatedDatagramWhoIAm(mine, competitor.getIpAddress(), compact);
                    }

                    if (datagram == null) {
                        continue;
                    }

                    if (connector.send(datagram) == false) {
                        MdwLog.e(TAG, "failed to send message to competitor [" +
                                competitor.getSignature() + "] with msgId [" +
                                datagram.getMsgUid() + "]");
                        continue;
                    }

                    messageSent++;
                }

                break;
            } catch (ConcurrentModificationException cme) {
                MdwLog.e(TAG, "ConcurrentModificationException : " + cme.getMessage());
                break;
            } catch (Exception e) {
                MdwLog.e(TAG, "Exception : " + e.getMessage());
                break;
            }
        } while (false);

        return messageSent;
    }

    protected int sendMessageToHistoric() {
        return sendMessageToHistoric(true);
    }

    /**
     * Reaches devices remembered by the experience learner that are not in this round's compete
     * map yet, using the same IP, group and message-kind rules as sendMessageToCompetitor. A
     * historic whose IP already matches a current competitor is skipped, since
     * sendMessageToCompetitor already reaches it. Returns the number of successful sends.
     */
    protected int sendMessageToHistoric(boolean compact) {
        WifiConnector connector = _getConnector();
        if (connector == null) {
            MdwLog.e(TAG, "Connector is null");
            return 0;
        }

        Competitor mine = getMyCompetitor();
        if (mine == null) {
            return 0;
        }

        DefResult.Type simpleResult = mine.getResult().getSimplified();

        Map<String, HistoricCompetitor> historicItems = getMdw().getLearnerMgr().getExperienceLearner().getHistoricCompetitors();
        if (historicItems == null) {
            return 0;
        }
        if (historicItems.size() == 0) {
            return 0;
        }

        do {
            int trial = 0;
            for (Map.Entry<String, HistoricCompetitor> entry : historicItems.entrySet()) {
                HistoricCompetitor historic = entry.getValue();

                if (historic.checkSameDevice(mine))
                    continue;

                // Check IP
                String targetIp = historic.getIpAddress();
                if (targetIp.length() == 0)
                    continue; // Only Wlan based

                if (targetIp.equals("192.168.153.100") || targetIp.equals("0.0.0.0"))
                    continue;

                // Found historic is already in competitor list
                if (searchCompetitorByIpAddress(targetIp) != null)
                    continue;

                if (mine.getUseGrouping() == true) {
                    if (mine.getGroupId().equals(historic.getGroupId()) == false)
                        continue;
                }

                WLDatagram datagram = null;
                if (simpleResult == DefResult.Type.Won) {
                    datagram = _buildDesignatedDatagramOrderIWon(mine, targetIp, compact);
                } else {
                    datagram = _buildDesignatedDatagramWhoIAm(mine, targetIp, compact);
                }

                if (datagram == null) {
                    continue;
                }

                if (connector.send(datagram) == false) {
                    MdwLog.e(TAG, "failed to send message to historic [" + targetIp +
                            "] with msgId [" + datagram.getMsgUid() + "]");
                    continue;
                }

                trial++;
            }

            return trial;
        } while (false);
    }

    /**
     * Runs a received datagram through header parsing, sender validity, version and group checks,
     * stopping at the first failure. Each handler whose flag or type matches then runs in turn and
     * overwrites result, so the return value is that of the last handler run, or true when none
     * ran.
     */
    private boolean _handleDatagram(IDatagram datagram) {
        do {
            if (datagram == null) {
                MdwLog.e(TAG, "_handleDatagram, requested datagram is null");
                break;
            }

            WLDatagram wlDatagram = new WLDatagram();

            boolean result = _getJsonParser().parseHeader(datagram, wlDatagram);
            if (result == false) {
                MdwLog.e(TAG, "_handleDatagram, Failed to parse Header");
                break;
            }

            result = _verifyDatagramValidity(wlDatagram);
            if (result == false) {
                break;
            }

            result = _verifyCompetitorVersion(wlDatagram);
            if (result == false) {
                MdwLog.e(TAG, "_handleDatagram, Version check failed!!!");
                break;
            }

            result = _verifyGroupId(wlDatagram);
            if (result == false) {
                MdwLog.e(TAG, "_handleDatagram, Grouping id check failed!!!");
                break;
            }

            // Session and winner flags are applied before any ack is built, so a reply composed
            // below already carries the updated local flags.
            if (wlDatagram.getSessionAccessible() == false) {
                result = _handleSessionAccessible(wlDatagram);
            }

            if (wlDatagram.getWinnerDetermined() == true) {
                result = _handleWinnerDetermined(wlDatagram);
            }

            if (wlDatagram.getAckNeed() == true) {
                result = _handleAckRequested(wlDatagram);
            }
            if (wlDatagram.getMsgMode() == DefDatagram.MsgMode.Ack) {
                result = _handleAck(wlDatagram);
            }
            // A single datagram can trigger several handlers; an I-won message carries WHO_AM_I
            // and ORDER_I_WON, so the sender is merged first and then recorded as WonForced.
            if (wlDatagram.hasMsgType(DefDatagram.MsgType.WHO_AM_I) == true) {
                result = _handleWhoAmIMsg(wlDatagram);
            }
            if (wlDatagram.hasMsgType(DefDatagram.MsgType.ORDER_I_WON) == true) {
                result = _handleOrderIWon(wlDatagram);
            }
            if (wlDatagram.hasMsgType(DefDatagram.MsgType.ORDER_DIE) == true) {
                result = _handleOrderDie(wlDatagram);
            }

            return result;
        } while (false);

        return false;
    }

    /**
     * Picks competitors for an ack. Priority choices come first: the competitor at the fixed
     * address the code labels wearable, the scored competitor named by a valid sniper, and the one
     * on the fast track; the rest follow in descending Comparable order, excluding me. With no
     * linked list everything is selected; otherwise an item is left out when the sender already
     * lists the same device and compareTo returns 0. For example choices [W], sorted [B, A], and a
     * linked list holding an equal W and a different B give [B, A].
     */
    private ArrayList<Competitor> _findCompetitorsToAck(ArrayList<Competitor> linked,
                                                        boolean compact) {
        ArrayList<Competitor> selected = new ArrayList<>();

        List<Competitor> choices = new ArrayList<>();
        List<Competitor> sorted = new ArrayList<>();

        Map<String, Competitor> compeMap = getCompeteMap();

        if (compeMap == null) {
            MdwLog.w(TAG, "_findCompetitorsToAck :: There is null competition map");
            return selected;
        }

        if (compeMap.size() == 0) {
            MdwLog.w(TAG, "_findCompetitorsToAck :: There is empty competition map");
            return selected;
        }

        // Wearable
        Competitor wearableItem = searchCompetitorByIpAddress("192.168.153.100");
        if (wearableItem != null) {
            choices.add(wearableItem);
            MdwDebugLog.d(TAG, "_findCompetitorsToAck :: Waearable is there");
        }

        // Sniper
        Competitor sniperItem = null;
        SniperItem item = getMdw().getSniperItem();
        if (item != null && item.checkValidity()) {
            sniperItem = searchScoredCompetitor(item.getSniperAgent());
            if (sniperItem != null) {
                choices.add(sniperItem);
            }
        }

        // Fast-Tracked
        Competitor fastTrackItem = null;
        fastTrackItem = searchCompetitorOnFastTrack();
        if (fastTrackItem != null) {
            choices.add(fastTrackItem);
        }

        // Sort out others which are not in the above choice list
        try {
            for (Map.Entry<String, Competitor> entry : compeMap.entrySet()) {
                Competitor competitor = entry.getValue();
                if (competitor == null)
                    continue;

                if (competitor.checkSameDevice(wearableItem))
                    continue;

                if (competitor.checkSameDevice(sniperItem))
                    continue;

                if (competitor.checkSameDevice(fastTrackItem))
                    continue;

                if (competitor.checkSameDevice(getMyCompetitor()))
                    continue;

                // An exception while iterating the map leaves only the entries collected so far in
                // sorted.
                sorted.add(competitor); // Add to sorted, And will be sorted by Comparable
            }
        } catch (Exception e) {
            MdwLog.e(TAG, "Exception : " + e.getMessage());
        }

        if (sorted.size() > 0) {
            // Sort with Comparable
            sorted.sort(Collections.reverseOrder());
        }

        // Now pick competitors by order
        do {
            if (linked == null || linked.size() == 0) {
                for (int i = 0; i < choices.size(); i++) {
                    Competitor choice = choices.get(i);
                    if (choice != null) {
                        selected.add(choice);
                        MdwDebugLog.d(TAG, "_findCompetitorsToAck#2 :: [" + choice.getSignature() + "] is added");
                    }
                }

                for (int j = 0; j < sorted.size(); j++) {
                    Competitor sortedItem = sorted.get(j);
                    if (sortedItem != null) {
                        selected.add(sortedItem);
                        MdwDebugLog.d(TAG, "_findCompetitorsToAck#3 :: [" + sortedItem.getSignature() + "] is added");
                    }
                }

                break;
            }

            // 1. Choices which are not linked yet or have changed
            Competitor linkedFound = null;
            // Linked entries are matched by device, then compared by value; only an exact
            // compareTo match counts as already known.
            for (int i = 0; i < choices.size(); i++) {
                Competitor choice = choices.get(i);
                if (choice == null)
                    continue;

                linkedFound = null;
                for (int k = 0; k < linked.size(); k++) {
                    if (choice.checkSameDevice(linked.get(k))) {
                        linkedFound = linked.get(k);
                        break;
                    }
                }
                if (linkedFound != null) {
                    if (linkedFound.compareTo(choice) == 0)
                        continue; // Ignored
                }

                selected.add(choice);
                MdwDebugLog.d(TAG, "_findCompetitorsToAck#1 :: [" + choice.getSignature() + "] is added");
            }

            // 2. Sorted items which are not linked yet or have changed
            for (int i = 0; i < sorted.size(); i++) {
                Competitor sortedItem = sorted.get(i);
                if (sortedItem == null)
                    continue;

                linkedFound = null;
                for (int k = 0; k < linked.size(); k++) {
                    if (sortedItem.checkSameDevice(linked.get(k))) {
                        linkedFound = linked.get(k);
                        break;
                    }
                }
                if (linkedFound != null) {
                    if (linkedFound.compareTo(sortedItem) == 0)
                        continue;
                }

                selected.add(sortedItem);
            }
        } while (false);

        return selected;
    }

    /**
     * Non-compact mode lists every competitor except me in map order. Compact mode applies the
     * same priority choices and descending sort as _findCompetitorsToAck, but with no filtering
     * against a sender's list. An empty or null map gives an empty list, and an exception during
     * compact collection leaves the result empty because picking happens after the loop.
     */
    private ArrayList<Competitor> _findCompetitorsToCompose(boolean compact) {
        ArrayList<Competitor> selected = new ArrayList<>();

        Map<String, Competitor> compeMap = getCompeteMap();

        if (compeMap == null || compeMap.size() == 0) {
            MdwLog.w(TAG, "There is no valid competition map");
            return selected;
        }

        do {
            if (compact == false) {
                try {
                    for (Map.Entry<String, Competitor> entry : compeMap.entrySet()) {
                        Competitor competitor = entry.getValue();
                        if (competitor == null)
                            continue;

                        if (competitor.checkSameDevice(getMyCompetitor()))
                            continue;

                        selected.add(competitor);
                    }
                } catch (Exception e) {
                    MdwLog.e(TAG, "Exception : " + e.getMessage());
                }
                break;
            }

            List<Competitor> choices = new ArrayList<>();
            List<Competitor> sorted = new ArrayList<>();

            // Wearable
            Competitor wearableItem = searchCompetitorByIpAddress("192.168.153.100");
            if (wearableItem != null) {
                choices.add(wearableItem);
            }

            // Sniper
            Competitor sniperItem = null;
            SniperItem item = getMdw().getSniperItem();
            if (item != null && item.checkValidity()) {
                sniperItem = searchScoredCompetitor(item.getSniperAgent());
                if (sniperItem != null) {
                    choices.add(sniperItem);
                }
            }

            // Fast-Tracked
            Competitor fastTrackItem = null;
            fastTrackItem = searchCompetitorOnFastTrack();
            if (fastTrackItem != null) {
                choices.add(fastTrackItem);
            }

            // Sort out others which are not in the above choice list
            try {
                for (Map.Entry<String, Competitor> entry : compeMap.entrySet()) {
                    Competitor competitor = entry.getValue();
                    if (competitor == null)
                        continue;

                    if (competitor.checkSameDevice(wearableItem))
                        continue;

                    if (competitor.checkSameDevice(sniperItem))
                        continue;

                    if (competitor.checkSameDevice(fastTrackItem))
                        continue;

                    if (competitor.checkSameDevice(getMyCompetitor()))
                        continue;

                    sorted.add(competitor); // Add to sorted, And will be sorted by Comparable
                }

                if (sorted.size() > 0) {
                    // Sort with Comparable
                    sorted.sort(Collections.reverseOrder());
                }

                // Now pick competitors by order
                do {
                    for (int i = 0; i < choices.size(); i++) {
                        Competitor choice = choices.get(i);
                        if (choice != null) {
                            selected.add(choice);
                        }
                    }

                    for (int j = 0; j < sorted.size(); j++) {
                        Competitor competitor = sorted.get(j);
                        if (competitor != null) {
                            selected.add(competitor);
                        }
                    }
                    break;
                } while (false);
                break;
            } catch (Exception e) {
                MdwLog.e(TAG, "Exception : " + e.getMessage());
            }
            break;
        } while (false);

        return selected;
    }

    /**
     * Rejects datagrams without sender id or IP, and datagrams whose id or IP equals mine, which
     * drops my own broadcasts received back from the network.
     */
    private boolean _verifyDatagramValidity(WLDatagram datagram) {
        do {
            if (datagram == null) {
                break;
            }

            if (datagram.getSenderId().length() == 0) {
                MdwLog.e(TAG, "onReceived, Unrecognizable id");
                break;
            }

            if (datagram.getSenderIp().length() == 0) {
                MdwLog.e(TAG, "onReceived, Unrecognizable ip");
                break;
            }

            if (datagram.getSenderId().equals(getMyCompetitor().getDeviceId())) {
                break;
            }

            if (datagram.getSenderIp().equals(getMyCompetitor().getIpAddress())) {
                break;
            }

            return true;
        } while (false);

        return false;
    }

    public void interrupt() {
        // NOP
    }

    /**
     * Parse worker: every millisecond it drains mQ and handles each datagram, until interrupted,
     * until its deadline passes, or until an unexpected exception ends the loop.
     */
    private class DatagramParseThreadHandle implements Runnable {
        private final String THREAD_TAG = TAG + "::" +
                ((MdwEnvironment.getDebugMode() == true)
                        ? DatagramParseThreadHandle.class.getSimpleName()
                        : "Handler");

        /**
         * These timestamps only feed the start and finish logs.
         */
        private long mTsThInitated;
        private long mTsThStarted;
        private long mTsThFinished;
        private long mTsThToCut;
        private int mDuration;

        public DatagramParseThreadHandle(int duration) {
            MdwLog.d(THREAD_TAG, "W-Competor Handler created");
            MdwDebugLog.d(THREAD_TAG, "*requested for [" + duration + "]ms");

            mDuration = duration;

            mTsThInitated = System.currentTimeMillis();
            mTsThStarted = 0L;
            mTsThFinished = 0L;
            mTsThToCut = 0L;
        }

        @Override
        public void run() {
            MdwLog.d(THREAD_TAG, "Started");

            long now = System.currentTimeMillis();
            mTsThStarted = now;
            // The deadline is counted from when the thread starts running, not from construction;
            // for example a duration of 30000 started at 1000 stops once the clock passes 31000.
            mTsThToCut =  now + mDuration;

            MdwDebugLog.d(THREAD_TAG, "*********************** [Step#1 Starting....] ***********************");
            MdwDebugLog.d(THREAD_TAG, "TsThStarted [" + DateUtils.getTimeStr(now) + "], [" + now + "]");
            MdwDebugLog.d(THREAD_TAG, "TsThToCut [" + DateUtils.getTimeStr(mTsThToCut) + "], [" + mTsThToCut +
                    "]");
            MdwDebugLog.d(THREAD_TAG, "**********************************************************************");

            do {
                try {
                    if (Thread.currentThread().isInterrupted()) {
                        MdwLog.w(THREAD_TAG, "Root Thread interupted by System");
                        break;
                    }

                    now = System.currentTimeMillis();
                    if (now > mTsThToCut) {
                        MdwLog.w(THREAD_TAG, "Root Thread breaking, Time expired [" +
                                DateUtils.getTimeStr(mTsThToCut) + "], [" + mTsThToCut + "]");
                        break;
                    }

                    // Handling happens outside the mQ lock, so onReceived can keep queuing while
                    // this batch is processed.
                    Map<Object, IDatagram> datagrams = _dQ();
                    if (datagrams != null && datagrams.size() > 0) {
                        MdwDebugLog.d(THREAD_TAG, "Dequeued items : " + datagrams.size());
                        for (Map.Entry<Object, IDatagram> entry : datagrams.entrySet()) {
                            IDatagram datagram = entry.getValue();
                            if (datagram != null) {
                                boolean result = _handleDatagram(datagram);
                                // A failure on one datagram is only logged; the rest of the batch
                                // is still handled.
                                if (!result) {
                                    MdwLog.e(THREAD_TAG, "Failed to handle datagram");
                                }
                            }
                        }
                        datagrams.clear();
                    }

                    // The short sleep keeps the loop from spinning and is where an interrupt is
                    // usually noticed.
                    Thread.sleep(1);
                } catch (InterruptedException ee) {
                    MdwLog.i(THREAD_TAG, "Root Thread Catch interrupt at [" + now + "] : " +
                            ee.getMessage());
                    break;
                } catch (Exception e) {
                    MdwLog.e(THREAD_TAG, "Root Thread Error caught at [" + now + "] : " + e.getMessage());
                    break;
                }
            } while (true); // End Of Actor Thread

            // Clears the fields only when they still refer to this handle, so a handle created by
            // a later _init is left untouched.
            synchronized (WifiCompetor.this) {
                if (mDatagramParseThreadHandle == DatagramParseThreadHandle.this) {
                    mDatagramParseThreadHandle = null;
                    mDatagramParseThread = null;
                }
            }

            mTsThFinished = System.currentTimeMillis();

            MdwDebugLog.d(THREAD_TAG, "*********************** [Step#2 Finalizing....] ***********************");
            MdwDebugLog.d(THREAD_TAG, "TsThInitated [" + DateUtils.getTimeStr(mTsThInitated) + "], [" +
                    mTsThInitated + "]");
            MdwDebugLog.d(THREAD_TAG, "TsThStarted [" + DateUtils.getTimeStr(mTsThStarted) + "], [" +
                    mTsThStarted + "]");
            MdwDebugLog.d(THREAD_TAG, "TsThFinished [" + DateUtils.getTimeStr(mTsThFinished) + "], [" +
                    mTsThFinished + "]");
            MdwDebugLog.d(THREAD_TAG, "TsThToCut [" + DateUtils.getTimeStr(mTsThToCut) + "], [" +
                    mTsThToCut + "]");
            MdwDebugLog.d(THREAD_TAG, "Thread Finished. Ran for [" +
                    Long.toString(mTsThFinished - mTsThStarted) + "]ms.");
            MdwDebugLog.d(THREAD_TAG, "**********************************************************************");
        }
    }

    /**
     * Sending worker: it starts the connector, then until its deadline or an interrupt sends
     * designated messages and broadcasts on schedules set by my result, and on exit releases the
     * connector it started with.
     */
    private class CompeteThreadHandle implements Runnable {
        private final String THREAD_TAG = TAG + "::" +
                ((MdwEnvironment.getDebugMode() == true)
                        ? CompeteThreadHandle.class.getSimpleName()
                        : "Actor");

        private long mTsThInitated;
        private long mTsThStarted;
        private long mTsThFinished;
        private long mTsThToCut;
        private int mDuration;

        /**
         * The duration is the same guard time chosen for the parse thread by
         * _getCompeteThreadHandle.
         */
        public CompeteThreadHandle(int duration) {
            MdwLog.d(THREAD_TAG, "Move it to ICompetor as common logic");

            MdwLog.d(THREAD_TAG, "W-Competor Actor Thread created");
            MdwDebugLog.d(THREAD_TAG, "*requested for [" + duration + "]ms");

            mDuration = duration;

            mTsThInitated = System.currentTimeMillis();
            mTsThStarted = 0L;
            mTsThFinished = 0L;
            mTsThToCut = 0L;
        }

        @Override
        public void run() {
            MdwLog.d(THREAD_TAG, "Started");

            int regularSent = 0;
            int historicalSent = 0;
            int broadcastSent = 0;
            long nextBroadCastTime = 0L;

            long nextP2pTime = 0L;

            boolean debugTestScoreDone = false;
            boolean debugTestResultDone = false;

            do {
                WifiConnector connector = _getConnector();
                if (connector == null) {
                    MdwLog.e(THREAD_TAG, "Null Connector");
                    break;
                }

                // Connector will be deinitted and cleared at the end of this Thread
                boolean result = connector.start();
                if (!result) {
                    MdwLog.e(THREAD_TAG, "Failed to start connector");
                    break;
                }

                long now = System.currentTimeMillis();
                mTsThStarted = now;
                // Deadline counts from after the connector started, so socket setup time is not
                // taken from the competition time.
                mTsThToCut =  now + mDuration;

                MdwDebugLog.d(THREAD_TAG, "*********************** [Step#1 Starting....] ***********************");
                MdwDebugLog.d(THREAD_TAG, "TsThStarted [" + DateUtils.getTimeStr(now) + "], [" + now + "]");
                MdwDebugLog.d(THREAD_TAG, "TsThToCut [" + DateUtils.getTimeStr(mTsThToCut) + "], [" + mTsThToCut +
                        "]");
                MdwDebugLog.d(THREAD_TAG, "**********************************************************************");

                // Both schedules start at now, and the strict greater-than checks mean the first
                // sends happen on the first pass after the clock advances, normally right after
                // the first sleep.
                nextP2pTime = now;
                nextBroadCastTime = now;

                Competitor mine = getMyCompetitor();

                do {
                    try {
                        if (Thread.currentThread().isInterrupted()) {
                            MdwLog.w(THREAD_TAG, "Root Thread interupted by System");
                            break;
                        }

                        now = System.currentTimeMillis();
                        if (now > mTsThToCut) {
                            MdwLog.w(THREAD_TAG, "Root Thread breaking, Time Expired [" +
                                    DateUtils.getTimeStr(mTsThToCut) + "], [" + mTsThToCut + "]");
                            break;
                        }

                        // Debug builds print the compete map once when a score first appears and
                        // once when a result is first set.
                        if (MdwEnvironment.msDebugBuilt && !debugTestScoreDone && mine.hasScore()) {
                            showCompeteMap("On Score Detected");
                            debugTestScoreDone = true;
                        }

                        if (MdwEnvironment.msDebugBuilt && !debugTestResultDone) {
                            if (mine.getResult() != DefResult.Type.Unknown) {
                                showCompeteMap("On Result Detected");
                                debugTestResultDone = true;
                            }
                        }

                        // Regular Message transmit for Competitor
                        if (now > nextP2pTime) {
                            int trialSent = 0;
                            trialSent = sendMessageToCompetitor();
                            if (trialSent == 0) {
                                MdwDebugLog.d(THREAD_TAG, "No Competitor to be sent");
                            }
                            regularSent += trialSent;

                            // Regular Message transmit for Historic
                            trialSent = sendMessageToHistoric();
                            if (trialSent == 0) {
                                MdwDebugLog.d(THREAD_TAG, "No Historic to be sent");
                            }
                            historicalSent += trialSent;

                            // The next slot depends on my result at this moment: slower once lost,
                            // faster once won.
                            nextP2pTime = _adjustP2pRetransmitTime();
                        }

                        // Broadcast regular wifi
                        if (now > nextBroadCastTime) {
                            // The broadcast keeps its own schedule, so unknown devices are reached
                            // even when no designated send is due.
                            boolean bResult = _brdCstMessageToAnonymous();
                            if (!bResult) {
                                MdwLog.e(THREAD_TAG, "Failed to broadcast regular message to historic");
                            } else {
                                broadcastSent++;
                            }

                            nextBroadCastTime = _adjustBroadcastRetransmitTime();
                        }

                        Thread.sleep(1);
                    } catch (InterruptedException ee) {
                        MdwDebugLog.i(THREAD_TAG, "Root Thread Catch interrupt at [" + now + "] : " +
                                ee.getMessage());
                        break;
                    } catch (Exception e) {
                        MdwDebugLog.e(THREAD_TAG, "Root Thread Error caught at [" + now + "] : " +
                                e.getMessage());
                        break;
                    }
                } while (true); // End Of Actor Thread

                // Under the instance lock, the handle fields are cleared only if they still refer
                // to this handle, and the connector is released only if it is still the one this
                // thread started, so a connector from a later _init survives. The listener is
                // cleared before deInit so no more callbacks reach onReceived.
                synchronized (WifiCompetor.this) {
                    if (mCompeteThreadHandle == CompeteThreadHandle.this) {
                        mCompeteThreadHandle = null;
                        mCompeteThread = null;
                    }

                    WifiConnector current = _getConnector();
                    if (current != null && current == connector) {
                        current.clearListener();
                        current.deInit();
                        _setConnector(null);
                    }
                }

                mTsThFinished = System.currentTimeMillis();
                MdwDebugLog.d(THREAD_TAG, "*********************** [Step#3 Finalizing....] ***********************");
                MdwDebugLog.d(THREAD_TAG, "TsThInitated [" + DateUtils.getTimeStr(mTsThInitated) + "], [" +
                        mTsThInitated + "]");
                MdwDebugLog.d(THREAD_TAG, "TsThStarted [" + DateUtils.getTimeStr(mTsThStarted) + "], [" +
                        mTsThStarted + "]");
                MdwDebugLog.d(THREAD_TAG, "TsThFinished [" + DateUtils.getTimeStr(mTsThFinished) + "], [" +
                        mTsThFinished + "]");
                MdwDebugLog.d(THREAD_TAG, "TsThToCut [" + DateUtils.getTimeStr(mTsThToCut) + "], [" +
                        mTsThToCut + "]");
                MdwDebugLog.d(THREAD_TAG, "Regular Message to Broadcasting Trial [" + broadcastSent + "]");
                MdwDebugLog.d(THREAD_TAG, "Regular Message to Competitor Trial [" + regularSent + "]");
                MdwDebugLog.d(THREAD_TAG, "Regular Message to Historic Trial [" + historicalSent + "]");
                MdwDebugLog.d(THREAD_TAG, "Thread Finished. Ran for [" +
                        Long.toString(mTsThFinished - mTsThStarted) + "]ms.");
                MdwDebugLog.d(THREAD_TAG, "**********************************************************************");
                break;
            } while (false); // End Of Actor Thread
        }

        /**
         * Normal interval by default, the slow one once my simplified result is Lost, the fast one
         * once it is Won.
         */
        private long _adjustBroadcastRetransmitTime() {
            long now = System.currentTimeMillis();
            long result = now + DefCompete.Wifi.RESEND_TIME_TO_BRDCST_NORMAL_WHO_I_AM;

            Competitor mine = getMyCompetitor();

            DefResult.Type myResult = mine.getResult();
            if (DefResult.Type.getSimplifiedType(myResult) == DefResult.Type.Lost) {
                result = now + DefCompete.Wifi.RESEND_TIME_TO_BRDCST_SLOW_WHO_I_AM;
            } else if (DefResult.Type.getSimplifiedType(myResult) == DefResult.Type.Won) {
                result = now + DefCompete.Wifi.RESEND_TIME_TO_BRDCST_FAST_WHO_I_AM;
            }

            return result;
        }

        /**
         * Same three-way choice as the broadcast schedule, but a missing competitor is treated as
         * Unknown and gets the normal interval.
         */
        private long _adjustP2pRetransmitTime() {
            long now = System.currentTimeMillis();
            long result = now + DefCompete.Wifi.RESEND_TIME_TO_P2P_NORMAL_WHO_I_AM;

            Competitor mine = getMyCompetitor();
            DefResult.Type myResult = DefResult.Type.Unknown;
            if (mine != null) {
                myResult = mine.getResult();
            }

            if (DefResult.Type.getSimplifiedType(myResult) == DefResult.Type.Lost) {
                result = now + DefCompete.Wifi.RESEND_TIME_TO_P2P_SLOW_WHO_I_AM;
            } else if (DefResult.Type.getSimplifiedType(myResult) == DefResult.Type.Won) {
                result = now + DefCompete.Wifi.RESEND_TIME_TO_P2P_FAST_WHO_I_AM;
            }

            return result;
        }
    }
}
