/*
 * Holds one network peer: its address and port, an id, a name, the security type for connecting,
 * and the time the object was created. Both constructors call reset first, so every field has a
 * non-null default before any setter runs.
 */
package com.samsung.android.mdw.connect.misc;

import com.samsung.android.mdw.connect.def.DefSecureType;

public class EndPoint {
    /**
     * Wall-clock milliseconds, rewritten by every reset; no setter exists for it.
     */
    long mTsCreated;

    String mId;

    String mIp;

    String mName;

    DefSecureType mConnectSecureType;

    int mPort;

    public EndPoint() {
        reset();
    }

    /**
     * reset runs first, so the creation time and the id, name and security defaults are filled in;
     * the given address and port then replace their defaults.
     */
    public EndPoint(String ip, int port) {
        reset();

        setIp(ip);
        setPort(port);
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int a_port) {
        mPort = a_port;
    }

    /**
     * Gets the millisecond created
     */
    public long getTsCreated() {
        return mTsCreated;
    }

    public String getId() {
        return mId;
    }

    public void setId(String a_id) {
        mId = a_id;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String a_ip) {
        mIp = a_ip;
    }

    public String getName() {
        return mName;
    }

    public void setName(String a_name) {
        mName = a_name;
    }

    public DefSecureType getSecureType() {
        return mConnectSecureType;
    }

    public void setSecureType(DefSecureType a_connectType) {
        mConnectSecureType = a_connectType;
    }

    @Override
    public String toString() {
        // Joins address and port with a colon; a fresh EndPoint prints ":25".
        return getIp() + ":" + getPort();
    }

    /**
     * Sets the creation time to now, the port to 25, the id, address and name to empty strings,
     * and the security type to None.
     */
    public void reset() {
        mTsCreated = System.currentTimeMillis();
        mPort = 25;
        mId = "";
        mIp = "";
        mName = "";
        mConnectSecureType = DefSecureType.None;
    }
}
