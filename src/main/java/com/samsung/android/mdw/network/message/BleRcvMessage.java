/*
 * Received BLE message carrying an int message type alongside the id and payload held by IMessage;
 * the nested Type enum maps Unknown, WhoAmI and Competitor to 0, 1 and 2.
 */
package com.samsung.android.mdw.network.message;

public class BleRcvMessage extends IMessage {
    
    public enum Type {
        Unknown(0), 
        WhoAmI(1),    
        Competitor(2);

        private final int mInt;
        
        Type(int value) {
            mInt = value;
        }
        
        public int getInt() {
            return mInt;
        }
    }
    
    private int mType;

    public BleRcvMessage(Object message, int messageType) {
        super(message);

        mType = messageType;
    }
    
    public BleRcvMessage(String id, Object message, int messageType) {
        super(id, message);

        mType = messageType;
    }
    
    public int getType() {
        return mType;
    }
}
