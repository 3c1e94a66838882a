package com.samsung.android.mdw.connect.misc;

import com.samsung.android.mdw.connect.def.DefDatagram;

/**
 * Adds group, sender and type/mode fields to IDatagram. It declares no constructor and its fields
 * have no initializers, so the reset override run by the IDatagram constructor sets their start
 * values.
 */
public class WLDatagram extends IDatagram {
    private static final String TAG = WLDatagram.class.getSimpleName();

    private boolean mAcked;
    private boolean mAckNeed;
    private boolean mWinnerDetermined;
    private boolean mSessionAccessible;

    private long mTsComposed;
    private String mGroupId;
    private String mSenderId;
    private String mSenderName;

    private int mMsgTypes;
    private DefDatagram.MsgMode mMsgMode;
    private double mVersionMsg;
    private String mVersionMdwLib;

    @Override
    public void reset() {
        // Base fields first, then this class's; a new or reused datagram ends with the same
        // defaults.
        super.reset();

        setAckNeed(false);
        setAcked(false);
        // The one flag that starts true; a fresh message counts as accessible until a caller
        // clears it.
        setSessionAccessible(true);
        setWinnerDetermined(false);

        setTsComposed(0);
        setGroupId("");
        setSenderId("");
        setSenderName("");

        // 0 equals MsgType.UNKNOWN, for which hasMsgType is false for every type.
        setMsgTypes(0);
        // MsgModeEnd stands for no mode yet, the same value MsgMode.getEnum gives for an unknown
        // int.
        setMsgMode(DefDatagram.MsgMode.MsgModeEnd);
        // 0 marks no version. mVersionMdwLib is not set here, so it is null on a new instance and
        // keeps its value across reset.
        setMsgVersion(0);
    }

    //////////////////////////////////////
    /////                            /////
    /////           Get Methods      /////
    /////                            /////
    //////////////////////////////////////

    /**
     * Gets the acknowledgement need.
     *
     * @return The acknowledgement need
     */
    public boolean getAckNeed() {
        return mAckNeed;
    }

    /**
     * Gets the acked
     *
     * @return The acked
     */
    public boolean getAcked() {
        return mAcked;
    }

    /**
     * if message is sent / received to the socket or not.
     * used to prevent sending message to closed socket.
     * in wl element, it is used to prevent regarding intance when winner is disappear
     */
    public boolean getSessionAccessible() {
        return mSessionAccessible;
    }

    /**
     * Gets flag that indicates it has been determined if this device is the winner(s) of this message.
     *
     * @return true if this device is one of message's winners, false
     *         if not or has not yet been determined
     */
    public boolean getWinnerDetermined() {
        return mWinnerDetermined;
    }

    /**
     * get tick time message composed
     */
    public long getTsComposed() {
        return mTsComposed;
    }

    /**
     * Gets the group id.
     *
     * @return The group id
     */
    public String getGroupId() {
        return mGroupId;
    }

    /**
     * Gets the sender id.
     *
     * @return The sender id
     */
    public String getSenderId() {
        return mSenderId;
    }

    /**
     * Gets the sender name.
     *
     * @return The sender name
     */
    public String getSenderName() {
        return mSenderName;
    }

    /**
     * Gets the message types.
     *
     * @return The message types
     */
    public int getMsgTypes() {
        return mMsgTypes;
    }

    /**
     * Gets the message mode.
     *
     * @return The message mode
     */
    public DefDatagram.MsgMode getMsgMode() {
        return mMsgMode;
    }

    /**
     * Gets the message version.
     *
     * @return The message version
     */
    public double getMsgVersion() {
        return mVersionMsg;
    }

    /**
     * Gets the mdw lib version.
     *
     * @return The mdw lib version
     */
    public String getMdwLibVersion() {
        return mVersionMdwLib;
    }


    //////////////////////////////////////
    /////                            /////
    /////           Has Methods      /////
    /////                            /////
    //////////////////////////////////////

    /**
     * Determines if it has msg type.
     *
     * @param msgType the message type
     * @return True if has msg type, False otherwise.
     */
    public boolean hasMsgType(int msgType) {
        // True when any bit overlaps, not all: with types WHO_AM_I | ORDER_DIE = 1 | 4096 = 4097,
        // hasMsgType(1) is true, hasMsgType(256) false and hasMsgType(1 | 256) true. Passing 0
        // always gives false.
        return ((msgType & getMsgTypes()) != 0);
    }


    //////////////////////////////////////
    /////                            /////
    /////           Set Methods      /////
    /////                            /////
    //////////////////////////////////////

    /**
     * Sets the acknowledgement need.
     *
     * @param a_ackNeed The acknowledgement need
     */
    public void setAckNeed(boolean a_ackNeed) {
        mAckNeed = a_ackNeed;
    }

    /**
     * Sets the acked
     *
     * @param a_acked
     */
    public void setAcked(boolean a_acked) {
        mAcked = a_acked;
    }

    /**
     * if message is sent / received to the socket or not.
     * used to prevent sending message to closed socket.
     * in wl element, it is used to prevent regarding intance when winner is disappear
     */
    public void setSessionAccessible(boolean a_finished) {
        mSessionAccessible = a_finished;
    }

    /**
     * Sets flag to indicate it has been determined if this device is the winner(s) of this message.
     *
     * @param isState status of this determine, true if this device is one of message's winners false
     *                if not or has not yet been determined
     */
    public void setWinnerDetermined(boolean isState) {
        mWinnerDetermined = isState;
    }

    /**
     * set composed time in ms
     *
     * @param a_tsComposed
     */
    public void setTsComposed(long a_tsComposed) {
        mTsComposed = a_tsComposed;
    }

    /**
     * Sets the group id.
     *
     * @param a_groupId The group id
     */
    public void setGroupId(String a_groupId) {
        mGroupId = a_groupId;
    }

    /**
     * Sets the sender id.
     *
     * @param a_senderId The sender id
     */
    public void setSenderId(String a_senderId) {
        mSenderId = a_senderId;
    }

    /**
     * Sets the sender name.
     *
     * @param a_senderName The sender name
     */
    public void setSenderName(String a_senderName) {
        mSenderName = a_senderName;
    }

    /**
     * Sets the msg types.
     *
     * @param a_msgTypes The msg types
     */
    public void setMsgTypes(int a_msgTypes) {
        // Bit mask of DefDatagram.MsgType values; replaces the current mask rather than adding to
        // it.
        mMsgTypes = a_msgTypes;
    }

    /**
     * Sets the message mode.
     *
     * @param a_msgMode The message mode
     */
    public void setMsgMode(DefDatagram.MsgMode a_msgMode) {
        mMsgMode = a_msgMode;
    }

    /**
     * Sets the message version.
     *
     * @param a_msgVersion The message version
     */
    public void setMsgVersion(double a_msgVersion) {
        mVersionMsg = a_msgVersion;
    }

    /**
     * Sets the mdw lib version.
     *
     * @param a_mdwLibVersion The mdw lib version
     */
    public void setMdwLibVersion(String a_mdwLibVersion) {
        mVersionMdwLib = a_mdwLibVersion;
    }

}
