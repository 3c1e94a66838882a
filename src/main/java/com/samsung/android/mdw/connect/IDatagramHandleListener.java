/*
 * Callbacks a handler uses to report each sent or received datagram along with its id.
 */
package com.samsung.android.mdw.connect;

import com.samsung.android.mdw.connect.misc.IDatagram;

public interface IDatagramHandleListener {
    public boolean onDatagramSent(int id, IDatagram datagram);
    public boolean onDatagramReceived(int id, IDatagram datagram);
}
