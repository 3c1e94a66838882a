/*
 * Dispatches a detection for a phrase that no client claims, over a track on a pipe, and checks
 * that the dispatch closes the track at once and the pipe's source soon after.
 */
package com.samsung.android.bixby.wakeup.clients;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.Waits;
import com.samsung.android.audio.AudioTrack;
import com.samsung.android.env.HotWordDetector;
import com.samsung.phoebus.event.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.channels.Pipe;

/**
 * A detection dispatched from the app's start that no client's hot word matches.
 */
@RunWith(RobolectricTestRunner.class)
public class HotWordClientsTest {

    @Test
    public void detectionNoClientClaimsIsDropped() throws Exception {
        Pipe mic = Pipe.open();
        // Non-blocking, so reads on the empty pipe return at once instead of holding the reader.
        mic.source().configureBlocking(false);
        AudioTrack track = AudioTrack.of(mic.source());
        assertTrue(track.isOpen());

        EventDispatcher.getDefault().dispatchEvent(HotWordDetector.class,
                HotWordDetector.of("Hi Galaxy", this).setAudioTrack(track));
        // Checked right after dispatch, so the track must be closed within the dispatch call
        // itself; the source closes later, hence the wait below.
        assertFalse(track.isOpen());
        // the recording behind the track is closed too
        Waits.until(() -> !mic.source().isOpen());
    }
}
