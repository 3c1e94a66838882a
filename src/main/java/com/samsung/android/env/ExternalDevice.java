/*
 * Holds an external device and its connection flag, which stays false until setConnected is
 * called. setConnected stores the flag, passes the device (cast to BluetoothDevice) and the flag
 * to MdwVerifier.notify, and returns this for chaining.
 */
package com.samsung.android.env;

import android.bluetooth.BluetoothDevice;

import com.samsung.android.wakeup.verifier.MdwVerifier;

public class ExternalDevice {
    private final String TAG = "ExternalDevice";
    private Object device;
    private boolean isConnected;

    public ExternalDevice(Object device) {
        this.device = device;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public ExternalDevice setConnected(boolean isConnected) {
        this.isConnected = isConnected;

        MdwVerifier.notify((BluetoothDevice) device, isConnected);
        return this;
    }

    public Object getDevice() {
        return device;
    }

    @Override
    public String toString() {
        // A null device is printed as the text null instead of calling toString on it.
        return "ExternalDevice{Device : " +
                ((device !=null) ? device.toString() : "null") +
                " isConnected " + isConnected;
    }
}
