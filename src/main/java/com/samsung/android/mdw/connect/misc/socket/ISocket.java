/*
 * Wraps one UDP MulticastSocket with a receive worker and a send worker, each a handle object run
 * on its own thread, and passes their events to one ISocketListener along with the configured
 * port. The lifecycle is: init stores the configuration, rebuilds the socket and takes the
 * listener from the configuration; start builds new RcvHandle and SndHandle objects around that
 * socket and launches their threads; send hands datagrams to the SndHandle; stop interrupts both
 * threads and closes the socket; deInit drops the listener. Because stop releases the socket, a
 * stopped instance needs init again before start will succeed.
 */
package com.samsung.android.mdw.connect.misc.socket;

import android.content.Context;

import com.samsung.android.mdw.connect.def.DefSocket;
import com.samsung.android.mdw.connect.misc.IDatagram;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.io.IOException;
import java.net.MulticastSocket;
import java.net.SocketException;

public class ISocket {
    /**
     * init replaces this with a prefix naming the port role, so log lines from several sockets can
     * be told apart.
     */
    private String LogTag = ISocket.class.getSimpleName();

    // primitives
    private Context mContext;
    /**
     * Set by a successful init and never cleared in this class; both start and send require it.
     */
    private boolean mConfigured;
    /**
     * Becomes true only after start has launched both threads, and returns to false after a
     * successful stop.
     */
    private boolean mRunning;

    /**
     * Wall-clock milliseconds of the last successful init, start and stop; each stays zero until
     * that step happens.
     */
    private long mTsInitiated;
    private long mTsStarted;
    private long mTsFinished;

    /**
     * Zeroed by the constructor and changed only through the protected setters.
     */
    private int mRcvCnt;
    private int mSentCnt;

    // objects
    private SocketConfigure mConf;
    /**
     * Receives forwarded events; init takes it from the configuration and deInit sets it to null.
     */
    private ISocketListener mListener;

    // For thread
    private MulticastSocket mNativeSocket;
    /**
     * Receive handle and its thread; start recreates both and stop sets both to null.
     */
    private RcvHandle mRcvHandle;
    private Thread mRcvTh;
    /**
     * Passes RcvHandle events on to the socket listener together with the configured port. Events
     * are dropped when no listener or configuration is set, for example after deInit.
     */
    private RcvHandle.IRcvHandleListener mRcvListener = new RcvHandle.IRcvHandleListener() {
        @Override
        public void onRcvException(String a_detail) {
            MdwLog.d(LogTag, "onRcvException [" + a_detail + "]");

            // Copying the fields to locals means the null check and the call use the same objects,
            // even if the fields change in between.
            SocketConfigure conf = _getConf();
            ISocketListener listener = getListener();
            if (listener != null && conf != null) {
                // The onRcvException:: prefix lets the listener's single onError tell receive
                // faults apart from send faults.
                listener.onError(conf.getPort(), "onRcvException::" + a_detail);
            }
        }

        @Override
        public void onReceived(IDatagram a_newMsg) {
            SocketConfigure conf = _getConf();
            ISocketListener listener = getListener();
            if (listener != null && conf != null) {
                listener.onReceived(conf.getPort(), a_newMsg);
            }
        }
    };

    private SndHandle mSndHandle;
    private Thread mSndTh;
    /**
     * Does the same forwarding for SndHandle events, with errors prefixed onSndException::.
     */
    private SndHandle.ISndHandleListener mSndListener = new SndHandle.ISndHandleListener() {
        @Override
        public void onSndException(String a_detail) {
            MdwLog.d(LogTag, "onSndException [" + a_detail + "]");

            SocketConfigure conf = _getConf();
            ISocketListener listener = getListener();
            if (listener != null && conf != null) {
                listener.onError(conf.getPort(), "onSndException::" + a_detail);
            }
        }

        @Override
        public void onSent(IDatagram a_newMsg) {
            SocketConfigure conf = _getConf();
            ISocketListener listener = getListener();
            if (listener != null && conf != null) {
                listener.onSent(conf.getPort(), a_newMsg);
            }
        }
    };

    /**
     * Only stores the context and clears all state; no socket exists until init runs.
     */
    public ISocket(Context a_ctx) {
        mContext = a_ctx;
        mConfigured = false;
        mRunning = false;
        mRcvCnt = 0;
        mSentCnt = 0;
        mTsInitiated = 0;
        mTsStarted = 0;
        mTsFinished = 0;

        mConf = null;
        mListener = null;

        mNativeSocket = null;

        mRcvHandle = null;
        mSndHandle = null;
        mRcvTh = null;
        mSndTh = null;
    }

    /**
     * Returns false for a null configuration, and also when the new socket cannot be created; in
     * that second case stop has already closed the earlier socket, so the instance is left with
     * none.
     */
    public boolean init(SocketConfigure a_configure) {
        MdwDebugLog.d(LogTag, "ISocket::init");

        if (a_configure == null) {
            MdwLog.e(LogTag, "[UnknownPort]Null Configure");
            return false;
        }

        // tag prep
        mConf = a_configure;
        // mConf must be assigned before this line and before the socket is created, because
        // _createNativeSocket binds to getPort(), which reads mConf. For example, port 10665 gives
        // the tag [Brd]::ISocket, port 9050 gives [BrdDeprecated]::ISocket, and any other port
        // gives [Dsg]::ISocket.
        LogTag = "[" + ((a_configure.getPort() == DefSocket.Port.BROADCAST) ? "Brd" : (a_configure.getPort() == DefSocket.Port.BROADCAST_DEPRECATED) ? "BrdDeprecated" : "Dsg") + "]::" + ISocket.class.getSimpleName();

        // Ends any threads still using the old socket and closes that socket before a new one
        // takes its place.
        stop(); // need to stop before going to init

        // Initiate socket instance
        boolean isInitSuccess = _initNativeSkt(a_configure);
        if (isInitSuccess == false) {
            MdwLog.e(LogTag, "Failed to init native socket");
            return isInitSuccess;
        }

        if (getNativeSocket() == null) {
            MdwLog.e(LogTag, "Failed to init native socket");
            return isInitSuccess;
        }

        // Running stays false until start has launched the threads.
        setConfigured(true);
        setRunning(false);

        setListener(a_configure.getListener());
        _setTsInitiated(System.currentTimeMillis());

        return isInitSuccess;
    }

    /**
     * Refuses to run when init has not succeeded, when the socket is already running, or when stop
     * has released the socket. Every call builds new handles, so no handle is carried over across
     * a stop.
     */
    public boolean start() {
        MdwDebugLog.d(LogTag, "ISocket::start");

        if (getConfigured() == false) {
            MdwLog.e(LogTag, "Not configured before");
            return false;
        }

        if (getRunning() == true) {
            MdwLog.e(LogTag, "Already on running");
            return false;
        }

        // retrieves socket instance
        MulticastSocket natSkt = getNativeSocket();
        if (natSkt == null) {
            MdwLog.e(LogTag, "Socket is not there");
            return false;
        }

        SocketConfigure conf = _getConf();
        if (conf == null) {
            MdwLog.e(LogTag, "Null configure");
            return false;
        }

        boolean isInitSuccess = true;

        // run receive thread
        RcvHandle rcvHandle = _getRcvHandle();
        // Both handles share the one native socket and the same configuration.
        rcvHandle = new RcvHandle(natSkt, conf, mRcvListener);
        _setRcvHandle(rcvHandle);
        isInitSuccess = _runRcvTh(rcvHandle);

        if (isInitSuccess == false) {
            MdwLog.w(LogTag, "Failed to run rcv thread");
        }

        // run send thread
        SndHandle sndHandle = _getSndHandle();
        sndHandle = new SndHandle(natSkt, conf, mSndListener);
        _setSndHandle(sndHandle);
        // The &= keeps a receive-thread failure in the result, so running is set only when both
        // threads have started.
        isInitSuccess &= _runSndTh(sndHandle);

        if (isInitSuccess == false) {
            MdwLog.w(LogTag, "Failed to run snd thread");
        } else {
            setRunning(true);
            _setTsStarted(System.currentTimeMillis());
        }

        return true;
    }

    /**
     * Each step skips whatever is null, so this can run on an instance that was never started. The
     * threads are stopped before the socket is closed.
     */
    public boolean stop() {
        MdwDebugLog.d(LogTag, "ISocket::stop");

        // stop thread first
        boolean isStopSuccess = _stopRcvTh();
        isStopSuccess &= _stopSndTh();

        // stop socket
        MulticastSocket natSkt = getNativeSocket();
        if (natSkt != null) {
            MdwDebugLog.d(LogTag, "ISocket::stopNative");

            // disconnect matters only for a socket connected to one peer; close makes a receive
            // call blocked on the socket throw a SocketException.
            if (natSkt.isConnected()) {
                natSkt.disconnect();
            }

            if (!natSkt.isClosed()) {
                natSkt.close();
            }
        }

        // Sets the field to null so that start and a later init see no socket; calling close again
        // on a closed socket does nothing.
        _deInitNativeSkt();

        if (isStopSuccess == false) {
            MdwLog.e(LogTag, "Failed to stop socket normally");
        } else {
            // The finish time is recorded only when a running socket stops cleanly; if a join was
            // interrupted, the running flag is left as it was.
            if (getRunning()) {
                _setTsFinished(System.currentTimeMillis());
            }
            setRunning(false);
        }

        return isStopSuccess;
    }

    /**
     * Only clears the listener, so later events are dropped; the socket and threads stay until
     * stop is called.
     */
    public boolean deInit() {
        MdwDebugLog.d(LogTag, "ISocket::deInit");

        setListener(null);

        return true;
    }

    // send wrapper
    public boolean send(IDatagram a_newMsg) {
        // A socket that is configured but stopped passes this check and is then refused by the
        // SndHandle check, since the handle exists only between start and stop.
        if (getConfigured() == false) {
            MdwLog.e(LogTag, "Not configured!!!. init with configure first!!!");

            return false;
        }

        if (a_newMsg == null) {
            MdwLog.e(LogTag, "datagram is NULL");
            return false;
        }

        if (_getSndHandle() == null) {
            MdwLog.e(LogTag, "SndHandle is NULL");
            return false;
        }

        // Delivery is left to the SndHandle started on the send thread; the result is whatever
        // requestSend reports.
        return _getSndHandle().requestSend(a_newMsg);
    }

    //// functions for primitive variables
    public boolean getConfigured() {
        return mConfigured;
    }

    public boolean getRunning() {
        return mRunning;
    }

    /**
     * Returns 0 before init, when no configuration is stored; _createNativeSocket uses this value
     * as the port to bind.
     */
    public int getPort() {
        if (mConf == null) {
            return 0;
        } else {
            return mConf.getPort();
        }
    }

    public int getRcvCnt() {
        return mRcvCnt;
    }

    public int getSentCnt() {
        return mSentCnt;
    }

    public long getTsInitiated() {
        return mTsInitiated;
    }

    public long getTsStarted() {
        return mTsStarted;
    }

    public long getTsFinished() {
        return mTsFinished;
    }

    //// functions for objects
    public ISocketListener getListener() {
        return mListener;
    }

    public void setListener(ISocketListener a_listener) {
        mListener = a_listener;
    }

    protected Context getCtx() {
        return mContext;
    }

    protected MulticastSocket getNativeSocket() {
        return mNativeSocket;
    }

    protected void setNativeSocket(MulticastSocket a_udpSkt) {
        mNativeSocket = a_udpSkt;
    }

    protected void setConfigured(boolean a_configured) {
        mConfigured = a_configured;
    }

    protected void setRunning(boolean a_running) {
        mRunning = a_running;
    }

    protected void setRcvCnt(int a_cnt) {
        mRcvCnt = a_cnt;
    }

    protected void setSentCnt(int a_cnt) {
        mSentCnt = a_cnt;
    }

    private void _setTsInitiated(long a_ts) {
        mTsInitiated = a_ts;
    }

    private void _setTsStarted(long a_ts) {
        mTsStarted = a_ts;
    }

    private void _setTsFinished(long a_ts) {
        mTsFinished = a_ts;
    }

    private SocketConfigure _getConf() {
        return mConf;
    }

    ////
    //// private internal functions
    ////
    private boolean _initNativeSkt(SocketConfigure a_configure) {
        // Closes any existing socket before creating a new one, so at most one socket is held at a
        // time; if creation fails, the field is left null.
        boolean isCreateSucess = false;

        if (a_configure == null) {
            MdwLog.e(LogTag, "[Unknown] Null Configure");
            return isCreateSucess;
        }

        if (getNativeSocket() != null) {
            _deInitNativeSkt();
        }

        MulticastSocket udpSkt = _createNativeSocket(a_configure);
        if (udpSkt == null) {
            MdwLog.e(LogTag, "failed to create / get platform socket");

            return isCreateSucess;
        }

        setNativeSocket(udpSkt);
        isCreateSucess = true;

        return isCreateSucess;
    }

    /**
     * Closes the socket if there is one, then clears the field; always returns true.
     */
    private boolean _deInitNativeSkt() {
        boolean isDeInitSucess = true;

        MulticastSocket udpSkt = getNativeSocket();
        if (udpSkt != null) {
            udpSkt.close();
        }

        setNativeSocket(null);

        return isDeInitSucess;
    }

    /**
     * Returns null on any SocketException, IllegalArgumentException or IOException. A socket made
     * before the failure is closed first; if the constructor itself threw, the variable is still
     * null.
     */
    private MulticastSocket _createNativeSocket(SocketConfigure a_configure) {
        MulticastSocket udpSkt = null;
        if (a_configure == null) {
            MdwLog.e(LogTag, "[Unknown] socket conf is null");
            return udpSkt;
        }

        // The constructor binds to the configured port on all local addresses, and MulticastSocket
        // turns on address reuse, so other sockets can bind the same port.
        try {
            // Open UDP socket
            udpSkt = new MulticastSocket(getPort());

            // UDP socket configures
            udpSkt.setBroadcast(a_configure.getBrdCst());
            // The traffic class combines DSCP and ECN bits as laid out in DefSocket.TrafficClass.
            // setTimeToLive accepts only 0 to 255 and throws IllegalArgumentException for anything
            // else, which is caught below.
            udpSkt.setTrafficClass(a_configure.getTrafficClass());
            udpSkt.setTimeToLive(a_configure.getTtl());
            udpSkt.setReceiveBufferSize(a_configure.getBufSize());

        }
        catch (SocketException socketEx) {
            MdwDebugLog.e(LogTag, "createNativeSocket socket exception : " + socketEx.getMessage());

            if (udpSkt != null) {
                udpSkt.close();
                return null;
            }
        }
        catch (IllegalArgumentException illegalEx) {
            MdwDebugLog.e(LogTag, "createNativeSocket IllegalArgumentException : " + illegalEx.getMessage());

            if (udpSkt != null) {
                udpSkt.close();
                return null;
            }
        }
        catch (IOException ioEx) {
            MdwDebugLog.e(LogTag, "createNativeSocket io exception : " + ioEx.getMessage());

            if (udpSkt != null) {
                udpSkt.close();
                return null;
            }
        }

        return udpSkt;
    }

    /**
     * Reuses a stored thread object if one exists. Thread.start throws IllegalThreadStateException
     * for a thread that has already started; that case is logged and still counted as success,
     * while any other exception returns false.
     */
    private boolean _runRcvTh(RcvHandle a_rcvHandle) {
        boolean isSuccess = false;

        if (a_rcvHandle == null) {
            MdwLog.e(LogTag, "Empth Rcv Thread Handle");

            return isSuccess;
        }

        Thread rcvTh = _getRcvTh();
        if (rcvTh == null) {
            rcvTh = new Thread(a_rcvHandle);
        }

        try {
            // The thread is stored only after start returns normally.
            rcvTh.start(); // Actual thread start occurs here
            _setRcvTh(rcvTh);
        }
        catch (IllegalThreadStateException th) {
            // already started...
            MdwDebugLog.w(LogTag, "Receiving thread is already started!. Check Logic");
        }
        catch (Exception e) {
            MdwLog.w(LogTag, "fail to start thread but ignored");

            return isSuccess;
        }

        isSuccess = true;

        return isSuccess;
    }

    /**
     * Works the same way as _runRcvTh, but for the send handle and thread.
     */
    private boolean _runSndTh(SndHandle a_sndHandle) {
        boolean isSuccess = false;

        if (a_sndHandle == null) {
            MdwLog.e(LogTag, "Empth Snd Thread Handle");

            return isSuccess;
        }

        Thread sndTh = _getSndTh();
        if (sndTh == null) {
            sndTh = new Thread(a_sndHandle);
        }

        try {
            sndTh.start(); // Actual thread start occurs here
            _setSndTh(sndTh);
        }
        catch (IllegalThreadStateException th) {
            // already started...
            MdwDebugLog.w(LogTag, "Sending thread is already started!. Check Logic");
        }
        catch (Exception e) {
            MdwLog.w(LogTag, "fail to start thread but ignored");

            return isSuccess;
        }

        isSuccess = true;

        return isSuccess;
    }

    /**
     * The field is cleared before interrupt, so it ends up null even if join fails. join waits at
     * most 10 ms, so the worker may still be running when this returns.
     */
    private boolean _stopRcvTh() {
        boolean isStopSuccess = true;

        Thread rcvTh = _getRcvTh();

        if (rcvTh != null) {
            _setRcvTh(null);

            try {
                rcvTh.interrupt();
                rcvTh.join(10); // wait briefly for the interrupted thread to end
            }
            catch (InterruptedException e1) {
                // Failure here means only that the calling thread was interrupted during join; a
                // worker still alive after 10 ms does not count as a failure.
                isStopSuccess = false;

                MdwDebugLog.e(LogTag, "Failed to stop socket receiving thread. Critical : " + e1.getMessage());
            }
        }

        // With the handle cleared, there is nothing left to run until start builds a new one.
        if (_getRcvHandle() != null) {
            _setRcvHandle(null);
        }

        return isStopSuccess;
    }

    /**
     * Works the same way as _stopRcvTh; once the send handle is cleared, send fails until the next
     * start.
     */
    private boolean _stopSndTh() {
        boolean isStopSuccess = true;

        Thread sndTh = _getSndTh();

        if (sndTh != null) {
            _setSndTh(null);

            try {
                sndTh.interrupt();
                sndTh.join(10); // wait briefly for the interrupted thread to end
            }
            catch (InterruptedException e) {
                isStopSuccess = false;

                MdwDebugLog.e(LogTag, "Failed to stop socket sending thread. Critical : " + e.getMessage());
            }
        }

        if (_getSndHandle() != null) {
            _setSndHandle(null);
        }

        return isStopSuccess;
    }

    private Thread _getRcvTh() {
        return mRcvTh;
    }

    private Thread _getSndTh() {
        return mSndTh;
    }

    private void _setRcvTh(Thread a_th) {
        mRcvTh = a_th;
    }

    private void _setSndTh(Thread a_th) {
        mSndTh = a_th;
    }

    ////
    //// handles
    ////
    /**
     * Gets the receiver object.
     *
     * @return The receiver object
     */
    private RcvHandle _getRcvHandle() {
        return mRcvHandle;
    }

    /**
     * Gets the sender object
     */
    private SndHandle _getSndHandle() {
        return mSndHandle;
    }

    /**
     * Sets the receiver object.
     *
     * @param a_rcvHandle The receiver object
     */
    private void _setRcvHandle(RcvHandle a_rcvHandle) {
        mRcvHandle = a_rcvHandle;
    }

    /**
     * Sets the sender object
     */
    private void _setSndHandle(SndHandle a_sndHandle) {
        mSndHandle = a_sndHandle;
    }

}
