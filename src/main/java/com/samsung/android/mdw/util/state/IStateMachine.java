/*
 * Holds one state value of any type, starting from the constructor's default, with reads and
 * writes serialized on one lock; subclasses change it through updateState.
 */
package com.samsung.android.mdw.util.state;

import com.samsung.android.mdw.util.log.MdwLog;

/**
 * Holds a state value guarded by a lock
 */
public class IStateMachine<T> {
    private static final String TAG = IStateMachine.class.getSimpleName();

    /**
     * current state
     */
    private T mState;
    private Object mSyncObj = new Object();

    protected IStateMachine(T def_value) {
        mState = def_value;
    }

    /**
     * Change the state
     */
    protected boolean updateState(T new_val) {
        synchronized (mSyncObj) {
            boolean is_changed;
            // Compares by reference, so an equal but distinct object counts as a change. The new
            // value is stored and logged either way.
            is_changed = (new_val != mState);
            MdwLog.e(TAG, "State changed [" + mState + "] -> [" + new_val + "]");
            mState = new_val;
            return is_changed;
        }
    }

    public T getState() {
        synchronized (mSyncObj) {
            return mState;
        }
    }
}
