/*
 * Stand-in for the accessory framework's SsdkUnsupportedException (com.samsung.android.sdk): why
 * the framework can't be used on a device, as one of five types. The framework stand-in
 * (com.samsung.android.sdk.accessory) is present on every host, so its SA.initialize never throws
 * it.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public static final int VENDOR_NOT_SUPPORTED = 0;
    public static final int DEVICE_NOT_SUPPORTED = 1;
    public static final int LIBRARY_NOT_INSTALLED = 2;
    public static final int LIBRARY_UPDATE_IS_REQUIRED = 3;
    public static final int LIBRARY_UPDATE_IS_RECOMMENDED = 4;

    private final int mType;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
