/*
 * Turns one '#'-delimited advertisement string into typed fields that the getters expose. The
 * constructor runs parse once. parse first repairs or rejects a message that lacks a trailing '#',
 * then resets the fields and reads each token by its two-character tag, with later tokens
 * overwriting earlier ones. After the loop, the uid prefix can switch on gattServerEnabled and
 * fill in a device type. Because N:, P: and S: tokens write some of the same fields, token order
 * decides the final values.
 */
package com.samsung.android.mdw.network.parser;

import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

public class AdvertiseParser {
    private static final String TAG = AdvertiseParser.class.getSimpleName();
    private boolean gattServerEnabled;
    /**
     * parse never resets this, so it keeps "" unless a non-empty D: token appears, and the
     * startsWith checks never see null.
     */
    private String deviceUid = "";
    private String motherDeviceUid;
    private float speechPower;
    private double score;
    private long awaken;
    private DefDevice.Type deviceType;
    private DefResult.Type result;

    /**
     * If parse drops the message, it returns before assigning defaults, so deviceType and result
     * stay null and this Unknown check does not match.
     */
    public AdvertiseParser(String msg) {
        parse(msg);
        if (deviceType == DefDevice.Type.Unknown && this.deviceUid.startsWith("@")) {
            deviceType = DefDevice.Type.Speaker;
        }
    }

    public boolean getGattServerEnabled() {
        return gattServerEnabled;
    }

    public String getDeviceUid() {
        return deviceUid;
    }

    public String getMotherDeviceUid() {
        return motherDeviceUid;
    }

    public long getAwaken() {
        return awaken;
    }

    public DefDevice.Type getDeviceType() {
        return deviceType;
    }

    public DefResult.Type getResult() {
        return result;
    }

    public double getScore() {
        return score;
    }

    public float getSpeechPower() {
        return speechPower;
    }

    private boolean parse(String msg) {
        // A message not ending with the delimiter is cut back to its last delimiter, or dropped if it has none
        if (!msg.endsWith("#")) {
            int c = msg.lastIndexOf("#");
            // c is -1 when there is no '#' and 0 when the only '#' leads the string, and both
            // cases drop the message. For "D:ab#S:0.5", c is 4 and the kept text is "D:ab#", so
            // the partial last token is lost.
            if (c <= 0 || c + 1 > msg.length()) {
                MdwDebugLog.e(TAG, "onAdvertiseDetected, Broken and dropped [" + msg + "]");
                return false;
            } else {
                String correctStr = msg.substring(0, c + 1);
                MdwDebugLog.e(TAG, "onAdvertiseDetected, Broken but Corrected to [" + correctStr + "], from [" + msg + "]");
                msg = correctStr;
            }
        }

        MdwDebugLog.d(TAG, "Ble::BleMgrListener::onAdvertiseDetected [" + msg + "]");

        // Defaults are assigned only once the message is accepted; the tokens below then overwrite
        // them.
        gattServerEnabled = false;
        deviceType = DefDevice.Type.Unknown;
        result = DefResult.Type.Unknown;
        score = 0;
        speechPower = 0;

        awaken = 0L;
        motherDeviceUid = "";

        // split drops trailing empty strings, but leading or doubled delimiters still yield empty
        // tokens, which the next check skips.
        final String[] splited = msg.split("#");

        for (final String str : splited) {
            if (str.isEmpty()) {
                continue;
            }
            if (str.startsWith("D:")) {
                final String strDeviceUId = str.substring(2);
                if (strDeviceUId.length() > 0) {
                    deviceUid = strDeviceUId;
                }
            } else if (str.startsWith("K:")) {
                // A K: value that is not a valid long is logged, and awaken stays 0.
                final String strAwaken = str.substring(2);
                if (strAwaken.length() > 0) {
                    try {
                        awaken = Long.parseLong(strAwaken);
                    } catch (NumberFormatException e) {
                        MdwDebugLog.e(TAG, "NumberFormatException:: Failed to convert message : " + e.getMessage());
                    }
                }
            } else if (str.startsWith("P:")) {
                final String strDeviceType = str.substring(2);
                // Exactly two characters are required, so "P:07" is parsed to 7 and mapped, while
                // "P:7" is ignored.
                if (strDeviceType.length() == 2) {
                    try {
                        deviceType = DefDevice.Type.extendedFromShortenInt(Integer.parseInt(strDeviceType));
                    } catch (NumberFormatException e) {
                        MdwDebugLog.e(TAG, "NumberFormatException:: Failed to convert message : " + e.getMessage());
                    }
                }
            } else if (str.startsWith("M:")) {
                final String strMotherDevice = str.substring(2);
                if (strMotherDevice.length() > 0) {
                    motherDeviceUid = strMotherDevice;
                }
            } else if (str.startsWith("R:")) {
                final String strResult = str.substring(2);
                // Only the first character is read: "R:W" gives Won and "R:L" gives Lost. Any
                // other value, or one longer than two characters, leaves result unchanged.
                if (strResult.length() <= 2) {
                    if (strResult.startsWith("W")) {
                        result = DefResult.Type.Won;
                    } else if (strResult.startsWith("L")) {
                        result = DefResult.Type.Lost;
                    }
                }
            } else if (str.startsWith("N:")) {
                final String strNotice = str.substring(2);
                // '@' and '&' set result to Won, and each marker sets a mode score. '&' and '%'
                // also set the type, and a later P: or S: token can override these.
                if (strNotice.length() <= 2) {
                    if (strNotice.startsWith("@")) {
                        result = DefResult.Type.Won;
                        score = DefThanos.Mode.getScore(DefThanos.Mode.OnBoarding);
                    } else if (strNotice.startsWith("&")) {
                        result = DefResult.Type.Won;
                        score = DefThanos.Mode.getScore(DefThanos.Mode.AllianceAwaken);
                        deviceType = DefDevice.Type.Alliance;
                    } else if (strNotice.startsWith("%")) {
                        score = DefThanos.Mode.getScore(DefThanos.Mode.WearableAwaken);
                        deviceType = DefDevice.Type.Wearable;
                    }
                }
            } else if (str.startsWith("S:")) {
                final String strScore = str.substring(2);
                if (strScore.length() > 0) {
                    try {
                        // Both fields come from the same text, so "S:0.75" gives score 0.75 and
                        // speechPower 0.75f. A malformed value fails at the double parse and
                        // leaves both unchanged.
                        score = Double.parseDouble(strScore);
                        speechPower = Float.parseFloat(strScore);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        MdwDebugLog.e(TAG, "NumberFormatException:: Failed to convert message : "+e.getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                        MdwLog.e(TAG, "Exception ::Failed to parse message : "+e.getMessage());
                    }
                }
            } else if (str.startsWith("G:S")) {
                gattServerEnabled = true;
            }
        }

        if(deviceUid.startsWith("@"))
            gattServerEnabled = true;

        // The uid prefix fills in the type only while it is still Unknown after all tokens, and an
        // unmatched prefix leaves it Unknown.
        if (deviceType == DefDevice.Type.Unknown && deviceUid.length() > 0) {
            if (deviceUid.startsWith("&")) {
                deviceType = DefDevice.Type.Alliance;
            } else if (deviceUid.startsWith("%")) {
                deviceType = DefDevice.Type.Wearable;
            } else if (deviceUid.startsWith("@")) {
                deviceType = DefDevice.Type.Speaker;
            }
        }

        return true;
    }
}
