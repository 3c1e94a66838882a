/*
 * Feeds wear and accessory messages straight into WearMgr and SasMgr through a hand-built
 * IContextModule that supplies only the application context and a real AllianceMgr. The module
 * records each ThanosCompetitor notification together with the name of the manager that sent it,
 * so each test reads back what the managers reported. A new WearMgr is built for every message, so
 * state carries from one message to the next only through that one AllianceMgr.
 */
package com.samsung.android.mdw.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.wearable.MessageEvent;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.android.mdw.mgr.DebugMgr;
import com.samsung.android.mdw.misc.Alliance;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.ThanosCompetitor;
import com.samsung.android.mdw.network.base.IContextModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The link messages M5 and M6 rest on, as WearMgr and SasMgr read them: a Wear awaken's time, a
 * message with both parts, and an accessory "SNR:" awaken while an alliance is attached.
 */
@RunWith(RobolectricTestRunner.class)
public class LinkMessagesTest {
    /**
     * Filled together by notify, so the same index in both lists belongs to one notification.
     */
    private final List<String> mNotified = new ArrayList<>();
    private final List<ThanosCompetitor> mThanos = new ArrayList<>();

    /** The managers' parent, with only the alliances and what they notify. */
    private final IContextModule mModule = new IContextModule() {
        // Built with the module itself as its parent; it is the only real manager, so the alliance
        // changes these messages cause are kept here.
        private final AllianceMgr mAlliances = new AllianceMgr(this);

        public Context getContext() { return RuntimeEnvironment.getApplication(); }
        // Every other manager is null, so only code paths that need nothing beyond the context and
        // the alliances can run.
        public DebugMgr getDebugMgr() { return null; }
        public WifiMgr getWifiMgr() { return null; }
        public BluetoothMgr getBluetoothMgr() { return null; }
        public BleMgr getBleMgr() { return null; }
        public AllianceMgr getAllianceMgr() { return mAlliances; }
        public WearMgr getWearMgr() { return null; }
        public PeerMgr getPeerMgr() { return null; }
        public void query(String address, String name) { }
        public void notify(Competitor comp, String by) { }
        public void notify(String ip, String port) { }
        // Only this overload records anything; Competitor and address notifications are dropped.
        public void notify(ThanosCompetitor comp, String by) {
            mThanos.add(comp);
            mNotified.add(by);
        }
    };

    private void wearSends(String wear) {
        // Wraps the wear part as the value of mdwNotice.wear, so a oneWayWearable object arrives
        // nested two levels down, in an event from node phone on path /mdw.
        byte[] data = ("{\"mdwNotice\":{\"wear\":" + wear + "}}").getBytes();
        new WearMgr(mModule).onMessageReceived(new MessageEvent() {
            public String getSourceNodeId() { return "phone"; }
            public String getPath() { return "/mdw"; }
            public byte[] getData() { return data; }
        });
    }

    private Alliance attached() {
        return mModule.getAllianceMgr().getAttachedAlliance(DefDevice.Type.Alliance);
    }

    @Test
    public void wearAwakenBecomesWinningWearableWithItsAwakenTime() {
        // Attached and awake together give one notification and, as the last assertion shows, no
        // attached alliance; the awaken time comes through unchanged as a long.
        wearSends("{\"oneWayWearable\":{\"attached\":true,\"awaken\":true,\"tsDspAwaken\":1600000000000}}");
        assertEquals(List.of("WearMgr"), mNotified);
        ThanosCompetitor thanos = mThanos.get(0);
        assertEquals("Wearable (phone)", thanos.getDisplayName());
        assertEquals(DefDevice.Type.Wearable, thanos.getDeviceType());
        assertEquals(DefResult.Type.WonForced, thanos.getResult());
        assertTrue(thanos.asThanos(DefThanos.Mode.WearableAwaken));
        assertEquals(1600000000000L, thanos.getTsDspAwaken());
        assertNull(attached());
    }

    @Test
    public void wearMessageWithBothPartsIsOneWayAndOneWithoutAttachedAwakensNothing() {
        // The oneWayWearable part attaches an alliance named after the source node, and the watch
        // part's awaken adds no notification, as the empty list at the end confirms.
        wearSends("{\"oneWayWearable\":{\"attached\":true},\"watch\":{\"attached\":true,\"awaken\":true}}");
        assertEquals("&xxxxAlly@Hearable@@phone:phone", attached().getDeviceId());
        // Without attached the alliance is removed, and awaken alone reports nothing.
        wearSends("{\"oneWayWearable\":{\"awaken\":true}}");
        assertNull(attached());
        assertTrue(mThanos.isEmpty());
    }

    @Test
    public void accessorySnrBecomesWinningWearableNamedByAlliance() {
        SasMgr sas = new SasMgr(mModule);
        // An attached hearable alliance is in place before the SNR message arrives, which is the
        // case this test covers.
        mModule.getAllianceMgr().insert(new Alliance.Builder("buds").setAttached(true).setDeviceType(DefDevice.Type.AllianceHearable).build());
        sas.onReceive("uid", "gear", "{ SNR:'10000' }");
        // An empty notice after the awaken adds no second notification.
        sas.onReceive("uid", "gear", "{\"mdwNotice\":{}}");

        assertEquals(List.of("SasMgr"), mNotified);
        ThanosCompetitor thanos = mThanos.get(0);
        assertEquals("%xxxxWear@Watc@gear@raeg", thanos.getDeviceId());
        assertEquals("Wearable (gear)", thanos.getDisplayName());
        assertEquals(DefResult.Type.WonForced, thanos.getResult());
        assertTrue(thanos.asThanos(DefThanos.Mode.WearableAwaken));
        // The message carries no awaken time, so only a positive value is checked.
        assertTrue(thanos.getTsDspAwaken() > 0);
    }
}
