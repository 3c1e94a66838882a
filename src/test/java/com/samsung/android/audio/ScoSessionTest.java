package com.samsung.android.audio;

import static com.samsung.android.bixby.wakeup.ScoWakeupTest.headsetOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;

import com.samsung.android.Waits;
import com.samsung.android.bixby.wakeup.ScoWakeupTest;
import com.samsung.android.phoebus.util.HeadsetProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * ScoSession: a voice-recognition start that fails, on a device the headset has not connected,
 * hands the error to the session's handler; a headset service that goes away is asked for again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScoWakeupTest.Headset.class)
public class ScoSessionTest {

    @Test
    public void sessionOnDeviceNotConnectedFails() throws Exception {
        BluetoothDevice buds = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        headsetOf(buds);
        List<String> applied = new CopyOnWriteArrayList<>();

        ScoSession.whenConnected(other, (sco, err) -> applied.add(err.getMessage()));
        Waits.until(() -> applied.size() == 1);
        assertEquals(other + "device not available", applied.get(0));

        // The headset service going away drops its proxy, so the next session asks for a new one
        BluetoothHeadset gone = HeadsetProxy.getProxyFuture().get(60, TimeUnit.SECONDS);
        BluetoothAdapter.getDefaultAdapter().closeProfileProxy(BluetoothProfile.HEADSET, gone);
        headsetOf(buds, other);
        assertNotSame(gone, HeadsetProxy.getProxyFuture().get(60, TimeUnit.SECONDS));
    }
}
