/*
 * Base state for the detection machine: the generic event method routes EnvChanged events to an
 * overridable handler, and by default no method requests a transition.
 */
package com.samsung.android.wakeup;

import com.samsung.android.env.EnvChanged;

public class DetectionState implements State<DetectionStateContext> {
    @Override
    public DetectionState enter(DetectionStateContext stateContext) {
        return null;
    }

    @Override
    public final DetectionState event(Object event) {
        if (event instanceof EnvChanged) {
            return event((EnvChanged) event);
        }
        return null;
    }

    public DetectionState event(EnvChanged event) {
        return null;
    }
}
