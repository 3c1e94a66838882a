/*
 * Stand-in for the accessory framework's SAMessage (com.samsung.android.sdk.accessory): the message
 * channel of one agent. send hands the bytes to a connected peer agent (the watch side reads them
 * with SAPeerAgent.takeMessage) and gives a positive id, later told to onSent; it gives a negative
 * error when the agent is released, the peer is not connected or the message is too long. What a
 * peer sends (SAPeerAgent.sendToAgents) reaches onReceive. Callbacks run on the main looper.
 */
package com.samsung.android.sdk.accessory;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class SAMessage {
    private static final int ERROR_PEER_AGENT_NOT_CONNECTED = -1;
    private static final int ERROR_MESSAGE_TOO_LONG = -2;
    private static final AtomicInteger sNextId = new AtomicInteger(1);

    private final SAAgentV2 mAgent;

    public SAMessage(SAAgentV2 agent) {
        if (agent == null) {
            throw new IllegalArgumentException("agent is null");
        }
        mAgent = agent;
        agent.addMessage(this);
    }

    protected abstract void onReceive(SAPeerAgent peerAgent, byte[] data);

    protected abstract void onSent(SAPeerAgent peerAgent, int id);

    protected abstract void onError(SAPeerAgent peerAgent, int id, int errorCode);

    public int send(SAPeerAgent peerAgent, byte[] data) {
        if (mAgent.isReleased() || !peerAgent.isConnected()) {
            return ERROR_PEER_AGENT_NOT_CONNECTED;
        }
        if (data.length > peerAgent.getMaxAllowedMessageSize()) {
            return ERROR_MESSAGE_TOO_LONG;
        }
        int id = sNextId.getAndIncrement();
        peerAgent.receive(data.clone());
        SAAgentV2.post(() -> onSent(peerAgent, id));
        return id;
    }
}
