/*
 * Models one allied device as a mutable record of identity (id, name, parent id, addresses, type)
 * plus attached and awaken flags, each flag paired with a millisecond timestamp of its last
 * change. Detaching always clears the awaken flag, and the awaken flag reads as false once
 * AllowedTimeLine ms have passed since its timestamp. update merges a snapshot of the same device
 * into this one and reports whether anything changed. The nested Builder collects fields with
 * empty-string defaults and applies them through the public constructor and setters.
 */
package com.samsung.android.mdw.misc;

import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

public class Alliance implements Cloneable {
    private static final String TAG = Alliance.class.getSimpleName();

    /**
     * Lifetime in milliseconds of an awaken state, measured from mTsAwakenUpdated.
     */
    private static final int AllowedTimeLine = 2000;
    private boolean mAttached;
    private boolean mAwaken;
    private String mName;
    private String mDeviceId;
    private String mMotherDeviceId;
    private String mBtAddress;
    private String mIpAddress;
    private DefDevice.Type mDeviceType;
    private long mTsAttachUpdated;
    private long mTsAwakenUpdated;


    protected Alliance() {
        reset();
    }

    /**
     * The id is always prefixed, and ids shorter than 16 chars are also repeated after a colon:
     * "abc" (length 3) ends in "abc:abc", while a 16-char id is only prefixed. A null deviceId
     * throws NullPointerException at the length check.
     */
    public Alliance(DefDevice.Type type, String deviceId) {
        reset();
        mDeviceType = type;
        mDeviceId = "&xxxxAlly@Hearable@@" + deviceId;
        if (deviceId.length() < 16) {
            mDeviceId += ":" + deviceId;
        }
    }

    /**
     * Empty strings rather than nulls let update, getSignature and toString call equals/length
     * without null checks on this side.
     */
    public void reset() {
        mAttached = false;
        mAwaken = false;
        mName = "";
        mDeviceId = "";
        mMotherDeviceId = "";
        mBtAddress = "";
        mIpAddress = "";
        mTsAttachUpdated = 0;
        mTsAwakenUpdated = 0;
        mDeviceType = DefDevice.Type.Unknown;
    }

    /**
     * The state setters run before the timestamp setters because setAwaken can restamp the copy.
     * That happens when this object's awaken state has expired and getAwaken clears it. The final
     * timestamp setters restore the source values. Returns null if cloning throws.
     */
    public Alliance clone() {
        Alliance cloned = null;
        try {
            cloned = (Alliance) super.clone();
            cloned.setAttached(this.getAttached());
            cloned.setAwaken(this.getAwaken());
            cloned.setName(this.getName());
            cloned.setDeviceId(this.getDeviceId());
            cloned.setMotherDeviceId(this.getMotherDeviceId());
            cloned.setBtAddress(this.getBtAddress());
            cloned.setIpAddress(this.getIpAddress());
            cloned.setDeviceType(this.getDeviceType());
            cloned.setTsAttachUpdated(this.getTsAttachUpdated());
            cloned.setTsAwakenUpdated(this.getTsAwakenUpdated());
        } catch (CloneNotSupportedException cns) {
            MdwDebugLog.d(TAG, cns.getMessage());
        }
        return cloned;
    }

    public boolean getAttached() { return mAttached; }

    public void setAttached(boolean attached) {
        // The timestamp moves only on a real change, so repeated calls with the same value keep
        // the old time.
        if (attached != mAttached) {
            mTsAttachUpdated = System.currentTimeMillis();
        }
        mAttached = attached;
        // Detaching also drops awaken, which stamps mTsAwakenUpdated if awaken was set.
        if (!mAttached) {
            setAwaken(false);
        }
    }

    // The awaken state expires once AllowedTimeLine ms have passed since it last changed
    public boolean getAwaken() {
        // A zero timestamp means the flag was never set. Example: awakened at 10000, reading at
        // 11999 gives 1999 < 2000 and stays valid; at 12000 it expires.
        boolean isValid = (mTsAwakenUpdated != 0 && ((System.currentTimeMillis() - mTsAwakenUpdated) < AllowedTimeLine));
        // Expiry clears the stored flag without touching the timestamp, so a later setAwaken(true)
        // counts as a change and restamps.
        if (!mAwaken || !isValid) { mAwaken = false; }
        return mAwaken;
    }

    public void setAwaken(boolean awaken) {
        // Calling setAwaken(true) while already awake does not refresh the timestamp, so it does
        // not extend the 2000 ms window.
        if (awaken != mAwaken) {
            mTsAwakenUpdated = System.currentTimeMillis();
        }
        mAwaken = awaken;
    }

    public String getName() { return mName; }

    public void setName(String name) { mName = name; }

    public String getDeviceId() { return mDeviceId; }

    protected void setDeviceId(String deviceId) { mDeviceId = deviceId; }

    public String getMotherDeviceId() { return mMotherDeviceId; }

    public void setMotherDeviceId(String deviceId) { mMotherDeviceId = deviceId; }

    public String getBtAddress() { return mBtAddress; }

    public void setBtAddress(String address) { mBtAddress = address; }

    public String getIpAddress() { return mIpAddress; }

    public void setIpAddress(String address) { mIpAddress = address; }

    public DefDevice.Type getDeviceType() { return mDeviceType; }

    public void setDeviceType(DefDevice.Type type) { mDeviceType = type; }

    public long getTsAttachUpdated() {
        return mTsAttachUpdated;
    }

    public void setTsAttachUpdated(long lTs) {
        mTsAttachUpdated = lTs;
    }

    public long getTsAwakenUpdated() {
        return mTsAwakenUpdated;
    }

    public void setTsAwakenUpdated(long lTs) {
        mTsAwakenUpdated = lTs;
    }

    /**
     * Falls back to the device id when no name is set.
     */
    public String getSignature() {
        String sig = mName;
        if (mName.length() == 0) {
            sig = mDeviceId;
        }
        return sig;
    }

    public String toString() {
        String signature = mDeviceId;
        if (mDeviceId.length() == 0) {
            signature = "Not Supported Yet!";
        }
        return signature;
    }

    /**
     * Objects made by the public constructor always pass, since the prefix makes the id non-empty.
     * The protected constructor leaves it empty, so those fail.
     */
    public boolean checkVaild() {
        boolean ret = false;
        if (mDeviceId != null) {
            ret = mDeviceId.length() != 0;
        }
        return ret;
    }

    /**
     * Only applies data for the same device id. A null argument throws NullPointerException.
     * Returns true if any field was changed.
     */
    public boolean update(Alliance ally) {
        boolean updated = false;
        String sTemp;

        // Sanity checking

        sTemp = ally.getDeviceId();
        boolean matched = getDeviceId().equals(sTemp);
        if (!matched) {
            MdwLog.e(TAG, "Weird!. Device id is not matched!. Meaning not updatible");
            return updated;
        }

        // name
        sTemp = ally.getName();
        if (!getName().equals(sTemp)) {
            setName(sTemp);
            updated = true;
        }

        // attached
        boolean bTemp = ally.getAttached();
        // Attached is merged before awaken because setAttached(false) also clears awaken, and the
        // awaken comparison then sees that result.
        if (getAttached() != bTemp) {
            setAttached(bTemp);
            updated = true;
        }

        // awaken
        bTemp = ally.getAwaken();
        // Both sides are read through getAwaken, so an expired incoming awaken counts as false.
        if (getAwaken() != bTemp) {
            setAwaken(bTemp);
            updated = true;
        }

        // mother-device-id
        sTemp = ally.getMotherDeviceId();
        if (!getMotherDeviceId().equals(sTemp)) {
            setMotherDeviceId(sTemp);
            updated = true;
        }

        // bt-address
        sTemp = ally.getBtAddress();
        // The Bluetooth address is never copied. A difference is only logged and does not set the
        // updated result.
        if (!getBtAddress().equals(sTemp)) {
            MdwLog.e(TAG, "Not allowed to change or update bt address for this device");
        }

        // ip-address
        sTemp = ally.getIpAddress();
        if (!getIpAddress().equals(sTemp)) {
            setIpAddress(sTemp);
            updated = true;
        }

        // ts-attach-updated
        if (getTsAttachUpdated() < ally.getTsAttachUpdated()) {
            setTsAttachUpdated(ally.getTsAttachUpdated());
            updated = true;
        }

        // ts-awaken-updated
        if (getTsAwakenUpdated() < ally.getTsAwakenUpdated()) {
            setTsAwakenUpdated(ally.getTsAwakenUpdated());
            updated = true;
        }

        return updated;
    }


    public void show() {
        MdwLog.d(TAG, "============== [Alliance][" + this.getSignature() + "] ==============");
        MdwLog.d(TAG, "* Attached : " + mAttached);
        // Logs the raw field, not getAwaken, so it can still show true after the window has
        // expired.
        MdwLog.d(TAG, "* Awaken : " + mAwaken);
        MdwLog.d(TAG, "* Name : " + mName);
        MdwLog.d(TAG, "* DeviceId : " + mDeviceId);
        MdwLog.d(TAG, "* MotherDeviceId : " + mMotherDeviceId);
        MdwLog.d(TAG, "* BtAddress : " + mBtAddress);
        MdwLog.d(TAG, "* IpAddress : " + mIpAddress);
        MdwLog.d(TAG, "* TsAttachUpdated : " + mTsAttachUpdated);
        MdwLog.d(TAG, "* TsAwakenUpdated : " + mTsAwakenUpdated);
        MdwLog.d(TAG, "* DeviceType : " + mDeviceType);
        MdwLog.d(TAG, "======================================================================================");

    }

    public static class Builder {
        private String deviceId;
        private DefDevice.Type deviceType;
        private boolean attached;
        private boolean awaken;
        private String name;
        private String motherDeviceId;
        private String btAddress;
        private String ipAddress;

        /**
         * The id given here still receives the constructor's prefix in build.
         */
        public Builder(String deviceId) {
            this.attached = false;
            this.awaken = false;
            this.name = "";
            this.motherDeviceId = "";
            this.btAddress = "";
            this.ipAddress = "";
            this.deviceId = deviceId;
            this.deviceType = DefDevice.Type.Unknown;
        }

        public Builder setAttached(boolean attached) {
            this.attached = attached;
            return this;
        }

        public Builder setAwaken(boolean awaken) {
            this.awaken = awaken;
            // Asking for awaken implies attached. Clearing awaken leaves attached as it was.
            if (this.awaken) {
                this.attached = true;
            }
            return this;
        }

        public Builder setMotherDeviceId(String motherDeviceId) {
            this.motherDeviceId = motherDeviceId;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setBtAddress(String btAddress) {
            // A null address is ignored, so the previous value (initially empty) is kept.
            if (btAddress == null) {
                MdwLog.e(TAG, "Null bt address requested");
                return this;
            }
            this.btAddress = btAddress;
            return this;
        }


        public Builder setIpAddress(String ipAddress) {
            if (ipAddress == null) {
                MdwLog.e(TAG, "Null ip address requested");
                return this;
            }
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder setDeviceType(DefDevice.Type deviceType) {
            this.deviceType = deviceType;
            return this;
        }

        /**
         * The setters run on a fresh object whose flags are false, so setting attached or awaken
         * to true stamps the current time. Attached is applied before awaken so that
         * setAttached(false) cannot wipe an awaken set afterwards.
         */
        public Alliance build() {
            Alliance a = new Alliance(this.deviceType, this.deviceId);
            a.setAttached(this.attached);
            a.setAwaken(this.awaken);
            a.setMotherDeviceId(this.motherDeviceId);
            a.setBtAddress(this.btAddress);
            a.setIpAddress(this.ipAddress);
            a.setName(this.name);

            return a;
        }
    }
}
