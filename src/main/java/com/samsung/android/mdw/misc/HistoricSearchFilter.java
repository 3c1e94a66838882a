/*
 * Holds the criteria for a search over historic records, each paired with a use flag that says
 * whether the criterion is applied. The setters derive each flag from the value: zero, empty,
 * `Unknown` or `NotDefined` turns it off, and anything else turns it on. The nested `Builder`
 * gathers plain values and `build()` pushes each through those setters, so flags follow the same
 * rules either way. Several setters are protected, so callers outside this package or its
 * subclasses set those criteria through the `Builder`.
 */
package com.samsung.android.mdw.misc;

import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefTime;

public class HistoricSearchFilter {
    /**
     * Every use flag starts false, so a freshly constructed filter applies no criterion until a
     * setter switches one on.
     */
    private boolean     mUseUid = false;
    private boolean     mUseScoreCutLine = false;
    private boolean     mUseProtocols = false;
    private boolean     mUseDeviceType = false;
    private boolean     mUseResult = false;
    private boolean     mUseSessionId = false;
    private boolean     mUseTimeLine = false;
    private boolean     mUseDeviceTypeRange = false;

    private int         mProtocols = DefConnect.Protocol.Unknown.getInt();
    /**
     * Holds a default of one day, yet `mUseTimeLine` stays false until `setTimeBefore` is called
     * with a positive value.
     */
    private int         mTimeBefore = DefTime.TimeUnitInDay;
    private double      mScoreCutLine = 0.0;
    private String      mUid = "";
    private String      mSessionId = "";
    private DefDevice.Type  mDeviceType = DefDevice.Type.Unknown;
    private DefResult.Type  mResult = DefResult.Type.NotDefined;
    /**
     * Both bounds start at 99999, and the range counts only once `setDeviceTypeIndexRange` accepts
     * a pair.
     */
    private int         mDeviceTypeIndexStart = 99999;
    private int         mDeviceTypeIndexEnd = 99999;

    public HistoricSearchFilter() {
    }
    public boolean getUseUid() {return mUseUid;}
    public boolean getUseScoreCutLine() {return mUseScoreCutLine;}
    public boolean getUseDeviceType() {return mUseDeviceType;}
    public boolean getUseDeviceTypeIndexRange() {return mUseDeviceTypeRange;}
    public boolean getUseProtocols() {return mUseProtocols;}
    public boolean getUseResult() {return mUseResult;}
    public boolean getUseSessionId() {return mUseSessionId;}
    public boolean getUseTimeLine() {return mUseTimeLine;}
    public int getProtocols() { return mProtocols; }
    public int getDeviceTypeIndexStart() {return mDeviceTypeIndexStart;}
    public int getDeviceTypeIndexEnd() {return mDeviceTypeIndexEnd;}
    /**
     * A pair with start not below end is ignored entirely, so an earlier range and its flag
     * survive; nothing here turns the range flag back off.
     */
    public void setDeviceTypeIndexRange(int startIndex, int endIndex) {
        if(startIndex >= endIndex) {
            return;
        }

        mDeviceTypeIndexStart = startIndex;
        mDeviceTypeIndexEnd = endIndex;
        mUseDeviceTypeRange = true;
    }
    public void setProtocols(int val) {
        // Only exactly zero disables protocol filtering; any other value, negative included,
        // enables it.
        if(val == 0) {
            mUseProtocols = false;
        }
        else {
            mUseProtocols = true;
        }
        mProtocols = val;
    }

    public int getTimeBefore() { return mTimeBefore; }
    public void setTimeBefore(int val) {
        // Zero or a negative value is still stored but disables the time line.
        if(val > 0) {
            mUseTimeLine = true;
        }
        else {
            mUseTimeLine = false;
        }
        mTimeBefore = val;
    }

    public double getScoreCutLine() { return mScoreCutLine; }
    public void setScoreCutLine(double val) {
        // `Double.compare` treats -0.0 and NaN as different from 0.0, so either of those values
        // enables the cut line.
        if(Double.compare(val, 0.0) == 0) {
            mUseScoreCutLine = false;
        }
        else {
            mUseScoreCutLine = true;
        }
        mScoreCutLine = val;
    }

    public String getUid() { return mUid; }
    protected void setUid(String val) {
        // An empty string disables the criterion; a null argument throws NullPointerException from
        // `length()`.
        if(val.length() > 0) {
            mUseUid = true;
        }
        else {
            mUseUid = false;
        }
        mUid = val;
    }

    public String getSessionId() { return mSessionId; }
    protected void setSessionId(String val) {
        // Same rule as `setUid`: an empty value disables the criterion, and null throws.
        if(val.length() > 0) {
            mUseSessionId = true;
        }
        else {
            mUseSessionId = false;
        }
        mSessionId = val;
    }

    public DefDevice.Type getDeviceType() {
        return mDeviceType;
    }
    protected void setDeviceType(DefDevice.Type val) {
        if(val == DefDevice.Type.Unknown) {
            mUseDeviceType = false;
        }
        else {
            mUseDeviceType = true;
        }
        mDeviceType = val;
    }

    public DefResult.Type getResult() {
        return mResult;
    }
    protected void setResult(DefResult.Type val) {
        if(val == DefResult.Type.NotDefined) {
            mUseResult = false;
        }
        else {
            mUseResult = true;
        }
        mResult = val;
    }

    /**
     * Defaults mirror the filter's own, so any value left unset leaves its criterion off after
     * `build()`.
     */
    public static class Builder {
        private int protocols = DefConnect.Protocol.Unknown.getInt();
        private int timeBefore = DefTime.TimeUnitInDay;
        private double scoreCutLine = 0.0;
        private String uid = "";
        private String sessionId = "";
        private DefDevice.Type deviceType = DefDevice.Type.Unknown;
        private DefResult.Type result = DefResult.Type.NotDefined;
        private int deviceTypeIndexStart = 99999;
        private int deviceTypeIndexEnd = 99999;

        public Builder setProtocols(int val) {
            protocols = val;
            return this;
        }
        public Builder setTimeBefore(int val) {
            timeBefore = val;
            return this;
        }
        public Builder setScoreCutLine(double val) {
            scoreCutLine = val;
            return this;
        }
        public Builder setUid(String val) {
            uid = val;
            return this;
        }
        public Builder setSessionId(String val) {
            sessionId = val;
            return this;
        }
        public Builder setDeviceType(DefDevice.Type val) {
            deviceType = val;
            return this;
        }
        public Builder setResult(DefResult.Type val) {
            result = val;
            return this;
        }
        public Builder setDeviceTypeIndexStart(int val) {
            deviceTypeIndexStart = val;
            return this;
        }
        public Builder setDeviceTypeIndexEnd(int val) {
            deviceTypeIndexEnd = val;
            return this;
        }

        /**
         * Routing values through the setters keeps each flag consistent with its value, and the
         * setters do not depend on one another, so their order does not change the result.
         */
        public HistoricSearchFilter build() {
            HistoricSearchFilter filter = new HistoricSearchFilter();
            filter.setProtocols(protocols);
            filter.setTimeBefore(timeBefore);
            filter.setScoreCutLine(scoreCutLine);
            filter.setUid(uid);
            filter.setResult(result);
            filter.setSessionId(sessionId);
            filter.setDeviceType(deviceType);
            // With the default 99999 for both bounds the pair is rejected and the range stays off;
            // setting only a start of 10 yields an active range of 10 to 99999.
            filter.setDeviceTypeIndexRange(deviceTypeIndexStart, deviceTypeIndexEnd);
            return filter;
        }
    }

}
