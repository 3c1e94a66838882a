/*
 * A learner whose init and deInit just return true and do nothing else; the constructor passes the
 * Context to the base class.
 */
package com.samsung.android.mdw.learner;

import android.content.Context;

import com.samsung.android.mdw.learner.base.ILearner;

public class DeviceStatusLearner extends ILearner {
	private final static String TAG = DeviceStatusLearner.class.getSimpleName();
	
	@Override
	public boolean init() {
		return true;
	}
	
	@Override
	public boolean deInit() {
		return true;
	}
	
	public DeviceStatusLearner(Context context)
	{
		super(context);
	}
}
