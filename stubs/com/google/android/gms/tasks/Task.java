/*
 * Stand-in for Google's Play services Task (com.google.android.gms.tasks), which the Wear OS data
 * layer stand-in (com.google.android.gms.wearable) hands back. Google's library is served by no
 * registry reached here. A Task holds the outcome of one data-layer call: its result, or the
 * exception that made it fail. The in-process data layer finishes each call before returning the
 * Task, so a Task is always complete; Tasks.await reads it.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mException;

    Task(TResult result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    TResult getResult() {
        return mResult;
    }

    Exception getException() {
        return mException;
    }
}
