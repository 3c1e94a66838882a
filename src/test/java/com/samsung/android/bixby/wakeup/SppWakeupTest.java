/*
 * Starts a wake-up command on the SPP channel for a device. It then writes a resource of mSBC
 * frames into the device's RFCOMM socket and checks that the detection's track receives decoded
 * 16-bit PCM matching a 1 kHz sine. Without the AOM_SEAMLESS extra the detection is not seamless.
 */
package com.samsung.android.bixby.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.samsung.android.Waits;
import com.samsung.android.audio.AudioTrack;
import com.samsung.android.bixby.wakeup.clients.ShadowSocketPair;
import com.samsung.android.env.HotWordDetector;
import com.samsung.phoebus.event.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J11 on the SPP channel: the device's mSBC frames over RFCOMM are decoded into the detection's
 * track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSocketPair.class)
public class SppWakeupTest {

    @Test
    public void commandDecodesTheDevicesMsbcFramesIntoTheTrack() throws Exception {
        BluetoothDevice buds = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        List<HotWordDetector> detections = new CopyOnWriteArrayList<>();
        EventDispatcher.getDefault().registerHandler(HotWordDetector.class, detections::add);

        Intent command = new Intent("samsung.intent.action.WAKEUP_COMMAND")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, buds)
                .putExtra("samsung.android.voicewakeup.extra.AOM_CHANNEL", "spp");
        // startCommand dispatches on the test thread, so the detection is already in the list on
        // the next line.
        Robolectric.buildService(ExternalWakeupService.class, command).create().startCommand(0, 1);
        HotWordDetector detection = detections.get(0);
        assertFalse(detection.getExtra().getBoolean("isSeamless"));
        AudioTrack track = detection.getAudioTrack();

        // the device sends 30 frames of a 1 kHz sine (amplitude 8000) over its RFCOMM socket
        byte[] frames;
        try (InputStream in = getClass().getResourceAsStream("sine1k.msbc")) {
            frames = in.readAllBytes();
        }
        // The frames go through the shadow socket's input feeder, which the service's RFCOMM read
        // is expected to receive.
        shadowOf(buds.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder().write(frames);
        // Each mSBC frame decodes to 120 samples of 2 bytes, so 30 frames fill 30 × 240 = 7200
        // bytes.
        Waits.until(() -> track.size() == 30 * 240);

        // Little-endian to match the byte order of the decoded PCM.
        ByteBuffer pcm = ByteBuffer.allocate(30 * 240).order(ByteOrder.LITTLE_ENDIAN);
        track.get().read(pcm);
        // Every 7th sample is compared with the output shifted by 73 samples; a period of 16
        // samples is 1 kHz at 16 kHz. For example, i = 4 expects 8000·sin(π/2) = 8000 at sample
        // 77, within 400. The bound keeps i + 73 below 3600 samples.
        for (int i = 0; i < 30 * 120 - 73; i += 7) {
            assertEquals(8000 * Math.sin(2 * Math.PI * i / 16), pcm.getShort((i + 73) * 2), 400);
        }
    }
}
