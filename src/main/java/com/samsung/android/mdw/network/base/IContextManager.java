/*
 * Base for managers bound to one IContextModule, which is fixed at construction and returned by
 * getParent; subclasses implement init and deInit and get the Android context through getCtx.
 */
package com.samsung.android.mdw.network.base;

import android.content.Context;

import com.samsung.android.mdw.util.log.MdwLog;

public abstract class IContextManager {
    
    private final String TAG = IContextManager.class.getSimpleName();
    
    private final IContextModule mModule;
    
    protected IContextManager(IContextModule module) {
        mModule = module;
    }

    public abstract boolean init();
    public abstract boolean deInit();
    
    /**
     * Returns null instead of throwing when the module fails to supply a context, so callers must
     * check for null.
     */
    protected Context getCtx() {
        Context context = null;
        try {
            context = mModule.getContext();
        } catch (Exception e) {
            MdwLog.e(TAG, "Failed to get context.. - " + e.getMessage());
        }
        
        return context;
    }
    
    protected IContextModule getParent() {
        return mModule;
    }
}
