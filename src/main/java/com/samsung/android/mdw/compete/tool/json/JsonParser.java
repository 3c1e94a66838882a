/*
 * Turns received JSON messages into the middleware's objects. getHeader and getBody cut a message
 * into its header and body objects. parseHeader copies transport fields from an incoming IDatagram
 * into a WLDatagram and then fills its header fields through parseHeaderDetail. The parseBody
 * methods turn one named body section into a Competitor, a SniperItem, a message string or a list
 * of competitors. Parse failures are logged through MdwLog or MdwDebugLog and swallowed, so
 * callers see only an empty string, a null result or a datagram whose header fields were left as
 * they were.
 */
package com.samsung.android.mdw.compete.tool.json;

import com.samsung.android.mdw.connect.def.DefDatagram;
import com.samsung.android.mdw.connect.misc.IDatagram;
import com.samsung.android.mdw.connect.misc.WLDatagram;
import com.samsung.android.mdw.def.DefBargeIn;
import com.samsung.android.mdw.def.DefBinaryType;
import com.samsung.android.mdw.def.DefCompete;
import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefScoreType;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.SniperItem;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state besides the static log tag, so one instance can serve any number of messages.
 */
public class JsonParser {
    private static final String TAG = JsonParser.class.getSimpleName();

    /**
     * Returns the header object re-serialized, or an empty string when the input is empty, is not
     * a JSON object, or has no object under "header". A null input throws NullPointerException at
     * the length check, which sits before the try block.
     */
    public String getHeader(String jsonStr) {
        if (jsonStr.length() == 0) {
            MdwLog.e(TAG, "jsonStr is empty");
            return "";
        }

        String headerStr = "";
        JSONObject headerJsonObj = null;

        try {
            headerJsonObj = new JSONObject(jsonStr).optJSONObject("header");
        } catch (JSONException je) {
            MdwLog.e(TAG, "getHeader JSONException error catch : " + je.getMessage());
        } catch (Exception e) {
            MdwLog.e(TAG, "getHeader Exception error catch : " + e.getMessage());
        }
        if (headerJsonObj != null) headerStr = headerJsonObj.toString();
        return headerStr;
    }

    /**
     * Same contract as getHeader for the "body" key. Its output is the form the parseBody methods
     * expect: a JSON object whose top-level keys name body sections.
     */
    public String getBody(String jsonStr) {
        if (jsonStr.length() == 0) {
            MdwLog.e(TAG, "jsonStr is empty");
            return "";
        }

        String bodyStr = "";
        JSONObject bodyJsonObj = null;

        try {
            bodyJsonObj = new JSONObject(jsonStr).optJSONObject("body");
        } catch (JSONException je) {
            MdwLog.e(TAG, "getBody JSONException error catch : " + je.getMessage());
        } catch (Exception e) {
            MdwLog.e(TAG, "getBody Exception error catch : " + e.getMessage());
        }
        if (bodyJsonObj != null) bodyStr = bodyJsonObj.toString();
        return bodyStr;
    }

    /**
     * Returns false only for a null datagram, a null basket or an empty message. Once the message
     * is non-empty it returns true even when parseHeaderDetail rejects the header, because that
     * method logs and swallows its own errors, so true does not mean the header fields were
     * filled.
     */
    public boolean parseHeader(IDatagram datagram, WLDatagram basket) {
        if (datagram == null) {
            MdwLog.e(TAG, "datagram is NULL");
            return false;
        }
        if (basket == null) {
            MdwLog.e(TAG, "basket is NULL");
            return false;
        }
        // These three fields are copied before the empty-message check, so a false return for an
        // empty message still leaves the receive timestamp, target port and broadcast flag written
        // into the basket.
        basket.setTsReceived(datagram.getTsReceived());
        basket.setTargetPort(datagram.getTargetPort());
        basket.setBrdCst(datagram.getBrdCst());
        // getMsg must not return null, since the length call below sits outside the try block.
        final String msg = datagram.getMsg();
        if (msg.length() == 0) {
            MdwLog.e(TAG, "msg empty");
            return false;
        }

        try {
            basket.setMsg(msg);
            basket.setReceivedPort(datagram.getReceivedPort());
            basket.setTargetPort(datagram.getTargetPort());
            basket.setBrdCst(datagram.getBrdCst());
            parseHeaderDetail(msg, basket);
        } catch (Exception e) {
            MdwLog.e(TAG, "parseHeader Exception error catch : " + e.getMessage());
        }

        return true;
    }

    /**
     * The header object, its "device" object, and the device id and ip are mandatory; a missing
     * one throws into the catch below. Every basket setter comes after these checks, so a rejected
     * header leaves the basket's header fields untouched. The "msg" and "version" objects are
     * optional, and their fields fall back to 0, 0.0 or an empty string.
     */
    public void parseHeaderDetail(String jsonStr, WLDatagram basket) {
        try {
            JSONObject headerJsonObj = new JSONObject(jsonStr).optJSONObject("header");
            if (headerJsonObj == null) {
                throw new Exception("No Header Json" + jsonStr);
            }

            // parse header
            boolean ackRequested = headerJsonObj.optBoolean("ackRequested", false);
            // These defaults match the ones JsonComposerParam.reset gives a fresh message: no ack
            // requested, session accessible, winner not determined.
            boolean sessionAccessible = headerJsonObj.optBoolean("sessionAccessible", true);
            boolean winnerDetermined = headerJsonObj.optBoolean("winnerDetermined", false);
            JSONObject deviceJsonObj = headerJsonObj.optJSONObject("device");
            if (deviceJsonObj == null) {
                throw new Exception("No Device Json");
            }
            JSONObject msgJsonObj = headerJsonObj.optJSONObject("msg");
            JSONObject versionJsonObj = headerJsonObj.optJSONObject("version");

            String senderId = "",
                    senderIp = "",
                    senderName = "",
                    mdwLibVersion = "",
                    groupId = "";
            int msgModeVal = 0,
                    msgType = 0;
            double msgVersion = 0.0;
            long tsValid = 0,
                    tsComposed = 0;
            String tsUid = "";

            if (deviceJsonObj != null) {
                senderId = deviceJsonObj.optString("id", "");
                senderIp = deviceJsonObj.optString("ip", "");
                senderName = deviceJsonObj.optString("name", "");
                groupId = deviceJsonObj.optString("grpId", "");
            }
            if (senderId.length() == 0) {
                throw new Exception("Madatory device id is empty");
            }
            if (senderIp.length() == 0) {
                throw new Exception("Madatory device ip is empty");
            }
            if (msgJsonObj != null) {
                msgModeVal = msgJsonObj.optInt("mode", 0);
                msgType = msgJsonObj.optInt("type", 0);
                tsComposed = msgJsonObj.optLong("tsComposed", 0);
                tsValid = msgJsonObj.optLong("tsValid", 0);
                tsUid = msgJsonObj.optString("uid", "");
            }
            if (versionJsonObj != null) {
                msgVersion = versionJsonObj.optDouble("msg", 0.0);
                mdwLibVersion = versionJsonObj.optString("mdwLib", "");
            }

            basket.setAckNeed(ackRequested);
            basket.setSessionAccessible(sessionAccessible);
            basket.setWinnerDetermined(winnerDetermined);
            basket.setGroupId(groupId);
            basket.setSenderId(senderId);
            basket.setSenderIp(senderIp);
            basket.setSenderName(senderName);
            // The raw mode integer is converted through getEnum; an absent "msg" object passes 0.
            basket.setMsgMode(DefDatagram.MsgMode.getEnum(msgModeVal));
            // The type is stored as the raw integer, so several type bits set together arrive
            // intact.
            basket.setMsgTypes(msgType);
            basket.setMsgVersion(msgVersion);
            basket.setMdwLibVersion(mdwLibVersion);
            basket.setTsValid(tsValid);
            basket.setTsComposed(tsComposed);
            basket.setMsgUid(tsUid);

        } catch (JSONException je) {
            MdwLog.e(TAG, "parseHeaderWinnerDetermined JSONException error catch : " + je.getMessage());
        } catch (Exception e) {
            MdwLog.e(TAG, "parseHeaderWinnerDetermined Exception error catch : " + e.getMessage());
        }
    }

    /**
     * Returns null for an empty string, invalid JSON, a missing "whoAmI" object, or an object
     * lacking id or ip; the fields follow the rules of _parseCompetitor.
     */
    public Competitor parseBodyWhoAmI(String bodyJsonStr) {
        if (bodyJsonStr.length() == 0) {
            MdwLog.e(TAG, "parseBodyWhoAmI::bodyJsonStr is empty");
            return null;
        }

        Competitor competitor = null;

        try {
            JSONObject whoAmIItemObj = new JSONObject(bodyJsonStr).optJSONObject("whoAmI");
            if (whoAmIItemObj != null) {
                competitor = _parseCompetitor(whoAmIItemObj);
            }
        } catch (JSONException je) {
            MdwLog.e(TAG, "parseBodyWhoAmI JSONException error catch : " + je.getMessage());
        } catch (Exception e) {
            MdwLog.e(TAG, "parseBodyWhoAmI Exception error catch : " + e.getMessage());
        }

        return competitor;
    }

    /**
     * Returns null in the same cases as parseBodyWhoAmI; only the section key "competitor"
     * differs.
     */
    public Competitor parseBodyCompetitor(String bodyJsonStr) {
        if (bodyJsonStr.length() == 0) {
            MdwLog.e(TAG, "parseCompetitorBody::bodyJsonStr is empty");
            return null;
        }

        Competitor competitor = null;

        try {
            JSONObject competitorItemObj = new JSONObject(bodyJsonStr).optJSONObject("competitor");
            if (competitorItemObj != null) {
                competitor = _parseCompetitor(competitorItemObj);
            }
        } catch (JSONException je) {
            MdwLog.e(TAG, "parseCompetitorBody JSONException error catch : " + je.getMessage());
        } catch (Exception e) {
            MdwLog.e(TAG, "parseCompetitorBody Exception error catch : " + e.getMessage());
        }

        return competitor;
    }

    /**
     * Returns null for an empty string, invalid JSON or a missing "sniper" object; fields absent
     * from a present object take the defaults set in _parseSniperItem.
     */
    public SniperItem parseBodySniper(String bodyJsonStr) {
        if (bodyJsonStr.length() == 0) {
            MdwLog.e(TAG, "parseBodySniper::bodyJsonStr is empty");
            return null;
        }

        SniperItem sniper = null;

        try {
            JSONObject sniperItemObj = new JSONObject(bodyJsonStr).optJSONObject("sniper");
            if (sniperItemObj != null) {
                sniper = _parseSniperItem(sniperItemObj);
            }
        } catch (JSONException je) {
            MdwLog.e(TAG, "parseBodySniper JSONException error catch : " + je.getMessage());
        } catch (Exception e) {
            MdwLog.e(TAG, "parseBodySniper Exception error catch : " + e.getMessage());
        }

        return sniper;
    }

    /**
     * Returns the "message" string of the "orderIWon" section. It returns an empty string for
     * empty input, invalid JSON, a missing section or a missing message, so callers cannot tell an
     * empty message from a missing one.
     */
    public String parseBodyOrderIWon(String bodyJsonStr) {
        if (bodyJsonStr.length() == 0) {
            MdwLog.e(TAG, "parseBodyOrderIWon::bodyJsonStr is empty");
            return "";
        }

        String orderIWonString = "";

        try {
            JSONObject orderIWonItemObj = new JSONObject(bodyJsonStr).optJSONObject("orderIWon");
            if (orderIWonItemObj != null) {
                orderIWonString = orderIWonItemObj.optString("message", "");
            }
        } catch (JSONException je) {
            MdwLog.e(TAG, "parseBodyOrderIWon JSONException error catch : " + je.getMessage());
        } catch (Exception e) {
            MdwLog.e(TAG, "parseBodyOrderIWon Exception error catch : " + e.getMessage());
        }

        return orderIWonString;
    }

    /**
     * Same contract as parseBodyOrderIWon, for the "orderDie" section.
     */
    public String parseBodyOrderDie(String bodyJsonStr) {
        if (bodyJsonStr.length() == 0) {
            MdwLog.e(TAG, "parseBodyOrderDie::bodyJsonStr is empty");
            return "";
        }

        String orderDieString = "";

        try {
            JSONObject orderDieItemObj = new JSONObject(bodyJsonStr).optJSONObject("orderDie");
            if (orderDieItemObj != null) {
                orderDieString = orderDieItemObj.optString("message", "");
            }
        } catch (JSONException je) {
            MdwLog.e(TAG, "parseBodyOrderDie JSONException error catch : " + je.getMessage());
        } catch (Exception e) {
            MdwLog.e(TAG, "parseBodyOrderDie Exception error catch : " + e.getMessage());
        }

        return orderDieString;
    }

    /**
     * Returns null, never an empty list, when the input is empty, the JSON is invalid,
     * "linkedDevices" is absent or not an array, or no entry passes _parseCompetitor.
     */
    public ArrayList<Competitor> parseBodyLinkedDevices(String bodyJsonStr) {
        if (bodyJsonStr.length() == 0) {
            MdwDebugLog.e(TAG, "parseBodyLinkedDevices::bodyJsonStr is empty");
            return null;
        }

        ArrayList<Competitor> competitors = null;

        try {
            JSONArray competitorsJsonArray = new JSONObject(bodyJsonStr).optJSONArray("linkedDevices");
            if (competitorsJsonArray != null) {
                competitors = _parseCompetitors(competitorsJsonArray);
            }
        } catch (JSONException je) {
            MdwLog.e(TAG, "parseBodyOrderDie JSONException error catch : " + je.getMessage());
        } catch (Exception e) {
            MdwLog.e(TAG, "parseBodyOrderDie Exception error catch : " + e.getMessage());
        }

        return competitors;
    }

    /**
     * Keeps array order and drops entries that are not objects or that lack id or ip. For example,
     * three entries where the second has no ip give a two-element list. The list is created only
     * when the first entry qualifies, so the result is null when nothing does.
     */
    private ArrayList<Competitor> _parseCompetitors(JSONArray itemsJsonArray) {
        if (itemsJsonArray == null) {
            MdwDebugLog.e(TAG, "itemsJsonArray is null");
            return null;
        }

        if (itemsJsonArray.length() == 0) {
            MdwDebugLog.e(TAG, "itemsJsonArray is empty");
            return null;
        }

        ArrayList<Competitor> competitors = null;

        for (int i = 0; i < itemsJsonArray.length(); i++) {
            JSONObject itemJsonObj = itemsJsonArray.optJSONObject(i);
            if (itemJsonObj != null) {
                Competitor competitor = _parseCompetitor(itemJsonObj);
                if (competitor != null) {
                    if (competitors == null)
                        competitors = new ArrayList<Competitor>();
                    competitors.add(competitor);
                }
            }
        }
        return competitors;
    }

    /**
     * Builds one Competitor from a device object. The id and ip are mandatory: a missing one
     * throws into the catch and the method returns null. Every other field is optional and takes
     * the default declared below, which is also the default passed to the matching opt call.
     */
    private Competitor _parseCompetitor(JSONObject itemJsonObj) {
        if (itemJsonObj == null) {
            MdwLog.e(TAG, "itemJsonObj is null");
            return null;
        }

        Competitor competitor = null;

        try {
            String deviceId = "",
                    ipAddress = "",
                    deviceOs = "",
                    mdwLibVersion = "",
                    groupId = "",
                    name = "",
                    displayName = "",
                    btAddress = "";

            String accToken = "",
                    accGuid = "",
                    accSvcId = "",
                    accIssuedServerUri = "",
                    accProvider = "";
            DefBinaryType binaryType = DefBinaryType.NotDefined;

            int protocols = DefConnect.Protocol.IpUdp.getInt(),
                    bargeIn = DefBargeIn.Clear.getInt(),
                    necessaryExtraTime = 0,
                    devicePriority = DefDevice.Type.Unknown.getInt(),
                    result = DefResult.Type.Unknown.getInt(),
                    scoreType = DefScoreType.Snr.getInt();
            float snr = 0.0f,
                    wuwConfidence = 0.0f,
                    speechPower = 0.0f;
            double score = 0.0;
            long tsDspAwaken = 0,
                    tsWuwRecognized = 0;
            long tsScoreCalculated = 0;

            boolean onFastTrack = false;

            deviceId = itemJsonObj.optString("id", "");
            ipAddress = itemJsonObj.optString("ip", "");
            if (deviceId.length() == 0 || ipAddress.length() == 0) {
                throw new Exception("Unable to recognize sender. Madatory fields are missed");
            }

            onFastTrack = itemJsonObj.optBoolean("onFastTrack", false);

            protocols = itemJsonObj.optInt("protocols", DefConnect.Protocol.IpUdp.getInt());
            bargeIn = itemJsonObj.optInt("bargeIn", DefBargeIn.Clear.getInt());
            necessaryExtraTime = itemJsonObj.optInt("necessaryExtraTime", 0);
            devicePriority = itemJsonObj.optInt("priority", DefDevice.Type.Unknown.getInt());
            result = itemJsonObj.optInt("result", DefResult.Type.Unknown.getInt());
            // snr, speechPower and wuwConfidence are read as double and narrowed to float, while
            // score keeps double precision.
            snr = (float) itemJsonObj.optDouble("snr", 0.0);
            speechPower = (float) itemJsonObj.optDouble("speechPower", 0.0);
            wuwConfidence = (float) itemJsonObj.optDouble("wuwConfidence", 0.0);
            score = itemJsonObj.optDouble("score", 0.0);
            // The comparison is exact, after snr is widened back to double. With snr 12.5 and
            // score 12.5 the score becomes speechPower, but with both sent as 0.1 the float snr
            // widens to about 0.10000000149 and the score stays 0.1. When neither score nor snr is
            // sent, both are 0.0, so the score again becomes speechPower.
            if (Double.compare(score, snr) == 0) {    // score equal to snr: use speech power as score
                score = speechPower;
            }

            tsDspAwaken = itemJsonObj.optLong("tsDspAwaken", 0);
            tsWuwRecognized = itemJsonObj.optLong("tsWuwRecognized", 0);
            // The JSON key tsScoreCaught feeds the tsScoreCalculated field.
            tsScoreCalculated = itemJsonObj.optLong("tsScoreCaught", 0);

            groupId = itemJsonObj.optString("grpId", "");
            btAddress = itemJsonObj.optString("btAddress", "");
            name = itemJsonObj.optString("name", "");
            displayName = itemJsonObj.optString("displayName", "");
            JSONObject accountJsonObj = itemJsonObj.optJSONObject("account");
            if (accountJsonObj != null) {
                accGuid = accountJsonObj.optString("guid", "");
                accSvcId = accountJsonObj.optString("svcId", "");
                accToken = accountJsonObj.optString("token", "");
                accIssuedServerUri = accountJsonObj.optString("issuedServer", "");
                accProvider = accountJsonObj.optString("provider", "");
            }
            // binaryType is never read from the JSON, so every parsed competitor gets NotDefined.
            // scoreType is set to Snr here and changes only when "extraInfo" carries
            // competeScoreType.
            binaryType = DefBinaryType.NotDefined;
            scoreType = DefScoreType.Snr.getInt();
            JSONObject extraInfoJsonObj = itemJsonObj.optJSONObject("extraInfo");
            if (extraInfoJsonObj != null) {
                deviceOs = extraInfoJsonObj.optString("os", "");
                // Inside extraInfo the library version sits under "version", while
                // parseHeaderDetail reads the header's version from "mdwLib".
                mdwLibVersion = extraInfoJsonObj.optString("version", "");
                scoreType = extraInfoJsonObj.optInt("competeScoreType", DefScoreType.Snr.getInt());
            }

            // Integer codes become enum values only here, through each type's getType.
            competitor = new Competitor();
            competitor.setProtocols(protocols);
            competitor.setDeviceId(deviceId);
            competitor.setIpAddress(ipAddress);
            competitor.setOnFastTrack(onFastTrack);
            competitor.setBargeIn(DefBargeIn.getType(bargeIn));
            competitor.setNecessaryExtraTime(necessaryExtraTime);
            competitor.setDeviceType(DefDevice.Type.getType(devicePriority));
            competitor.setResult(DefResult.Type.getType(result));
            competitor.setSnr(snr);
            competitor.setSpeechPower(speechPower);
            competitor.setScoreType(DefScoreType.getType(scoreType));
            competitor.setWuwConfidence(wuwConfidence);
            competitor.setScore(score);
            competitor.setTsDspAwaken(tsDspAwaken);
            competitor.setTsWakeUpRecognized(tsWuwRecognized);
            competitor.setGroupId(groupId);
            competitor.setBtAddress(btAddress);
            competitor.setDisplayName(displayName);
            competitor.setName(name);
            competitor.setDeviceOs(deviceOs);
            competitor.setMdwLibVersion(mdwLibVersion);
            competitor.setBinaryType(binaryType);
            competitor.setAccGuid(accGuid);
            competitor.setAccSvcId(accSvcId);
            competitor.setAccToken(accToken);
            competitor.setTsScoreCalculated(tsScoreCalculated);
            competitor.setAccIssuedServerUri(accIssuedServerUri);
            competitor.setAccProvider(accProvider);

        } catch (JSONException je) {
            MdwLog.e(TAG, "_parseCompetitor JSONException error catch : " + je.getMessage());
        } catch (Exception e) {
            MdwLog.e(TAG, "_parseCompetitor Exception error catch : " + e.getMessage());
        }

        return competitor;
    }

    /**
     * Every sniper field is optional. An absent value gives alive false, an Unknown agent and
     * target, timestamp 0, and the SCORE_INVALID_SNIPER activating score.
     */
    private SniperItem _parseSniperItem(JSONObject itemJsonObj) {
        if (itemJsonObj == null) {
            MdwLog.e(TAG, "itemJsonObj is null");
            return null;
        }

        SniperItem sniper = null;

        try {
            long tsSniperSelected = 0;
            boolean isSniperAlive = false;
            int sniperAgent = DefDevice.Type.Unknown.getInt(),
                    sniperTarget = DefDevice.Type.Unknown.getInt();
            double sniperAgentActivatingScore = DefCompete.SCORE_INVALID_SNIPER;

            // The JSON key tsUpdated feeds the sniper-selected timestamp.
            tsSniperSelected = itemJsonObj.optLong("tsUpdated", 0);
            isSniperAlive = itemJsonObj.optBoolean("alive", false);
            sniperAgent = itemJsonObj.optInt("agent", DefDevice.Type.Unknown.getInt());
            sniperTarget = itemJsonObj.optInt("target", DefDevice.Type.Unknown.getInt());
            sniperAgentActivatingScore = itemJsonObj.optDouble("activatingScore", DefCompete.SCORE_INVALID_SNIPER);

            sniper = new SniperItem();
            sniper.setSniperAlive(isSniperAlive);
            sniper.setTsSniperSelected(tsSniperSelected);
            sniper.setSniperAgentActivatingScore(sniperAgentActivatingScore);
            sniper.setSniperAgent(DefDevice.Type.castFromInt(sniperAgent));
            sniper.setSniperTarget(DefDevice.Type.castFromInt(sniperTarget));

        } catch (Exception e) {
            MdwLog.e(TAG, "_parseSniperItem Exception error catch : " + e.getMessage());
        }

        return sniper;
    }

    /**
     * Walks alliance, then device, then priority, and returns the matching device type. A missing
     * level, a level that is not an object (getJSONObject then throws JSONException), or
     * unparseable input falls through to Mobile. Only JSONException is caught here.
     */
    public DefDevice.Type parseDeviceTypeAlliance(String jsonStr) {
        try {
            JSONObject jsonObj = new JSONObject(jsonStr);
            if (jsonObj.has("alliance")) {
                jsonObj = jsonObj.getJSONObject("alliance");
                if (jsonObj.has("device")) {
                    jsonObj = jsonObj.getJSONObject("device");
                    if (jsonObj.has("priority")) {
                        // has already confirmed the key exists, so the Mobile default in optInt
                        // applies only when priority is present but cannot be read as an int.
                        return DefDevice.Type.getType(jsonObj.optInt("priority", DefDevice.Type.Mobile.getInt()));
                    }
                }
            }
        } catch (JSONException e) {
            MdwLog.e(TAG, e.getMessage());
        }
        return DefDevice.Type.Mobile;
    }
}
