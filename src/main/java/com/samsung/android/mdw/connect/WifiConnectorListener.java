/*
 * Receives the datagrams WifiConnector forwards after a send or a receipt, without the socket id.
 */
package com.samsung.android.mdw.connect;

import com.samsung.android.mdw.connect.misc.IDatagram;

public interface WifiConnectorListener {
    public boolean onSent(IDatagram datagram);
    public boolean onReceived(IDatagram datagram);
}
