/*
 * Base class of the learners. It keeps the Context given at construction for subclasses through
 * getCtx; its deInit drops that reference and its init only returns true.
 */
package com.samsung.android.mdw.learner.base;

import android.content.Context;

import com.samsung.android.mdw.MdwMaster;

public class ILearner extends MdwMaster {
	private final static String TAG = ILearner.class.getSimpleName();
	
	private Context mContext = null;
	public ILearner(Context context)
	{
		super();
		mContext = context;
	}
	public boolean init()
	{
		return true;
	}
	public boolean deInit()
	{
		mContext = null;
		return true;
	}
	
	protected Context getCtx()
	{
		return mContext;
	}
}
