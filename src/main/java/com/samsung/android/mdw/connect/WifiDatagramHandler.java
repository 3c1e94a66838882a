/*
 * Wi-Fi handler that builds the three sockets IDatagramHandler manages and passes their callbacks
 * upward. init creates a WifiSocket for each slot from a SocketConfigure, using the stored
 * timeouts: two broadcast sockets on the deprecated and the current broadcast ports, and one
 * designated socket without broadcast. start and stop are inherited. As the ISocketListener of
 * every socket, it forwards sent and received datagrams, with the socket id, to the handler's
 * listener; errors and closures are only logged.
 */
package com.samsung.android.mdw.connect;

import android.content.Context;

import com.samsung.android.mdw.connect.def.DefSocket;
import com.samsung.android.mdw.connect.misc.IDatagram;
import com.samsung.android.mdw.connect.misc.socket.ISocketListener;
import com.samsung.android.mdw.connect.misc.socket.SocketConfigure;
import com.samsung.android.mdw.connect.misc.socket.WifiSocket;
import com.samsung.android.mdw.util.log.MdwLog;

public class WifiDatagramHandler extends IDatagramHandler implements ISocketListener {
    private static final String TAG = WifiDatagramHandler.class.getSimpleName();
    /**
     * Both timeouts start at DefSocket.DEFAULT_TIME_OUT and are read only when init builds the
     * sockets, so a later change applies from the next init.
     */
    private int brdcstSktConfTimeout = DefSocket.DEFAULT_TIME_OUT;
    private int designatedSktConfTimeOut = DefSocket.DEFAULT_TIME_OUT;

    public WifiDatagramHandler(Context cxt) {
        super(cxt);
    }

    @Override
    public boolean init(IDatagramHandleListener listener) {
        super.init(listener);
        if(listener ==null) MdwLog.w(TAG, "Warning!!. Null listner");

        {
            // Deprecated broadcast socket; it shares buffer size, timeout and TTL with the next
            // block and differs in port and traffic class.
            SocketConfigure sockConfig = new SocketConfigure(DefSocket.Port.BROADCAST_DEPRECATED);
            sockConfig.setBrdCst(true);
            sockConfig.setBufSize(DefSocket.BufferSize.BROADCAST);
            sockConfig.setTrafficClass(0x18);
            sockConfig.setTimeOut(getBrdcstSktConfTimeoutMs());
            sockConfig.setTtl(2);
            sockConfig.setListener(this);
            WifiSocket brdCstDeprecatedSkt = new WifiSocket(getCxt());
            brdCstDeprecatedSkt.init(sockConfig);
            setBrdCstSktDeprecated(brdCstDeprecatedSkt);
        }

        {
            SocketConfigure sockConfig = new SocketConfigure(DefSocket.Port.BROADCAST);
            sockConfig.setBrdCst(true);
            sockConfig.setBufSize(DefSocket.BufferSize.BROADCAST);
            sockConfig.setTrafficClass(0x98);
            sockConfig.setTimeOut(getBrdcstSktConfTimeoutMs());
            sockConfig.setTtl(2);
            sockConfig.setListener(this);
            WifiSocket brdCstSkt = new WifiSocket(getCxt());
            brdCstSkt.init(sockConfig);
            setBrdCstSkt(brdCstSkt);
        }

        {
            // Designated socket: broadcast is off, and it uses its own buffer size and timeout
            // with the same TTL as the others.
            SocketConfigure sockConfig = new SocketConfigure(DefSocket.Port.DESIGNATED);
            sockConfig.setBrdCst(false);
            sockConfig.setBufSize(DefSocket.BufferSize.DESIGNATED);
            sockConfig.setTrafficClass(0x14);
            sockConfig.setTimeOut(getDesignatedSktConfTimeOutMs());
            sockConfig.setTtl(2);
            sockConfig.setListener(this);
            WifiSocket designatedSkt = new WifiSocket(getCxt());
            designatedSkt.init(sockConfig);
            setDesignatedSkt(designatedSkt);
        }

        // Returns true whatever the sockets' own init results are.
        return true;
    }

    @Override
    public boolean start() {
        return super.start();
    }

    @Override
    public boolean stop() {
        return super.stop();
    }

    /**
     * Logs the error text and returns false; the id is unused.
     */
    @Override
    public boolean onError(int id, String err) {
        MdwLog.e(TAG, err);
        return false;
    }

    /**
     * Returns the listener's answer, or false when there is no listener.
     */
    @Override
    public boolean onSent(int id, IDatagram datagram) {
        boolean bRet = false;

        IDatagramHandleListener listener = getListener();
        if(listener != null) bRet = listener.onDatagramSent(id, datagram);
        return bRet;
    }

    @Override
    public boolean onReceived(int id, IDatagram datagram) {
        boolean bRet = false;

        IDatagramHandleListener listener = getListener();
        if(listener != null) bRet = listener.onDatagramReceived(id, datagram);
        return bRet;
    }

    @Override
    public void onSocketClosed(int socketID) {
        MdwLog.d(TAG, "[" + socketID + "] onSocketClosed");
    }

    public int getBrdcstSktConfTimeoutMs() {
        return brdcstSktConfTimeout;
    }

    public void setBrdcstSktConfTimeoutMs(int brdcstSktConfTimeout) {
        this.brdcstSktConfTimeout = brdcstSktConfTimeout;
    }

    public int getDesignatedSktConfTimeOutMs() {
        return designatedSktConfTimeOut;
    }

    public void setDesignatedSktConfTimeOutMs(int designatedSktConfTimeOut) {
        this.designatedSktConfTimeOut = designatedSktConfTimeOut;
    }

}
