package com.samsung.android.mdw.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.samsung.android.Waits;
import com.samsung.android.env.ExternalDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.misc.MyCompetitor;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.wakeup.verifier.MdwManager;
import com.samsung.android.wakeup.verifier.MdwVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * M6: the accessory link. Bluetooth turning on brings the SasProvider agent, which finds the
 * connected peer and tells it the alliance state; the peer's query is answered, alliance changes
 * reach it, and its "SNR:" awaken joins a running round.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessoryLinkTest {
    static final String DETACHED = "{\"mdwNotice\":{\"sas\":{\"oneWayWearable\":{\"attached\":false}}}}";
    static final String ATTACHED = "{\"mdwNotice\":{\"sas\":{\"oneWayWearable\":{\"attached\":true}}}}";

    /** The next message the app sent to the peer, waited for while the main looper runs. */
    static String received(SAPeerAgent peer) {
        byte[][] message = new byte[1][];
        Waits.until(() -> message[0] != null || (message[0] = take(peer)) != null);
        return new String(message[0]);
    }

    static byte[] take(SAPeerAgent peer) {
        try {
            return peer.takeMessage(0);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void peerIsFoundAnsweredToldAndItsAwakenReachesTheRound() {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        SAPeerAgent gear = new SAPeerAgent("gear-1", "MdwConsumer", "1.0", new SAPeerAccessory("Gear", 2, "Vendor"));
        gear.connect();
        // As ResumeState does when detection resumes
        MdwManager manager = MdwManager.getInstance();
        assertFalse(manager.getAvailable());

        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(DETACHED, received(gear));
        Waits.until(manager::getAvailable);

        assertTrue(gear.sendToAgents("{\"mdwQuery\":\"attachedDevices\"}".getBytes()));
        assertEquals(DETACHED, received(gear));

        // The gear says it is awake while this device's round runs: this device loses by force
        MdwVerifier verifier = new MdwVerifier();
        verifier.prepare();
        assertTrue(verifier.verify());
        assertTrue(gear.sendToAgents("{SNR:1000.0}".getBytes()));
        MyCompetitor mine = manager.getMdw().getMyCompetitor();
        Waits.until(() -> mine.getResult() == DefResult.Type.LostForced && mine.getResultReason().equals("ForcedLost"));

        new ExternalDevice(adapter.getRemoteDevice("00:11:22:33:44:55")).setConnected(true);
        assertEquals(ATTACHED, received(gear));
    }
}
