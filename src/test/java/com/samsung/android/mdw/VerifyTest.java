package com.samsung.android.mdw;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.samsung.android.Waits;
import com.samsung.android.audio.AudioTrack;
import com.samsung.android.env.HotWordDetector;
import com.samsung.android.wakeup.verifier.MdwManager;
import com.samsung.android.wakeup.verifier.MdwVerifier;
import com.samsung.phoebus.event.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.channels.Channels;

/**
 * M1: a detection (boot time unknown, so not within 2 minutes of boot) is verified by the watch's
 * wake-up round on Wi-Fi; with a hearable attached the watch loses by force and the detection is
 * dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class VerifyTest {

    static HotWordDetector detect() {
        HotWordDetector detector = HotWordDetector.of("Hi Bixby", "dsp")
                .setAudioTrack(AudioTrack.of(Channels.newChannel(new ByteArrayInputStream(new byte[320]))));
        EventDispatcher.getDefault().dispatchEvent(HotWordDetector.class, detector);
        Waits.until(() -> !detector.isVerifying());
        return detector;
    }

    @Test
    public void watchWinsAloneAndLosesToAttachedHearable() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiPeer.wifiOnLoopback(app);
        try (WifiPeer peer = new WifiPeer()) {
            HotWordDetector won = detect();
            assertTrue(won.isVerified());
            assertTrue(won.getAudioTrack().isOpen());
            // the round ran on Wi-Fi: the watch told the others it won
            Waits.until(() -> !peer.heardFromOthers(4096).isEmpty());

            // notify does nothing while the manager is unavailable
            Waits.until(() -> MdwManager.getInstance().getAvailable());
            MdwVerifier.notify(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"), true);
            HotWordDetector lost = detect();
            assertFalse(lost.isVerified());
            assertFalse(lost.getAudioTrack().isOpen());
        }
    }
}
