/*
 * Gets the Bluetooth headset profile proxy asynchronously and tracks SCO audio state for each
 * headset device, passing each change to observers. getProxyFuture creates a future and requests
 * the proxy. The service listener completes that future on connect. On disconnect the listener
 * forces the future into an exceptional state, so the next getProxyFuture call starts a fresh
 * request. Class initialization builds a receiver for headset audio-state broadcasts and registers
 * it on the global context. Each broadcast updates or creates the ScoDevice for its device in a
 * shared map and hands it to observers of the single static instance.
 */
package com.samsung.android.phoebus.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.samsung.phoebus.utils.GlobalConstant;
import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.PhLog;

import java.util.HashMap;
import java.util.Observable;
import java.util.concurrent.CompletableFuture;

public class HeadsetProxy extends Observable {
    private static final String TAG = "HeadsetProxy";
    private static BluetoothHeadset sHeadsetProxy;
    private static CompletableFuture<BluetoothHeadset> proxyWaiter;
    private static final BluetoothProfile.ServiceListener mProxyListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            PhLog.i(TAG, "Proxy Connected with profile:" + proxy + "(" + profile + ")");
            if (profile == BluetoothProfile.HEADSET) {
                sHeadsetProxy = (BluetoothHeadset)proxy;
                proxyWaiter.complete(sHeadsetProxy);
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            PhLog.i(TAG, "Proxy Disconnected:" + profile);
            if (profile == BluetoothProfile.HEADSET) {
                // obtrudeException overrides the result even if the future already completed
                // normally, so isCompletedExceptionally becomes true and getProxyFuture will
                // request a new proxy.
                proxyWaiter.obtrudeException(new RuntimeException("HEADSET proxy disconnected"));
                sHeadsetProxy = null;
            }
        }
    };

    /**
     * Single shared Observable that the receiver notifies; callers add their observers here.
     */
    public static HeadsetProxy proxy = new HeadsetProxy();


    private static void scanProxy() {
        // get profile proxy for bluetooth headset
        PhLog.i(TAG, "get BluetoothHeadset Proxy ");
        BluetoothAdapter.getDefaultAdapter().getProfileProxy(
                GlobalConstant.getGlobalContext(), mProxyListener, BluetoothProfile.HEADSET);
    }

    public static CompletableFuture<BluetoothHeadset> getProxyFuture() {
        // A pending or normally completed future is returned as is, so repeated calls do not issue
        // extra proxy requests.
        if (proxyWaiter == null || proxyWaiter.isCompletedExceptionally()) {
            proxyWaiter = new CompletableFuture<>();
            scanProxy();
        }
        return proxyWaiter;
    }

    private static final HashMap<BluetoothDevice, ScoDevice> mScoMap = new HashMap<>();
    public final static BroadcastReceiver mHeadsetReceiver;
    static {
        mHeadsetReceiver = (new BroadcastReceiver() {
            final String EXTRA_SCO_SAMPLE_RATE = "android.bluetooth.hfp.extra.SCO_SAMPLERATE";
            @Override
            public void onReceive(Context context, Intent intent) {
                LogDog.i(TAG, "onReceive ", intent);
                BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE,
                        BluetoothProfile.STATE_DISCONNECTED);
                int prevState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE,
                        BluetoothProfile.STATE_DISCONNECTED);
                if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
                    // The log text marks 2 as 16k and 1 as 8k; only 2 changes the stored rate, and
                    // no branch lowers it back to 8000 afterwards.
                    int sampleRate = intent.getIntExtra(EXTRA_SCO_SAMPLE_RATE, 1); // default 8k
                    LogDog.i(TAG, " state: ", prevState, " ==> ", state, " 16k(2),8k(1)=", sampleRate);
                    // Keeps one ScoDevice per BluetoothDevice, so observers receive the same
                    // object across broadcasts for that device.
                    ScoDevice currentDevice = mScoMap.computeIfAbsent(btDevice, ScoDevice::new);
                    if (sampleRate == 2) {
                        currentDevice.setSampleRate(16000);
                    }
                    currentDevice.setScoState(state);
                    // notifyObservers does nothing unless the changed flag is set first, and
                    // setChanged is protected, so it can only be called from inside this class.
                    proxy.setChanged();
                    proxy.notifyObservers(currentDevice);
                }
            }
        });
        // Registration runs in the static initializer, so the global context must already be
        // available when this class is first used.
        registerReceiver();
    }

    private static void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
        LogDog.e(TAG + "2", "REGISTER ", GlobalConstant.getGlobalContext().registerReceiver(mHeadsetReceiver, filter));
    }
}
