/*
 * Stand-in for the Wear OS data layer of Google Play services (com.google.android.gms.wearable), a
 * device service. It is one data layer per process: the nodes connected to it, the app's message
 * and capability listeners, and the messages sent to each node. Its calls hand back Google's own
 * tasks (com.google.android.gms.tasks), already complete. With no node connected
 * getConnectedNodes gives an empty list and sendMessage fails.
 *
 * Its one addition plays the watch side (a run or a test calls these):
 *   Wearable.connectNode(nodeId, nearby)          a watch node connects (again: its nearby flag
 *                                                 changes); capability listeners hear the nodes
 *   Wearable.disconnectNode(nodeId)               it leaves, its unread messages dropped; capability
 *                                                 listeners hear the nodes left
 *   Wearable.deliverMessage(nodeId, path, data)   the watch sends a message to this app's message
 *                                                 listeners whose filter admits it; false when the
 *                                                 node is not connected
 *   Wearable.pollMessage(nodeId, timeoutMs)       the next message the app sent to that node (its
 *                                                 getPath / getData), null after the timeout
 * Listeners are called on the main looper, as the data layer does (under Robolectric: when the main
 * looper is idled). A listener's filter Uri is wear://<node or *><path>: FILTER_LITERAL wants that
 * path, FILTER_PREFIX a path that starts with it. Node changes are told to capability listeners
 * under an empty path: the stand-in has no named capabilities.
 */
package com.google.android.gms.wearable;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class Wearable {
    private static final String LOCAL_NODE_ID = "local";

    private static final Map<String, WatchNode> sNodes = new LinkedHashMap<>();
    private static final List<Registration<MessageClient.OnMessageReceivedListener>> sMessageListeners =
            new CopyOnWriteArrayList<>();
    private static final List<Registration<CapabilityClient.OnCapabilityChangedListener>> sCapabilityListeners =
            new CopyOnWriteArrayList<>();
    private static final AtomicInteger sRequestId = new AtomicInteger();

    private Wearable() {
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient();
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient();
    }

    public static NodeClient getNodeClient(Context context) {
        return new NodeClient();
    }

    // Watch side

    public static void connectNode(String nodeId, boolean nearby) {
        synchronized (sNodes) {
            WatchNode node = sNodes.get(nodeId);
            if (node == null) {
                sNodes.put(nodeId, new WatchNode(nodeId, nearby));
            } else {
                node.mNearby = nearby;
            }
        }
        tellNodes(nodeId);
    }

    public static void disconnectNode(String nodeId) {
        synchronized (sNodes) {
            if (sNodes.remove(nodeId) == null) {
                return;
            }
        }
        tellNodes(nodeId);
    }

    public static boolean deliverMessage(String nodeId, String path, byte[] data) {
        synchronized (sNodes) {
            if (!sNodes.containsKey(nodeId)) {
                return false;
            }
        }
        MessageEvent event = new Message(nodeId, path, data.clone());
        for (Registration<MessageClient.OnMessageReceivedListener> reg : sMessageListeners) {
            if (reg.admits(nodeId, path)) {
                post(() -> reg.mListener.onMessageReceived(event));
            }
        }
        return true;
    }

    public static MessageEvent pollMessage(String nodeId, long timeoutMs) throws InterruptedException {
        WatchNode node;
        synchronized (sNodes) {
            node = sNodes.get(nodeId);
        }
        return node == null ? null : node.mInbox.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    // The app side, through the clients

    static Task<List<Node>> connectedNodes() {
        synchronized (sNodes) {
            return Tasks.forResult(new ArrayList<Node>(sNodes.values()));
        }
    }

    static Task<Integer> send(String nodeId, String path, byte[] data) {
        WatchNode node;
        synchronized (sNodes) {
            node = sNodes.get(nodeId);
        }
        if (node == null) {
            return Tasks.forException(new IllegalStateException("Target node not connected: " + nodeId));
        }
        node.mInbox.add(new Message(LOCAL_NODE_ID, path, data.clone()));
        return Tasks.forResult(sRequestId.incrementAndGet());
    }

    static void addMessageListener(MessageClient.OnMessageReceivedListener listener, Uri uri, boolean prefix) {
        sMessageListeners.add(new Registration<>(listener, uri, prefix));
    }

    static void removeMessageListener(MessageClient.OnMessageReceivedListener listener) {
        sMessageListeners.removeIf(reg -> reg.mListener == listener);
    }

    static void addCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener, Uri uri, boolean prefix) {
        sCapabilityListeners.add(new Registration<>(listener, uri, prefix));
    }

    static void removeCapabilityListener(CapabilityClient.OnCapabilityChangedListener listener) {
        sCapabilityListeners.removeIf(reg -> reg.mListener == listener);
    }

    private static void tellNodes(String changedNodeId) {
        CapabilityInfo info;
        synchronized (sNodes) {
            info = new NodeSet(new LinkedHashSet<Node>(sNodes.values()));
        }
        for (Registration<CapabilityClient.OnCapabilityChangedListener> reg : sCapabilityListeners) {
            if (reg.admits(changedNodeId, "")) {
                post(() -> reg.mListener.onCapabilityChanged(info));
            }
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static class Registration<L> {
        final L mListener;
        final Uri mUri;
        final boolean mPrefix;

        Registration(L listener, Uri uri, boolean prefix) {
            mListener = listener;
            mUri = uri;
            mPrefix = prefix;
        }

        boolean admits(String nodeId, String path) {
            String host = mUri.getHost();
            if (host != null && !host.isEmpty() && !host.equals("*") && !host.equals(nodeId)) {
                return false;
            }
            String want = mUri.getPath() == null ? "" : mUri.getPath();
            return mPrefix ? path.startsWith(want) : path.equals(want);
        }
    }

    private static class WatchNode implements Node {
        final String mId;
        volatile boolean mNearby;
        final LinkedBlockingQueue<MessageEvent> mInbox = new LinkedBlockingQueue<>();

        WatchNode(String id, boolean nearby) {
            mId = id;
            mNearby = nearby;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public boolean isNearby() {
            return mNearby;
        }

        @Override
        public String toString() {
            return "Node{" + mId + (mNearby ? ", nearby}" : "}");
        }
    }

    private static class NodeSet implements CapabilityInfo {
        final Set<Node> mNodes;

        NodeSet(Set<Node> nodes) {
            mNodes = nodes;
        }

        @Override
        public Set<Node> getNodes() {
            return mNodes;
        }

        @Override
        public String toString() {
            return "CapabilityInfo{nodes=" + mNodes + "}";
        }
    }

    private static class Message implements MessageEvent {
        final String mSourceNodeId;
        final String mPath;
        final byte[] mData;

        Message(String sourceNodeId, String path, byte[] data) {
            mSourceNodeId = sourceNodeId;
            mPath = path;
            mData = data;
        }

        @Override
        public String getSourceNodeId() {
            return mSourceNodeId;
        }

        @Override
        public String getPath() {
            return mPath;
        }

        @Override
        public byte[] getData() {
            return mData;
        }

        @Override
        public String toString() {
            return "MessageEvent{" + mSourceNodeId + mPath + ", " + mData.length + " bytes}";
        }
    }
}
