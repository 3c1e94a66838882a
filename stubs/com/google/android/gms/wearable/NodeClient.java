/*
 * Stand-in for Google's Wear OS data layer node client (com.google.android.gms.wearable): the nodes
 * connected now, nearby or not; an empty list when no watch is connected (see Wearable's
 * watch-side hooks).
 */
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;

import java.util.List;

public class NodeClient {
    NodeClient() {
    }

    public Task<List<Node>> getConnectedNodes() {
        return Wearable.connectedNodes();
    }
}
