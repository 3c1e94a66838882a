/*
 * Holds sniper constants: first supported version strings for each platform, with First reusing
 * the Android value, and a fixed long TsAppeared.
 */
package com.samsung.android.mdw.def;

public final class DefSniper {
    public final static class SupportVersion {
        public static final String FirstForAndroid = "1.1.31";
        public static final String FirstForTizen = "1.1.31";
        public static final String First = DefSniper.SupportVersion.FirstForAndroid;
    }

    public static final long TsAppeared = 1566797843000L;
}
