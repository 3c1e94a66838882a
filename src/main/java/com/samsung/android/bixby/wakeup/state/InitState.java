/*
 * On entry, prints a message to standard output and always returns a new PauseState as the next
 * state.
 */
package com.samsung.android.bixby.wakeup.state;

import com.samsung.android.wakeup.DetectionState;
import com.samsung.android.wakeup.DetectionStateContext;

public class InitState extends DetectionState {
    @Override
    public DetectionState enter(DetectionStateContext context) {
        System.out.println("init doing ");
        return new PauseState();
    }
}
