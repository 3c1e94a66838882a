/*
 * Holds build metadata: a static version string, a static debug flag shared by every caller, and
 * per-instance branch, build date, release time and mode text. The version is fixed when the class
 * loads. The debug flag starts false and can be changed at any time through setDebugMode. Each new
 * instance rebuilds the same text values.
 */
package com.samsung.android.mdw.util;

import com.samsung.android.mdw.BuildConfig;

import java.util.Date;

public class MdwEnvironment {

    public final static String  msVersion;
    private String mBuiltBranch;
    private String mBuiltDate;
    private String mBuiltMode;
    private String mReleasedTime;

    // debugBuilt or user
    public static boolean msDebugBuilt;

    // initialize
    static {
        // The version is "1.1." followed by the build's version code, so code 42 gives "1.1.42".
        msVersion = "1.1." + Integer.toString(BuildConfig.VERSION_CODE);
        msDebugBuilt = false;
    }

    public MdwEnvironment() {
        // BUILT_TIME is read as epoch milliseconds, and Date.toString renders it in the device's
        // default time zone.
        Date date = new Date(BuildConfig.BUILT_TIME);
        mBuiltBranch = "Master";
        mBuiltDate = date.toString();
        mReleasedTime = "2021-07-09, 10:45";
        mBuiltMode = "Release";
    }

    public static boolean getDebugMode() {
        return MdwEnvironment.msDebugBuilt;
    }
    public static String getVersion() { return msVersion; }
    public String getBuiltBranch() { return mBuiltBranch; }
    public String getBuiltDate() { return mBuiltDate; }
    public String getBuiltMode() { return mBuiltMode; }
    public String getReleasedTime() { return mReleasedTime; }

    /**
     * Writes the static flag, so the change is seen through getDebugMode by every caller in the
     * process.
     */
    public static void setDebugMode(boolean enabled) {
        MdwEnvironment.msDebugBuilt = enabled;
    }
}
