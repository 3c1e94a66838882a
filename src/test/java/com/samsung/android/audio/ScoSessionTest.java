package com.samsung.android.audio;

import static com.samsung.android.bixby.wakeup.ScoWakeupTest.headsetOf;
import static com.samsung.android.bixby.wakeup.ScoWakeupTest.scoState;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;

import com.samsung.android.Waits;
import com.samsung.android.bixby.wakeup.ScoWakeupTest;
import com.samsung.android.phoebus.util.HeadsetProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ScoSession: a failed voice-recognition start, a connect of its own device at that device's rate,
 * and the disconnect that hands back what the connect made and ends the observing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScoWakeupTest.Headset.class)
public class ScoSessionTest {

    @Test
    public void sessionFailsConnectsAndDisconnects() throws Exception {
        BluetoothDevice buds = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        headsetOf(buds);
        List<String> applied = new CopyOnWriteArrayList<>();

        ScoSession.whenConnected(other, (sco, err) -> applied.add(err.getMessage()));
        Waits.until(() -> applied.size() == 1);
        assertEquals(other + "device not available", applied.get(0));

        ScoSession<String> session = ScoSession.whenConnected(buds, (sco, err) -> "rate " + sco.getMaxSampleRate());
        CompletableFuture<String> disconnected = session.whenDisconnected((made, err) -> made);
        Waits.until(() -> HeadsetProxy.proxy.countObservers() == 1);
        scoState(other, BluetoothHeadset.STATE_AUDIO_CONNECTED, 2);
        scoState(buds, BluetoothHeadset.STATE_AUDIO_CONNECTING, 1);
        scoState(buds, BluetoothHeadset.STATE_AUDIO_CONNECTED, 1);
        scoState(buds, BluetoothHeadset.STATE_AUDIO_DISCONNECTED, 1);
        Waits.until(disconnected::isDone);
        assertEquals("rate 8000", disconnected.get());
        assertEquals(0, HeadsetProxy.proxy.countObservers());
    }
}
