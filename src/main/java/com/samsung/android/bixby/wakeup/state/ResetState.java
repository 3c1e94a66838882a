/*
 * Tears down the hardware detectors. It closes each one, then empties the context's list so that
 * ResumeState builds it again from the current clients, and returns a new PauseState.
 */
package com.samsung.android.bixby.wakeup.state;

import com.samsung.android.wakeup.DetectionState;
import com.samsung.android.wakeup.DetectionStateContext;
import com.samsung.android.wakeup.DspDetector;

class ResetState extends DetectionState {
    @Override
    public DetectionState enter(DetectionStateContext context) {
        context.getHWDetectors().forEach(DspDetector::close);
        context.getHWDetectors().clear();
        return new PauseState();
    }
}
