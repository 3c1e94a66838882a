/*
 * Owns three learners (device status, experience and network), each created lazily by its getter
 * with the context stored by the base init. init stores the context, then initialises all three,
 * and deInit tears them down. The getters can be used at any time, but one called before init
 * builds its learner before any context is stored.
 */
package com.samsung.android.mdw.mgr;

import android.content.Context;

import com.samsung.android.mdw.learner.DeviceStatusLearner;
import com.samsung.android.mdw.learner.ExperienceLearner;
import com.samsung.android.mdw.learner.NetworkLearner;
import com.samsung.android.mdw.mgr.base.IManager;
import com.samsung.android.mdw.util.log.MdwLog;

public class LearnerMgr extends IManager {
    private static final String TAG = LearnerMgr.class.getSimpleName();

    private DeviceStatusLearner mDeviceStatusLearner = null;
    private ExperienceLearner mExperienceLearner = null;
    private NetworkLearner mNetworkLearner = null;

    @Override
    public boolean init(Context ctx) {
        boolean retv = super.init(ctx);
        if(!retv) {
            MdwLog.e(TAG, "Failed to init super");
            return retv;
        }

        boolean retvDevice = getDeviceStatusLearner().init();
        boolean retvExprience = getExperienceLearner().init();
        boolean retvNetwork = getNetworkLearner().init();

        // The non-short-circuit & makes all three inits run even if an earlier one fails, and the
        // result is false if any fails.
        return retvDevice & retvExprience & retvNetwork;
    }

    @Override
    public boolean deInit() {
        boolean retv = true;

        // & with retv on the right still calls every deInit after a failure. The combined result
        // is only logged, and the method always returns true.
        retv = getDeviceStatusLearner().deInit() & retv;
        retv = getExperienceLearner().deInit() & retv;
        retv = getNetworkLearner().deInit() & retv;

        MdwLog.d(TAG, "deInit :: retv[" + retv + "]");
        return true;
    }

    public DeviceStatusLearner getDeviceStatusLearner() {
        if (mDeviceStatusLearner == null) {
            mDeviceStatusLearner = new DeviceStatusLearner(getCtx());
        }

        return mDeviceStatusLearner;
    }

    public ExperienceLearner getExperienceLearner() {
        if (mExperienceLearner == null) {
            mExperienceLearner = new ExperienceLearner(getCtx());
        }

        return mExperienceLearner;
    }

    public NetworkLearner getNetworkLearner() {
        if (mNetworkLearner == null) {
            mNetworkLearner = new NetworkLearner(getCtx());
        }

        return mNetworkLearner;
    }
}
