/*
 * Callback contract for a socket owner, reporting per-port datagram sends, receipts, errors and
 * socket closure.
 */
package com.samsung.android.mdw.connect.misc.socket;

import com.samsung.android.mdw.connect.misc.IDatagram;

public interface ISocketListener {
    boolean onSent(int port, IDatagram datagram);

    boolean onReceived(int port, IDatagram datagram);

    boolean onError(int port, String msg);

    void onSocketClosed(int port);
}
