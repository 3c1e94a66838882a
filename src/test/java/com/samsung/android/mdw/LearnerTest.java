package com.samsung.android.mdw;

import static org.junit.Assert.assertEquals;

import com.samsung.android.Waits;
import com.samsung.android.mdw.def.DefBargeIn;
import com.samsung.android.mdw.def.DefExperience;
import com.samsung.android.mdw.learner.ExperienceLearner;
import com.samsung.android.wakeup.verifier.MdwManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * M9: after a round the experience learner keeps the competitors it met, which the next round's
 * guard time is taken from.
 */
@RunWith(RobolectricTestRunner.class)
public class LearnerTest {

    @Test
    public void roundTeachesTheLearnerItsPeer() throws Exception {
        WifiPeer.wifiOnLoopback(RuntimeEnvironment.getApplication());
        try (WifiPeer peer = new WifiPeer()) {
            MdwManager mdw = MdwManager.getInstance();
            mdw.init(null);
            peer.broadcast(WifiPeer.whoAmI(WifiPeer.phone(40)));
            mdw.start(DefBargeIn.Clear);
            ExperienceLearner learner = mdw.getMdw().getLearnerMgr().getExperienceLearner();
            Waits.until(() -> learner.getExpMode() == DefExperience.Mode.Beginner);
            // the history is null until its first competitor is kept
            Waits.until(() -> learner.getHistoricCompetitors() != null
                    && learner.getHistoricCompetitors().values().stream()
                    .anyMatch(c -> c.getDeviceId().equals("peer-phone-0001")));
        }
    }
}
