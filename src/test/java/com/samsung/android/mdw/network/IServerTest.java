package com.samsung.android.mdw.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.mdw.network.misc.TcpPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The base server's rules: each state's value maps back to that state, and a started server
 * refuses a second packet with a uid already queued.
 */
@RunWith(RobolectricTestRunner.class)
public class IServerTest {

    @Test
    public void statesMapBackAndDuplicateUidsAreRefused() {
        for (IServer.State state : IServer.State.values()) {
            assertEquals(state, IServer.State.getEnum(state.getInt()));
        }

        IServer server = new IServer("test", null);
        server.init();
        server.setState(IServer.State.Started);
        TcpPacket packet = new TcpPacket();
        packet.setMsgUid("uid-1");
        assertTrue(server.requestSend(packet));
        assertFalse(server.requestSend(packet));
    }
}
