/*
 * A learner whose overridden init and deInit return true without further work; the constructor
 * hands the Context to the base class.
 */
package com.samsung.android.mdw.learner;

import android.content.Context;

import com.samsung.android.mdw.learner.base.ILearner;

public class NetworkLearner extends ILearner {
	private final static String TAG = NetworkLearner.class.getSimpleName();
	
	@Override
	public boolean init() {
		return true;
	}
	
	@Override
	public boolean deInit() {
		return true;
	}
	
	public NetworkLearner(Context context)
	{
		super(context);
	}
}
