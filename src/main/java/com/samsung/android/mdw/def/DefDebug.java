/*
 * Holds debug-only constants: the channel and text for one debug notification, the prefix and
 * extension for result files, and a -1 NotDefined marker.
 */
package com.samsung.android.mdw.def;

public class DefDebug {
    public static final int NotDefined                      = -1;

    public static final class Notification {
        public static final String ChannelId                = "Channel Debug 1";
        public static final String ChannelName              = "Debug";
        public static final String ChannelDesc              = "Only for debug";
        public static final int NotiId                      = 0x01;
        public static final String NotiTitle                = "Advertiser miss matched";
        public static final String NotiDesc                 = "Run dumpstate now";
    }

    public static final class File {
        public static final String Extension                = ".txt";
        public static final String Result                   = "Result_";
    }

    public DefDebug() {

    }
}
