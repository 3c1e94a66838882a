/*
 * Turns two broadcast intents about an external Bluetooth wake-up device into events on the
 * default EventDispatcher. A state-change intent becomes a HotWordDetector for that device, HIGH
 * priority when the join extra is true and DETACHED otherwise. That detector is followed by an
 * EnvChanged marking the device connected or disconnected. A wake-up command becomes a
 * HIGH-priority detector carrying an SPP or SCO audio track and an isSeamless flag. Other actions
 * fall through the switch and are ignored.
 */
package com.samsung.android.bixby.wakeup;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;

import com.samsung.android.audio.AudioTrack;
import com.samsung.android.audio.ScoAudioSource;
import com.samsung.android.env.EnvChanged;
import com.samsung.android.env.ExternalDevice;
import com.samsung.android.env.HotWordDetector;
import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.utils.LogDog;

import java.util.function.Consumer;

class AtticIntentHandler {

    /**
     * The intent must carry an action, because a switch on a null String throws
     * NullPointerException.
     */
    @Deprecated
    public static Consumer<Intent> handler = intent -> {
        switch (intent.getAction()) {
            case AtticIntentHandler.EXTERNAL_WAKEUP_JOIN:
                handleExternalDeviceJoin(intent);
                break;
            case AtticIntentHandler.EXTERNAL_WAKEUP_DETECTED:
                handleWakeUpEvent(intent);
                break;
        }
    };

    private static final String TAG = "AtticIntentHandler";
    private static final String EXTERNAL_WAKEUP_JOIN = "samsung.intent.action.AOM_STATE_CHANGED";
    private static final String EXTERNAL_WAKEUP_DETECTED = "samsung.intent.action.WAKEUP_COMMAND";
    private static final String EXTRA_EXTERNAL_WAKEUP_JOIN = "samsung.android.voicewakeup.extra.AOM_STATE";
    private static final String EXTRA_AOM_SEAMLESS = "samsung.android.voicewakeup.extra.AOM_SEAMLESS";
    private static final String EXTRA_AOM_CHANNEL = "samsung.android.voicewakeup.extra.AOM_CHANNEL";
    private static final String EXTRA_CHANNEL_SCO = "sco";
    private static final String EXTRA_CHANNEL_SPP = "spp";

    private static void handleExternalDeviceJoin(Intent intent) {

        BluetoothDevice bluetoothDevice;

        // The device may be null here; it is passed on unchecked in both branches.
        bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A missing join extra counts as a detach.
        if (intent.getBooleanExtra(EXTRA_EXTERNAL_WAKEUP_JOIN, false)) {

            HotWordDetector hotWordDetector = HotWordDetector.ofExternal("Hi Bixby", HotWordDetector.PRIORITY.HIGH, bluetoothDevice);
            EventDispatcher.getDefault().dispatchEvent(HotWordDetector.class, hotWordDetector);
            EventDispatcher.getDefault().dispatchEvent(EnvChanged.class, new EnvChanged(ExternalDevice.class,
                    new ExternalDevice(bluetoothDevice).setConnected(true)));

            LogDog.i(TAG, "Dispatch attach event");
        } else {
            HotWordDetector hotWordDetector = HotWordDetector.ofExternal("Hi Bixby", HotWordDetector.PRIORITY.DETACHED, bluetoothDevice);
            EventDispatcher.getDefault().dispatchEvent(HotWordDetector.class, hotWordDetector);
            EventDispatcher.getDefault().dispatchEvent(EnvChanged.class, new EnvChanged(ExternalDevice.class,
                    new ExternalDevice(bluetoothDevice).setConnected(false)));

            LogDog.i(TAG, "Dispatch detach event");
        }
    }

    private static void handleWakeUpEvent(Intent intent) {

        BluetoothDevice bluetoothDevice;
        Bundle bundle = intent.getExtras();
        // Defaults used when an extra is absent: not seamless, SCO channel.
        boolean extraSeamless = false;
        String extraChannel = EXTRA_CHANNEL_SCO;

        bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (bundle != null) {

            // Because containsKey runs first, the getter defaults apply only to a present key
            // whose value is null or of another type. Such a key gives seamless true and channel
            // SPP, unlike the absent-key defaults of false and SCO.
            if (bundle.containsKey(EXTRA_AOM_SEAMLESS)) {
                extraSeamless = bundle.getBoolean(EXTRA_AOM_SEAMLESS, true);
            }
            if (bundle.containsKey(EXTRA_AOM_CHANNEL)) {
                extraChannel = bundle.getString(EXTRA_AOM_CHANNEL, EXTRA_CHANNEL_SPP);
            }
        }

        // A wake-up command without a device dispatches nothing.
        if (bluetoothDevice != null) {

            HotWordDetector hotWordDetector = HotWordDetector.ofExternal("Hi Bixby", HotWordDetector.PRIORITY.HIGH, bluetoothDevice);
            // Any channel other than exactly "spp", unknown strings included, gets an SCO source.
            if (EXTRA_CHANNEL_SPP.equals(extraChannel)) {
                hotWordDetector.setAudioTrack(AudioTrack.of(SBCAudioSourceEvent.fromSpp(bluetoothDevice)));
            } else {
                hotWordDetector.setAudioTrack(AudioTrack.of(ScoAudioSource.of(bluetoothDevice)));
            }

            // Only the seamless flag reaches consumers, in a fresh bundle; no other incoming
            // extras are copied.
            Bundle passBundle = new Bundle();
            passBundle.putBoolean("isSeamless", extraSeamless);
            hotWordDetector.setExtra(passBundle);
            EventDispatcher.getDefault().dispatchEvent(HotWordDetector.class, hotWordDetector);

            LogDog.i(TAG, "Dispatch trigger event");
        }
    }
}
