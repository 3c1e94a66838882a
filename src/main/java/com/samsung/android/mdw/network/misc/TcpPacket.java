/*
 * IPacket whose protocol is IpTcp after construction and after every reset.
 */
package com.samsung.android.mdw.network.misc;

import com.samsung.android.mdw.def.DefConnect;

public class TcpPacket extends IPacket {
    
    private final static String TAG = TcpPacket.class.getSimpleName();
    
    public TcpPacket() {
        reset();
    }
    
    @Override
    public void reset() {
        super.reset();
        
        setProtocol(DefConnect.Protocol.IpTcp);
    }
}
