/*
 * Gathers device facts from the platform: an id derived from the telephony device id or a
 * time-based fallback, a display name, a build name, an OS string and the build type. The static
 * getShortenDeviceId and getExtendedDeviceId convert between a full id and a shorter display id.
 * The shortener keeps every fifth character, and the extender spreads the display characters back
 * out with 'x' padding. sFallbackId is static, so the fallback id is made once and then reused by
 * every instance in the process.
 */
package com.samsung.android.mdw.util.env;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.samsung.android.mdw.def.DefBinaryType;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.misc.DeviceItem;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public class Device {
	private static final String TAG = Device.class.getSimpleName();
	
	private Context				mContext = null;
	/**
	 * Empty until getDeviceId first needs a fallback; it then holds that value for the life of the
	 * process.
	 */
	private static String		sFallbackId = "";
	
	public Device(Context ctx) {
		mContext = ctx;
	}
	
    /**
     * Returns the 32-digit hex MD5 of the telephony device id when one exists. Otherwise it
     * returns a time-based fallback id, made once per process: callers compare the ids of separate
     * calls (BleMgr's self check and its GATT advert).
     */
    public String getDeviceId() {
        String deviceId = "";

        final TelephonyManager TM = (TelephonyManager) _getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (TM != null) {
            // getDeviceId can return null, and the next check treats null the same as an empty id.
            deviceId = TM.getDeviceId();
        }

        if (deviceId != null && deviceId.length() > 0) {
            String deviceToken = "";
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(deviceId.getBytes(StandardCharsets.UTF_8));
                byte[] hash = digest.digest();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < hash.length; i++) {
                    // Adding 0x100 forces three hex digits, and dropping the first one keeps
                    // exactly two. Byte 0x0a becomes 0x10a, then "10a", then "0a", so the result
                    // is always 32 characters for a 16-byte MD5.
                    String x = Integer.toString((hash[i] & 0xff) + 0x100, 16).substring(1);
                    sb.append(x);
                }
                deviceToken = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                // An empty token falls through to the fallback id below.
                deviceToken = "";
            }

            deviceId = deviceToken;
        } else {
            deviceId = "";
        }

        if (deviceId.length() == 0) {
            deviceId = sFallbackId;
        }

        if (deviceId.length() == 0) {
            Random ra = new Random();
            String tempTime = "";
            tempTime += System.currentTimeMillis();
            // The fallback is the last five digits of the millisecond clock, "@" and one random
            // digit 0–9. A clock ending in 1234567 with a random 3 gives "34567@3".
            deviceId = tempTime.substring(tempTime.length() - 5, tempTime.length()) + "@" + ra.nextInt(10);
            sFallbackId = deviceId;
        }

        // This length check runs on whichever id was chosen above, hashed or fallback.
        if (deviceId.length() == DefDevice.ShortenIdLength) {
            deviceId = DeviceItem.convertShortenId2Disguised(deviceId);
        }

        return deviceId;
    }

    public static String getShortenDeviceId(String fullDeviceId) {
        return getShortenDeviceId(fullDeviceId, DefDevice.ShortenIdMaxLength);
    }

    public static String getShortenDeviceId(String fullDeviceId, int maxLength) {
        String shortenDeviceId = fullDeviceId;

        // Ids shorter than maxLength come back unchanged. Longer ones keep the characters at
        // indexes 0, 5, 10 and so on, so a 32-character hash yields the 7 characters at indexes 0
        // through 30.
        if (fullDeviceId.length() >= maxLength) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < fullDeviceId.length(); i++) {
                if (i % 5 == 0) {
                    sb.append(fullDeviceId.charAt(i));
                }
            }
            shortenDeviceId = sb.toString();
            if (shortenDeviceId.length() > maxLength) {
                shortenDeviceId = shortenDeviceId.substring(0, maxLength - 1);
            }
        }

        return shortenDeviceId;
    }

    public static String getExtendedDeviceId(String displayDeviceId) {
        String extendedDeviceId = displayDeviceId;

        int targetLength = DefDevice.IdMaxLength;
        int count = 0;
        int position = 0;

        // Only ids shorter than IdMaxLength are padded. Each input character goes to positions 0,
        // 5, 10 and so on, and every other position gets 'x'. With a target of 12, "abc" becomes
        // "axxxxbxxxxcx".
        if (displayDeviceId.length() < targetLength) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < targetLength; i++) {
                if (position >= displayDeviceId.length()) {
                    sb.append("x");
                } else if (count % 5 == 0) {
                    sb.append(displayDeviceId.charAt(position));
                    position++;
                } else {
                    sb.append("x");
                }
                count++;

                if (sb.length() >= targetLength) {
                    break;
                }
            }
            extendedDeviceId = sb.toString();
        }

        return extendedDeviceId;
    }

	public String getDeviceDisplayName() {
		String deviceName = "";
		String serialID = (null != Build.SERIAL ? Build.SERIAL: "");
		// A missing serial, or one holding "unknown" in any of the four listed casings, is
		// replaced by Build.HOST.
		if (serialID.length() == 0 ||
				serialID.contains("unknown") ||
				serialID.contains("UNKNOWN") ||
				serialID.contains("UnKnown") ||
				serialID.contains("Unknown")) {
			serialID = (null != Build.HOST ? Build.HOST: "");
		}

		deviceName = (null != Build.MODEL ? Build.MODEL : "");
		if (serialID.length() > 0) {
			// Yields "MODEL (serial)", or just the model when neither serial nor host is
			// available.
			deviceName += " (" + serialID + ")";
		}

		return (null != deviceName? deviceName : "");
	}

	/**
	 * @return Device name.
	 */
	public String getDeviceName() {
		return Build.MODEL + "." + "Android" + "@" + Build.PRODUCT + "@" + Build.HOST;
	}

	public String getDeviceOs() {
		return "Android " + Build.VERSION.RELEASE + ", API level " + Build.VERSION.SDK;
	}

	public DefBinaryType getBinaryType() {
		DefBinaryType binType = DefBinaryType.NotDefined;
		// Only the "eng" build type maps to Engineer; every other type, including a null one, maps
		// to User.
		if("eng".equals(Build.TYPE)) {
			binType = DefBinaryType.Engineer;
		} else {
			binType = DefBinaryType.User;
		}
		return binType;
	}

	public String getDeviceBtAddress() {
        return "xx:xx:xx:xx:xx:xx";
    }

    /**
     * Hex string to bytes.
     * @param data Hex string.
     * @return bytes data.
     */
    private static byte[] _hexToByteArray(String data) {
        if ((null == data) || (0 == data.length())) {
            return null;
        }

        // Each pair of hex characters becomes one byte, and an odd trailing character is dropped.
        // For example, "0aff" gives {0x0a, (byte) 0xff}. Non-hex text throws
        // NumberFormatException.
        byte[] ret = new byte[data.length() / 2];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = (byte) Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16);
        }

        return ret;
    }

    /**
     * Bytes to Convert hex string
     * @param bytes Bytes data.
     * @return hex string.
     */
    private static String _byteArrayToHex(byte[] bytes) {
        if ((null == bytes) || (0 == bytes.length)) {
            return null;
        }

        StringBuffer buffer = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; ++i) {
            // Prefixing "0" and keeping the last two characters pads single digits: 0x5 gives
            // "05", and 0xab gives "0ab", then "ab".
            String hex = "0" + Integer.toHexString(bytes[i] & 0xFF);
            hex = hex.substring(hex.length() - 2);
            buffer.append(hex);
        }

        return buffer.toString();
    }
	
	//===============================================================================
	//	Private Methods
	//===============================================================================
	
	private Context _getContext() {
		return mContext;
	}
}
