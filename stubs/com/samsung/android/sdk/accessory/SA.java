/*
 * Stand-in for the accessory framework's entry point (com.samsung.android.sdk.accessory.SA). The
 * framework stand-in lives in this process (SAAgentV2, SAMessage, SAPeerAgent), so it is present on
 * every host and initialize only checks its argument.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class SA {
    public void initialize(Context context) throws SsdkUnsupportedException {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
    }
}
