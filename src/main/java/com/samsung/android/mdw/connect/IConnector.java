/*
 * Base connector that holds a name and an Android Context for subclasses such as WifiConnector;
 * init and deInit do no work and report success, and subclasses reach the context through getCtx.
 */
package com.samsung.android.mdw.connect;

import android.content.Context;

import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

public class IConnector {
    private static final String TAG = IConnector.class.getSimpleName();
    private Context mContext;
    private String mName;

    public IConnector (String name, Context ctx) {
        MdwDebugLog.d(TAG, "name : " + name);
        mContext = ctx;
        mName = name;
    }

    public String getName() { return mName;}
    protected Context getCtx() { return mContext; }


    public boolean deInit() {
        return true;
    }

    public boolean init() {
        return true;
    }
}
