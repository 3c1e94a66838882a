/*
 * Static logging facade. While MdwEnvironment.msDebugBuilt is false, every method returns without
 * calling anything. When it is true, each method calls the same-named four-argument method
 * inherited from AndroidLogger with KEYWORD, PREFIX, tag and message, in that order.
 */
package com.samsung.android.mdw.util.log.debug;

import com.samsung.android.mdw.util.MdwEnvironment;
import com.samsung.android.mdw.util.log.AndroidLogger;

public class MdwPktLog extends AndroidLogger {

    static final String PREFIX = "";
    /**
     * This keyword is passed first on every forwarded call.
     */
    static final String KEYWORD = "Mdw@Android@Pkt";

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
