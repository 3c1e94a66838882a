/*
 * State machine over a DetectionStateContext that records each event into the context before
 * passing it to the current state, so the state's handlers see the updated environment.
 */
package com.samsung.android.wakeup;

import com.samsung.phoebus.utils.LogDog;

public class DetectionStateMachine extends StateMachine<DetectionStateContext> {

    private static final String TAG = "DStateMachine";

    /**
     * Creates its own fresh context.
     */
    public DetectionStateMachine(DetectionState start, DetectionState end) {
        super(start, new DetectionStateContext(), end);
    }

    DetectionStateMachine(DetectionState start, DetectionStateContext context) {
        super(start, context);
    }

    @Override
    public final void event(Object event) {
        getContext().save(event);
        LogDog.d(TAG, "got event ", event);
        super.event(event);
    }
}
