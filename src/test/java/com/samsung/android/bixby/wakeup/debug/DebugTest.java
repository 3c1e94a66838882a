/*
 * Builds an order whose source is a track over the audio sink, attaches the auto saver and a
 * summary, and feeds 3000 samples through an installed Mic. The test waits for a single file in
 * the external "data" directory that is as long as the heard bytes. Summary log lines must show
 * that the detection was received and monitoring started. Closing the order must log the saver's
 * finish and the summary's stop, and after that the file must equal the heard bytes.
 */
package com.samsung.android.bixby.wakeup.debug;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.samsung.android.Mic;
import com.samsung.android.Waits;
import com.samsung.android.audio.AudioSourceManager;
import com.samsung.android.audio.AudioSources;
import com.samsung.android.audio.AudioTrack;
import com.samsung.android.audio.Order;
import com.samsung.android.env.HotWordDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

/**
 * J14: the auto saver writes an order's source audio to a file until the order closes, and the
 * summary follows the order while it is open.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * True when any message under the tag starts with the given prefix.
     */
    private static boolean logged(String tag, String msg) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(msg));
    }

    @Test
    public void autoSaverSavesSourceAudioAndSummaryFollowsOrderUntilClosed() throws Exception {
        Mic mic = Mic.install();
        AudioTrack track = AudioSourceManager.getHandler().apply(AudioSources.getSink());
        Order order = new Order.Builder().setSrc(track).build();
        DebugSummary summary = new DebugSummary();
        summary.detection(HotWordDetector.of("Hi Bixby", this).setAudioTrack(track));
        new DebugAutoSaver().accept(order);
        summary.order(order);
        // i × 37 wraps when cast to short, giving a varying pattern: i = 900 gives 33300, stored
        // as -32236.
        short[] samples = new short[3000];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) (i * 37);
        }
        // The bytes the mic delivered are what the saved file is compared with.
        byte[] heard = mic.hear(samples);

        File dir = app.getExternalFilesDir("data");
        // Exactly one file must exist, and its length must equal the heard bytes.
        Waits.until(() -> dir.listFiles().length == 1 && dir.listFiles()[0].length() == heard.length);
        File saved = dir.listFiles()[0];
        assertTrue(saved.getName().startsWith("AutoSaver@"));
        assertTrue(logged("DebugSummary", "recv detector "));
        assertTrue(logged("DebugSummary", "start monitoring "));

        order.close();
        Waits.until(() -> logged("DebugAutoSaver", "finish") && logged("DebugSummary", "stop monitoring "));
        // Compared only after the order is closed and the saver has logged its finish, so the file
        // is complete.
        assertArrayEquals(heard, Files.readAllBytes(saved.toPath()));
    }
}
