package com.samsung.android.wakeup.verifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.google.android.gms.wearable.Wearable;
import com.samsung.android.Waits;
import com.samsung.android.bixby.wakeup.ExternalWakeupService;
import com.samsung.android.mdw.def.DefBargeIn;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.network.AllianceMgr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * M4: an external device's attach and detach (AOM_STATE_CHANGED -> ExternalDevice.setConnected ->
 * MdwVerifier.notify) update the alliances, and in wearable-launch mode they force the result:
 * with an attached alliance this device loses, with none it wins.
 */
@RunWith(RobolectricTestRunner.class)
public class AllianceTest {

    static void aomState(BluetoothDevice device, boolean joined) {
        Intent intent = new Intent("samsung.intent.action.AOM_STATE_CHANGED")
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra("samsung.android.voicewakeup.extra.AOM_STATE", joined);
        Robolectric.buildService(ExternalWakeupService.class, intent).create().startCommand(0, 1);
    }

    static boolean verify() {
        MdwVerifier verifier = new MdwVerifier();
        verifier.prepare();
        return verifier.verify();
    }

    @Test
    public void attachedHearableForcesLossAndItsDetachForcesWin() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // The watch's phone is near, so the wear link is up and BLE may compete
        Wearable.connectNode("phone", true);
        // As ResumeState does when detection resumes
        MdwManager manager = MdwManager.getInstance();
        Waits.until(manager::getAvailable);
        AllianceMgr alliances = manager.getMdw().getAllianceMgr();

        BluetoothDevice buds = adapter.getRemoteDevice("00:11:22:33:44:55");
        aomState(buds, true);
        assertEquals("&xxxxAlly@Hearable@@00:11:22:33:44:55",
                alliances.getAttachedAlliance(DefDevice.Type.Alliance).getDeviceId());
        assertFalse(verify());
        assertEquals(DefResult.Type.LostForced, manager.getMdw().getMyCompetitor().getResult());

        aomState(buds, false);
        assertNull(alliances.getAttachedAlliance(DefDevice.Type.Alliance));
        assertTrue(verify());
        assertEquals(DefResult.Type.WonForced, manager.getMdw().getMyCompetitor().getResult());

        // An alliance this device adopted as its mother device does not beat it
        aomState(buds, true);
        assertNotEquals(DefResult.Type.LostForced, manager.start(1f, 1f, DefBargeIn.Clear));
    }
}
