/*
 * Serializes an Alliance into a JSON notify message of the form
 * {"alliance":{"type":"Notify","device":{...}}}. buildStringMsg turns buildMsg's result into text.
 * buildMsg wraps _buildBody, which wraps _buildDevice. Each level catches its own JSONException,
 * logs it and returns the object filled so far, so a failure gives a partial message rather than
 * null. Device fields are read from the alliance each time a message is built, and each message
 * carries the time it was built.
 */
package com.samsung.android.mdw.util.alliance;

import com.samsung.android.mdw.misc.Alliance;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AllianceMsg {
    private static final String TAG = AllianceMsg.class.getSimpleName();

    /**
     * Read each time a message is built, not at construction.
     */
    private Alliance mAlliance;

    public AllianceMsg(Alliance alliance) {
        mAlliance = alliance;
        MdwLog.d(TAG, "Alliance : " + mAlliance);
    }

    /**
     * The result is the compact JSON text of buildMsg.
     */
    public String buildStringMsg() {
        String msg = null;
        JSONObject jobj = buildMsg();
        if (jobj == null) {
            return null;
        }

        msg = jobj.toString();
        return msg;
    }

    public JSONObject buildMsg() {
        JSONObject jobj = new JSONObject();
        JSONObject jNode;
        try {
            jNode = _buildBody();
            jobj.put("alliance", jNode);
        }
        catch (JSONException jex) {
            MdwLog.e(TAG, jex.getMessage());
        }
        MdwDebugLog.d(TAG, "buildMsg(): " + jobj.toString());
        return jobj;
    }

    private JSONObject _buildBody() {
        JSONObject jNode = new JSONObject();
        try {
            jNode.put("type", "Notify");
            jNode.put("device", _buildDevice());
        }
        catch (JSONException jex) {
            MdwLog.e(TAG, jex.getMessage());
        }

        return jNode;
    }

    private JSONObject _buildDevice() {
        JSONObject jData = new JSONObject();

        try {
            // Both "priority" and "type" come from getDeviceType: "priority" stores the value
            // itself and "type" its integer form.
            jData.put("priority", mAlliance.getDeviceType());
            jData.put("id", mAlliance.getDeviceId());
            jData.put("mid", mAlliance.getMotherDeviceId());
            jData.put("name", mAlliance.getName());
            // Bluetooth and IP addresses are added only when non-empty; a null address throws
            // NullPointerException, which the JSONException catch does not handle.
            if(mAlliance.getBtAddress().length() > 0)
                jData.put("btAddress", mAlliance.getBtAddress());
            if(mAlliance.getIpAddress().length() > 0)
                jData.put("ipAddress", mAlliance.getIpAddress());
            jData.put("type", mAlliance.getDeviceType().getInt());
            jData.put("connected", mAlliance.getAttached());
            // Build time in epoch milliseconds, so two messages built from the same alliance
            // differ in this field.
            jData.put("timestamp", System.currentTimeMillis());
        } catch (JSONException e) {
            MdwLog.e(TAG, e.getMessage());
        }

        return jData;
    }

}
