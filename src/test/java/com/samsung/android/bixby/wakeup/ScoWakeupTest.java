/*
 * Checks the SCO path of the external wake-up service. A shadow headset records start and stop
 * voice recognition calls, a source provider feeds every AudioRecord, and the test sends the SCO
 * audio state broadcasts itself. A command without a device dispatches nothing. With the device it
 * dispatches a seamless detection, the agent gets the pre-launch and launch intents, and the track
 * fills once SCO connects for that device at 16000 Hz. The disconnect broadcast closes the track,
 * stops voice recognition and removes the headset proxy's only observer.
 */
package com.samsung.android.bixby.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioRecord;

import com.samsung.android.Waits;
import com.samsung.android.audio.AudioTrack;
import com.samsung.android.bixby.wakeup.clients.ShadowSocketPair;
import com.samsung.android.env.HotWordDetector;
import com.samsung.android.phoebus.util.HeadsetProxy;
import com.samsung.phoebus.event.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothHeadset;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J11 on the SCO channel: a wake-up command from a headset records its voice over SCO until SCO
 * disconnects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScoWakeupTest.Headset.class, ShadowSocketPair.class})
public class ScoWakeupTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The headset: voice recognition starts on a connected device, and the SCO audio states are
     * the broadcasts the test sends (Robolectric's own would race the app's observer).
     */
    @Implements(BluetoothHeadset.class)
    public static class Headset extends ShadowBluetoothHeadset {
        /**
         * Keeps the order of the recognition calls; the list is thread-safe because the service
         * and the test thread both touch it.
         */
        final List<String> calls = new CopyOnWriteArrayList<>();

        /**
         * Succeeds only for devices added through headsetOf, so a start on any other device
         * returns false.
         */
        @Implementation
        protected boolean startVoiceRecognition(BluetoothDevice device) {
            calls.add("start");
            return getConnectedDevices().contains(device);
        }

        @Implementation
        protected boolean stopVoiceRecognition(BluetoothDevice device) {
            calls.add("stop");
            return true;
        }
    }

    // Builds a BluetoothHeadset, marks each given device as connected and installs it as the
    // adapter's HEADSET profile proxy. The cast to Headset holds only because the Config registers
    // Headset as the shadow of BluetoothHeadset.
    public static Headset headsetOf(BluetoothDevice... connected) {
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        for (BluetoothDevice device : connected) {
            ((Headset) Shadow.extract(headset)).addConnectedDevice(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return Shadow.extract(headset);
    }

    // Broadcasts an SCO audio state for one device with a sample-rate extra; the test sends 2 with
    // the connect that it expects to record at 16000 Hz.
    public static void scoState(BluetoothDevice device, int state, int rate) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra("android.bluetooth.hfp.extra.SCO_SAMPLERATE", rate));
    }

    @Test
    public void commandRecordsFromTheHeadsetUntilScoDisconnects() {
        BluetoothDevice buds = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Headset headset = headsetOf(buds);
        Set<AudioRecord> recorders = ConcurrentHashMap.newKeySet();
        // Every AudioRecord the app creates is collected, and each read reports the whole
        // requested size without writing to the buffer, so recording never waits for data.
        ShadowAudioRecord.setSourceProvider(record -> {
            recorders.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                    return sizeInBytes;
                }
            };
        });
        List<HotWordDetector> detections = new CopyOnWriteArrayList<>();
        // The handler is registered before any command, because the detection is read right after
        // startCommand returns.
        EventDispatcher.getDefault().registerHandler(HotWordDetector.class, detections::add);

        // without a device nothing is dispatched
        Intent command = new Intent("samsung.intent.action.WAKEUP_COMMAND")
                .putExtra("samsung.android.voicewakeup.extra.AOM_SEAMLESS", true);
        // The command lacks EXTRA_DEVICE, so no detection may follow.
        Robolectric.buildService(ExternalWakeupService.class, command).create().startCommand(0, 1);
        assertTrue(detections.isEmpty());

        // The same intent object gets the device and is started again with start id 2.
        command.putExtra(BluetoothDevice.EXTRA_DEVICE, buds);
        Robolectric.buildService(ExternalWakeupService.class, command).create().startCommand(0, 2);
        HotWordDetector detection = detections.get(0);
        // The AOM_SEAMLESS extra of the command shows up as isSeamless in the detection's extra.
        assertTrue(detection.getExtra().getBoolean("isSeamless"));
        AudioTrack track = detection.getAudioTrack();
        // the client got it: the agent is pre-launched
        Waits.until(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals("com.samsung.android.bixby.action.PRE_WAKEUP_LAUNCH_BIXBY",
                shadowOf(app).getNextStartedService().getAction());
        // and woken with the default wake text, though no model has been read yet
        Waits.until(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(i ->
                "com.samsung.android.bixby.action.WAKEUP_LAUNCH_BIXBY".equals(i.getAction())
                        && "Hi Bixby".equals(i.getBundleExtra("wakeup_params").getString("wuwtext"))));

        // voice recognition started; the headset connects SCO in wide band (16 kHz) once, after
        // another device's connect and its own connecting, which start nothing
        Waits.until(() -> HeadsetProxy.proxy.countObservers() == 1);
        // Exactly one start so far shows that voice recognition was requested once, before any SCO
        // broadcast.
        assertEquals(List.of("start"), headset.calls);
        // One registered receiver means the app's observer is the only listener for the broadcasts
        // sent below.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)).size());
        // A connect from another device must be ignored by the observer.
        scoState(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB"),
                BluetoothHeadset.STATE_AUDIO_CONNECTED, 1);
        scoState(buds, BluetoothHeadset.STATE_AUDIO_CONNECTING, 1);
        scoState(buds, BluetoothHeadset.STATE_AUDIO_CONNECTED, 2);
        // Growth of the track shows that audio is flowing after the connect of the right device.
        Waits.until(() -> track.size() >= 3200);
        // Only one recorder was created across the three broadcasts, so neither the other device
        // nor the connecting state opened one.
        assertEquals(1, recorders.size());
        assertEquals(16000, recorders.iterator().next().getSampleRate());

        // The disconnect must close the track, call stop as the second recognition call and detach
        // the observer.
        scoState(buds, BluetoothHeadset.STATE_AUDIO_DISCONNECTED, 2);
        Waits.until(() -> !track.isOpen());
        assertEquals("stop", headset.calls.get(1));
        assertEquals(0, HeadsetProxy.proxy.countObservers());
    }
}
