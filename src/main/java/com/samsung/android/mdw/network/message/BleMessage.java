/*
 * Wraps an outgoing BLE payload with a message type, a handler version and a device type. Each
 * constructor stores the type and default version, then calls init, which derives the device type
 * from the payload; the form taking a target also addresses the message to one peer. BleMsgQueue
 * orders pending messages by this device type.
 */
package com.samsung.android.mdw.network.message;

import com.samsung.android.mdw.compete.tool.json.JsonParser;
import com.samsung.android.mdw.def.DefBle;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefMessage;

public class BleMessage extends IMessage {
    
    private static final String TAG = BleMessage.class.getSimpleName();
    
    DefDevice.Type mDeviceType = DefDevice.Type.Mobile;
    int mMessageType;
    int mMessageHandlerVersion;     // Msg version

    public BleMessage(Object message, int type) {
        super(message);

        mMessageType = type;
        mMessageHandlerVersion = DefBle.Gatt.Msg.HandlerVersion;
        // init must run after mMessageType is set, because parseDeviceType reads it to decide
        // whether to parse the payload.
        init();
    }

    public BleMessage(String id, Object message, int type) {
        super(id, message);
        
        mMessageType = type;
        mMessageHandlerVersion = DefBle.Gatt.Msg.HandlerVersion;
        init();
    }
    
    public BleMessage(String id, Object message, int type, String targetAddress) {
        super(id, message);

        mMessageType = type;
        mMessageHandlerVersion = DefBle.Gatt.Msg.HandlerVersion;
        init();
        
        // An empty address leaves the message broadcast with no target; a null address throws
        // NullPointerException here.
        if (targetAddress.length() > 0) {
            setTargetAddress(targetAddress);
            setBroadcast(false);
        }
    }    
    

	private boolean init() {
		Object message = getMessage();
		
		mDeviceType = parseDeviceType(message);
		
		return true;
	}
	
	private DefDevice.Type parseDeviceType(Object message) {
		
		// Only CHARACTERISTIC messages are parsed, and their payload must be a String or the cast
		// throws ClassCastException; every other type gets Mobile.
		if (mMessageType == DefMessage.Type.CHARACTERISTIC) {
		    JsonParser jParser = new JsonParser();
		    
			return jParser.parseDeviceTypeAlliance((String)message);
		}

		return DefDevice.Type.Mobile;  // Default
	}
	
	public DefDevice.Type getDeviceType() {
		return mDeviceType;
	}
	
	public void setDeviceType(DefDevice.Type type) {
		mDeviceType = type;
	}
	
	public int getMessageType(){
	    return mMessageType;
	}

    public void setMessageHandlerVersion(int ver){
        mMessageHandlerVersion = ver;
    }

    /**
     * Get the message version.
     *
     * @return the version value
     */
    public int getMessageHandlerVersion() {
        return mMessageHandlerVersion;
    }
	
}
