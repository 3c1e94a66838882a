/*
 * Callback contract through which SasProvider reports agent availability, sent and received
 * messages, send errors and peer connection changes.
 */
package com.samsung.android.mdw.util.sas;

import com.samsung.android.sdk.accessory.SAPeerAgent;

public interface SasListener {
    void onAgentAvailable();
    void onSent(String trackId, String peerId);
    void onReceive(String msgUid, String peerAgentId, String message);
    void onError(String errDesc, String ErrorCode);
    void onPeerUpdated(SAPeerAgent saPeerAgent, boolean isConnected);
}
