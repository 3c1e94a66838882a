package com.samsung.android.bixby.wakeup;

import com.samsung.android.bixby.wakeup.state.FinalState;
import com.samsung.android.bixby.wakeup.state.InitState;
import com.samsung.android.env.EnvChanged;
import com.samsung.android.env.EnvMonitor;
import com.samsung.android.wakeup.DetectionStateContext;
import com.samsung.android.wakeup.DetectionStateMachine;
import com.samsung.android.wakeup.StateMachine;
import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.utils.GlobalConstant;
import com.samsung.phoebus.utils.LogDog;

import java.util.function.Consumer;

/**
 * DetectionService feeds environment changes into the detection state machine,
 * which determines whether voice wake up starts/stops.
 */

class DetectionService {

    private static final String TAG = "DetectionService";
    private StateMachine<DetectionStateContext> mStateMachine;
    private EnvMonitor mMonitor;
    /**
     * Kept in a field so release() unregisters the same instance that init() registered. A fresh
     * lambda would not match the registered handler.
     */
    private final Consumer<EnvChanged> envReceiver = ec -> accept(ec);

    DetectionService() {
    }

    /**
     * Initialize WakeUp service
     *
     * @param eventDispatcher EventDispatcher to receive environment changes from
     */
    public void init(EventDispatcher eventDispatcher) {
        // The state machine is created before the handler is registered, so an event delivered
        // right after registration finds a machine.
        mStateMachine = new DetectionStateMachine(new InitState(), new FinalState());
        eventDispatcher.registerHandler(EnvChanged.class, envReceiver);
        mMonitor = new EnvMonitor(GlobalConstant.getGlobalContext());
    }

    /**
     * Release wake up service
     *
     * @param eventDispatcher EventDispatcher to stop receiving environment changes from
     */
    public void release(EventDispatcher eventDispatcher) {
        eventDispatcher.unregisterHandler(EnvChanged.class, envReceiver);
        mMonitor.release();
        mStateMachine.release();
        // Cleared after release, so late events reaching accept() are logged as missed instead of
        // fed to a released machine.
        mStateMachine = null;
    }

    private void accept(EnvChanged ec) {
        // Read once so the null check and the call use the same reference.
        StateMachine<DetectionStateContext> stateMachine = mStateMachine;
        if (stateMachine != null) {
            stateMachine.event(ec);
        } else {
            LogDog.i(TAG, ec, " missed ");
        }
    }
}
