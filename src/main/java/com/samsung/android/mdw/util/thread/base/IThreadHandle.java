/*
 * Plain holder for a running flag, a log tag that subclasses may replace, and a millisecond
 * timestamp that starts at construction time, with no locking on any field.
 */
package com.samsung.android.mdw.util.thread.base;

public class IThreadHandle {
    private boolean mOnRunning = false;
    private String mLogTag;
    private long mTsToCut;

    public IThreadHandle() {
        mLogTag = IThreadHandle.class.getSimpleName();
        mTsToCut = System.currentTimeMillis();
    }

    public boolean getOnRunning() {
        return mOnRunning;
    }

    public void setOnRunning(boolean value) {
        mOnRunning = value;
    }

    public long getTsToCut() {
        return mTsToCut;
    }

    public void setTsToCut(long value) {
        mTsToCut = value;
    }

    protected String getLogTag() {
        return mLogTag;
    }

    protected void setLogTag(String logTag) {
        mLogTag = logTag;
    }
}
