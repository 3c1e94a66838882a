package com.samsung.android.bixby.wakeup.clients;

import com.samsung.android.env.HotWordDetector;
import com.samsung.android.wakeup.DspModel;

public interface HotWordClient {

    /**
     * if target is mine return true
     * @param v
     * @return
     */
    default boolean contains(HotWordDetector v) {
        // By default a client claims nothing, so the dispatcher never selects it.
        return false;
    }

    /**
     * do it
     * @param v
     */
    void execute(HotWordDetector v);

    /**
     * return HWModel is this client is valid
     * @return dspmodel or null otherwise
     */
    default DspModel getHWModel() {
        // By default a client offers no model.
        return null;
    }
}
