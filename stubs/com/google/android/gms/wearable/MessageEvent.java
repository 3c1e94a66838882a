/*
 * Stand-in for Google's Wear OS data layer MessageEvent (com.google.android.gms.wearable): one
 * message, given to the app's listeners (from Wearable.deliverMessage) or to the watch side (by
 * Wearable.pollMessage, which reads its path).
 */
package com.google.android.gms.wearable;

public interface MessageEvent {
    String getSourceNodeId();

    String getPath();

    byte[] getData();
}
