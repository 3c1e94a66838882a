/*
 * Plays the agent's end of a wake-up. startDetection enables wake-up, boots and waits for the
 * resume log, then a detection over a pipe-backed track is dispatched as the DSP detector does.
 * The test waits for the pre-wake-up and wake-up starts, checks the intent's extras and a held
 * wake lock, registers cue listeners on the binder from the intent, streams 1.4 s of audio and
 * reads it back through the provider's descriptor. It checks the bytes, the wake-word, VAD and BOS
 * cues, and that closing the source releases the wake lock. started and listen are also used by
 * WakeUpRulesTest.
 */
package com.samsung.android.bixby.wakeup.clients;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;

import com.samsung.android.Waits;
import com.samsung.android.audio.AudioSourceManager;
import com.samsung.android.env.HotWordDetector;
import com.samsung.android.wakeup.BootCompletedReceiver;
import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.track.Cue;
import com.samsung.phoebus.track.ICueChangedListener;
import com.samsung.phoebus.track.IMultiTrackProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Pipe;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * J8: a detection, dispatched as the DSP detector does, wakes the agent; the test plays the agent
 * and reads the streamed audio and the tracks' cues through the binder in the wake-up intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSocketPair.class)
public class WakeUpTest {
    static final String PRE_WAKEUP = "com.samsung.android.bixby.action.PRE_WAKEUP_LAUNCH_BIXBY";
    static final String WAKEUP = "com.samsung.android.bixby.action.WAKEUP_LAUNCH_BIXBY";

    /** Wake-up on, booted just now (so MDW is skipped) and detection resumed. */
    static void startDetection(Application app) {
        ContentValues on = new ContentValues();
        on.put("isWakeUpEnabled", true);
        app.getContentResolver().update(
                Uri.parse("content://com.samsung.android.voicewakeup.setting.provider/isWakeUpEnabled"), on, null, null);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Both conditions are needed: the boot time is set and the resume state has logged.
        Waits.until(() -> BootCompletedReceiver.sinceBoot() >= 0
                && !ShadowLog.getLogsForTag("HWResumeState").isEmpty());
    }

    /**
     * Takes started services off the queue until one has the action and drops the others, so a
     * later call cannot find an intent skipped here. The array holds the result because the lambda
     * needs an effectively final variable.
     */
    static Intent started(Application app, String action) {
        Intent[] found = new Intent[1];
        Waits.until(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(app).getNextStartedService()) != null; ) {
                found[0] = action.equals(i.getAction()) ? i : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /**
     * The returned list fills from binder callbacks on other threads, hence the synchronized
     * wrapper.
     */
    static List<String> listen(IMultiTrackProvider provider, String track) throws Exception {
        List<String> cues = Collections.synchronizedList(new ArrayList<>());
        provider.registerListener(track, new ICueChangedListener.Stub() {
            @Override
            public void onReceived(Cue cue) {
                cues.add(cue.toString());
            }
        });
        return cues;
    }

    @Test
    public void detectionWakesAgentWhichReadsAudioAndCues() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startDetection(app);

        Pipe mic = Pipe.open();
        mic.source().configureBlocking(false);
        HotWordDetector detection = HotWordDetector.of("Hi Bixby", this)
                .setAudioTrack(AudioSourceManager.getHandler().apply(mic.source()));
        EventDispatcher.getDefault().dispatchEvent(HotWordDetector.class, detection);

        assertEquals("com.samsung.android.bixby.WinkService",
                started(app, PRE_WAKEUP).getComponent().getClassName());
        Intent wakeup = started(app, WAKEUP);
        assertEquals("com.samsung.android.bixby.agent", wakeup.getComponent().getPackageName());
        assertTrue((wakeup.getFlags() & Intent.FLAG_INCLUDE_STOPPED_PACKAGES) != 0);
        assertFalse(wakeup.getBooleanExtra("isAOMWakeup", true));
        assertEquals("Hi Bixby", wakeup.getBundleExtra("wakeup_params").getString("wuwtext"));
        Bundle details = wakeup.getBundleExtra("DETAILS_META_DATA");
        assertFalse(details.getBoolean("wakeupword", true));
        // The latest wake lock is captured once it is held, so its release can be checked at the
        // end.
        Waits.until(() -> ShadowPowerManager.getLatestWakeLock() != null
                && ShadowPowerManager.getLatestWakeLock().isHeld());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        // The agent's side: listeners first, then the audio
        IMultiTrackProvider provider = IMultiTrackProvider.Stub.asInterface(details.getBinder("DataStreamBinder"));
        List<String> vad = listen(provider, "VADTrack");
        List<String> wuw = listen(provider, "WuWTrack");
        List<String> bos = listen(provider, "BOSTrack");
        List<String> none = listen(provider, "NoTrack");
        // Closing this stream also closes the descriptor from the provider.
        InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(provider.getFd());

        // 0.4 s quiet, 0.4 s loud, 0.6 s quiet: 16 kHz 16-bit mono
        ByteBuffer audio = ByteBuffer.allocate(44800).order(ByteOrder.LITTLE_ENDIAN);
        // 22400 samples are 44800 bytes, or 1.4 s. Samples 6400 to 12799, bytes 12800 to 25599,
        // are a ±8000 square wave with a 16-sample period; the rest is silence.
        for (int i = 0; i < 22400; i++) {
            audio.putShort((short) (i >= 6400 && i < 12800 ? (i % 16 < 8 ? 8000 : -8000) : 0));
        }
        // Flip sets the limit to 44800 so the write sends the whole buffer from position 0.
        audio.flip();
        byte[] sent = audio.array().clone();
        mic.sink().write(audio);

        byte[] got = new byte[sent.length];
        int[] total = {0};
        Waits.until(() -> {
            try {
                // Reads until the buffer is full or a read returns 0 or -1, then lets Waits retry;
                // an exception becomes an AssertionError so the wait fails instead of polling
                // forever.
                for (int n; total[0] < got.length && (n = in.read(got, total[0], got.length - total[0])) > 0; ) {
                    total[0] += n;
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return total[0] == got.length;
        });
        assertArrayEquals(sent, got);
        // BOS: from the tone's start until it has played
        Waits.until(() -> wuw.contains("Cue{0, 41600, hibixby}") && vad.size() == 2
                && bos.stream().anyMatch(cue -> cue.matches("Cue\\{0, \\d+, BOS}")));
        // Speech from 12800 bytes (0.4 s) until the 200 ms hangover after the loud part ends
        assertEquals(List.of("Cue{12800, -1, 1}", "Cue{12800, 32000, 1}"), vad);
        // A listener on an unknown track name gets no cues.
        assertTrue(none.isEmpty());

        // The recording ends: the stream ends, the order closes and the wake lock goes
        mic.source().close();
        // Closing the source ends the stream that the order reads.
        Waits.until(() -> !wakeLock.isHeld());
    }
}
