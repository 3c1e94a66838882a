/*
 * Peer record built on `Competitor`, which can be copied from another peer or competitor and
 * stamped when an update changes it. Both copy constructors start from `reset()` defaults and then
 * copy fields one by one through the setters. Any field the copy does not cover keeps its reset
 * value. `update(PeerItem)` delegates comparison to the base class and records the time only when
 * the base reports a change.
 */
package com.samsung.android.mdw.misc;

public class PeerItem extends Competitor {
    private static final String  TAG = PeerItem.class.getSimpleName();
    public PeerItem() {
        reset();
    }

    /**
     * Copies control fields such as acknowledgements, wake timestamps and confidence, then
     * competition and identity fields. `mTsUpdated` is not copied and keeps whatever `reset()`
     * leaves.
     */
    public PeerItem(PeerItem val) {
        reset();

        /** Control part */
        setOnFastTrack(val.getOnFastTrack());
        setExistenceAcked(val.getExistenceAcked());
        setScoreAcked(val.getScoreAcked());
        setUseGrouping(val.getUseGrouping());
        setTsDspAwaken(val.getTsDspAwaken());
        setTsWakeUpRecognized(val.getTsWakeUpRecognized());
        setWuwConfidence(val.getWuwConfidence());

        /** Competition part */
        setSnr(val.getSnr());
        setScore(val.getScore());
        setSpeechPower(val.getSpeechPower());
        setTsScoreCalculated(val.getTsScoreCalculated());
        setResult(val.getResult());
        setNecessaryExtraTime(val.getNecessaryExtraTime());

        setProtocols(val.getProtocols());
        setDeviceOs(val.getDeviceOs());
        setGroupId(val.getGroupId());
        setDeviceId(val.getDeviceId());
        setDisplayName(val.getDisplayName());
        setIpAddress(val.getIpAddress());
        setBtAddress(val.getBtAddress());
        setName(val.getName());
        setMdwLibVersion(val.getMdwLibVersion());
        setBargeIn(val.getBargeIn());
        setBinaryType(val.getBinaryType());
        setDeviceType(val.getDeviceType());
        setAccGuid(val.getAccGuid());
        setAccSvcId(val.getAccSvcId());
        setAccToken(val.getAccToken());
        setAccIssuedServerUri(val.getAccIssuedServerUri());
        setAccProvider(val.getAccProvider());
        setScoreType(val.getScoreType());

        setScoreType(val.getScoreType());
        // Assigned directly rather than through a setter, so the copy keeps the source's creation
        // time instead of taking the current one.
        mTsCreated = val.getTsCreated();
    }

    /**
     * Accepts any `Competitor`; when the argument's static type is `PeerItem`, Java picks the
     * overload above instead.
     */
    public PeerItem(Competitor val) {
        reset();

        /** Control part */
        setOnFastTrack(val.getOnFastTrack());
        setExistenceAcked(val.getExistenceAcked());
        setScoreAcked(val.getScoreAcked());
        setUseGrouping(val.getUseGrouping());
        setTsDspAwaken(val.getTsDspAwaken());
        setTsWakeUpRecognized(val.getTsWakeUpRecognized());
        setWuwConfidence(val.getWuwConfidence());

        /** Competition part */
        setSnr(val.getSnr());
        setScore(val.getScore());
        setSpeechPower(val.getSpeechPower());
        setTsScoreCalculated(val.getTsScoreCalculated());
        setResult(val.getResult());
        setNecessaryExtraTime(val.getNecessaryExtraTime());

        setProtocols(val.getProtocols());
        setDeviceOs(val.getDeviceOs());
        setGroupId(val.getGroupId());
        setDeviceId(val.getDeviceId());
        setDisplayName(val.getDisplayName());
        setIpAddress(val.getIpAddress());
        setBtAddress(val.getBtAddress());
        setName(val.getName());
        setMdwLibVersion(val.getMdwLibVersion());
        setBargeIn(val.getBargeIn());
        setBinaryType(val.getBinaryType());
        setDeviceType(val.getDeviceType());
        setAccGuid(val.getAccGuid());
        setAccSvcId(val.getAccSvcId());
        setAccToken(val.getAccToken());
        setAccIssuedServerUri(val.getAccIssuedServerUri());
        setAccProvider(val.getAccProvider());
        setScoreType(val.getScoreType());

        setScoreType(val.getScoreType());
        mTsCreated = val.getTsCreated();
    }

    @Override
    public void reset() {
        super.reset();
    }

    public boolean update(PeerItem val) {
        // The cast selects the base `update(Competitor)` instead of recursing into this method.
        boolean value = update((Competitor) val);
        if(value) {
            // Records the update time only when the base call returns true, so an unchanged update
            // leaves the timestamp as it was.
            mTsUpdated = System.currentTimeMillis();
        }
        return value;
    }
}
