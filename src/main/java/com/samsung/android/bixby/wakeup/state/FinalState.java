/*
 * Closes every hardware detector in the context on entry, then returns null instead of a next
 * state. Unlike ResetState, it leaves the closed detectors in the list.
 */
package com.samsung.android.bixby.wakeup.state;

import com.samsung.android.wakeup.DetectionState;
import com.samsung.android.wakeup.DetectionStateContext;
import com.samsung.android.wakeup.DspDetector;

public class FinalState extends DetectionState {
    @Override
    public DetectionState enter(DetectionStateContext context) {
        context.getHWDetectors().forEach(DspDetector::close);
        return null;
    }
}
