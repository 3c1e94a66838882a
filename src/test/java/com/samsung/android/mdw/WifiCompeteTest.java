package com.samsung.android.mdw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.samsung.android.Waits;
import com.samsung.android.mdw.def.DefBargeIn;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.result.MdwResult;
import com.samsung.android.wakeup.verifier.MdwManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

/**
 * M2: rounds on Wi-Fi against a phone on this machine. A phone with an ordinary score loses and
 * hears OrderDie; one woken as an alliance (a higher Thanos score than the watch's) wins.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiCompeteTest {
    private final WifiPeer.Results mResults = new WifiPeer.Results();

    private MdwResult round(WifiPeer peer, double peerScore) throws Exception {
        MdwManager mdw = MdwManager.getInstance();
        assertTrue(mdw.init(mResults));
        peer.broadcast(WifiPeer.whoAmI(WifiPeer.phone(peerScore)));
        mdw.start(DefBargeIn.Clear);
        return mResults.poll(60, TimeUnit.SECONDS);
    }

    @Test
    public void phoneLosesThenAllianceAwakenPhoneWins() throws Exception {
        WifiPeer.wifiOnLoopback(RuntimeEnvironment.getApplication());
        try (WifiPeer peer = new WifiPeer()) {
            MdwResult first = round(peer, 40);
            assertEquals(DefResult.Type.Won, first.getSimplifiedResult());
            Waits.until(() -> !peer.heardFromOthers(4096).isEmpty());

            MdwResult second = round(peer, 99999);
            assertEquals(DefResult.Type.Lost, second.getSimplifiedResult());
            assertEquals("peer-phone-0001", second.getWinner().getDeviceId());
        }
    }
}
