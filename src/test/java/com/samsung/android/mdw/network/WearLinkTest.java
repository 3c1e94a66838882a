package com.samsung.android.mdw.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.samsung.android.Waits;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.misc.MyCompetitor;
import com.samsung.android.wakeup.verifier.MdwManager;
import com.samsung.android.wakeup.verifier.MdwVerifier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * M5: the Wear OS link on path /mdw. The nearby node hears the alliance notice and this watch's
 * awakens; its awaken message joins a running round and its attach message makes an alliance.
 */
@RunWith(RobolectricTestRunner.class)
public class WearLinkTest {

    static JSONObject wearNotice() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        MessageEvent event = Wearable.pollMessage("phone", 60_000);
        assertEquals("/mdw", event.getPath());
        return new JSONObject(new String(event.getData())).getJSONObject("mdwNotice").getJSONObject("wear");
    }

    static void phoneSends(String wear) {
        assertTrue(Wearable.deliverMessage("phone", "/mdw", ("{\"mdwNotice\":{\"wear\":" + wear + "}}").getBytes()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean verify() {
        MdwVerifier verifier = new MdwVerifier();
        verifier.prepare();
        return verifier.verify();
    }

    @Test
    public void nodeHearsNoticesAndAwakensAndItsMessagesReachTheEngine() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // As ResumeState does when detection resumes
        MdwManager manager = MdwManager.getInstance();
        Wearable.connectNode("phone", true);
        assertFalse(wearNotice().getJSONObject("oneWayWearable").getBoolean("attached"));
        Waits.until(manager::getAvailable);

        // No alliance: this watch wins and tells the node it is awake, at init and at start. A
        // peer watch reports awake during that round, so this device loses it by force.
        assertTrue(verify());
        phoneSends("{\"watch\":{\"deviceId\":\"1234567\",\"attached\":true,\"awaken\":true}}");
        for (int i = 0; i < 2; i++) {
            JSONObject watch = wearNotice().getJSONObject("watch");
            assertTrue(watch.getBoolean("awaken"));
            assertEquals(manager.getMdw().getMyCompetitor().getDeviceShortenId(), watch.getString("deviceId"));
        }
        MyCompetitor mine = manager.getMdw().getMyCompetitor();
        Waits.until(() -> mine.getResult() == DefResult.Type.LostForced && mine.getResultReason().equals("ForcedLost"));

        // The node attaches a hearable: an alliance, whose awaken in the next round the node hears
        phoneSends("{\"oneWayWearable\":{\"attached\":true}}");
        assertEquals("&xxxxAlly@Hearable@@phone:phone",
                manager.getMdw().getAllianceMgr().getAttachedAlliance(DefDevice.Type.Alliance).getDeviceId());
        verify();
        assertTrue(wearNotice().getJSONObject("oneWayWearable").getBoolean("awaken"));
    }
}
