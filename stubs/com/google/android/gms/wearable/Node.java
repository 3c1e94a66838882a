/*
 * Stand-in for Google's Wear OS data layer Node (com.google.android.gms.wearable): one connected
 * device, made by Wearable.connectNode (the watch-side hook).
 */
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    boolean isNearby();
}
