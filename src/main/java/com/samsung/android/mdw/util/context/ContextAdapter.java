/*
 * Holds an Android Context that can be replaced under a lock, together with the id of the process
 * that built the adapter; the class is abstract, so it is used only through subclasses.
 */
package com.samsung.android.mdw.util.context;

import android.content.Context;

public abstract class ContextAdapter {
	private int mPid = 0;
	private Context mContext = null;
	
	private Object syncObj = new Object();
	
	protected ContextAdapter(Context ctx) {
		mContext = ctx;
		// Recorded once at construction and never updated, so it names the creating process even
		// if the instance is reached from elsewhere.
		mPid = android.os.Process.myPid();
	}
	
	public void updateContext(Context ctx) {
		synchronized (syncObj) {
			// A null context is ignored, so getContext keeps returning the last non-null value.
			if ( null != ctx ) {
				mContext = ctx;
			}
		}
	}
	
	public Context getContext() {
		synchronized (syncObj) {
			return mContext;
		}
	}
	
	public int getCreatedProcessId() {
		return mPid;
	}
}
