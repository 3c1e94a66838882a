/*
 * Base manager that stores the Context from a successful init for subclasses to read through
 * getCtx(); a null context makes init return false, and deInit does nothing and returns true.
 */
package com.samsung.android.mdw.mgr.base;

import android.content.Context;

import com.samsung.android.mdw.MdwMaster;

public class IManager extends MdwMaster {
    private static final String TAG = IManager.class.getSimpleName();

    private Context mContext;

    protected boolean init(Context ctx) {
        boolean retv = false;
        if(ctx != null) {
            mContext = ctx;
            retv = true;
        }

        return retv;
    }

    protected Context getCtx() {
        return mContext;
    }

    protected boolean deInit() {
        return true;
    }
}
