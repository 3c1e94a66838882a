/*
 * Carries one message with its uid, source and destination addresses, a protocol, and creation,
 * receive and send timestamps. reset clears everything except the creation time, which is set once
 * in the constructor; subclasses override reset to reapply their own protocol.
 */
package com.samsung.android.mdw.network.misc;

import com.samsung.android.mdw.def.DefConnect;

public class IPacket {
    
    private final static String TAG = IPacket.class.getSimpleName();
    
    private long mTsCreated;
    private long mTsReceived;
    private long mTsSent;
    private String mMsg;
    private String mMsgUid;
    private String mDestinationAddress;
    private String mSourceAddress;
    private int mQos;
    private DefConnect.Protocol mProtocol;

    /**
     * reset runs first and sets the protocol to Unknown, so the given protocol is assigned
     * afterwards to survive it.
     */
    public IPacket(DefConnect.Protocol protocol) {
        mTsCreated = System.currentTimeMillis();
        
        reset();
        
        mProtocol = protocol;
    }
    
    /**
     * Used by subclasses: reset here dispatches to the subclass override, which sets that
     * subclass's protocol.
     */
    protected IPacket() {
        mTsCreated = System.currentTimeMillis();
        
        reset();
    }
    
    /**
     * Timestamps become 0 and strings become empty rather than null.
     */
    public void reset() {
        setTsReceived(0L);
        setTsSent(0L);
        setSourceAddress("");
        setDestinationAddress("");
        setMsg("");
        setMsgUid("");
        setProtocol(DefConnect.Protocol.Unknown);
    }
    
    public long getTsCreated() {
        return mTsCreated;
    }
    
    public long getTsReceived() {
        return mTsReceived;
    }
    
    public long getTsSent() {
        return mTsSent;
    }
    
    public String getMsg() {
        return mMsg;
    }
    
    public String getMsgUid() {
        return mMsgUid;
    }
    
    public String getDestinationAddress() {
        return mDestinationAddress;
    }
    
    public String getSourceAddress() {
        return mSourceAddress;
    }
    
    public DefConnect.Protocol getProtocol() {
        return mProtocol;
    }

    public void setTsReceived(long tsReceived) {
        mTsReceived = tsReceived;
    }
    
    public void setTsSent(long tsSent) {
        mTsSent = tsSent;
    }
    
    public void setDestinationAddress(String address) {
        mDestinationAddress = address;
    }
    
    public void setSourceAddress(String address) {
        mSourceAddress = address;
    }
    
    public void setMsg(String msg) {
        mMsg = msg;
    }
    
    public void setMsgUid(String msgUid) {
        mMsgUid = msgUid;
    }
    
    /**
     * Protected, so outside the package and its subclasses the protocol can only be chosen at
     * construction.
     */
    protected void setProtocol(DefConnect.Protocol protocol) {
        mProtocol = protocol;
    }
}
