/*
 * Value carried in audio device EnvChanged events: a device object, which is null for wired
 * headsets and the initial report, and whether it is connected.
 */
package com.samsung.android.env;

public class AudioDeviceInfo {

    private Object device;
    private boolean isConnected;

    public AudioDeviceInfo(Object device, boolean isConnected) {
        this.device = device;
        this.isConnected = isConnected;
    }

    public boolean isConnected() { return isConnected; }
}
