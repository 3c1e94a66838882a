/*
 * Runs an OnBoarding notify over Wi-Fi on loopback and watches what a WifiPeer hears for a WhoAmI
 * carrying the OnBoarding score. The test looks once right away, then again after a 2.5 s pause,
 * counting only messages heard after that pause.
 */
package com.samsung.android.mdw;

import static org.junit.Assert.assertNotEquals;

import com.samsung.android.Waits;
import com.samsung.android.mdw.compete.tool.json.JsonParser;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.android.wakeup.verifier.MdwManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * M7: notify(OnBoarding) runs the enrolment round, which announces the on-boarding score and
 * keeps announcing it past an ordinary round's 1.9 s.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {

    /**
     * Skipping the first from messages lets a later call look only at what arrived since. A
     * message whose body does not parse as WhoAmI gives null and is passed over.
     */
    static boolean heardOnBoarding(WifiPeer peer, int from) {
        JsonParser parser = new JsonParser();
        return peer.heard.stream().skip(from).anyMatch(msg -> {
            var me = parser.parseBodyWhoAmI(parser.getBody(msg));
            return me != null && me.getScore() == DefThanos.Mode.getScore(DefThanos.Mode.OnBoarding);
        });
    }

    @Test
    public void onBoardingRoundAnnouncesItsScoreForSeconds() throws Exception {
        WifiPeer.wifiOnLoopback(RuntimeEnvironment.getApplication());
        try (WifiPeer peer = new WifiPeer()) {
            // Any result but Error is accepted here.
            assertNotEquals(DefResult.Type.Error, MdwManager.getInstance().notify(DefThanos.Mode.OnBoarding));
            Waits.until(() -> heardOnBoarding(peer, 0));
            Thread.sleep(2500);
            // The count taken after the sleep means the next wait passes only on an announcement
            // made more than 2.5 s into the round.
            int heard = peer.heard.size();
            Waits.until(() -> heardOnBoarding(peer, heard));
        }
    }
}
