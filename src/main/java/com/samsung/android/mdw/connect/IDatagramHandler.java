/*
 * Owns three datagram sockets (a deprecated broadcast one, a broadcast one and a designated one)
 * and drives their lifecycle together. Subclasses fill the slots through the protected setters, as
 * WifiDatagramHandler does in its init. start opens every socket that is present, brdCst sends a
 * datagram on both broadcast sockets, and send uses only the designated one. stop stops, deInits
 * and clears every slot, so the sockets must be rebuilt by init before the next start. Subclasses
 * read back the listener stored by init through getListener.
 */
package com.samsung.android.mdw.connect;

import android.content.Context;

import com.samsung.android.mdw.connect.misc.IDatagram;
import com.samsung.android.mdw.connect.misc.socket.ISocket;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

public class IDatagramHandler {
    private static final String TAG = IDatagramHandler.class.getSimpleName();

    private Context mContext = null;

    /**
     * Socket slots stay null until a subclass sets them; init, start and stop skip a null slot,
     * while brdCst and send fail on one.
     */
    ISocket mSktBrdCstDreprecated = null;
    ISocket mSktBrdCst = null;
    ISocket mSktDesignated = null;

    private IDatagramHandleListener mListener = null;

    public IDatagramHandler (Context cxt){
        mContext = cxt;
        mSktBrdCstDreprecated = null;
        mSktBrdCst = null;
        mSktDesignated = null;
        mListener = null;
    }

    /**
     * Stores the listener, null included, and starts whichever sockets are already set; when there
     * is no designated socket it returns false.
     */
    public boolean init(IDatagramHandleListener listener){
        boolean bRet = false;

        if(listener ==null) MdwLog.w(TAG, "Warning!!. Null listner");
        mListener = listener;

        // only the designated socket's start result is returned
        ISocket toBeStarted = getBrdCstSktDeprecated();
        if(toBeStarted != null)
        {
            boolean bStarted = toBeStarted.start();
            MdwDebugLog.d(TAG, "brdCstDeprecatedSkt started with init [" + bStarted + "]");
        }

        toBeStarted = getBrdCstSkt();
        if(toBeStarted != null)
        {
            boolean bStarted = toBeStarted.start();
            MdwDebugLog.d(TAG, "brdCstSkt started with init [" + bStarted + "]");
        }

        toBeStarted = getDesignatedSkt();
        if(toBeStarted != null)
        {
            bRet = toBeStarted.start();
            MdwDebugLog.d(TAG, "designatedSkt started with init [" + bRet + "]");
        }
        return bRet;
    }

    /**
     * Each non-null socket's result overwrites bRet, so the return is that of the last socket
     * started: if broadcast fails and designated succeeds, it returns true. With no sockets it
     * returns false.
     */
    public boolean start(){
        boolean bRet = false;
        ISocket toBeStarted = getBrdCstSktDeprecated();
        if(toBeStarted != null) bRet = toBeStarted.start();
        MdwDebugLog.d(TAG, "brdCstDeprecatedSkt started [" + bRet + "]");

        toBeStarted = getBrdCstSkt();
        if(toBeStarted != null) bRet = toBeStarted.start();
        MdwDebugLog.d(TAG, "brdCstSkt started [" + bRet + "]");

        toBeStarted = getDesignatedSkt();
        if(toBeStarted != null) bRet = toBeStarted.start();
        MdwDebugLog.d(TAG, "designatedSkt started [" + bRet + "]");

        return bRet;
    }

    /**
     * Each present socket is stopped and then deInit'd, and every slot is cleared even if it was
     * already null; as in start, the return is the last non-null socket's stop result, or false
     * when there are none.
     */
    public boolean stop(){
        boolean bRet = false;
        ISocket toBeStopped = getBrdCstSktDeprecated();
        if(toBeStopped != null)
        {
            bRet = toBeStopped.stop();
            toBeStopped.deInit();
        }
        setBrdCstSktDeprecated(null);
        MdwDebugLog.d(TAG, "brdCstSktDeprecated stopped [" + bRet + "]");

        toBeStopped = getBrdCstSkt();
        if(toBeStopped != null)
        {
            bRet = toBeStopped.stop();
            toBeStopped.deInit();
        }
        setBrdCstSkt(null);
        MdwDebugLog.d(TAG, "brdCstSkt stopped [" + bRet + "]");

        toBeStopped = getDesignatedSkt();
        if(toBeStopped != null)
        {
            bRet = toBeStopped.stop();
            toBeStopped.deInit();
        }
        setDesignatedSkt(null);
        MdwDebugLog.d(TAG, "designatedSkt stopped [" + bRet + "]");

        return bRet;
    }

    /**
     * Only drops the listener and leaves the sockets as they are, so call stop first to release
     * them; it always returns false.
     */
    public boolean deInit(){
        mListener = null;
        return false;
    }

    /**
     * Sends on the deprecated broadcast socket and ignores that result, then sends on the
     * broadcast socket and returns its result; a missing deprecated socket returns false before
     * the second socket is tried.
     */
    public boolean brdCst(IDatagram datagram){
        if(datagram == null)
        {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        ISocket skt = getBrdCstSktDeprecated();
        if(skt == null)
        {
            MdwLog.e(TAG, "brdCstSktDeprecated is NULL");
            return false;
        }
        skt.send(datagram);

        skt = getBrdCstSkt();
        if(skt == null)
        {
            MdwLog.e(TAG, "brdCstSkt is NULL");
            return false;
        }
        return skt.send(datagram);
    }

    /**
     * Unicast path: only the designated socket is used.
     */
    public boolean send(IDatagram datagram){
        if(datagram == null)
        {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }

        ISocket skt = getDesignatedSkt();
        if(skt == null)
        {
            MdwLog.e(TAG, "designatedSkt is NULL");
            return false;
        }

        return skt.send(datagram);
    }

    protected ISocket getBrdCstSktDeprecated(){ return mSktBrdCstDreprecated;}
    protected ISocket getBrdCstSkt(){ return mSktBrdCst; }
    protected ISocket getDesignatedSkt(){ return mSktDesignated;}

    protected void setBrdCstSktDeprecated(ISocket skt){ mSktBrdCstDreprecated = skt; }
    protected void setBrdCstSkt(ISocket skt){ mSktBrdCst = skt; }
    protected void setDesignatedSkt(ISocket skt) { mSktDesignated = skt; }

    protected IDatagramHandleListener getListener(){ return mListener;}

    protected Context getCxt(){ return mContext; }


}
