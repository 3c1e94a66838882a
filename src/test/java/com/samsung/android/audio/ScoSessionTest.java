package com.samsung.android.audio;

import static com.samsung.android.bixby.wakeup.ScoWakeupTest.headsetOf;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.samsung.android.Waits;
import com.samsung.android.bixby.wakeup.ScoWakeupTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * ScoSession: a voice-recognition start that fails, on a device the headset has not connected,
 * hands the error to the session's handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScoWakeupTest.Headset.class)
public class ScoSessionTest {

    @Test
    public void sessionOnDeviceNotConnectedFails() {
        BluetoothDevice buds = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        headsetOf(buds);
        List<String> applied = new CopyOnWriteArrayList<>();

        ScoSession.whenConnected(other, (sco, err) -> applied.add(err.getMessage()));
        Waits.until(() -> applied.size() == 1);
        assertEquals(other + "device not available", applied.get(0));
    }
}
