/*
 * The main logger: every level forwards to AndroidLogger under the fixed tag "MDW@Android" with an
 * empty prefix. Unlike MdwCompetitorLog, its debug messages are written in every build, and each
 * call adds the single wrapper frame that AndroidLogger's stack index relies on.
 */
package com.samsung.android.mdw.util.log;

public class MdwLog extends AndroidLogger {
	public static final String KEYWORD = "MDW@Android";
	public static final String PREFIX = "";
	
	public static void d(String subTag, String msg) {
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
