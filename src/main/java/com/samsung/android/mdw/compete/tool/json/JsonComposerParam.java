/*
 * Holds one message's header settings and payload: flags, type bits, mode, size limit, timestamp,
 * version and uid strings, plus a composing competitor, sniper data and a competitor list. Callers
 * fill it through the setters, can check the type and mode with the two validity methods, and call
 * reset to reuse one instance. The constructor runs the same reset, so new and reused instances
 * start with identical defaults.
 */
package com.samsung.android.mdw.compete.tool.json;

import com.samsung.android.mdw.connect.def.DefDatagram;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.SniperItem;

import java.util.ArrayList;

public class JsonComposerParam {
    /**
     * Default that reset writes into mMaxMsgSize; setMaxMsgSize can override it per instance.
     */
    public static final int MaxMsgSize = 65535;

    private String mLibVersion;

    private boolean mAckRequested;
    private boolean mSessionAccessible;
    // Winner Determined
    private boolean mWinnerDetermined;

    private int mMsgType;
    private int mMaxMsgSize;
    private DefDatagram.MsgMode mMsgMode;
    private long mTsComposed;

    private double mMsgVersion;
    private String mMsgUid;

    private Competitor mComposer;
    private SniperItem mSniper;
    /**
     * Starts null and reset never replaces it, because clearCompetitors only empties an existing
     * list; it stays null until setCompetitors supplies one.
     */
    private ArrayList<Competitor> mCompetitors = null;

    public JsonComposerParam() {
        reset();
    }

    public boolean getAckRequested() {
        return mAckRequested;
    }

    public boolean getSessionAccessible() {
        return mSessionAccessible;
    }

    public boolean getWinnerDetermined() {
        return mWinnerDetermined;
    }

    public int getMsgType() {
        return mMsgType;
    }

    public int getMaxMsgSize() {
        return mMaxMsgSize;
    }

    public DefDatagram.MsgMode getMsgMode() {
        return mMsgMode;
    }

    public long getTsComposed() {
        return mTsComposed;
    }

    public double getMsgVersion() {
        return mMsgVersion;
    }

    public String getLibVersion() {
        return mLibVersion;
    }

    public String getMsgUid() {
        return mMsgUid;
    }

    public Competitor getComposer() {
        return mComposer;
    }

    public SniperItem getSniper() {
        return mSniper;
    }

    public ArrayList<Competitor> getCompetitors() {
        return mCompetitors;
    }

    public void setAckRequested(boolean ackRequested) {
        mAckRequested = ackRequested;
    }

    public void setSessionAccessible(boolean sessionAccessible) {
        mSessionAccessible = sessionAccessible;
    }

    public void setWinnerDetermined(boolean winnerDetermined) {
        mWinnerDetermined = winnerDetermined;
    }

    /**
     * Replaces the current type with the given bits. Pass a combined mask to set several bits.
     */
    public void setMsgType(int msgType) {
        mMsgType = msgType;
    }

    public void setMaxMsgSize(int maxMsgSize) {
        mMaxMsgSize = maxMsgSize;
    }

    public void setMsgMode(DefDatagram.MsgMode mode) {
        mMsgMode = mode;
    }

    public void setTsComposed(long tsComposed) {
        mTsComposed = tsComposed;
    }

    public void setMsgVersion(double msgVersion) {
        mMsgVersion = msgVersion;
    }

    public void setMsgUid(String msgUid) {
        mMsgUid = msgUid;
    }

    public void setLibVersion(String libVersion) {
        mLibVersion = libVersion;
    }

    public void setComposer(Competitor composer) {
        mComposer = composer;
    }

    public void setSniper(SniperItem sniper) {
        mSniper = sniper;
    }

    /**
     * Stores the caller's list reference, not a copy, so a later clearCompetitors or reset empties
     * that same list for the caller too.
     */
    public void setCompetitors(ArrayList<Competitor> mCompetitors) {
        this.mCompetitors = mCompetitors;
    }

    public void clearCompetitors() {
        if (mCompetitors != null) mCompetitors.clear();
    }

    public void reset() {
        setAckRequested(false);
        setSessionAccessible(true);
        setWinnerDetermined(false);

        setMsgType(DefDatagram.MsgType.WHO_AM_I);
        setMaxMsgSize(MaxMsgSize);
        setTsComposed(0);
        setMsgMode(DefDatagram.MsgMode.Ack);
        setMsgVersion(DefDatagram.MsgVersion);
        setMsgUid("Unknown");
        setLibVersion("Unknown");

        setComposer(null);
        setSniper(null);
        // Empties the list in place rather than nulling it: a list passed in through
        // setCompetitors keeps its identity but loses its items. On a fresh instance the list is
        // still null and this step does nothing.
        clearCompetitors();
    }

    public boolean checkMsgTypeValidity() {
        // Valid when at least one of the three known type bits is set, whatever other bits are
        // present; a type of 0 fails.
        if (((mMsgType & DefDatagram.MsgType.WHO_AM_I) == 0) &&
                ((mMsgType & DefDatagram.MsgType.ORDER_I_WON) == 0) &&
                ((mMsgType & DefDatagram.MsgType.ORDER_DIE) == 0))
            return false;
        return true;
    }

    public boolean checkMsgModeValidity() {
        // Identity comparison against the three accepted modes; null or any other mode returns
        // false.
        if (mMsgMode == DefDatagram.MsgMode.Ack ||
                mMsgMode == DefDatagram.MsgMode.BroadCast ||
                mMsgMode == DefDatagram.MsgMode.Designated)
            return true;
        return false;
    }
}
