package com.samsung.android.mdw.connect.misc;

/**
 * Base message record passed to and from the socket handles; every field starts from reset, so
 * strings are empty rather than null.
 */
public class IDatagram {
    private static final String TAG = IDatagram.class.getSimpleName();

    private boolean mBrdCst;
    private int mReceivedPort;
    private int mTargetPort;
    private long mTsCreated;
    private long mTsReceived;
    private long mTsSent;

    private long mTsValid; // TTL
    private String mMsg;
    private String mMsgUid;
    private String mSenderIp;
    private String mTargetIp;

    private Status mStatus;

    /**
     * Negative codes mark errors; zero and up are lifecycle states, with TypeEnd above them all.
     */
    public enum Status {
        Unknown(0),
        StandBy(1),
        Acking(2),
        Acked(3),
        Sent(4),
        Received(5),
        TypeEnd(1000),
        Error(-100),
        ErrorInvalidTime(-101),
        ErrorNoMessage(-102);

        private final int mInt;

        Status(int i) {
            this.mInt = i;
        }

        public int getInt() {
            return this.mInt;
        }
    }

    public IDatagram() {
        // reset is overridable and runs here, before subclass field initializers; a subclass field
        // with an initializer would overwrite the value its reset override just set.
        reset();
    }

    /**
     * A reused instance gets a fresh creation time; every other timestamp goes back to 0 and
     * status to StandBy, not Unknown.
     */
    public void reset() {
        setBrdCst(false);
        setReceivedPort(0);
        setTargetPort(0);
        setTsCreated(System.currentTimeMillis());
        setTsReceived(0);
        setTsSent(0);
        setTsValid(0);
        setMsg("");
        setMsgUid("");
        setSenderIp("");
        setTargetIp("");

        setStatus(Status.StandBy);
    }

    /**
     * Gets the broadcast.
     *
     * @return The broadcast
     */
    public boolean getBrdCst() {
        return mBrdCst;
    }

    /**
     * Gets the receive port.
     *
     * @return The receive port
     */
    public int getReceivedPort() {
        return mReceivedPort;
    }

    /**
     * Gets the port.
     *
     * @return The port
     */
    public int getTargetPort() {
        return mTargetPort;
    }

    /**
     * Gets the created time in ms
     */
    public long getTsCreated() {
        return mTsCreated;
    }

    /**
     * Gets the received time in ms
     */
    public long getTsReceived() {
        return mTsReceived;
    }

    /**
     * Gets the send time in ms
     */
    public long getTsSent() {
        return mTsSent;
    }

    /**
     * Gets the valid time in ms
     */
    public long getTsValid() {
        return mTsValid;
    }

    /**
     * Gets the message.
     *
     * @return The message
     */
    public String getMsg() {
        return mMsg;
    }

    /**
     * Gets the message uid.
     *
     * @return The message uid
     */
    public String getMsgUid() {
        return mMsgUid;
    }

    /**
     * Gets the sender ip.
     *
     * @return The sender ip
     */
    public String getSenderIp() {
        return mSenderIp;
    }

    /**
     * Gets the target ip.
     *
     * @return The target ip
     */
    public String getTargetIp() {
        return mTargetIp;
    }

    /**
     * get status
     *
     * @return The status
     */
    public Status getStatus() {
        return mStatus;
    }

    /**
     * Sets the broadcast.
     *
     * @param a_brdCst The broadcast
     */
    public void setBrdCst(boolean a_brdCst) {
        mBrdCst = a_brdCst;
    }

    /**
     * Sets the receive port.
     *
     * @param a_recPort The receive port
     */
    public void setReceivedPort(int a_recPort) {
        mReceivedPort = a_recPort;
    }

    /**
     * Sets the port.
     *
     * @param a_portMsg The port
     */
    public void setTargetPort(int a_portMsg) {
        mTargetPort = a_portMsg;
    }

    /**
     * message created time in ms
     *
     * @param a_tsCreated
     */
    public void setTsCreated(long a_tsCreated) {
        mTsCreated = a_tsCreated;
    }

    /**
     * message received time in ms
     *
     * @param a_tsReceived
     */
    public void setTsReceived(long a_tsReceived) {
        mTsReceived = a_tsReceived;
    }

    /**
     * message send time in ms
     *
     * @param a_tsSent
     */
    public void setTsSent(long a_tsSent) {
        mTsSent = a_tsSent;
    }

    /**
     * message valid time that can send / receive
     *
     * @param a_tsValidTime
     */
    public void setTsValid(long a_tsValidTime) {
        mTsValid = a_tsValidTime;
    }

    /**
     * Sets the message.
     *
     * @param a_msg The message
     */
    public void setMsg(String a_msg) {
        mMsg = a_msg;
    }

    /**
     * Sets the message uid.
     *
     * @param a_msgUid The message uid
     */
    public void setMsgUid(String a_msgUid) {
        mMsgUid = a_msgUid;
    }

    /**
     * Sets the sender ip.
     *
     * @param a_senderIp The sender ip
     */
    public void setSenderIp(String a_senderIp) {
        mSenderIp = a_senderIp;
    }

    /**
     * Sets the target ip.
     *
     * @param a_targetIp The target ip
     */
    public void setTargetIp(String a_targetIp) {
        mTargetIp = a_targetIp;
    }

    /**
     * set additional status of the message
     *
     * @param a_status
     */
    public void setStatus(Status a_status) {
        mStatus = a_status;
    }

}
