/*
 * Extends `Competitor` with a flag for all gems being placed, a Thanos update time and a mode. It
 * can be built empty, copied from a `Competitor`, or derived from an awake `Alliance` as a forced
 * winner. `checkValidity()` later decides whether an instance may be used.
 */
package com.samsung.android.mdw.misc;

import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefThanos;

public class ThanosCompetitor extends Competitor {
    private boolean         mAllGemsPlaced;
    private long            mTsThanosUpdated;
    private DefThanos.Mode  mThanosMode;

    public ThanosCompetitor() {
        reset();
    }

    /**
     * Relies on the base copy constructor for shared fields and sets this class's fields to their
     * reset values directly, without calling `reset()`.
     */
    public ThanosCompetitor(Competitor val) {
        super(val);
        mAllGemsPlaced = false;
        mTsThanosUpdated = 0;
        mThanosMode = DefThanos.Mode.NotDefined;
    }

    public ThanosCompetitor(Alliance val) {
        reset();

        // A null or non-awake alliance leaves a plain reset instance, with mode `NotDefined` and
        // update time 0, which `checkValidity()` rejects.
        if(val == null) {
            return;
        }

        if(!val.getAwaken()) {
            return;
        }

        // One reading of the clock feeds both the DSP awaken time and the Thanos update time, so
        // the two match exactly.
        long current = System.currentTimeMillis();
        setDeviceType(val.getDeviceType());
        setDeviceId(val.getDeviceId());
        setDisplayName(val.getName());
        setName(val.getName());
        setIpAddress("192.168.153.100");
        setProtocols(DefConnect.Protocol.Unknown.getInt());
        // Fixed values: SNR and speech power of 999, a score taken from the `AllianceAwaken` mode,
        // and a result of `WonForced`.
        setSnr(999);
        setSpeechPower(999);
        setScore(DefThanos.Mode.getScore(DefThanos.Mode.AllianceAwaken));
        setTsDspAwaken(current);
        setThanosMode(DefThanos.Mode.AllianceAwaken);
        setTsThanosUpdated(current);
        setResult(DefResult.Type.WonForced);
    }

    @Override
    public void reset() {
        super.reset();

        mAllGemsPlaced = false;
        mTsThanosUpdated = 0;
        mThanosMode = DefThanos.Mode.NotDefined;
    }

    public boolean getAllGemsPlaced() { return mAllGemsPlaced; }
    public void setAllGemsPlaced(boolean val) { mAllGemsPlaced = val; }

    public long getTsThanosUpdated() { return mTsThanosUpdated; }
    public void setTsThanosUpdated(long val) { mTsThanosUpdated = val; }

    public DefThanos.Mode getThanosMode() {
        return mThanosMode;
    }
    public void setThanosMode(DefThanos.Mode val) {
        mThanosMode = val;
    }

    /**
     * The Alliance constructor never sets `mAllGemsPlaced`, so such an instance fails here until
     * `setAllGemsPlaced(true)` is called. An update time below the fixed cutoff, as well as 0, is
     * rejected.
     */
    public boolean checkValidity() {
        if(getDeviceDisguisedId().length() == 0) {
            return false;
        }

        if(getTsThanosUpdated() == 0) {
            return false;
        }

        if(getTsThanosUpdated() < 1562198399000L) {
            return false;
        }

        if(!getAllGemsPlaced()) {
            return false;
        }

        return true;
    }
}
