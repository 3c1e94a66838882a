package com.samsung.android.audio;

import static org.junit.Assert.assertEquals;

import com.samsung.android.Mic;
import com.samsung.android.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * J15: the WebRTC VAD CC track over a microphone track marks where speech starts and where it
 * stops (after the detector's 200 ms hangover), as byte offsets in the track.
 */
@RunWith(RobolectricTestRunner.class)
public class WebRTCVADSwitcherTest {

    @Test
    public void togglesWhereSpeechStartsAndStops() {
        Mic mic = Mic.install();
        AudioTrack track = AudioSourceManager.getHandler().apply(AudioSources.getSink());
        // 20 frames (20 ms, 640 bytes each) of quiet, 20 of speech, 30 of quiet
        short[] samples = new short[70 * 320];
        for (int i = 20 * 320; i < 40 * 320; i++) {
            samples[i] = (short) (i % 2 == 0 ? 3000 : -3000);
        }
        int bytes = mic.hear(samples).length;
        // the switcher reads what the track holds when it starts, so the audio is in first
        Waits.until(() -> track.size() == bytes);

        ToggleCCTrack.Switcher vad = WebRTCVADSwitcher.of(track);
        CCTrack cc = ToggleCCTrack.of(vad);
        Waits.until(() -> !vad.isOpen());
        List<String> cues = new ArrayList<>();
        cc.setCueChangeListener(cue -> cues.add(cue.toString()));

        assertEquals(bytes, vad.limit());
        // speech from frame 20; the hangover holds it to frame 50
        assertEquals(Arrays.asList("Cue{12800, 32000, STATE_SPEECH}"), cues);
    }
}
