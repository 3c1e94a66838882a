package com.samsung.android.mdw;

import com.samsung.android.mdw.result.MdwError;
import com.samsung.android.mdw.result.MdwResult;

/**
 * onStarted and onStopped bracket listening. After onError, listening has stopped and has to be
 * started again by the caller; no onStopped is promised for that case here.
 */
public interface MdwListener {
    /**
     * The onStarted callback will be called after the first listening has started.
     *
     * @param deviceId device signature
     * @param deviceName device name
     * @param time start time
     */
    void onStarted(final String deviceId, String deviceName, long time);

    /**
     * The onStopped callback will be called after the last listening has stopped.
     *
     * @param deviceId device signature
     * @param deviceName device name
     * @param time stop time
     */
    void onStopped(final String deviceId, String deviceName, long time);

    /**
     * The onResult(type) callback will be called only from a engine denoting if the engine has detected an event, like voice.
     *
     * @param result the information from the engine in three case:Error, Detect, Verify
     */
    void onResult(MdwResult result);

    /**
     * The onError callback will be called when an internal error has occurred. Listening will be stopped and need to be started again if recognition is wanted.
     *
     * @param mdwError the mdwError class in three cases:settingNotAppropriateError, failedError, and hiddenError
     */
    void onError(MdwError mdwError);
}
