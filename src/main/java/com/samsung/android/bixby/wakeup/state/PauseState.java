/*
 * Waiting state. On entry it goes straight to ResumeState if the context reports that detecting is
 * available; otherwise it stores the context and stays. Each later EnvChanged event checks
 * availability again on the stored context and returns a ResumeState once it holds.
 */
package com.samsung.android.bixby.wakeup.state;

import com.samsung.android.env.EnvChanged;
import com.samsung.android.wakeup.DetectionState;
import com.samsung.android.wakeup.DetectionStateContext;

public class PauseState extends DetectionState {
    private DetectionStateContext mStateContext;

    public PauseState() {}

    @Override
    public DetectionState enter(DetectionStateContext stateContext) {
        if (isResume(stateContext)) {
            return new ResumeState();
        }
        // The context is kept only when the state stays, because event must check availability
        // again and receives no context of its own.
        mStateContext = stateContext;
        return null;
    }

    @Override
    public void exit(DetectionStateContext context) {
        super.exit(context);
    }

    @Override
    public DetectionState event(EnvChanged data) {
        if (isResume(mStateContext)) {
            return new ResumeState();
        }
        return null;
    }

    private boolean isResume(DetectionStateContext context) {
        return context.availableDetecting();
    }
}
