/*
 * Competition item for the Sniper feature, naming an agent device type, a target type, an
 * activating score and the time of selection. `reset()` fills in defaults, with a Speaker agent
 * and a Mobile target. `checkValidity()` then vets the current values before the item is relied
 * on.
 */
package com.samsung.android.mdw.misc;

import com.samsung.android.mdw.def.DefCompete;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.util.log.MdwLog;

public class SniperItem extends CompeteItem {
    private static final String  TAG = SniperItem.class.getSimpleName();
    private boolean     mSniperAlive;
    private long        mTsSniperSelected;
    private double      mSniperAgentActivatingScore;
    private DefDevice.Type   mSniperAgent;
    private DefDevice.Type   mSniperTarget;

    public SniperItem() {
        reset();
    }

    @Override
    public void reset() {
        super.reset();

        mSniperAlive = true;
        // A fixed nonzero default, so a reset item passes the zero-timestamp check in
        // `checkValidity()`.
        mTsSniperSelected = 1566797843000L;
        mSniperAgentActivatingScore = 0;
        mSniperAgent = DefDevice.Type.Speaker;
        mSniperTarget = DefDevice.Type.Mobile;
    }

    /**
     * Applies the checks in order and returns false at the first failure. Only an agent equal to
     * the target, for example Mobile and Mobile, is logged. A score that is neither the invalid
     * sentinel nor negative, such as the default 0 when that differs from the sentinel, passes the
     * score checks.
     */
    public boolean checkValidity() {
        if(getSniperAgent() == DefDevice.Type.Unknown) {
            return false;
        }

        if(getSniperTarget() == DefDevice.Type.Unknown) {
            return false;
        }

        if(getSniperAgentActivatingScore() == DefCompete.SCORE_INVALID_SNIPER) {
            return false;
        }

        if(getSniperAgentActivatingScore() < 0) {
            return false;
        }

        if(getTsSniperSelected() == 0) {
            return false;
        }

        // A selection time later than the current clock is rejected as well as a zero one.
        if(getTsSniperSelected() > System.currentTimeMillis()) {
            return false;
        }

        if(getSniperAgent() == getSniperTarget()) {
            MdwLog.d(TAG, "Can't kill Ally!!");
            return false;
        }
        return true;
    }

    public boolean getSniperAlive() { return mSniperAlive; }
    public void setSniperAlive(boolean val) { mSniperAlive = val; }

    public long getTsSniperSelected() { return mTsSniperSelected; }
    public void setTsSniperSelected(long val) { mTsSniperSelected = val; }

    public double getSniperAgentActivatingScore() { return mSniperAgentActivatingScore; }
    public void setSniperAgentActivatingScore(double val) { mSniperAgentActivatingScore = val; }

    public DefDevice.Type getSniperAgent() { return mSniperAgent; }
    public void setSniperAgent(DefDevice.Type val) { mSniperAgent = val; }

    public DefDevice.Type getSniperTarget() { return mSniperTarget; }
    public void setSniperTarget(DefDevice.Type val) { mSniperTarget = val; }
}
