/*
 * Runs a receive loop on a MulticastSocket until the thread is interrupted, the configured timeout
 * passes, or an exception ends it. Each datagram is decoded as UTF-8 and unwrapped from its
 * "MsgLen[n];" frame by parseFramedMsg. The body is wrapped in an IDatagram stamped with port,
 * broadcast flag and receive time, then handed to IRcvHandleListener.onReceived. A failure is
 * reported through onRcvException and ends the loop. The running flag is set true before the loop
 * and false after it.
 */
package com.samsung.android.mdw.connect.misc.socket;

import com.samsung.android.mdw.connect.def.DefSocket;
import com.samsung.android.mdw.connect.misc.IDatagram;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;
import com.samsung.android.mdw.util.log.debug.MdwPktLog;
import com.samsung.android.mdw.util.thread.base.IThreadHandle;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

public class RcvHandle
        extends IThreadHandle
        implements Runnable {
    /**
     * Count of well-formed frames accepted; only the stop log reads it, and it is never reset, so
     * a second run keeps adding to it.
     */
    private int mCnt;
    private SocketConfigure mConf;
    private IRcvHandleListener mListener;
    private MulticastSocket mSocket;

    public RcvHandle(MulticastSocket socket, SocketConfigure configure, IRcvHandleListener listener) {
        // If either argument is null the constructor returns with every field unset; run then logs
        // and exits at once because mConf stays null.
        if (configure == null) {
            return;
        }
        if (socket == null) {
            return;
        }
        this.mCnt = 0;
        this.mConf = configure;
        this.mListener = listener;
        this.mSocket = socket;
        setOnRunning(false);
        // The log tag prefix names the channel: port BROADCAST gives "[Brd]", BROADCAST_DEPRECATED
        // gives "[BrdDeprecated]", and any other port gives "[Dsg]".
        String str = "[";
        if (configure.getPort() == DefSocket.Port.BROADCAST) {
            str = str + "Brd";
        } else if (configure.getPort() == DefSocket.Port.BROADCAST_DEPRECATED) {
            str = str + "BrdDeprecated";
        } else {
            str = str + "Dsg";
        }
        setLogTag(str + "]::" + RcvHandle.class.getSimpleName());
    }

    private IRcvHandleListener getListener() {
        return this.mListener;
    }

    private MulticastSocket getSocket() {
        return this.mSocket;
    }

    public void run() {
        if (this.mConf == null) {
            MdwLog.e(getLogTag(), "[Unknown port] RcvHandle::run cannot run handle due to missed conf");
            return;
        }
        // Configuration is copied into locals once at start, so later changes to mConf do not
        // affect a running loop.
        boolean brdCst = this.mConf.getBrdCst();
        int port = this.mConf.getPort();
        int buffSize = this.mConf.getBufSize();
        long ts = System.currentTimeMillis();
        // The deadline is in milliseconds and is checked only between receive calls, so a receive
        // that blocks keeps the loop alive past it.
        long endTs = this.mConf.getTimeOut() + ts;

        MdwDebugLog.d(getLogTag(), "Start at : " + DateUtils.getTimeStr(ts));

        setOnRunning(true);
        try {
            for (; ; ) {
                if (Thread.currentThread().isInterrupted()) {
                    MdwLog.w(getLogTag(), "RcvHandle :: Thread interupted");
                    break;
                }

                if (System.currentTimeMillis() > endTs) {
                    MdwLog.w(getLogTag(), "RcvHandle :: cut time expired");
                    break;
                }

                String str;
                if (getSocket() == null) {
                    throw new Exception("Socket is null");
                }
                if (getSocket().isClosed()) {
                    throw new Exception("Socket is closed");
                }

                // A new buffer of the configured size is allocated for each packet; the socket
                // truncates a longer datagram to fit it.
                byte[] buffer = new byte[buffSize];
                DatagramPacket packet = new DatagramPacket(buffer, buffSize);

                // This blocks until a datagram arrives. Closing the socket from another thread
                // makes it throw SocketException, which ends the loop through the first catch.
                getSocket().receive(packet);

                int len = packet.getLength();
                if (len == 0) {
                    MdwPktLog.e(getLogTag(), "data len is 0");
                } else {
                    InetAddress sender = packet.getAddress();
                    int sndPort = packet.getPort();
                    MdwPktLog.d(getLogTag(), "sender : " + sender.toString() + ":" + sndPort);
                    if (packet.getData() == null) {
                        MdwPktLog.e(getLogTag(), "Failed to get received datagragram data!");
                    } else {
                        // Only the first len bytes are decoded, because getData returns the whole
                        // buffer.
                        str = new String(packet.getData(), 0, len, StandardCharsets.UTF_8);
                        if (str.length() == 0) {
                            MdwPktLog.e(getLogTag(), "Failed to get received datagragram message!");
                        } else {
                            // Payload is framed as "MsgLen[<length>];<message>"
                            String substring = parseFramedMsg(str);
                            // A malformed frame skips the count, the listener and the 1 ms sleep,
                            // and goes straight back to receive.
                            if (substring == null) {
                                MdwPktLog.e(getLogTag(), "Malformed datagram frame, dropped");
                                continue;
                            }

                            IDatagram datagram = new IDatagram();
                            datagram.setBrdCst(brdCst);
                            datagram.setReceivedPort(port);
                            datagram.setTsReceived(System.currentTimeMillis());
                            datagram.setMsg(substring);

                            this.mCnt += 1;

                            // The logged size is that of the whole decoded frame, header included,
                            // not of the body.
                            MdwPktLog.d(getLogTag(), "received size [" + str.length() + "]");

                            if (0 < str.length()) {
                                MdwPktLog.d(getLogTag(), "received msg [" + str + "]");
                            }

                            if (getListener() != null) {
                                getListener().onReceived(datagram);
                            } else {
                                MdwPktLog.d(getLogTag(), "null listener");
                            }

                            // An interrupt that arrives during this sleep throws
                            // InterruptedException, which is reported below, instead of reaching
                            // the isInterrupted check.
                            Thread.sleep(1L);
                        }
                    }
                }
            }
        } catch (SocketException e) {
            MdwDebugLog.e(getLogTag(), "SocketException : " + e.getMessage());
            if (getListener() != null) {
                getListener().onRcvException(e.getMessage());
            }
        } catch (InterruptedException e) {
            MdwDebugLog.e(getLogTag(), "InterruptedException : " + e.getMessage());
            if (getListener() != null) {
                getListener().onRcvException(e.getMessage());
            }
        } catch (IOException e) {
            if (getListener() != null) {
                getListener().onRcvException(e.getMessage());
            }
        } catch (Exception e) {
            if (getListener() != null) {
                getListener().onRcvException(e.getMessage());
            }
        }

        // Reached after a break or any caught exception, so the running flag is cleared on those
        // paths.
        setOnRunning(false);

        long stopTs = System.currentTimeMillis();
        MdwDebugLog.d(getLogTag(), "Stop at : " + DateUtils.getTimeStr(stopTs)
                + ", Ran for [" + (stopTs - ts)
                + "] msecs and [" + this.mCnt + "] received");
    }

    /**
     * Returns the body of a "MsgLen[n];body" frame, or null when the marker, the "];" closer or a
     * numeric n is missing, when n is negative, or when fewer than n characters follow. For
     * "MsgLen[5];hello!" the header ends at index 10 and n is 5, so "hello" is returned and the
     * trailing "!" is ignored. Text before the marker is ignored too. n counts UTF-16 chars of the
     * decoded string, which matches SndHandle writing the message's String length.
     */
    private static String parseFramedMsg(String str) {
        int indexStart = str.indexOf("MsgLen[");
        if (indexStart < 0) {
            return null;
        }
        indexStart += "MsgLen[".length();
        int indexEnd = str.indexOf("];", indexStart);
        if (indexEnd < 0) {
            return null;
        }
        int msgLen;
        try {
            msgLen = Integer.parseInt(str.substring(indexStart, indexEnd));
        } catch (NumberFormatException e) {
            return null;
        }
        int bodyStart = indexEnd + "];".length();
        if (msgLen < 0 || msgLen > str.length() - bodyStart) {
            return null;
        }
        return str.substring(bodyStart, bodyStart + msgLen);
    }

    /**
     * Callbacks run on the receiving thread: onReceived once per accepted frame, and
     * onRcvException when an exception ends the loop.
     */
    public static abstract interface IRcvHandleListener {
        public abstract void onReceived(IDatagram datagram);

        public abstract void onRcvException(String msg);
    }
}
