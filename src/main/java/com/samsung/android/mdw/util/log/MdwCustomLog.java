/*
 * Writes straight to android.util.Log under a tag the caller supplies, adding only the thread id
 * and no code location. Debug messages are dropped unless MdwEnvironment.msDebugBuilt is set.
 */
package com.samsung.android.mdw.util.log;

import android.util.Log;

import com.samsung.android.mdw.util.MdwEnvironment;

public class MdwCustomLog {
	public static void d(String tagName, String msg) {
		if (!MdwEnvironment.msDebugBuilt) {
			return;
		}
		
		Log.d(tagName, "[T:" + getThreadId() + "] " + msg);
	}	
	
	public static void w(String tagName, String msg) {
		Log.w(tagName, "[T:" + getThreadId() + "] " +  msg);
	}
	
	public static void e(String tagName, String msg) {
		Log.e(tagName, "[T:" + getThreadId() + "] " +  msg);
	}	
	
	public static void i(String tagName, String msg) {
		Log.i(tagName, "[T:" + getThreadId() + "] " +  msg);
	}	

	public static void v(String tagName, String msg) {
		Log.v(tagName, "[T:" + getThreadId() + "] " +  msg);
	}	
	
	private static long getThreadId() {
		return Thread.currentThread().getId();
	}
}
