/*
 * IPacket whose protocol is BtLe after construction and after every reset.
 */
package com.samsung.android.mdw.network.misc;

import com.samsung.android.mdw.def.DefConnect;

public class BlePacket extends IPacket {
    
    private final static String TAG = BlePacket.class.getSimpleName();
    
    public BlePacket() {
        reset();
    }
    
    @Override
    public void reset() {
        super.reset();
        
        setProtocol(DefConnect.Protocol.BtLe);
    }
}
