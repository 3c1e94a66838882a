/*
 * Drains a queue of outgoing IDatagram objects over a MulticastSocket on its own thread until
 * interrupted, past the configured timeout, or stopped by an exception. Callers add datagrams with
 * requestSend, keyed by message uid. run polls the queue about every millisecond and handles only
 * those still in StandBy. Each is checked for expiry, empty target or message, name resolution and
 * encoded size, then framed as "MsgLen[n];msg", sent to its target on the configured port, marked
 * Sent and reported through onSent. Send or socket failures end the loop and go to onSndException.
 */
package com.samsung.android.mdw.connect.misc.socket;

import com.samsung.android.mdw.connect.def.DefSocket;
import com.samsung.android.mdw.connect.misc.IDatagram;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;
import com.samsung.android.mdw.util.log.debug.MdwPktLog;
import com.samsung.android.mdw.util.thread.base.IThreadHandle;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SndHandle
        extends IThreadHandle
        implements Runnable {
    /**
     * Datagrams actually sent; only the stop log reads it, and it is never reset, so it carries
     * over if run is called again.
     */
    private int mCnt;
    private ISndHandleListener mListener;
    /**
     * Shared between callers of requestSend and the run thread. Entries are never removed here; a
     * datagram's status alone stops it from being sent twice.
     */
    private Map<String, IDatagram> mSndQ;
    private MulticastSocket mSocket;
    private SocketConfigure mConf;

    /**
     * Null arguments leave mConf and mSndQ unset. The mConf null checks in requestSend and run
     * keep both methods away from the absent queue.
     */
    public SndHandle(MulticastSocket socket, SocketConfigure configure, ISndHandleListener listener) {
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
        this.mSndQ = new ConcurrentHashMap<>();
        setOnRunning(false);

        String str = "[";
        if (configure.getPort() == DefSocket.Port.BROADCAST) {
            str = str + "Brd";
        } else if (configure.getPort() == DefSocket.Port.BROADCAST_DEPRECATED) {
            str = str + "BrdDeprecated";
        } else {
            str = str + "Dsg";
        }

        setLogTag(str + "]::" + SndHandle.class.getSimpleName());
    }

    private ISndHandleListener getListener() {
        return this.mListener;
    }

    private MulticastSocket getSocket() {
        return this.mSocket;
    }

    public boolean requestSend(IDatagram datagram) {
        String str = "[UnknownPort] SndHandle, conf is null";

        if (this.mConf == null) {
            MdwLog.e(getLogTag(), str);
            return false;
        }
        if (datagram == null) {
            MdwLog.e(getLogTag(), "datagram is null");
            return false;
        }

        // A datagram whose uid is already queued replaces the earlier entry, and ConcurrentHashMap
        // throws NullPointerException for a null uid. Queuing alone does not send: run acts only
        // if the status is StandBy when it reaches the entry.
        this.mSndQ.put(datagram.getMsgUid(), datagram);

        return true;
    }

    public void run() {
        if (this.mConf == null) {
            MdwLog.e(getLogTag(), "[Unknown port] SndHandle::run cannot run handle due to missed conf");
            return;
        }

        int port = this.mConf.getPort();
        int buffSize = this.mConf.getBufSize();
        long ts = System.currentTimeMillis();
        // The deadline is in milliseconds from start and is checked once per pass over the queue.
        long endTs = this.mConf.getTimeOut() + ts;
        MdwDebugLog.d(getLogTag(), "Start at : " + DateUtils.getTimeStr(ts));

        setOnRunning(true);

        try {
            for (; ; ) {
                if (Thread.currentThread().isInterrupted()) {
                    MdwLog.w(getLogTag(), "SndHandle :: Thread interupted");
                    break;
                }

                if (System.currentTimeMillis() > endTs) {
                    MdwLog.w(getLogTag(), "SndHandle :: cut time expired");
                    break;
                }

                if (getSocket() == null) {
                    throw new Exception("[" + port + "] Socket is null");
                }

                if (getSocket().isClosed()) {
                    throw new Exception("[" + port + "] Socket is closed");
                }

                // Iteration is weakly consistent, so a datagram added during a pass may be sent in
                // this pass or the next.
                for (Map.Entry<String, IDatagram> entry : this.mSndQ.entrySet()) {
                    IDatagram datagram = entry.getValue();
                    if (datagram == null) {
                        MdwLog.d(getLogTag(), "datagram is null");
                    } else {
                        // Each path that sends or records an error moves the datagram out of
                        // StandBy, so later passes skip it.
                        if (datagram.getStatus() == IDatagram.Status.StandBy) {
                            long tsSend = System.currentTimeMillis();
                            // getTsValid is compared against the current epoch milliseconds; once
                            // it is earlier than now, the datagram is marked and never sent.
                            if (datagram.getTsValid() < tsSend) {
                                datagram.setStatus(IDatagram.Status.ErrorInvalidTime);
                            } else {

                                // Empty target, empty message, failed resolution and oversize all
                                // record ErrorNoMessage, so the status alone does not tell which
                                // check failed.
                                if (datagram.getTargetIp().length() == 0) {
                                    datagram.setStatus(IDatagram.Status.ErrorNoMessage);
                                } else if (datagram.getMsg().length() == 0) {
                                    datagram.setStatus(IDatagram.Status.ErrorNoMessage);
                                } else {
                                    // A name resolution failure marks only this datagram and
                                    // the loop moves on to the next one.
                                    InetAddress target;
                                    try {
                                        // A literal IP is parsed directly. A host name may trigger
                                        // a blocking lookup on this thread, which delays the rest
                                        // of the pass.
                                        target = InetAddress.getByName(datagram.getTargetIp());
                                    } catch (UnknownHostException e) {
                                        MdwLog.e(getLogTag(), "[" + port + "] cannot resolve target : " + e.getMessage());
                                        datagram.setStatus(IDatagram.Status.ErrorNoMessage);
                                        continue;
                                    }
                                    if (target == null) {
                                        MdwLog.e(getLogTag(), "ip is null");
                                    } else {
                                        // Payload is framed as "MsgLen[<length>];<message>"
                                        String str = "MsgLen[" + datagram.getMsg().length() + "];" + datagram.getMsg();
                                        // The limit counts bytes after UTF-8 encoding; "hello"
                                        // frames to 15 bytes. With the default 61440 the cap is
                                        // 61439.
                                        byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
                                        if (bytes.length >= buffSize) {
                                            // Only this datagram is marked and skipped; the others
                                            // are still sent.
                                            MdwLog.e(getLogTag(), "[" + port + "] Msg size is over than : " + buffSize);
                                            datagram.setStatus(IDatagram.Status.ErrorNoMessage);
                                            continue;
                                        }
                                        // The destination port is the configured port, not a
                                        // per-datagram value.
                                        DatagramPacket sndObj = new DatagramPacket(bytes, bytes.length, target, port);
                                        // An IOException here is not caught per datagram. It ends
                                        // the whole loop through the catch blocks below, and
                                        // datagrams not yet reached stay in StandBy.
                                        getSocket().send(sndObj);

                                        MdwPktLog.d(getLogTag(), "sent to [" + target.toString() + "], encodedMsg : " + str);

                                        datagram.setStatus(IDatagram.Status.Sent);
                                        // The send time is stamped after the send returns and
                                        // before the listener runs.
                                        datagram.setTsSent(System.currentTimeMillis());

                                        this.mCnt += 1;

                                        ISndHandleListener listener = getListener();
                                        if (listener != null) {
                                            listener.onSent(datagram);
                                        } else {
                                            MdwPktLog.d(getLogTag(), "null listener");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Sleeping 1 ms per pass keeps the poll from spinning when the queue is empty; an
                // interrupt here ends the loop through InterruptedException.
                Thread.sleep(1L);
            }
        } catch (SocketException e) {
            MdwDebugLog.e(getLogTag(), "SocketException : " + e.getMessage());
            ISndHandleListener listener = getListener();
            if (listener != null) {
                listener.onSndException(e.getMessage());
            }
        } catch (InterruptedException e) {
            MdwDebugLog.e(getLogTag(), "InterruptedException : " + e.getMessage());
            ISndHandleListener listener = getListener();
            if (listener != null) {
                listener.onSndException(e.getMessage());
            }
        } catch (Exception e) {
            MdwDebugLog.e(getLogTag(), "Exception : " + e.getMessage());
            ISndHandleListener listener = getListener();
            if (listener != null) {
                listener.onSndException(e.getMessage());
            }
        }
        // Cleared after any break or caught exception.
        setOnRunning(false);

        long stopTs = System.currentTimeMillis();
        MdwDebugLog.d(getLogTag(), "Stop at : " + DateUtils.getTimeStr(stopTs) + ", Ran for [" + (stopTs - ts) + "] msecs and [" + this.mCnt + "] sent");
    }

    /**
     * Can replace the listener while run is active, because run reads it again for each callback.
     */
    public void setListener(ISndHandleListener listener) {
        this.mListener = listener;
    }

    /**
     * Callbacks run on the sending thread: onSent once per datagram sent, and onSndException when
     * an exception ends the loop.
     */
    public static abstract interface ISndHandleListener {
        public abstract void onSent(IDatagram datagram);

        public abstract void onSndException(String msg);
    }
}
