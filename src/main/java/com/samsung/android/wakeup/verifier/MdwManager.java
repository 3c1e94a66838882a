/*
 * Keeps one process-wide MdwHandle in WearableAwaken mode, built lazily in getInstance and torn
 * down by deleteInstance. deleteInstance destroys the handle and clears the reference, so the next
 * getInstance builds a fresh one. getUserSupport reports the current singleton's availability, and
 * false while none exists.
 */
package com.samsung.android.wakeup.verifier;

import android.content.Context;

import com.samsung.android.mdw.MdwHandle;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.phoebus.utils.GlobalConstant;
import com.samsung.phoebus.utils.LogDog;

public class MdwManager extends MdwHandle {
    private static final String TAG = MdwManager.class.getSimpleName();
    /**
     * volatile so the unlocked first null check in getInstance sees a fully built instance.
     */
    private static volatile MdwManager sInstance;

    private MdwManager() {
        super(GlobalConstant.getGlobalContext(), DefThanos.Mode.WearableAwaken);
    }

    @Override
    protected Context getContext() {
        return GlobalConstant.getGlobalContext();
    }

    @Override
    protected boolean getUserSupport() {
        return (sInstance != null && sInstance.getAvailable());
    }

    public static MdwManager getInstance() {
        if (sInstance == null) {
            synchronized (TAG) {
                if(sInstance == null) {
                    sInstance = new MdwManager();
                }
            }
        }
        return sInstance;
    }

    public static void deleteInstance() {
        synchronized (TAG) {
            if (sInstance != null) {
                LogDog.i(TAG, "MDW Manager is destroyed : ", sInstance);
                sInstance.destroy();
                sInstance = null;
            }
        }
    }
}
