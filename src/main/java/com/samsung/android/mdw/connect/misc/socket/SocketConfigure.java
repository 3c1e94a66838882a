/*
 * Holds per-socket settings shared by the send and receive handles, which read port, buffer size,
 * timeout and broadcast flag once when their loops start.
 */
package com.samsung.android.mdw.connect.misc.socket;

import com.samsung.android.mdw.connect.def.DefSocket;

public class SocketConfigure {
    private boolean mBrdCst;
    private int mBufSize;
    private ISocketListener mListener;
    private int mPort = 0;
    private int mTimeOut = 0;
    private int mTrafficClass = 0;
    private int mTtl = 0;

    /**
     * Defaults are broadcast off, buffer BEST_EFFORT, timeout DEFAULT_TIME_OUT, TTL 2, traffic
     * class 24 and no listener; the zero field initializers are all overwritten here.
     */
    public SocketConfigure(int port) {
        this.mBrdCst = false;
        this.mBufSize = DefSocket.BufferSize.BEST_EFFORT;
        this.mPort = port;
        this.mTimeOut = DefSocket.DEFAULT_TIME_OUT;
        this.mTtl = 2;
        this.mTrafficClass = 24;
        this.mListener = null;
    }

    public boolean getBrdCst() {
        return this.mBrdCst;
    }

    /**
     * The handles use this as the receive buffer length and as an exclusive cap on the encoded
     * send size.
     */
    public int getBufSize() {
        return this.mBufSize;
    }

    public ISocketListener getListener() {
        return this.mListener;
    }

    public int getPort() {
        return this.mPort;
    }

    /**
     * Milliseconds added to each loop's start time to form its deadline. A negative value stops a
     * loop at its first check, and zero lets it run only until the clock passes its start
     * millisecond.
     */
    public int getTimeOut() {
        return this.mTimeOut;
    }

    public int getTrafficClass() {
        return this.mTrafficClass;
    }

    public int getTtl() {
        return this.mTtl;
    }

    public void setBrdCst(boolean brdCst) {
        this.mBrdCst = brdCst;
    }

    public void setBufSize(int bufSize) {
        this.mBufSize = bufSize;
    }

    public void setListener(ISocketListener listener) {
        this.mListener = listener;
    }

    public void setPort(int port) {
        this.mPort = port;
    }

    public void setTimeOut(int timeOut) {
        this.mTimeOut = timeOut;
    }

    public void setTrafficClass(int trafficClass) {
        this.mTrafficClass = trafficClass;
    }

    public void setTtl(int ttl) {
        this.mTtl = ttl;
    }
}
