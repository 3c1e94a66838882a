/*
 * Stand-in for Google's Wear OS data layer capability client (com.google.android.gms.wearable):
 * registers the listeners told of the connected nodes whenever a node connects, leaves or changes
 * its nearby flag. The state it works on, and the watch-side hooks, are in Wearable.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

public class CapabilityClient {
    public static final int FILTER_PREFIX = 1;

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    CapabilityClient() {
    }

    public void addListener(OnCapabilityChangedListener listener, Uri uri, int filterType) {
        Wearable.addCapabilityListener(listener, uri, filterType == FILTER_PREFIX);
    }

    public void removeListener(OnCapabilityChangedListener listener) {
        Wearable.removeCapabilityListener(listener);
    }
}
