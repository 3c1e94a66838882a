/*
 * Stand-in for the accessory framework's SAPeerAccessory (com.samsung.android.sdk.accessory): the
 * device a peer agent runs on. The watch side makes it (new SAPeerAccessory(name, transportType,
 * vendorId)) and hands it to a new SAPeerAgent; see SAPeerAgent for the watch-side hooks.
 */
package com.samsung.android.sdk.accessory;

import java.util.concurrent.atomic.AtomicLong;

public class SAPeerAccessory {
    private static final AtomicLong sNextId = new AtomicLong(1);

    final long mId = sNextId.getAndIncrement();
    private final String mName;
    private final int mTransportType;
    private final String mVendorId;

    public SAPeerAccessory(String name, int transportType, String vendorId) {
        mName = name;
        mTransportType = transportType;
        mVendorId = vendorId;
    }

    public String getName() {
        return mName;
    }

    public int getTransportType() {
        return mTransportType;
    }

    public String getVendorId() {
        return mVendorId;
    }
}
