/*
 * Runs a chain of states over a shared context: construction enters the start state, events go to
 * the current state, and release moves to the final state. Each next state that is returned causes
 * the current state to exit and the next to enter, repeated while enter keeps returning a state.
 * Transitions run under the machine's lock.
 */
package com.samsung.android.wakeup;

import com.samsung.phoebus.utils.LogDog;

public class StateMachine<T> {
    private static final String TAG = "StateMachine";
    State<T> mState;
    T mStateContext;
    private final State<T> mFinalState;

    StateMachine(State<T> start, T context) {
        // Without an end state, a final state that ignores every event is used.
        this(start, context, new FinalState());
    }

    StateMachine(State<T> start, T context, State<T> end) {
        mStateContext = context;
        mFinalState = end;
        // The start state is made current first, so any state it hands off to exits it properly.
        setState(start);
        synchronized (this) {
            cycleStateChange(start.enter(mStateContext));
        }
    }

    public void event(Object event) {
        synchronized (this) {
            cycleStateChange(mState.event(event));
        }
    }

    // keeps switching while entered states hand over a next state
    private void cycleStateChange(State<T> state) {
        while (state != null) {
            mState.exit(mStateContext);
            setState(state);
            state = mState.enter(mStateContext);
        }
    }

    private void setState(State<T> state) {
        LogDog.i(TAG, "State Changed from ", mState, " to ", state);
        mState = state;
    }

    public void release() {
        synchronized (this) {
            cycleStateChange(mFinalState);
        }
    }

    protected T getContext() {
        return mStateContext;
    }

    private static class FinalState<T> implements State<T> {
        @Override
        public State<T> event(Object event) {
            return null;
        }
    }
}
