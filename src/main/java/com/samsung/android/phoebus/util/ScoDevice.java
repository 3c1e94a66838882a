/*
 * Holds the SCO audio state and the highest reported sample rate for one Bluetooth device;
 * same-package code updates it and observers read it. Equality and hashing follow the wrapped
 * device, so an instance also compares equal to its own BluetoothDevice.
 */
package com.samsung.android.phoebus.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;

public class ScoDevice {

    ScoDevice(BluetoothDevice device) {
        this.mDevice = device;
    }

    public int getScoState() { return mState; }

    public int getMaxSampleRate() { return mMaxSampleRate; }

    void setScoState(int scoState) { this.mState = scoState; }

    void setSampleRate(int rate) { this.mMaxSampleRate = rate; }

    private int mState;
    /**
     * Starts at 8000 and becomes 16000 only when a broadcast reports 16 kHz.
     */
    private int mMaxSampleRate = 8000;
    private final BluetoothDevice mDevice;

    @Override
    public int hashCode() {
        return mDevice.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) return true;
        if(other instanceof BluetoothDevice) {
            return mDevice.equals(other);
        }
        if(other instanceof ScoDevice) {
            return mDevice.equals(((ScoDevice)other).mDevice);
        }
        return false;
    }

    public boolean isScoConnected() {
        return mState == BluetoothHeadset.STATE_AUDIO_CONNECTED;
    }

    /**
     * Intermediate states such as connecting make both this and isScoConnected return false.
     */
    public boolean isScoDisconnected() {
        return mState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED;
    }
}
