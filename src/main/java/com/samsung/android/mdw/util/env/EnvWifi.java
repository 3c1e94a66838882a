/*
 * Works out the Wi-Fi subnet broadcast address and this device's IPv4 address from the DHCP info
 * of WifiManager. Both getters cache their result, and a null field makes the getter run
 * findIpAddresses again. init clears both fields so the next getter re-reads the current network.
 * If the lookup fails, the fields stay null and the getters return null.
 */
package com.samsung.android.mdw.util.env;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.samsung.android.mdw.util.log.MdwLog;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class EnvWifi {
	private static final String TAG = EnvWifi.class.getSimpleName();
	
    private Context 			mContext = null;
    private InetAddress			mBrdCstIp = null;
    private InetAddress			mIp = null;    
	
	public EnvWifi(Context ctx) {
    	mContext = ctx;
    	mBrdCstIp = null;
    	mIp = null;    	
    }
	
	public void init() {
		mBrdCstIp = null;
    	mIp = null;
	}

	public InetAddress getApInetAddress() {    	
    	if ( mBrdCstIp == null) {
    		findIpAddresses();
    	}    	
    	
    	// Return the broadcast address
    	return mBrdCstIp;
    }
    
    public InetAddress getMyInetAddress() {
    	if ( null == mIp  ) {
    		findIpAddresses();
    	}
    	
    	// Return the my ip value
    	return mIp;
    }
    
    /**
     * Find ip address(ap, device)
     */
    private void findIpAddresses() {
    	// Any failure, including a null WifiManager or missing DHCP info, is caught by the catch
    	// below and leaves the cached fields unchanged.
    	WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

    	try
    	{
    		DhcpInfo dhcpInfo = wm.getDhcpInfo();
    		if ( dhcpInfo == null ) {
    	    	// Exception will be caught below
    	        throw new Exception("Null dhcp");
    	    }

    	    int broadcast = (dhcpInfo.ipAddress & dhcpInfo.netmask) | ~dhcpInfo.netmask;
    	    byte[] quads = new byte[4];
    	    for (int k = 0; k < 4; k++) {
    	    	// DhcpInfo packs the first octet into the low byte, so k = 0 extracts the first
    	    	// octet of the address.
    	    	quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
    	    }

    	    mBrdCstIp = InetAddress.getByAddress(quads);
    	    
    	    // get my ip
    	    byte[] byteArrIp = ByteBuffer.allocate(4).putInt(dhcpInfo.ipAddress).array();
    	    // The buffer is big-endian, so reversing it puts the low byte first, the same order
    	    // as the broadcast bytes.
    	    for (int i = 0; i<(byteArrIp.length)/2; i++) {
    	          byte temp = byteArrIp[i];
    	          byteArrIp[i] = byteArrIp[byteArrIp.length - i - 1];
    	          byteArrIp[byteArrIp.length - i - 1] = temp;
    	      }
    	    
    	    mIp = InetAddress.getByAddress(byteArrIp);
    	}
    	catch (Exception e) {
    		MdwLog.e(TAG, "Got Error");
    	}
    	    
    }
    
    // Internal Functions
    private Context		_getCtx()			{	return mContext;	}
}
