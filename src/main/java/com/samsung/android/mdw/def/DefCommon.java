/*
 * Holds a shared message string for features that are not supported yet.
 */
package com.samsung.android.mdw.def;

public final class DefCommon {
    public static final String NotSupportedYet = "Not Supported Yet.";
    public DefCommon() {

    }
}
