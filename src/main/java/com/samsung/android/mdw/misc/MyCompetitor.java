/*
 * Adds an `mUseMdw` flag to `Competitor`, which `reset()` sets to true after the base reset, so a
 * new instance starts with it on.
 */
package com.samsung.android.mdw.misc;

public class MyCompetitor extends Competitor {

    private boolean mUseMdw;

    public MyCompetitor() {
        reset();
    }

    @Override
    public void reset() {
        super.reset();
        mUseMdw = true;
    }

    public boolean getUseMdw() { return mUseMdw; }
    public void setUseMdw(boolean val) { mUseMdw = val; }
}
