/*
 * Stand-in for the accessory framework's SAPeerAgent (com.samsung.android.sdk.accessory): an agent
 * on a connected accessory (the watch) that this app's agents find and exchange messages with.
 *
 * Its one addition plays the watch side (a run or a test calls these):
 *   new SAPeerAgent(peerId, appName, profileVersion, accessory)   a peer agent (accessory may be null)
 *   peer.connect()                 it appears: every live agent gets onPeerAgentsUpdated([peer], 1)
 *                                  and findPeerAgents finds it
 *   peer.disconnect()              it goes: onPeerAgentsUpdated([peer], 2), its unread messages
 *                                  dropped, sends to it fail
 *   peer.sendToAgents(data)        it sends a message: every SAMessage of a live agent gets
 *                                  onReceive(peer, data); false when the peer is not connected or
 *                                  no agent listens
 *   peer.takeMessage(timeoutMs)    the next message the app sent to it, null after the timeout
 * The framework's callbacks run on the main looper (under Robolectric: when it is idled).
 */
package com.samsung.android.sdk.accessory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SAPeerAgent {
    private static final int MAX_MESSAGE_SIZE = 64 * 1024;
    private static final List<SAPeerAgent> sConnected = new ArrayList<>();

    private final String mPeerId;
    private final String mAppName;
    private final String mProfileVersion;
    private final SAPeerAccessory mAccessory;
    private final LinkedBlockingQueue<byte[]> mInbox = new LinkedBlockingQueue<>();

    public SAPeerAgent(String peerId, String appName, String profileVersion, SAPeerAccessory accessory) {
        mPeerId = peerId;
        mAppName = appName;
        mProfileVersion = profileVersion;
        mAccessory = accessory;
    }

    public String getPeerId() {
        return mPeerId;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getProfileVersion() {
        return mProfileVersion;
    }

    public long getAccessoryId() {
        return mAccessory != null ? mAccessory.mId : 0;
    }

    public int getMaxAllowedMessageSize() {
        return MAX_MESSAGE_SIZE;
    }

    public SAPeerAccessory getAccessory() {
        return mAccessory;
    }

    // Watch side

    public void connect() {
        synchronized (sConnected) {
            if (sConnected.contains(this)) {
                return;
            }
            sConnected.add(this);
        }
        SAAgentV2.peerUpdated(this, SAAgentV2.PEER_AGENT_AVAILABLE);
    }

    public void disconnect() {
        synchronized (sConnected) {
            if (!sConnected.remove(this)) {
                return;
            }
        }
        mInbox.clear();
        SAAgentV2.peerUpdated(this, SAAgentV2.PEER_AGENT_UNAVAILABLE);
    }

    public boolean sendToAgents(byte[] data) {
        return isConnected() && SAAgentV2.deliver(this, data.clone());
    }

    public byte[] takeMessage(long timeoutMs) throws InterruptedException {
        return mInbox.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    // The framework side

    static SAPeerAgent[] connectedPeers() {
        synchronized (sConnected) {
            return sConnected.toArray(new SAPeerAgent[0]);
        }
    }

    boolean isConnected() {
        synchronized (sConnected) {
            return sConnected.contains(this);
        }
    }

    void receive(byte[] data) {
        mInbox.add(data);
    }
}
