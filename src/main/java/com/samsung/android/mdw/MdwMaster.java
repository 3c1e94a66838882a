package com.samsung.android.mdw;

import com.samsung.android.mdw.util.log.MdwLog;

/**
 * This library helps easy access to mdw Manager(or service)
 */
public class MdwMaster {
    private static final String TAG = MdwMaster.class.getSimpleName();
    /**
     * Shared by all callers; null is accepted and clears it.
     */
    private static Mdw msMdw;

    /**
     * @param mdw mdw service instance
     */
    public static synchronized void setInstance(Mdw mdw) {
        // Reference comparison: only a different object is logged, and the instance is replaced
        // either way.
        if (mdw != msMdw) {
            MdwLog.d(TAG, "mdw instance has changed");
        }
        msMdw = mdw;
    }

    /**
     * Not synchronized, unlike the setter, and returns null until an instance is set.
     */
    protected static Mdw getMdw() {
        return msMdw;
    }
}
