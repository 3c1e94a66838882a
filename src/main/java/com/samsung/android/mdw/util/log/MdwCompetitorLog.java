/*
 * Logs through AndroidLogger under the fixed tag "MDW@Android@Competitor". Debug messages are
 * dropped unless MdwEnvironment.msDebugBuilt is set, while the other levels are always written.
 */
package com.samsung.android.mdw.util.log;

import com.samsung.android.mdw.util.MdwEnvironment;

public class MdwCompetitorLog extends AndroidLogger {
	public static final String KEYWORD = "MDW@Android@Competitor";
	public static final String PREFIX = "";
	
	/**
	 * Each public method adds exactly the one wrapper frame that AndroidLogger's stack index
	 * expects.
	 */
	public static void d(String subTag, String msg) {
		if (!MdwEnvironment.msDebugBuilt) {
			return;
		}
		
		d(KEYWORD, PREFIX, subTag, msg);
	}
	
	public static void w(String subTag, String msg) {
		w(KEYWORD, PREFIX, subTag, msg);
	}
	
	public static void e(String subTag, String msg) {
		e(KEYWORD, PREFIX, subTag, msg);
	}
	
	public static void i(String subTag, String msg) {
		i(KEYWORD, PREFIX, subTag, msg);
	}
	
	public static void v(String subTag, String msg) {
		v(KEYWORD, PREFIX, subTag, msg);		
	}
}
