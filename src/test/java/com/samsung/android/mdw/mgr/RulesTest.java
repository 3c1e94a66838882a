/*
 * Checks the rules the rounds rest on, all without any network. ResultMgr must pick the louder
 * competitor, break a tie by earlier awaken time, and let a higher Thanos score win. A WhoAmI
 * composed by JsonComposer must parse back through JsonParser with its fields intact.
 * AdvertiseParser must read the '#'-separated key:value fields of a peer's advert and ignore a cut
 * last field.
 */
package com.samsung.android.mdw.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.samsung.android.mdw.compete.tool.json.JsonComposer;
import com.samsung.android.mdw.compete.tool.json.JsonComposerParam;
import com.samsung.android.mdw.compete.tool.json.JsonParser;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefScoreType;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.network.parser.AdvertiseParser;
import com.samsung.android.wakeup.verifier.MdwManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Map;

/**
 * The rules the rounds rest on: who wins a resolution, the JSON that carries competitors and the
 * BLE advert that carries a peer.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Score is set equal to speech power, so either ranking gives the same order.
     */
    static Competitor awaken(String id, float power, long tsDspAwaken) {
        Competitor c = new Competitor();
        c.setDeviceId(id);
        c.setDeviceType(DefDevice.Type.Phone);
        c.setSpeechPower(power);
        c.setScore(power);
        c.setTsDspAwaken(tsDspAwaken);
        return c;
    }

    @Test
    public void betterScoreWinsTieGoesToEarlierAwakenHigherThanosWins() {
        // The manager singleton is created before a ResultMgr is built, and its return value is
        // not used.
        MdwManager.getInstance();
        ResultMgr rules = new ResultMgr();
        long now = System.currentTimeMillis();
        // a and b tie at 40, with a waking 20 ms before now and b 10 ms before. c is louder at 45
        // and wakes now.
        Competitor early = awaken("a", 40, now - 20);
        Competitor late = awaken("b", 40, now - 10);
        Competitor louder = awaken("c", 45, now);
        // c wins at 45 against 40, even though it woke last.
        assertSame(louder, rules.findHighestSpeechPowerer(Map.of("a", early, "b", late, "c", louder)));
        // In the 40 to 40 tie, a wins because it woke 10 ms earlier than b.
        assertSame(early, rules.findHighestSpeechPowerer(Map.of("a", early, "b", late)));
        assertFalse(early.checkSameDevice(late));

        Competitor watch = awaken("w", 40, now);
        // The watch gets the WearableAwaken Thanos score and the alliance gets the AllianceAwaken
        // one.
        watch.setScore(DefThanos.Mode.getScore(DefThanos.Mode.WearableAwaken));
        Competitor alliance = awaken("h", 40, now);
        alliance.setScore(DefThanos.Mode.getScore(DefThanos.Mode.AllianceAwaken));
        // The alliance wins over the watch and over c, whose score is its speech power of 45.
        assertSame(alliance, rules.findHighestThanos(Map.of("w", watch, "h", alliance, "c", louder), DefScoreType.SpeechPower));
    }

    @Test
    public void whoAmIRoundTrip() {
        // A fixed timestamp lets the awaken time be compared exactly after the round trip.
        Competitor me = awaken("dev-1", 42.5f, 1_700_000_000_000L);
        me.setIpAddress("127.0.0.2");
        me.setDeviceType(DefDevice.Type.Wearable);
        JsonComposerParam param = new JsonComposerParam();
        param.setMsgType(1);
        param.setComposer(me);
        param.setCompetitors(new ArrayList<>());
        JsonParser parser = new JsonParser();
        // Composes the message, takes its body, then parses the body back into a Competitor.
        Competitor back = parser.parseBodyWhoAmI(parser.getBody(new JsonComposer().getMsgWhoAmI(param)));
        assertEquals("dev-1", back.getDeviceId());
        assertEquals("127.0.0.2", back.getIpAddress());
        assertEquals(DefDevice.Type.Wearable, back.getDeviceType());
        // 42.5 is exact in float, so a zero delta is enough.
        assertEquals(42.5f, back.getSpeechPower(), 0f);
        assertEquals(1_700_000_000_000L, back.getTsDspAwaken());
    }

    @Test
    public void peerAdvertFieldsAndAdvertCutOnAir() {
        // Going by the asserts below: S gives score and speech power, D the uid, K the awaken
        // time, R:L a Lost result and P:81 a phone.
        AdvertiseParser phone = new AdvertiseParser("S:41.5#D:pe00001#K:1700000000000#R:L#P:81#");
        assertEquals("pe00001", phone.getDeviceUid());
        assertEquals(41.5, phone.getScore(), 0);
        assertEquals(41.5f, phone.getSpeechPower(), 0f);
        assertEquals(1_700_000_000_000L, phone.getAwaken());
        assertEquals(DefResult.Type.Lost, phone.getResult());
        assertEquals(DefDevice.Type.Phone, phone.getDeviceType());

        // only the whole fields of a cut message count; a '@' id is a speaker with a GATT server
        AdvertiseParser cut = new AdvertiseParser("D:@spk01#K:12#S:0.");
        // "S:0." has no closing '#', so the score field is dropped and the score stays 0.
        assertEquals(0, cut.getScore(), 0);
        // K:12 ends in '#', so it counts even though the message is cut after it.
        assertEquals(12L, cut.getAwaken());
        assertEquals(DefDevice.Type.Speaker, cut.getDeviceType());
        assertTrue(cut.getGattServerEnabled());
    }
}
