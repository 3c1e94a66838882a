package com.samsung.android.mdw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.samsung.android.mdw.compete.tool.json.JsonComposer;
import com.samsung.android.mdw.compete.tool.json.JsonComposerParam;
import com.samsung.android.mdw.compete.tool.json.JsonParser;
import com.samsung.android.mdw.connect.def.DefDatagram;
import com.samsung.android.mdw.connect.def.DefSocket;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.result.MdwResult;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The host's Wi-Fi on loopback (active network Wi-Fi, DHCP 127.0.0.1/8, so the broadcast address
 * is 127.255.255.255) and another device on this machine at 127.0.0.2 speaking the library's JSON
 * over UDP: it hears the broadcast port and answers with its own WhoAmI.
 */
final class WifiPeer implements AutoCloseable {
    /** The rounds' results, as the engine's listener gets them. */
    static final class Results extends LinkedBlockingQueue<MdwResult> implements MdwHandle.Listener {
        /**
         * Each finished round's result is queued, and the tests take it with a timed poll.
         */
        @Override
        public void onMdwResult(MdwResult result) {
            add(result);
        }

        /**
         * Per-competitor results are ignored; only whole-round results are queued.
         */
        @Override
        public void onCompeteResult(String whosName, DefResult.Type type, String reason, String askerName) {
        }
    }

    static final String IP = "127.0.0.2";
    /**
     * Written by the receiver thread and read by test threads, hence a copy-on-write list.
     */
    final List<String> heard = new CopyOnWriteArrayList<>();
    private final DatagramSocket mIn;
    private final DatagramSocket mOut;

    /** Held until this test JVM ends: test classes run in parallel JVMs and share the ports. */
    private static java.nio.channels.FileLock sLock;

    static void wifiOnLoopback(Context app) throws Exception {
        // lock() blocks until no other process holds the lock. The path is relative to the working
        // directory.
        sLock = java.nio.channels.FileChannel.open(java.nio.file.Paths.get("target/mdw-wifi.lock"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE).lock();
        // The active network is reported as a connected Wi-Fi network.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F; // 127.0.0.1, first octet in the low byte
        // Like the address, the mask is low byte first, so 0xFF covers only the first octet.
        dhcp.netmask = 0x000000FF;   // 255.0.0.0
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    WifiPeer() throws Exception {
        // Created unbound, because address reuse only takes effect if it is set before bind.
        mIn = new DatagramSocket(null);
        mIn.setReuseAddress(true);
        mIn.bind(new InetSocketAddress(DefSocket.Port.BROADCAST));
        mOut = new DatagramSocket(new InetSocketAddress(IP, 0));
        // Without SO_BROADCAST, sending to the broadcast address fails.
        mOut.setBroadcast(true);
        Thread t = new Thread(() -> {
            // 65535 bytes is large enough for any UDP datagram.
            byte[] buf = new byte[65535];
            while (!mIn.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    mIn.receive(p);
                    String s = new String(p.getData(), 0, p.getLength());
                    // Drops the framing prefix up to the first ';'. With no ';', indexOf gives -1
                    // and the whole text is kept.
                    heard.add(s.substring(s.indexOf(';') + 1));
                } catch (Exception e) {
                    // Closing mIn makes receive throw, which ends the thread here; any other
                    // failure ends it too.
                    return;
                }
            }
        });
        // A daemon thread does not keep the JVM alive if the peer is never closed.
        t.setDaemon(true);
        t.start();
    }

    /** A phone at 127.0.0.2 that woke up just now with the given score. */
    static Competitor phone(double score) {
        Competitor c = new Competitor();
        // The fixed id is what the tests assert as the winner's id.
        c.setDeviceId("peer-phone-0001");
        c.setIpAddress(IP);
        c.setName("peer");
        c.setDeviceType(DefDevice.Type.Phone);
        c.setScore(score);
        // The score doubles as speech power and SNR, so every comparison sees the same value.
        c.setSpeechPower((float) score);
        c.setSnr((float) score);
        c.setTsDspAwaken(System.currentTimeMillis());
        return c;
    }

    static String whoAmI(Competitor me) {
        JsonComposerParam param = new JsonComposerParam();
        param.setSessionAccessible(true);
        param.setMsgType(DefDatagram.MsgType.WHO_AM_I);
        param.setMsgMode(DefDatagram.MsgMode.BroadCast);
        param.setTsComposed(System.currentTimeMillis());
        param.setLibVersion(me.getMdwLibVersion());
        // The message uid joins the sender IP and the current time.
        param.setMsgUid(IP + "@" + System.currentTimeMillis() + "@BroadCast");
        param.setComposer(me);
        param.setCompetitors(new ArrayList<>());
        return new JsonComposer().getMsgWhoAmI(param);
    }

    void broadcast(String msg) throws Exception {
        // Framed as "MsgLen[n];" plus the message, with n taken from msg.length(). A 300-character
        // message goes out as "MsgLen[300];" followed by it.
        byte[] b = ("MsgLen[" + msg.length() + "];" + msg).getBytes();
        mOut.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.255.255.255"), DefSocket.Port.BROADCAST));
    }

    /** Senders' ids of what this peer heard from others, of the given message type bit. */
    List<String> heardFromOthers(int msgTypeBit) {
        List<String> ids = new ArrayList<>();
        JsonParser parser = new JsonParser();
        for (String msg : heard) {
            try {
                org.json.JSONObject header = new org.json.JSONObject(msg).getJSONObject("header");
                String id = header.getJSONObject("device").getString("id");
                // Messages whose device ip is this peer's own are left out. The type check is a
                // bitwise AND: with msgTypeBit 4096, type 4097 counts and type 1 does not.
                if (!IP.equals(header.getJSONObject("device").getString("ip"))
                        && (header.getJSONObject("msg").getInt("type") & msgTypeBit) != 0
                        && parser.parseBodyWhoAmI(parser.getBody(msg)) != null) {
                    ids.add(id);
                }
            } catch (org.json.JSONException ignored) {
            }
        }
        // Empty if nothing matched, including when every message failed to parse.
        return ids;
    }

    @Override
    public void close() {
        // Closing mIn also stops the receiver thread.
        mIn.close();
        mOut.close();
    }
}
