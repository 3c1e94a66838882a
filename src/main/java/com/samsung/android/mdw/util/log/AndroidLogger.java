/*
 * Base for the MdwLog-style loggers: each level method writes to android.util.Log with the given
 * tag and prefix. It also adds the thread id, the subTag and the message. When
 * MdwEnvironment.msDebugBuilt is set, the thread name and the caller's file:line are added as
 * well. A debug-build line looks like "[T:12/main/Foo:42] (Sub) msg".
 */
package com.samsung.android.mdw.util.log;

import android.util.Log;

import com.samsung.android.mdw.util.MdwEnvironment;

public class AndroidLogger {
	/**
	 * The frame index of the code that called the public logger. It holds only when exactly one
	 * wrapper, such as MdwLog.d, sits between that code and the level method here. Adding or
	 * removing a call layer makes getCodeLocation report the wrong frame.
	 */
	private static final int TARGET_DEBUG_STACK_INDEX = 5;
	
	protected static void d(String tag, String prefix, String subTag, String msg) {
		
		if ( !MdwEnvironment.msDebugBuilt ) {
			Log.d(tag, prefix
				+ "[T:" + getThreadId() + "]"
				+ " (" + subTag + ")"
				+ " " + msg);
		} else {
			Log.d(tag, prefix
				+ "[T:" + getThreadId() + "/" + getThreadName() + "/" + getCodeLocation() + "]"
				+ " (" + subTag + ")"     
				+ " " + msg);
		}
	}
	
	protected static void w(String tag, String prefix, String subTag, String msg) {
		
		if ( !MdwEnvironment.msDebugBuilt ) {
			Log.w(tag, prefix
				+ "[T:" + getThreadId() + "]"
				+ " (" + subTag + ")"
				+ " " + msg);
		} else {
			Log.w(tag, prefix
				+ "[T:" + getThreadId() + "/" + getThreadName() + "/" + getCodeLocation() + "]"
				+ " (" + subTag + ")"     
				+ " " + msg);
		}
	}
	
	protected static void e(String tag, String prefix, String subTag, String msg) {
		
		if ( !MdwEnvironment.msDebugBuilt ) {
			Log.e(tag, prefix
				+ "[T:" + getThreadId() + "]"
				+ " (" + subTag + ")"
				+ " " + msg);
		} else {
			Log.e(tag, prefix
				+ "[T:" + getThreadId() + "/" + getThreadName() + "/" + getCodeLocation() + "]"
				+ " (" + subTag + ")"     
				+ " " + msg);
		}
	}
	
	protected static void i(String tag, String prefix, String subTag, String msg) {
		
		if ( !MdwEnvironment.msDebugBuilt ) {
			Log.i(tag, prefix
				+ "[T:" + getThreadId() + "]"
				+ " (" + subTag + ")"
				+ " " + msg);
		} else {
			Log.i(tag, prefix
				+ "[T:" + getThreadId() + "/" + getThreadName() + "/" + getCodeLocation() + "]"
				+ " (" + subTag + ")"     
				+ " " + msg);
		}
	}
	
	protected static void v(String tag, String prefix, String subTag, String msg) {
		
		if ( !MdwEnvironment.msDebugBuilt ) {
			Log.v(tag, prefix
				+ "[T:" + getThreadId() + "]"
				+ " (" + subTag + ")"
				+ " " + msg);
		} else {
			Log.v(tag, prefix
				+ "[T:" + getThreadId() + "/" + getThreadName() + "/" + getCodeLocation() + "]"
				+ " (" + subTag + ")"     
				+ " " + msg);
		}
	}
	
	private static long getThreadId() {
		return Thread.currentThread().getId();
	}
	
	private static String getThreadName() {
		return Thread.currentThread().getName();
	}
	
	private static String getCodeLocation() {
		StackTraceElement codeLocation[] = Thread.currentThread().getStackTrace();
		String seekedLocation = "";
				
		// With too short a stack, the location is left empty rather than indexing out of range.
		if ( null != codeLocation && codeLocation.length > TARGET_DEBUG_STACK_INDEX ) {
			String fileName = codeLocation[TARGET_DEBUG_STACK_INDEX].getFileName();
			String split[] = null;
			
			if ( null != fileName) {
				split = fileName.split("\\.");
			}
			
			// The file name is cut at its first dot, so "Foo.java" becomes "Foo". A null file name
			// is printed as "null".
			seekedLocation = String.format("%s:%d", (null != split && split.length > 0 ? split[0] : fileName), codeLocation[TARGET_DEBUG_STACK_INDEX].getLineNumber());
		}
		
		return seekedLocation;
	}
}
