/*
 * Starts detection as WakeUpTest does, then dispatches detections under a secure lock and under an
 * off-hook call, and expects each track closed with no pre-wake-up or wake-up start. With the call
 * idle and isSeamless in the extra, the wake-up intent is marked as AOM, and through its binder
 * the wake-word track gets a cue while the BOS track gets none.
 */
package com.samsung.android.bixby.wakeup.clients;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.samsung.android.Waits;
import com.samsung.android.audio.AudioSourceManager;
import com.samsung.android.env.HotWordDetector;
import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.track.IMultiTrackProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.util.List;

/**
 * J8's rules: a secure lock or an off-hook call drops the detection; a seamless one has no BOS
 * track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSocketPair.class)
public class WakeUpRulesTest {

    /**
     * Replaced by every detect call, so writes below go to the latest detection's pipe.
     */
    private Pipe mic;

    /**
     * Wraps a new non-blocking pipe in a track from the audio source handler and dispatches the
     * detection synchronously, so its track state can be checked on return.
     */
    private HotWordDetector detect(Bundle extra) throws Exception {
        mic = Pipe.open();
        mic.source().configureBlocking(false);
        HotWordDetector detection = HotWordDetector.of("Hi Bixby", this)
                .setAudioTrack(AudioSourceManager.getHandler().apply(mic.source())).setExtra(extra);
        EventDispatcher.getDefault().dispatchEvent(HotWordDetector.class, detection);
        return detection;
    }

    @Test
    public void lockedOrInCallDropsAndSeamlessHasNoBosTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The empty loop that follows takes every service start so far off the queue, so later
        // scans see only starts caused by these detections.
        WakeUpTest.startDetection(app);
        while (shadowOf(app).getNextStartedService() != null) ;

        // Secure lock, then an off-hook call: the track is closed and the agent is not told
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(true);
        // The track must already be closed when dispatch returns.
        assertFalse(detect(null).getAudioTrack().isOpen());
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsDeviceLocked(false);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(detect(null).getAudioTrack().isOpen());
        // Drains the rest of the queue; no start may be a pre-wake-up or a wake-up.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(List.of(WakeUpTest.PRE_WAKEUP, WakeUpTest.WAKEUP).contains(i.getAction()));
        }

        // Seamless by the detection's extra: an AOM wake-up whose order has no BOS track
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Bundle extra = new Bundle();
        extra.putBoolean("isSeamless", true);
        detect(extra);
        Intent wakeup = WakeUpTest.started(app, WakeUpTest.WAKEUP);
        assertTrue(wakeup.getBooleanExtra("isAOMWakeup", false));
        Bundle details = wakeup.getBundleExtra("DETAILS_META_DATA");
        assertTrue(details.getBoolean("wakeupword"));
        // Listeners are registered before the audio is written, so the cues cannot be missed.
        IMultiTrackProvider provider = IMultiTrackProvider.Stub.asInterface(details.getBinder("DataStreamBinder"));
        List<String> wuw = WakeUpTest.listen(provider, "WuWTrack");
        List<String> bos = WakeUpTest.listen(provider, "BOSTrack");
        // 41600 zero bytes are enough for the wake-word cue to cover bytes 0 to 41600.
        mic.sink().write(ByteBuffer.allocate(41600));
        Waits.until(() -> wuw.contains("Cue{0, 41600, hibixby}"));
        // Checked after the wake-word cue arrived, so the BOS track has had the same time to
        // report.
        assertEquals(List.of(), bos);
    }
}
