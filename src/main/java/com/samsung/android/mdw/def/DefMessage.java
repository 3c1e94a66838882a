/*
 * Defines two integer codes, one named for characteristics and one for descriptors.
 */
package com.samsung.android.mdw.def;

public class DefMessage {
    public static final class Type {
        public static final int CHARACTERISTIC = 1000;
        public static final int DESCRIPTOR = 2000;
    }

    public DefMessage() {}
}
