/*
 * Stores one device's settings in a mutable object: account credentials, the local device's
 * identity and addresses, barge-in and binary type, a report guard time, the selected thanos
 * device, sniper agent and target, debug switches and a GATT-server flag. Every setter stores its
 * argument unchanged, with no check for null or range, and every getter returns the stored field.
 * reset() assigns a fixed set of values through the setters, and copyTo() moves every field to
 * another instance in the same way. A field added to the class must also be added to both methods,
 * or copies and reset instances will keep stale values. The class uses no locks, so sharing one
 * instance between threads needs coordination outside it.
 */
package com.samsung.android.mdw.config;

import com.samsung.android.mdw.def.DefBargeIn;
import com.samsung.android.mdw.def.DefBinaryType;
import com.samsung.android.mdw.def.DefCompete;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefThanos;

public class AndroidConfig {
    private static final String TAG = AndroidConfig.class.getSimpleName();

    private String mAccountAuthId = "";
    private String mAccountAuthUrl = "";
    private String mAccountId = "";
    private String mAccountGuid = "";
    private String mAccountSvcId = "";
    private String mAccountToken = "";
    private String mDeviceId = "";
    private String mDeviceDisplayName = "";
    private String mDeviceBtAddress = "";
    private String mDeviceIpAddress = "";
    private String mDeviceName = "";
    private String mDeviceOs = "";
    /**
     * The same literal is written again in reset(), so the two must be kept identical for a reset
     * instance to match a new one.
     */
    private String mRequester = "com.samsung.android.bixby.wakeup";
    private String mWifiLocalApIp = "";
    private DefBargeIn mBargeIn = DefBargeIn.Clear;
    private DefBinaryType mBinaryType = DefBinaryType.NotDefined;
    private DefDevice.Type mDeviceType = DefDevice.Type.Mobile;

    /**
     * A new instance starts with DefCompete.GUARD_TIME_REPORT_TO_USER, and reset() sets the same
     * value.
     */
    private int mTimeToReport = DefCompete.GUARD_TIME_REPORT_TO_USER;

    /**
     * Two accessor pairs, TsThanosSelected and TsThanosUpdated, both read and write this single
     * field.
     */
    private long mTsThanosSelected  = 0;
    private String mThanosDeviceId = "";
    private String mThanosDisplayName = "";
    private String mThanosIpAddress = "";
    private String mThanosName = "";
    private DefDevice.Type mThanosDeviceType = DefDevice.Type.Unknown;
    private DefThanos.Mode mThanosMode = DefThanos.Mode.NotDefined;

    /**
     * The sniper fields below start with different values from the ones reset() assigns. A new
     * instance has alive false, agent and target Unknown, the invalid sniper score and timestamp
     * 0. After reset() it has alive true, agent Speaker, target Mobile, score 0 and a fixed
     * nonzero timestamp.
     */
    private boolean mSniperAlive = false;
    private DefDevice.Type mSniperAgent = DefDevice.Type.Unknown;
    private DefDevice.Type mSniperTarget = DefDevice.Type.Unknown;
    /**
     * The starting value DefCompete.SCORE_INVALID_SNIPER is replaced by 0 after reset(), so code
     * that checks for the invalid score will see two different states.
     */
    private double mSniperAgentActivatingScore = DefCompete.SCORE_INVALID_SNIPER;
    private long mTsSniperSelected = 0;

    // <-- for debugging
    private boolean mDbgFolderEnabled = false;
    private boolean mDbgConfigureEnabled = false;
    private boolean mDbgEnvironmentEnabled = false;

    private boolean mDbgTcpEnabled = false;
    private boolean mDbgUdpEnabled = false;

    /**
     * This field stores the int code from DefDevice.Type.getInt(), not the enum. It starts as the
     * Mobile code, but reset() sets the Unknown code.
     */
    private int mDbgDeviceType = DefDevice.Type.Mobile.getInt();
    /**
     * The value is 0.1 both on a new instance and after reset().
     */
    private double mDbgScoreMargin = 0.1;
    private String mDbgSessionStartTIme = "";
    // for debugging -->

    private boolean mHasGattServer = false;
    //================================================================================
    // utility functions
    //================================================================================
    public void reset() {
        // Each assignment goes through its setter, so a subclass that overrides a setter also sees
        // these calls. Several values differ from the field initializers. Binary type becomes User
        // instead of NotDefined, the sniper fields change as noted at their declarations, and the
        // debug device type becomes the Unknown code instead of the Mobile code.
        setAccountAuthId("");
        setAccountAuthUrl("");
        setAccountId("");
        setAccountGuid("");
        setAccountSvcId("");
        setAccountToken("");
        setDeviceBtAddress("");
        setDeviceId("");
        setDeviceIpAddress("");
        setDeviceDisplayName("");
        setDeviceName("");
        setDeviceOs("");
        // This literal must match the field initializer for mRequester.
        setRequester("com.samsung.android.bixby.wakeup");
        setWifiLocalApIp("");
        setBargeIn(DefBargeIn.Clear);
        // A reset instance reports User here, while a new instance reports NotDefined.
        setBinaryType(DefBinaryType.User);
        setDeviceType(DefDevice.Type.Mobile);

        setTimeToReport(DefCompete.GUARD_TIME_REPORT_TO_USER);

        setTsThanosSelected(0);
        setThanosDeviceId("");
        setThanosDisplayName("");
        setThanosIpAddress("");
        setThanosName("");
        setThanosDeviceType(DefDevice.Type.Unknown);
        setThanosMode(DefThanos.Mode.NotDefined);

        // These five sniper values are not the field initializers. After reset() the sniper is
        // alive, with agent Speaker, target Mobile, score 0 and a fixed timestamp.
        setSniperAlive(true);
        setSniperAgent(DefDevice.Type.Speaker);
        setSniperTarget(DefDevice.Type.Mobile);
        setSniperAgentActivatingScore(0);
        // This is a fixed literal timestamp, not 0 as in the initializer and not the current time.
        setTsSniperSelected(1566797843000L);

        setDbgFolderEnabled(false);
        setDbgConfigureEnabled(false);
        setDbgEnvironmentEnabled(false);
        setDbgScoreMargin(0.1);
        // The raw int code for Unknown is stored here, matching the int type of mDbgDeviceType.
        setDbgDeviceType(DefDevice.Type.Unknown.getInt());
        setDbgSessionStartTIme("");
        setDbgTcpEnabled(false);
        setDbgUdpEnabled(false);

        setHasGattServer(false);
    }

    /**
     * Returns false and changes nothing when other is null. Otherwise it overwrites every field of
     * other with this instance's value and returns true. Strings and enums are passed as
     * references, which is enough because neither can be modified. Calling it with this instance
     * as other just reassigns each field to its own value.
     */
    public boolean copyTo(AndroidConfig other) {
        if (other == null) {
            return false;
        }

        other.setAccountAuthId(getAccountAuthId());
        other.setAccountAuthUrl(getAccountAuthUrl());
        other.setAccountId(getAccountId());
        other.setAccountGuid(getAccountGuid());
        other.setAccountSvcId(getAccountSvcId());
        other.setAccountToken(getAccountToken());
        other.setDeviceBtAddress(getDeviceBtAddress());
        other.setDeviceId(getDeviceId());
        other.setDeviceIpAddress(getDeviceIpAddress());
        other.setDeviceDisplayName(getDeviceDisplayName());
        other.setDeviceName(getDeviceName());
        other.setDeviceOs(getDeviceOs());
        other.setRequester(getRequester());
        other.setWifiLocalApIp(getWifiLocalApIp());
        other.setBargeIn(getBargeIn());
        other.setBinaryType(getBinaryType());
        other.setDeviceType(getDeviceType());
        other.setTimeToReport(getTimeToReport());
        
        // Only mTsThanosSelected is copied. The TsThanosUpdated accessors use the same field, so
        // other ends up with the same updated value as well.
        other.setTsThanosSelected(getTsThanosSelected());
        other.setThanosDeviceId(getThanosDeviceId());
        other.setThanosDisplayName(getThanosDisplayName());
        other.setThanosIpAddress(getThanosIpAddress());
        other.setThanosName(getThanosName());
        other.setThanosDeviceType(getThanosDeviceType());
        other.setThanosMode(getThanosMode());
        other.setSniperAlive(getSniperAlive());
        other.setSniperAgent(getSniperAgent());
        other.setSniperTarget(getSniperTarget());
        other.setSniperAgentActivatingScore(getSniperAgentActivatingScore());
        other.setTsSniperSelected(getTsSniperSelected());

        other.setDbgFolderEnabled(getDbgFolderEnabled());
        other.setDbgConfigureEnabled(getDbgConfigureEnabled());
        other.setDbgEnvironmentEnabled(getDbgEnvironmentEnabled());
        other.setDbgScoreMargin(getDbgScoreMargin());
        // The debug device type is copied as its raw int code, so an int that maps to no
        // DefDevice.Type is copied as it is.
        other.setDbgDeviceType(getDbgDeviceType());
        other.setDbgSessionStartTIme(getDbgSessionStartTIme());
        other.setDbgTcpEnabled(getDbgTcpEnabled());
        other.setDbgUdpEnabled(getDbgUdpEnabled());

        other.setHasGattServer(getHasGattServer());

        return true;
    }

    //================================================================================
    // Account
    //================================================================================

    public String getAccountAuthId() {
        return mAccountAuthId;
    }

    public String getAccountAuthUrl() {
        return mAccountAuthUrl;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public String getAccountGuid() {
        return mAccountGuid;
    }

    public String getAccountSvcId() {
        return mAccountSvcId;
    }

    public String getAccountToken() {
        return mAccountToken;
    }

    public void setAccountAuthId(String accountAuthId) {
        mAccountAuthId = accountAuthId;
    }

    public void setAccountAuthUrl(String accountAuthUrl) {
        mAccountAuthUrl = accountAuthUrl;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public void setAccountGuid(String accountGuid) {
        mAccountGuid = accountGuid;
    }

    public void setAccountSvcId(String accountSvcId) {
        mAccountSvcId = accountSvcId;
    }

    public void setAccountToken(String accountToken) {
        mAccountToken = accountToken;
    }

    //================================================================================
    // Device
    //================================================================================

    public String getDeviceId() {
        return mDeviceId;
    }

    public String getDeviceBtAddress() {
        return mDeviceBtAddress;
    }

    public String getDeviceIpAddress() {
        return mDeviceIpAddress;
    }

    public String getDeviceDisplayName() {
        return mDeviceDisplayName;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceOs() {
        return mDeviceOs;
    }

    public String getRequester() {
        return mRequester;
    }

    public String getWifiLocalApIp() {
        return mWifiLocalApIp;
    }

    public DefBargeIn getBargeIn() { return mBargeIn; }

    public DefBinaryType getBinaryType() {
        return mBinaryType;
    }

    public DefDevice.Type getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceId(String deviceId) {
        mDeviceId = deviceId;
    }

    public void setDeviceBtAddress(String deviceBtAddress) {
        mDeviceBtAddress = deviceBtAddress;
    }

    public void setDeviceIpAddress(String deviceIpAddress) {
        mDeviceIpAddress = deviceIpAddress;
    }

    public void setDeviceDisplayName(String deviceDisplayName) {
        mDeviceDisplayName = deviceDisplayName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public void setDeviceOs(String deviceOs) {
        mDeviceOs = deviceOs;
    }

    public void setRequester(String requester) {
        mRequester = requester;
    }

    /**
     * A null argument is stored without a check, and copyTo() passes it on unchanged.
     */
    public void setWifiLocalApIp(String wifiLocalApIp) { mWifiLocalApIp = wifiLocalApIp; }

    public void setBargeIn(DefBargeIn bargeIn) { mBargeIn = bargeIn; }

    public void setBinaryType(DefBinaryType binaryType) {
        mBinaryType = binaryType;
    }

    public void setDeviceType(DefDevice.Type deviceType) {
        mDeviceType = deviceType;
    }

    //================================================================================
    // timing
    //================================================================================

    public int getTimeToReport() {
        return mTimeToReport;
    }

    /**
     * Any int is stored, including zero or negative values.
     */
    public void setTimeToReport(int timeToReport) {
        mTimeToReport = timeToReport;
    }

    //================================================================================
    // for debugging
    //================================================================================
    public boolean getDbgFolderEnabled() {
        return mDbgFolderEnabled;
    }
    public boolean getDbgConfigureEnabled() {
        return mDbgConfigureEnabled;
    }
    public boolean getDbgEnvironmentEnabled() {
        return mDbgEnvironmentEnabled;
    }
    public boolean getDbgTcpEnabled() { return mDbgTcpEnabled; }
    public boolean getDbgUdpEnabled() { return mDbgUdpEnabled; }
    public int getDbgDeviceType() {
        return mDbgDeviceType;
    }
    public double getDbgScoreMargin() { return mDbgScoreMargin; }
    public String getDbgSessionStartTIme() { return mDbgSessionStartTIme; }

    public void setDbgFolderEnabled(boolean en) {
        mDbgFolderEnabled = en;
    }
    public void setDbgConfigureEnabled(boolean en) {
        mDbgConfigureEnabled = en;
    }
    public void setDbgEnvironmentEnabled(boolean en) {
        mDbgEnvironmentEnabled = en;
    }
    public void setDbgTcpEnabled(boolean en) { mDbgTcpEnabled = en; }
    public void setDbgUdpEnabled(boolean en) {
        mDbgUdpEnabled = en;
    }
    /**
     * Any int is accepted, including one that matches no DefDevice.Type code.
     */
    public void setDbgDeviceType(int deviceType) {
        mDbgDeviceType = deviceType;
    }
    /**
     * There is no range check, so negative margins are stored unchanged.
     */
    public void setDbgScoreMargin(double scoreMargin) {
        mDbgScoreMargin = scoreMargin;
    }
    public void setDbgSessionStartTIme(String sessionStartTime) {
        mDbgSessionStartTIme = sessionStartTime;
    }

    //================================================================================
    // thanos
    //================================================================================
    public long getTsThanosSelected() {
        return mTsThanosSelected;
    }

    public void setTsThanosSelected(long ts) {
        mTsThanosSelected = ts;
    }

    public String getThanosDeviceId() {
        return mThanosDeviceId;
    }

    public void setThanosDeviceId(String id) {
        mThanosDeviceId = id;
    }

    public String getThanosDisplayName() {
        return mThanosDisplayName;
    }

    public void setThanosDisplayName(String name) {
        mThanosDisplayName = name;
    }

    public String getThanosIpAddress() {
        return mThanosIpAddress;
    }

    public void setThanosIpAddress(String address) {
        mThanosIpAddress = address;
    }

    public String getThanosName() {
        return mThanosName;
    }

    public void setThanosName(String name) {
        mThanosName = name;
    }

    public DefDevice.Type getThanosDeviceType() {
        return mThanosDeviceType;
    }

    public void setThanosDeviceType(DefDevice.Type deviceType) {
        mThanosDeviceType = deviceType;
    }

    public DefThanos.Mode getThanosMode() {
        return mThanosMode;
    }

    public void setThanosMode(DefThanos.Mode mode) {
        mThanosMode = mode;
    }

    /**
     * Returns mTsThanosSelected, the same field as getTsThanosSelected(), so the selected and
     * updated timestamps can never differ.
     */
    public long getTsThanosUpdated() {
        return mTsThanosSelected;
    }

    /**
     * Writes mTsThanosSelected, which replaces the value that getTsThanosSelected() returns.
     */
    public void setTsThanosUpdated(long mTsThanosUpdated) {
        this.mTsThanosSelected = mTsThanosUpdated;
    }

    //================================================================================
    // sniper
    //================================================================================
    public boolean getSniperAlive() {
        return mSniperAlive;
    }

    public void setSniperAlive(boolean sniperAlive) {
        mSniperAlive = sniperAlive;
    }

    public DefDevice.Type getSniperAgent() {
        return mSniperAgent;
    }

    public void setSniperAgent(DefDevice.Type type) {
        mSniperAgent = type;
    }

    public DefDevice.Type getSniperTarget() {
        return mSniperTarget;
    }

    public void setSniperTarget(DefDevice.Type type) {
        mSniperTarget = type;
    }

    /**
     * On a new instance this returns DefCompete.SCORE_INVALID_SNIPER, but after reset() it returns
     * 0.
     */
    public double getSniperAgentActivatingScore() {
        return mSniperAgentActivatingScore;
    }

    public void setSniperAgentActivatingScore(double sniperAgentActivatingScore) {
        mSniperAgentActivatingScore = sniperAgentActivatingScore;
    }

    /**
     * This is 0 on a new instance and the fixed literal from reset() after a reset.
     */
    public long getTsSniperSelected() {
        return mTsSniperSelected;
    }

    public void setTsSniperSelected(long ts) {
        mTsSniperSelected = ts;
    }

    //================================================================================
    // gatt service
    //================================================================================

    public boolean getHasGattServer() {
        // The flag is false on a new instance and after reset(), and copyTo() copies it.
        return mHasGattServer;
    }

    public void setHasGattServer(boolean hasGattServer) {
        mHasGattServer = hasGattServer;
    }
}
