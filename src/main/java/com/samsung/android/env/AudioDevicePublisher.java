/*
 * Turns audio output device changes into EnvChanged events on the default EventDispatcher. The
 * constructor registers a receiver for Bluetooth A2DP connection state changes and wired headset
 * plugs, then publishes the current A2DP state once. Each broadcast becomes an AudioDeviceInfo
 * that holds the Bluetooth device, or null for a headset, together with a connected flag. close
 * unregisters the receiver from the context stored at construction.
 */
package com.samsung.android.env;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.utils.LogDog;

class AudioDevicePublisher implements AutoCloseable {
    private static final String TAG = "OutputDevicePublisher";
    private Context mContext;
    private final AudioDeviceStateReceiver mAudioDeviceReceiver;

    public AudioDevicePublisher(Context context) {
        mContext = context;
        mAudioDeviceReceiver = new AudioDeviceStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(mAudioDeviceReceiver, filter);
        // The first event reports isBluetoothA2dpOn with a null device, so listeners get a
        // starting value without waiting for a broadcast.
        publish(null, context.getSystemService(AudioManager.class).isBluetoothA2dpOn());
    }

    class AudioDeviceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                // A missing state extra defaults to disconnected. States other than connected or
                // disconnected, such as connecting, fall through the switch and publish nothing.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                LogDog.d(TAG, "BluetoothA2dp connection state changed :" + state, "device", device.toString());
                switch (state) {
                    case BluetoothProfile.STATE_CONNECTED:
                        publish(device, true);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        publish(device, false);
                        break;
                }
            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                // For the headset extra, 1 means plugged in. Any other value, including the
                // default 0 when the extra is absent, publishes disconnected.
                int state = intent.getIntExtra("state", 0);
                LogDog.d(TAG, "HEADSET connection state changed : " + state);
                if (state == 1) {
                    publish(null, true);
                } else {
                    publish(null, false);
                }
            }
        }
    }

    private void publish(Object device, boolean isConnected) {
        // The event is keyed by AudioDeviceInfo.class, so listeners read the value through
        // EnvChanged.get(AudioDeviceInfo.class).
        EventDispatcher.getDefault().dispatchEvent(EnvChanged.class, new EnvChanged(AudioDeviceInfo.class, new AudioDeviceInfo(device, isConnected)));
    }

    @Override
    public void close() throws Exception {
        mContext.unregisterReceiver(mAudioDeviceReceiver);
    }
}
