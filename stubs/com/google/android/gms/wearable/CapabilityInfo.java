/*
 * Stand-in for Google's Wear OS data layer CapabilityInfo (com.google.android.gms.wearable): the
 * nodes connected when a capability listener is told of a change.
 */
package com.google.android.gms.wearable;

import java.util.Set;

public interface CapabilityInfo {
    Set<Node> getNodes();
}
