package com.samsung.android.wakeup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.samsung.android.Waits;
import com.samsung.android.bixby.wakeup.clients.HotWordClientBixby;
import com.samsung.android.env.HotWordDetector;
import com.samsung.android.hardware.soundtrigger.SemSoundTrigger;
import com.samsung.android.voicewakeup.setting.SettingConstants;
import com.samsung.phoebus.event.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * J7 from the app's start: wake-up on and display on start the DSP model; the keyphrase opens the
 * recording and the detection is dispatched with a track of its audio.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyphraseDetectionTest {

    @Test
    public void keyphraseDispatchesDetectionWithTrackOfTheRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] recording = new byte[3200];
        for (int i = 0; i < recording.length; i++) {
            recording[i] = (byte) (i * 7);
        }
        // The microphone speaks once the detection is out, so the track, which starts where the
        // buffer stands when it is made, holds the whole recording.
        ByteBuffer mic = ByteBuffer.wrap(recording);
        List<HotWordDetector> detections = new CopyOnWriteArrayList<>();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public synchronized int readInDirectBuffer(ByteBuffer dst, int size, boolean blocking) {
                int n = detections.isEmpty() ? 0 : Math.min(Math.min(size, dst.remaining()), mic.remaining());
                dst.put(recording, mic.position(), n);
                mic.position(mic.position() + n);
                return n;
            }
        });
        List<ReadableByteChannel> readers = new ArrayList<>();
        EventDispatcher.getDefault().registerHandler(HotWordDetector.class, d -> {
            assertTrue(d.getAudioTrack().isOpen());
            readers.add(d.getAudioTrack().get());
            detections.add(d);
        });

        ContentValues values = new ContentValues();
        values.put("isWakeUpEnabled", true);
        app.getContentResolver().update(
                Uri.parse("content://" + SettingConstants.AUTHORITY + "/isWakeUpEnabled"), values, null, null);
        // The DSP hears the keyphrase once the display-on ResumeState has started the model.
        int[] reported = {0};
        Waits.until(() -> (reported[0] += SemSoundTrigger.hearKeyphrase("Hi Bixby")) > 0);
        assertEquals(1, detections.size());
        assertEquals("Hi Bixby", detections.get(0).getHotWord());
        assertTrue(detections.get(0).getId() instanceof DspDetector);

        ByteBuffer heard = ByteBuffer.allocate(recording.length);
        Waits.until(() -> {
            try {
                readers.get(0).read(heard);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return !heard.hasRemaining();
        });
        assertArrayEquals(recording, heard.array());
        // recognition is paused after the detection, and HotWordClientBixby has taken it
        assertEquals(0, SemSoundTrigger.hearKeyphrase("Hi Bixby"));
        Waits.until(() -> shadowOf(app).getAllStartedServices().stream()
                .anyMatch(i -> HotWordClientBixby.ACTION_LAUNCH_WITH_PRE_WAKEUP.equals(i.getAction())));
    }
}
