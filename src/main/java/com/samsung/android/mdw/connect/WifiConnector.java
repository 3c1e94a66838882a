/*
 * Wi-Fi connector that resolves a target address, owns a WifiDatagramHandler and relays its socket
 * events to a WifiConnectorListener. init resolves the endpoint IP, falling back to the address
 * EnvWifi reports, stores it with the deprecated broadcast port and builds the handler's sockets.
 * start then opens those sockets, and brdCst or send push WLDatagrams out. Sent and received
 * datagrams travel from a socket to WifiDatagramHandler, then to onDatagramSent or
 * onDatagramReceived here, and then to the listener. deInit stops the handler and drops it, so a
 * later init builds a fresh one.
 */
package com.samsung.android.mdw.connect;

import android.content.Context;

import com.samsung.android.mdw.connect.def.DefSecureType;
import com.samsung.android.mdw.connect.def.DefSocket;
import com.samsung.android.mdw.connect.misc.EndPoint;
import com.samsung.android.mdw.connect.misc.IDatagram;
import com.samsung.android.mdw.connect.misc.WLDatagram;
import com.samsung.android.mdw.util.env.EnvWifi;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WifiConnector extends IConnector implements IDatagramHandleListener {
    private static final String TAG = WifiConnector.class.getSimpleName();

    /**
     * Created lazily by getEndPoint, so reading it through that getter never yields null.
     */
    private EndPoint mEndPoint = null;
    /**
     * Created lazily by _getDatagramHandler and set to null by deInit.
     */
    private WifiDatagramHandler mDatagramHandler = null;
    /**
     * Target of forwarded datagram events; it is null after clearListener or deInit, and the
     * callbacks then return false.
     */
    private WifiConnectorListener mListener = null;

    public WifiConnector(Context ctx){
        super(TAG, ctx);
    }

    /**
     * Runs the base init first, which always succeeds in IConnector, and then _init. ep must be
     * non-null with a non-null IP, because _init reads ep.getIp().
     */
    public boolean init(EndPoint ep, WifiConnectorListener cl){
        boolean bSuperInit = super.init();
        if(!bSuperInit)
        {
            MdwLog.e(TAG, "failed to super init");
            return bSuperInit;
        }

        return _init(ep, cl);
    }

    /**
     * Without a prior init, the lazily created handler has no sockets, so this returns false.
     */
    public boolean start(){
        boolean bRet =_getDatagramHandler().start();
        if(!bRet) MdwLog.e(TAG, "failed to start");
        return bRet;
    }

    /**
     * Returns true when no handler exists, and does not create one.
     */
    public boolean stop(){
        boolean bRet = true;
        if(mDatagramHandler != null) bRet = _getDatagramHandler().stop();

        if(!bRet) MdwLog.e(TAG, "failed to stop");

        return bRet;
    }

    public void clearListener(){
        MdwDebugLog.d(TAG, "listener will be gone");
        mListener = null;
    }

    /**
     * Drops the handler after stopping it, so the next init and start cycle works on a new handler
     * with new sockets.
     */
    public boolean deInit(){
        super.deInit();
        MdwDebugLog.d(TAG, "deInit");
        stop();
        mDatagramHandler = null;
        mListener = null;
        return true;
    }

    /**
     * Accepts only datagrams flagged as broadcast, and overwrites their target IP and port with
     * the current endpoint's; after init these are the resolved address and
     * DefSocket.Port.BROADCAST_DEPRECATED.
     */
    public boolean brdCst(WLDatagram datagram){
        boolean bRet = false;

        if(datagram == null)
        {
            MdwLog.e(TAG, "Null datagram");
            return bRet;
        }

        if(!datagram.getBrdCst())
        {
            MdwLog.e(TAG, "Not brdcst datagram");
            return bRet;
        }

        datagram.setTargetIp(getEndPoint().getIp());
        datagram.setTargetPort(getEndPoint().getPort());

        bRet = _getDatagramHandler().brdCst(datagram);

        return bRet;
    }

    /**
     * Unlike brdCst, this leaves the datagram's target as the caller set it and sends it on the
     * designated socket.
     */
    public boolean send(WLDatagram datagram){
        boolean bRet = false;

        if(datagram == null)
        {
            MdwLog.e(TAG, "Null datagram");
            return bRet;
        }

        bRet = _getDatagramHandler().send(datagram);

        return bRet;
    }

    public boolean setEnvironment(String ip, int port, DefSecureType type){
        if(ip.length() == 0)
        {
            MdwLog.e(TAG, "empty! ip is mandatory");
            return false;
        }

        String cleanIp = ip.replace("/","");

        EndPoint newEndPoint = new EndPoint(cleanIp, port);
        newEndPoint.setSecureType(type);
        setEndPoint(newEndPoint);

        return true;
    }

    /**
     * A null endpoint is rejected and the current one is kept.
     */
    public void setEndPoint(EndPoint ep){
        if(ep == null)
        {
            MdwLog.e(TAG, "EndPoint cannot be nullable in Connector");
            return;
        }

        if(mEndPoint != null) {
            MdwDebugLog.d(TAG, "endpoint is replacing from [" + getEndPoint().getIp() + "] to [" + ep.getIp() + "]");
        }
        mEndPoint = ep;
    }

    public EndPoint getEndPoint(){
        if(mEndPoint == null)
        {
            mEndPoint = new EndPoint();
        }
        return mEndPoint;
    }

    /**
     * Resets the current endpoint in place instead of replacing it.
     */
    public void resetEndPoint(){
        EndPoint ep = getEndPoint();
        ep.reset();
    }

    /**
     * The timeouts are read when the handler's init builds its SocketConfigure objects, so set
     * them before init; calling either setter creates the handler if it is absent.
     */
    public void setBrdcstSktConfTimeoutMs(int ms){
        _getDatagramHandler().setBrdcstSktConfTimeoutMs(ms);
    }

    public void setDesignatedSktConfTimeOutMs(int ms){
        _getDatagramHandler().setDesignatedSktConfTimeOutMs(ms);
    }


    /**
     * The socket id is dropped, so only the datagram reaches the listener.
     */
    @Override
    public boolean onDatagramSent(int id, IDatagram datagram) {
        boolean bRet = false;
        WifiConnectorListener l = _getListener();
        if(l != null) bRet = l.onSent(datagram);
        return bRet;
    }

    @Override
    public boolean onDatagramReceived(int id, IDatagram datagram) {
        boolean bRet = false;
        WifiConnectorListener l = _getListener();
        if(l != null) bRet = l.onReceived(datagram);
        return bRet;
    }

    /**
     * Only ep's IP is used; the stored endpoint gets port BROADCAST_DEPRECATED and no security
     * instead of ep's port.
     */
    private boolean _init(EndPoint ep, WifiConnectorListener listener){
        boolean bRet = false;

        resetEndPoint();
        mListener = listener;

        InetAddress ia = null;
        // An empty IP skips resolution, and a failed lookup is only logged and leaves ia null,
        // which leads to the fallback.
        if(ep.getIp().length() > 0)
        {
            try {
                ia = InetAddress.getByName(ep.getIp());
            } catch (UnknownHostException e) {
                MdwLog.e(TAG, "_init::UnknownHostException : " + e.getMessage());
            } catch (SecurityException e) {
                MdwLog.e(TAG, "_init::SecurityException : " + e.getMessage());
            }
        }

        // fall back to the address of the connected access point
        if(ia == null)
        {
            EnvWifi wifi = new EnvWifi(getCtx());
            wifi.init();
            ia = wifi.getApInetAddress();
            MdwDebugLog.i(TAG, "Using What I found");
        }
        else
        {
            MdwDebugLog.i(TAG, "Using user's");
        }

        if(ia == null)
        {
            MdwLog.e(TAG, "Unable to find ap address!");
            return false;
        }

        // &= always evaluates the handler init, even when setEnvironment fails.
        // WifiDatagramHandler.init returns true, so the result depends on whether the host address
        // is non-empty.
        bRet = setEnvironment(ia.getHostAddress(), DefSocket.Port.BROADCAST_DEPRECATED, DefSecureType.None);

        bRet &= _getDatagramHandler().init(this);
        if(!bRet) MdwLog.e(TAG, "Failed to _init");

        return bRet;
    }

    private boolean _start(){
        boolean bRet = _getDatagramHandler().start();
        if(!bRet) MdwLog.e(TAG, "Failed to _start");
        return bRet;
    }

    /**
     * getter
     */

    private WifiConnectorListener _getListener() {return mListener;}

    /**
     * A handler made here has empty socket slots until its init runs.
     */
    private WifiDatagramHandler _getDatagramHandler(){
        if(mDatagramHandler == null)
        {
            mDatagramHandler = new WifiDatagramHandler(getCtx());
        }
        return mDatagramHandler;
    }



}
