/*
 * Stand-in for Google's Wear OS data layer message client (com.google.android.gms.wearable):
 * sends this app's messages to a connected node and registers the listeners that get the nodes'
 * messages. The state it works on, and the watch-side hooks, are in Wearable.
 */
package com.google.android.gms.wearable;

import android.net.Uri;

import com.google.android.gms.tasks.Task;

public class MessageClient {
    public static final int FILTER_LITERAL = 0;

    public interface OnMessageReceivedListener {
        void onMessageReceived(MessageEvent messageEvent);
    }

    MessageClient() {
    }

    public void addListener(OnMessageReceivedListener listener, Uri uri, int filterType) {
        Wearable.addMessageListener(listener, uri, filterType != FILTER_LITERAL);
    }

    public void removeListener(OnMessageReceivedListener listener) {
        Wearable.removeMessageListener(listener);
    }

    /**
     * Fails when the node is not connected; otherwise the node has the message and the Task holds
     * the request id.
     */
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data, MessageOptions options) {
        return Wearable.send(nodeId, path, data);
    }
}
