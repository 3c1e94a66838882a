/*
 * Drives the external wake-up service with attach and detach broadcasts under Robolectric and
 * checks that its state machine goes from ResumeState to PauseState and back. The current state is
 * read from the last message logged under the "StateMachine" tag. Wake-up is first enabled through
 * the settings provider, and the test waits for an environment event carrying a Display before it
 * checks the starting state. HotWordDetector and EnvChanged events recorded around the attach and
 * detach are then checked for order and content, and the "MdwVerifier" log must show both
 * notifications.
 */
package com.samsung.android.bixby.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.Display;

import com.samsung.android.Waits;
import com.samsung.android.env.EnvChanged;
import com.samsung.android.env.ExternalDevice;
import com.samsung.android.env.HotWordDetector;
import com.samsung.android.hardware.soundtrigger.SemSoundTrigger;
import com.samsung.phoebus.event.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * J10: an external device attaching pauses keyphrase detection until it detaches.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalJoinTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends one AOM state change, with the attached flag and the device, to a newly built
     * ExternalWakeupService, and runs create and startCommand synchronously on the calling thread.
     */
    private void aom(BluetoothDevice device, boolean attached) {
        Intent intent = new Intent("samsung.intent.action.AOM_STATE_CHANGED")
                .putExtra("samsung.android.voicewakeup.extra.AOM_STATE", attached)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        Robolectric.buildService(ExternalWakeupService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Takes the text after the last dot of the latest StateMachine message, up to the next '@', so
     * "x.y.PauseState@1a2b" gives "PauseState"; it throws if the tag has no logs or no '@' follows
     * that dot.
     */
    private static String state() {
        List<ShadowLog.LogItem> moves = ShadowLog.getLogsForTag("StateMachine");
        String last = moves.get(moves.size() - 1).msg;
        return last.substring(last.lastIndexOf('.') + 1, last.indexOf('@', last.lastIndexOf('.')));
    }

    @Test
    public void attachPausesDetectionAndDetachResumesIt() {
        // A copy-on-write list lets the test stream over the events while the dispatcher's
        // handlers append to them.
        List<Object> events = new CopyOnWriteArrayList<>();
        ContentValues on = new ContentValues();
        on.put("isWakeUpEnabled", true);
        // Enabling wake-up through the settings provider must happen before ResumeState can be
        // expected.
        app.getContentResolver().update(
                Uri.parse("content://com.samsung.android.voicewakeup.setting.provider/isWakeUpEnabled"), on, null, null);
        // the state machine handles each change before this later handler sees it
        EventDispatcher.getDefault().registerHandler(EnvChanged.class, events::add);
        EventDispatcher.getDefault().registerHandler(HotWordDetector.class, events::add);
        // The environment must have been reported once, with a Display entry, before the starting
        // state is asserted.
        Waits.until(() -> events.stream().anyMatch(e -> e instanceof EnvChanged && ((EnvChanged) e).get(Display.class) != null));
        assertEquals("ResumeState", state());
        // Drops the start-up events so that only events from the attach onward stay, apart from
        // late environment changes, which the filter below removes.
        events.clear();

        // This device object is later compared by identity with the attach detector's id.
        BluetoothDevice buds = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        aom(buds, true);
        // the DSP stops listening while the device is attached, and starts again after
        assertEquals("PauseState", state());
        // The keyphrase is fed while paused, and 0 is the result required before the detach.
        assertEquals(0, SemSoundTrigger.hearKeyphrase("Hi Bixby"));
        aom(buds, false);
        assertEquals("ResumeState", state());

        // other changes of the environment may still come in from the start
        List<Object> device = events.stream().filter(e -> e instanceof HotWordDetector
                || ((EnvChanged) e).get(ExternalDevice.class) != null).collect(Collectors.toList());
        // The filter keeps detectors and only those EnvChanged events that carry an
        // ExternalDevice; the cast is sound because only these two event types are registered. The
        // expected order is attach detector, connected change, detach detector, disconnected
        // change.
        HotWordDetector attach = (HotWordDetector) device.get(0);
        HotWordDetector detach = (HotWordDetector) device.get(2);
        assertTrue(attach.isExternal() && attach.isActive() && !detach.isActive());
        assertSame(buds, attach.getId());
        assertTrue(((EnvChanged) device.get(1)).get(ExternalDevice.class).isConnected());
        assertTrue(!((EnvChanged) device.get(3)).get(ExternalDevice.class).isConnected());
        // Both notifications must appear, matched by message prefix, somewhere in the verifier's
        // log.
        assertTrue(ShadowLog.getLogsForTag("MdwVerifier").stream().anyMatch(l -> l.msg.startsWith("notifytrue")));
        assertTrue(ShadowLog.getLogsForTag("MdwVerifier").stream().anyMatch(l -> l.msg.startsWith("notifyfalse")));
    }
}
