/*
 * Drives BixbyKeySService with power-key intents and watches two things. One is the agent
 * pre-launch intents it starts. The other is the recording state of every AudioRecord it creates,
 * whose reads always report the full requested size. A press marked KEY_COMBINATION gets no
 * pre-launch, a held press gets one, and its key-up is passed on.
 */
package com.samsung.android.bixby;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.samsung.android.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * J12: a power key press opens the mic early and pre-launches the agent; its key-up closes the
 * mic 2 s later, and a key-up within 300 ms cancels the pre-launch.
 */
@RunWith(RobolectricTestRunner.class)
public class PowerKeyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Uses the down time as the event time too; preWakeups reads it back to tell presses apart.
     */
    private static Intent key(long downTime, int action) {
        return new Intent().putExtra("KEYEVENT", new KeyEvent(downTime, downTime, action, KeyEvent.KEYCODE_POWER, 0));
    }

    /**
     * Down times of the PRE_WAKEUP intents started at the agent's service, in start order, so each
     * pre-launch adds one entry.
     */
    private List<Long> preWakeups() {
        return shadowOf(app).getAllStartedServices().stream()
                .filter(i -> "com.samsung.android.bixby.action.PRE_WAKEUP_LAUNCH_BIXBY".equals(i.getAction())
                        && "com.samsung.android.bixby.BixbyKeyLService".equals(i.getComponent().getClassName()))
                .map(i -> ((KeyEvent) i.getParcelableExtra("KEYEVENT")).getDownTime())
                .collect(Collectors.toList());
    }

    @Test
    public void powerKeyOpensMicAndPreLaunchesAgentUnlessCombinedOrCancelled() {
        Set<AudioRecord> mic = ConcurrentHashMap.newKeySet();
        // Records each AudioRecord the app creates. Its source reports every read as filled with
        // the requested size without writing to the buffer.
        ShadowAudioRecord.setSourceProvider(record -> {
            mic.add(record);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                    return sizeInBytes;
                }
            };
        });
        // Key times start from uptimeMillis. The first press (now - 1) is marked as a key
        // combination and the second (now) is not.
        long now = SystemClock.uptimeMillis();
        ServiceController<BixbyKeySService> service = Robolectric.buildService(BixbyKeySService.class,
                key(now - 1, KeyEvent.ACTION_DOWN).putExtra("KEY_COMBINATION", true)).create().startCommand(0, 1);
        service.withIntent(key(now, KeyEvent.ACTION_DOWN)).startCommand(0, 2);
        Waits.until(() -> !preWakeups().isEmpty() && !mic.isEmpty()
                && mic.iterator().next().getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
        // Only the second press was pre-launched: the combined press added nothing.
        assertEquals(List.of(now), preWakeups());

        // the key-up after the pre-launch goes on to the agent; 2 s later the mic closes
        service.withIntent(key(now, KeyEvent.ACTION_UP)).startCommand(0, 3);
        Waits.until(() -> mic.iterator().next().getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
        // The key-up starts the same pre-launch action with the same down time, so now appears
        // twice.
        assertEquals(List.of(now, now), preWakeups());

        // a press released at once: no pre-launch; its mic opens and closes
        service.withIntent(key(now + 1, KeyEvent.ACTION_DOWN)).startCommand(0, 4);
        // The key-up follows straight after the key-down, well inside the 300 ms window.
        service.withIntent(key(now + 1, KeyEvent.ACTION_UP)).startCommand(0, 5);
        Waits.until(() -> mic.iterator().next().getRecordingState() == AudioRecord.RECORDSTATE_RECORDING);
        Waits.until(() -> mic.iterator().next().getRecordingState() == AudioRecord.RECORDSTATE_STOPPED);
        // Still two entries: the quick release added no pre-launch.
        assertEquals(List.of(now, now), preWakeups());
    }
}
