package com.samsung.android.mdw;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.samsung.android.Waits;
import com.samsung.android.audio.AudioTrack;
import com.samsung.android.env.HotWordDetector;
import com.samsung.phoebus.event.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.channels.Channels;

/**
 * M1: a detection (boot time unknown, so not within 2 minutes of boot) is verified by the watch's
 * wake-up round on Wi-Fi. The forced loss to an attached hearable is AllianceTest's.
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
    public void watchWinsAlone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiPeer.wifiOnLoopback(app);
        try (WifiPeer peer = new WifiPeer()) {
            HotWordDetector won = detect();
            assertTrue(won.isVerified());
            assertTrue(won.getAudioTrack().isOpen());
            // the round ran on Wi-Fi: the watch told the others it won
            Waits.until(() -> !peer.heardFromOthers(4096).isEmpty());
        }
    }
}
