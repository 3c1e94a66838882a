/*
 * Base message holding an id, a payload, a target address that starts empty and a broadcast flag
 * that starts true.
 */
package com.samsung.android.mdw.network.message;

public class IMessage {
    
    private static final String TAG = IMessage.class.getSimpleName();
    
    String mId;
    Object mMessage;
    String mTargetAddress;
    boolean mBroadcast = true;
    
    public IMessage(Object message) {
        // The default id is the current time in milliseconds as a decimal string, which getIdToNum
        // parses back for ordering and age checks.
        mId = Long.toString(System.currentTimeMillis());
        mTargetAddress = "";
        mMessage = message;
    }
    
    public IMessage(String id, Object message) {
        mId = id;
        mTargetAddress = "";
        mMessage = message;
    }

    public boolean getBroadcast() {
        return mBroadcast;
    }
    
    public void setBroadcast(boolean set) {
        mBroadcast = set;
    }
    
    public String getId() {
        return mId;
    }
    
    public void setTargetAddress(String address) {
        mTargetAddress = address;
    }
    
    public String getTargetAddress() {
        return mTargetAddress;
    }
    
    public long getIdToNum() {
        // Throws NumberFormatException for ids that are not decimal longs.
        return Long.parseLong(mId);
    }
    
    public Object getMessage() {
        return mMessage;
    }
    
}
