/*
 * Static logging facade. Calls are ignored unless MdwEnvironment.msDebugBuilt is true. When the
 * flag is set, each method hands its tag and message to the inherited AndroidLogger method of the
 * same name, preceded by KEYWORD and PREFIX.
 */
package com.samsung.android.mdw.util.log.debug;

import com.samsung.android.mdw.util.MdwEnvironment;
import com.samsung.android.mdw.util.log.AndroidLogger;

public class MdwLearnLog extends AndroidLogger {

    static final String PREFIX = "";
    /**
     * This keyword is shared by all five forwarding methods below.
     */
    static final String KEYWORD = "MDW@Android@Learn";

    public static void d(String tag, String message) {
        if (!MdwEnvironment.msDebugBuilt)
            return;
        d(KEYWORD, PREFIX, tag, message);
    }

    public static void w(String tag, String message) {
        if (!MdwEnvironment.msDebugBuilt)
            return;
        w(KEYWORD, PREFIX, tag, message);
    }

    public static void e(String tag, String message) {
        if (!MdwEnvironment.msDebugBuilt)
            return;
        e(KEYWORD, PREFIX, tag, message);
    }

    public static void i(String tag, String message) {
        if (!MdwEnvironment.msDebugBuilt)
            return;
        i(KEYWORD, PREFIX, tag, message);
    }

    public static void v(String tag, String message) {
        if (!MdwEnvironment.msDebugBuilt)
            return;
        v(KEYWORD, PREFIX, tag, message);
    }
}
