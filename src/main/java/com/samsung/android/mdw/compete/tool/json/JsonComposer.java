/*
 * Builds the JSON text that devices exchange while competing, working from a JsonComposerParam or
 * from Competitor objects. Header-based messages (whoAmI, ack, orderIWon, orderDie) share one
 * pattern: _getHeader and _getCompetitor build the parts that are always present, and their
 * serialized lengths come off param's maximum message size. The optional sniper item and the
 * linked-device list are then added only while they fit in what is left. Other methods return flat
 * objects with no header: the linked-device list, the result summary, the awaken notice and single
 * device descriptions. The class keeps no state between calls.
 */
package com.samsung.android.mdw.compete.tool.json;

import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefScoreType;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.SniperItem;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;
import com.samsung.android.mdw.util.log.debug.MdwPktLog;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonComposer {
    private static final String TAG = JsonComposer.class.getSimpleName();

    public JsonComposer() { }

    /**
     * Returns "" when param is null or when the header or the composer's own description cannot be
     * built (see the checks in _getHeader and _getCompetitor). Otherwise the result is
     * {"header":…, "body":{"whoAmI":…}}, and the body may also hold "sniper" and "linkedDevices".
     */
    public String getMsgWhoAmI(JsonComposerParam param) {
        if (null == param) {
            return "";
        }

        JSONObject headerJson = _getHeader(param);
        if (null == headerJson) {
            MdwLog.e(TAG,"Null headerJson");
            return "";
        }

        JSONObject whoAmIJson = _getCompetitor(param.getComposer());
        if (null == whoAmIJson) {
            MdwLog.e(TAG,"Null whoAmIJson");
            return "";
        }

        // The budget counts String characters of the serialized parts. For example, with a maximum
        // of 1000, a 300-character header and a 200-character whoAmI, 500 remain for the optional
        // parts. If header plus whoAmI already exceed the maximum, the budget goes negative and
        // both optional parts are left out.
        int remainedTrimmingSize = param.getMaxMsgSize();
        remainedTrimmingSize -= (headerJson.toString().length() + whoAmIJson.toString().length());

        JSONObject retJson = null;
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("whoAmI", whoAmIJson);

            JSONObject sniperItemJson = _getSniperItem(param.getSniper());
            if (sniperItemJson != null) {
                final int length = sniperItemJson.toString().length();
                // The sniper item must be strictly shorter than the remaining budget. When it does
                // not fit, it is dropped, the budget is unchanged and competitors are still tried.
                // Continuing the example, a 120-character sniper fits and leaves 380.
                if (remainedTrimmingSize > length) {
                    bodyJson.put("sniper", sniperItemJson);
                    remainedTrimmingSize -= length;
                }
            }

            // _getCompetitors receives whatever budget the sniper left. It returns null when that
            // budget is negative or when no entry is added, and in that case the "linkedDevices"
            // key is simply absent.
            if (0 < param.getCompetitors().size()) {
                JSONArray competitorsJsonArray = _getCompetitors(
                        param.getComposer(),
                        param.getCompetitors(),
                        remainedTrimmingSize);
                if (competitorsJsonArray != null) {
                    bodyJson.put("linkedDevices", competitorsJsonArray);
                }
            }

            retJson = new JSONObject();
            retJson.put("header", headerJson);
            retJson.put("body", bodyJson);
        } catch (JSONException e) {
            MdwLog.e(TAG, "getMsgWhoAmI - JSONException : " + e.getMessage());
        }

        // retJson stays null only if an exception is thrown before it is assigned, so the caller
        // then gets an empty string. getMsgLinkedDevices and getMsgResult return null on failure
        // instead.
        String ret = "";
        if (retJson != null) {
            ret = retJson.toString();
        }
        return ret;
    }

    /**
     * Same layout and trimming as getMsgWhoAmI, plus an "orderIWon" object that holds fixed
     * command text from _getOrderMsg. That object is mandatory, so if it cannot be built the whole
     * message is "".
     */
    public String getMsgOrderIWon(JsonComposerParam param) {
        if (null == param) {
            return "";
        }

        JSONObject headerJson = _getHeader(param);
        if (null == headerJson) {
            MdwLog.e(TAG,"Null headerJson");
            return "";
        }

        JSONObject whoAmIJson = _getCompetitor(param.getComposer());
        if (null == whoAmIJson) {
            MdwLog.e(TAG,"Null whoAmIJson");
            return "";
        }

        JSONObject killSysCmdJson = _getOrderMsg("Good day to die");
        if (null == killSysCmdJson) {
            MdwLog.e(TAG, "Null goodDayToDieJson");
            return "";
        }

        int remainedTrimmingSize = param.getMaxMsgSize();
        // The order object is charged up front together with header and whoAmI, because these
        // three are placed unconditionally. Only the sniper item and linkedDevices compete for the
        // remainder.
        remainedTrimmingSize -= (headerJson.toString().length() + whoAmIJson.toString().length() + killSysCmdJson.toString().length());

        JSONObject retJson = null;
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("orderIWon", killSysCmdJson);
            bodyJson.put("whoAmI", whoAmIJson);

            JSONObject sniperItemJson = _getSniperItem(param.getSniper());
            if (sniperItemJson != null) {
                final int length = sniperItemJson.toString().length();
                if (remainedTrimmingSize > length) {
                    bodyJson.put("sniper", sniperItemJson);
                    remainedTrimmingSize -= length;
                }
            }

            if (0 < param.getCompetitors().size()) {
                JSONArray competitorsJsonArray = _getCompetitors(
                        param.getComposer(),
                        param.getCompetitors(),
                        remainedTrimmingSize);
                if (competitorsJsonArray != null) {
                    bodyJson.put("linkedDevices", competitorsJsonArray);
                }
            }

            retJson = new JSONObject();
            retJson.put("header", headerJson);
            retJson.put("body", bodyJson);
        } catch (JSONException e) {
            MdwLog.e(TAG, "getMsgOrderIWon - JSONException : " + e.getMessage());
        }

        String ret = "";
        if (null != retJson) {
            ret = retJson.toString();
        }

        return ret;
    }

    /**
     * Identical to getMsgOrderIWon except for the body key "orderDie" and the command text passed
     * to _getOrderMsg.
     */
    public String getMsgOrderDie(JsonComposerParam param) {
        if (null == param) {
            return "";
        }

        JSONObject headerJson = _getHeader(param);
        if (null == headerJson) {
            MdwLog.e(TAG,"Null headerJson");
            return "";
        }

        JSONObject whoAmIJson = _getCompetitor(param.getComposer());
        if (null == whoAmIJson) {
            MdwLog.e(TAG,"Null whoAmIJson");
            return "";
        }

        JSONObject abracatabraJson = _getOrderMsg("Abracatabra");
        if (null == abracatabraJson) {
            MdwLog.e(TAG, "Null abracatabraJson");
            return "";
        }

        int remainedTrimmingSize = param.getMaxMsgSize();
        remainedTrimmingSize -= (headerJson.toString().length() + whoAmIJson.toString().length() + abracatabraJson.toString().length());

        JSONObject retJson = null;
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("orderDie", abracatabraJson);
            bodyJson.put("whoAmI", whoAmIJson);

            JSONObject sniperItemJson = _getSniperItem(param.getSniper());
            if (sniperItemJson != null) {
                final int length = sniperItemJson.toString().length();
                if (remainedTrimmingSize > length) {
                    bodyJson.put("sniper", sniperItemJson);
                    remainedTrimmingSize -= length;
                }
            }

            if (0 < param.getCompetitors().size()) {
                JSONArray competitorsJsonArray = _getCompetitors(
                        param.getComposer(),
                        param.getCompetitors(),
                        remainedTrimmingSize);
                if (competitorsJsonArray != null) {
                    bodyJson.put("linkedDevices", competitorsJsonArray);
                }
            }

            retJson = new JSONObject();
            retJson.put("header", headerJson);
            retJson.put("body", bodyJson);
        } catch (JSONException e) {
            MdwLog.e(TAG, "getMsgOrderDie - JSONException : " + e.getMessage());
        }

        String ret = "";
        if (null != retJson) {
            ret = retJson.toString();
        }

        return ret;
    }

    /**
     * Public access to _getCompetitor. The result is null when the competitor is null or has
     * neither a device id nor a disguised id.
     */
    public JSONObject getCompetitor(Competitor competitor) {
        JSONObject retJson = _getCompetitor(competitor);

        if (null != retJson) {
            return retJson;
        }

        return null;
    }

    /**
     * Builds the same body as getMsgWhoAmI. What marks it as an ack is only the header fields the
     * caller set on param. An empty msgUid is rejected here before any part is built.
     */
    public String getAck(JsonComposerParam param) {
        String jsonMsg = "";
        if (null == param) {
            MdwLog.e(TAG,"Param Null");
            return jsonMsg;
        }

        if (0 == param.getMsgUid().length()) {
            MdwLog.e(TAG, "Param check failed - empty msgUid");
            return jsonMsg;
        }

        JSONObject headerJson = _getHeader(param);
        if (null == headerJson) {
            MdwLog.e(TAG,"Null headerJson");
            return jsonMsg;
        }

        JSONObject whoAmIJson = _getCompetitor(param.getComposer());
        if (null == whoAmIJson) {
            MdwLog.e(TAG,"Null whoAmIJson");
            return jsonMsg;
        }

        // Same budget rule as getMsgWhoAmI: the maximum size minus the lengths of header and
        // whoAmI.
        int remainedTrimmingSize = param.getMaxMsgSize();
        remainedTrimmingSize -= (headerJson.toString().length() + whoAmIJson.toString().length());

        JSONObject retJson = null;
        try {
            JSONObject bodyJson = new JSONObject();
            bodyJson.put("whoAmI", whoAmIJson);

            JSONObject sniperItemJson = _getSniperItem(param.getSniper());
            if (sniperItemJson != null) {
                final int length = sniperItemJson.toString().length();
                if (remainedTrimmingSize > length) {
                    bodyJson.put("sniper", sniperItemJson);
                    remainedTrimmingSize -= length;
                }
            }

            if (0 < param.getCompetitors().size()) {
                JSONArray competitorsJsonArray = _getCompetitors(param.getComposer(), param.getCompetitors(), remainedTrimmingSize);
                if (competitorsJsonArray != null) {
                    bodyJson.put("linkedDevices", competitorsJsonArray);
                }
            }

            retJson = new JSONObject();
            retJson.put("header", headerJson);
            retJson.put("body", bodyJson);
        } catch (JSONException e) {
            MdwLog.e(TAG, "getAck - JSONException : " + e.getMessage());
        }

        if (null != retJson) {
            jsonMsg = retJson.toString();
        }

        return jsonMsg;
    }

    /**
     * Returns {"linkedDevices":[…]} with no header. The result is null when mine is null or the
     * map is null or empty. It is "{}" when every entry is null, is the same device as mine, or
     * does not fit.
     */
    public String getMsgLinkedDevices(Competitor mine, Map<String, Competitor> competeMap) {
        String ret = null;

        if (null == mine) {
            MdwLog.e(TAG,"mine Null");
            return ret;
        }

        if (null == competeMap || 0 >= competeMap.size()) {
            MdwLog.e(TAG, "competeMap empty");
            return ret;
        }

        JSONObject retJson = null;

        try {
            retJson = new JSONObject();

            ArrayList<Competitor> competitors = new ArrayList<>();
            // Map keys are ignored and the array follows the map's iteration order. The composer's
            // own entry is dropped here so it never counts against the budget; _getCompetitors
            // would also drop it.
            for (Map.Entry<String, Competitor> entry : competeMap.entrySet()) {
                Competitor c = entry.getValue();
                if (null == c) {
                    continue;
                }

                if (c.checkSameDevice(mine)) {
                    continue;
                }
                competitors.add(c);
            }

            if (0 < competitors.size()) {
                // With no header or whoAmI to pay for, the whole JsonComposerParam.MaxMsgSize
                // constant is the budget. A per-message maximum does not apply here.
                JSONArray competitorsJsonArray = _getCompetitors(mine, competitors, JsonComposerParam.MaxMsgSize);
                if (competitorsJsonArray != null) {
                    retJson.put("linkedDevices", competitorsJsonArray);
                }
            }
        } catch (Exception e) {
            MdwLog.e(TAG, "getMsgLinkedDevices - Exception : " + e.getMessage());
        }

        if (null != retJson) {
            ret = retJson.toString();
        }

        return ret;
    }

    /**
     * Returns a flat object with "competitors", "mine" and "winner", and null only when the map is
     * null or empty. Entries are not pre-filtered against mine here, but _getCompetitors still
     * skips any entry for which checkSameDevice(mine) is true. A null mine or winner gives a null
     * from _getCompetitor, so that key is left out.
     */
    public String getMsgResult(Competitor mine, Map<String, Competitor> competeMap, Competitor winner) {
        String ret = null;

        if (null == competeMap || 0 >= competeMap.size()) {
            MdwLog.e(TAG, "competeMap empty");
            return ret;
        }

        JSONObject retJson = null;

        try {
            retJson = new JSONObject();

            ArrayList<Competitor> competitors = new ArrayList<>();
            for (Map.Entry<String, Competitor> entry : competeMap.entrySet()) {
                Competitor c = entry.getValue();
                if (null == c) {
                    continue;
                }

                competitors.add(c);
            }

            // All three keys are filled only when the map has at least one non-null value;
            // otherwise the result is "{}".
            if (0 < competitors.size()) {
                JSONArray competitorsJsonArray = _getCompetitors(mine, competitors, JsonComposerParam.MaxMsgSize);
                if (competitorsJsonArray != null) {
                    retJson.put("competitors", competitorsJsonArray);
                }

                JSONObject mineJson = _getCompetitor(mine);
                if (null != mineJson) {
                    retJson.put("mine", mineJson);
                }

                JSONObject winnerJson = _getCompetitor(winner);
                if (null != winnerJson) {
                    retJson.put("winner", winnerJson);
                }
            }
        } catch (NullPointerException e){
            MdwLog.e(TAG, "getMsgResult - NullPointerException : " + e.getMessage());
        } catch (Exception e) {
            MdwLog.e(TAG, "getMsgResult - Exception : " + e.getMessage());
        }

        if (null != retJson) {
            ret = retJson.toString();
        }

        return ret;
    }

    /**
     * Builds a flat notice about the winner. It returns null when winner is null or has no usable
     * id. tsDspAwaken and score are written as strings, so a timestamp of 12345 becomes
     * "tsDspAwaken":"12345", while priority and result stay numeric.
     */
    public String getMsgAwaken(Competitor winner) {
        MdwDebugLog.d(TAG, "getMsgAwaken()");

        if (winner == null) {
            MdwLog.e(TAG, "Null Competitor");
            return null;
        }

        JSONObject msgJson = new JSONObject();
        long tsAwaken = winner.getTsDspAwaken();

        // The disguised id stands in when the real device id is empty. Only when both are empty is
        // the notice abandoned.
        String id = winner.getDeviceId();
        if (id.isEmpty())
            id = winner.getDeviceDisguisedId();

        if (id.isEmpty()) {
            MdwLog.e(TAG, "MT id");
            return null;
        }

        try {
            msgJson.put("msgVersion", 0.1);
            if (tsAwaken > 0)
                msgJson.put("tsDspAwaken", Long.toString(tsAwaken));

            if (!id.isEmpty())
                msgJson.put("device", id);

            // Priority is written only when the device type maps to a non-negative int.
            if (winner.getDeviceType().getInt() >= 0)
                msgJson.put("priority", winner.getDeviceType().getInt());

            if (winner.hasScore())
                msgJson.put("score", Double.toString(winner.getScore()));

            if (winner.getResult() != DefResult.Type.Unknown)
                msgJson.put("result", winner.getResult().getInt());

        } catch (JSONException e) {
            MdwLog.e(TAG, e.getMessage());
        }

        String ret = msgJson.toString();
        MdwDebugLog.d(TAG, "built message is [" + ret + "]");

        return ret;
    }

    public JSONObject getMsgWhoAmI(Competitor competitor) {
        MdwDebugLog.d(TAG, "getMsgWhoAmI()");

        if (null == competitor) {
            return null;
        }

        String id = competitor.getDeviceId();
        if (id.isEmpty()) {
            id = competitor.getDeviceDisguisedId();
        }

        if (id.isEmpty()) {
            return null;
        }

        JSONObject competitorJson = new JSONObject();

        try {
            competitorJson.put("id", id);

            competitorJson.put("ip", competitor.getIpAddress());
            competitorJson.put("priority", competitor.getDeviceType().getInt());
            competitorJson.put("displayName", competitor.getDisplayName());
            competitorJson.put("tsScoreCaught", competitor.getTsScoreCalculated());

            if (competitor.getResult() != DefResult.Type.Unknown)
                competitorJson.put("result", competitor.getResult().getInt());


            if (!competitor.getBtAddress().isEmpty())
                competitorJson.put("btAddress", competitor.getBtAddress());

            // Protocols are written only when the value is not Unknown and
            // DefConnect.Protocol.getSpecified accepts it.
            if (competitor.getProtocols() != DefConnect.Protocol.Unknown.getInt() &&
                    DefConnect.Protocol.getSpecified(competitor.getProtocols()))
                competitorJson.put("protocols", competitor.getProtocols());

            if (competitor.getOnFastTrack())
                competitorJson.put("onFastTrack", competitor.getOnFastTrack());

            if (competitor.hasScore())
                competitorJson.put("score", competitor.getScore());

            if (competitor.hasSpeechPower())
                competitorJson.put("speechPower", competitor.getSpeechPower());

            if (competitor.getTsDspAwaken() > 0)
                competitorJson.put("tsDspAwaken", competitor.getTsDspAwaken());

            String os = competitor.getDeviceOs();
            String appVersion = competitor.getMdwLibVersion();

            // extraInfo depends on the library version alone. An os value with an empty version
            // produces no extraInfo, while a version with an empty os gives {"version":…}.
            JSONObject extraInfo = null;
            if(appVersion.length() > 0) {
                extraInfo = new JSONObject();
                if(os.length() > 0)
                    extraInfo.put("os", os);
                extraInfo.put("version", appVersion);
            }
            if (extraInfo != null)
                competitorJson.put("extraInfo", extraInfo);

        } catch (JSONException e) {
            MdwLog.e(TAG, "_getCompetitor - JSONException : " + e.getMessage());
        }

        return competitorJson;
    }

    /**
     * Produces the same fields under the same rules as getMsgWhoAmI(Competitor); only the log text
     * differs.
     */
    public JSONObject getJson(Competitor competitor) {
        MdwDebugLog.d(TAG, "getJson()");

        if (null == competitor) {
            return null;
        }

        String id = competitor.getDeviceId();
        if (id.isEmpty()) {
            id = competitor.getDeviceDisguisedId();
        }

        if (id.isEmpty()) {
            return null;
        }

        JSONObject competitorJson = new JSONObject();

        try {
            competitorJson.put("id", id);

            competitorJson.put("ip", competitor.getIpAddress());
            competitorJson.put("priority", competitor.getDeviceType().getInt());
            competitorJson.put("displayName", competitor.getDisplayName());
            competitorJson.put("tsScoreCaught", competitor.getTsScoreCalculated());

            if (competitor.getResult() != DefResult.Type.Unknown)
                competitorJson.put("result", competitor.getResult().getInt());


            if (!competitor.getBtAddress().isEmpty())
                competitorJson.put("btAddress", competitor.getBtAddress());

            if (competitor.getProtocols() != DefConnect.Protocol.Unknown.getInt() &&
                    DefConnect.Protocol.getSpecified(competitor.getProtocols()))
                competitorJson.put("protocols", competitor.getProtocols());

            if (competitor.getOnFastTrack())
                competitorJson.put("onFastTrack", competitor.getOnFastTrack());

            if (competitor.hasScore())
                competitorJson.put("score", competitor.getScore());

            if (competitor.hasSpeechPower())
                competitorJson.put("speechPower", competitor.getSpeechPower());

            if (competitor.getTsDspAwaken() > 0)
                competitorJson.put("tsDspAwaken", competitor.getTsDspAwaken());

            String os = competitor.getDeviceOs();
            String appVersion = competitor.getMdwLibVersion();

            JSONObject extraInfo = null;
            if(appVersion.length() > 0) {
                extraInfo = new JSONObject();
                if(os.length() > 0)
                    extraInfo.put("os", os);
                extraInfo.put("version", appVersion);
            }
            if (extraInfo != null)
                competitorJson.put("extraInfo", extraInfo);

        } catch (JSONException e) {
            MdwLog.e(TAG, "getJson - JSONException : " + e.getMessage());
        }

        return competitorJson;
    }

    /**
     * Returns null on the first failed check: null param, empty msgUid, invalid type or mode, null
     * composer, empty device id or empty ip. Unlike _getCompetitor, it does not accept the
     * disguised id as a substitute. The result holds three flags, a "device" object, a "msg"
     * object and, optionally, "version".
     */
    private JSONObject _getHeader(JsonComposerParam param) {
        JSONObject retJson = null;

        // check param first
        if (null == param) {
            MdwLog.e(TAG, "Null param");
            return null;
        }

        if (0 == param.getMsgUid().length()) {
            MdwLog.e(TAG, "Null msgUid");
            return null;
        }

        if (false == param.checkMsgTypeValidity()) {
            MdwLog.e(TAG, "invalid msgType");
            return null;
        }

        if (false == param.checkMsgModeValidity()) {
            MdwLog.e(TAG, "invalid msgMode");
            return null;
        }

        Competitor mine = param.getComposer();
        if (null == mine) {
            MdwLog.e(TAG, "Null mine");
            return null;
        }

        if (0 == mine.getDeviceId().length()) {
            MdwLog.e(TAG, "empty device id");
            return null;
        }

        if (0 == mine.getIpAddress().length()) {
            MdwLog.e(TAG, "empty ip");
            return null;
        }
        // check param done

        try {
            JSONObject headerJson = new JSONObject();

            JSONObject deviceJson = new JSONObject();
            JSONObject msgJson = new JSONObject();

            deviceJson.put("id", mine.getDeviceId());
            deviceJson.put("ip", mine.getIpAddress());

            // The device name is added only when non-empty, so an unnamed device has just id and
            // ip.
            if (0 < mine.getName().length())
                deviceJson.put("name", mine.getName());

            msgJson.put("tsComposed", param.getTsComposed());
            msgJson.put("mode", param.getMsgMode().getInt());
            msgJson.put("type", param.getMsgType());
            msgJson.put("uid", param.getMsgUid());

            // The "version" object is created only for a non-empty library version and then holds
            // it under "mdwLib".
            JSONObject version = null;
            if (0 < param.getLibVersion().length()) {
                version = new JSONObject();
                if (0 < param.getLibVersion().length())
                    version.put("mdwLib", param.getLibVersion());
            }

            headerJson.put("ackRequested", param.getAckRequested());
            headerJson.put("sessionAccessible", param.getSessionAccessible());
            headerJson.put("winnerDetermined", param.getWinnerDetermined());
            headerJson.put("device", deviceJson);
            headerJson.put("msg", msgJson);

            if (null != version)
                headerJson.put("version", version);

            retJson = headerJson;
        } catch (JSONException e) {
            MdwLog.e(TAG, "Header - JSONException : " + e.getMessage());
        }

        if (null == retJson) {
            MdwLog.w(TAG, "Null Header composed");
        }

        return retJson;
    }

    /**
     * Builds the compact per-device object used for whoAmI, linkedDevices and result lists. It
     * returns null when c is null or has no id. Fields without a value are left out, and this
     * keeps the serialized length that callers charge against the size budget small.
     */
    private JSONObject _getCompetitor(Competitor c) {
        JSONObject retJson = null;

        if (null == c) {
            return null;
        }

        String id = c.getDeviceId();
        if (id.isEmpty()) {
            id = c.getDeviceDisguisedId();
        }

        if (id.isEmpty()) {
            return null;
        }

        String ip = c.getIpAddress();
        if (ip.isEmpty()) {
            ip = "0.0.0.0";
        }

        try {
            retJson = new JSONObject();

            retJson.put("id", id);
            retJson.put("ip", ip);
            retJson.put("priority", c.getDeviceType().getInt());

            if (c.getResult() != DefResult.Type.Unknown)
                retJson.put("result", c.getResult().getInt());

            if (0 != c.getDisplayName().length())
                retJson.put("displayName", c.getDisplayName());

            if (0 != c.getBtAddress().length())
                retJson.put("btAddress", c.getBtAddress());

            if (c.getProtocols() != DefConnect.Protocol.Unknown.getInt() &&
                    DefConnect.Protocol.getSpecified(c.getProtocols()))
                retJson.put("protocols", c.getProtocols());

            if (c.getOnFastTrack())
                retJson.put("onFastTrack", c.getOnFastTrack());

            if (c.hasScore())
                retJson.put("score", c.getScore());

            if (c.hasSnr())
                retJson.put("snr", c.getSnr());

            if (c.hasSpeechPower())
                retJson.put("speechPower", c.getSpeechPower());

            if (c.getTsDspAwaken() > 0)
                retJson.put("tsDspAwaken", c.getTsDspAwaken());

            // Here the score timestamp is written only when positive, while getJson and
            // getMsgWhoAmI(Competitor) always write it.
            if (c.getTsScoreCalculated() > 0)
                retJson.put("tsScoreCaught", c.getTsScoreCalculated());

            String accGuid = c.getAccGuid();
            String accSvcId = c.getAccSvcId();
            String accToken = c.getAccToken();
            String accIssuedServerUri = c.getAccIssuedServerUri();

            // access info is composed but not attached to the result
            if(accGuid.length() > 0 || accSvcId.length() > 0 ||
                    accToken.length() > 0 || accIssuedServerUri.length() > 0) {

                JSONObject accessInfo = new JSONObject();
                if(accGuid.length() > 0)
                    accessInfo.put("guid", accGuid);
                if(accSvcId.length() > 0)
                    accessInfo.put("svcId", accSvcId);
                if(accToken.length() > 0)
                    accessInfo.put("token", accToken);
                if(accIssuedServerUri.length() > 0)
                    accessInfo.put("issuedServer", accIssuedServerUri);
            }

            String os = c.getDeviceOs();
            String appVersion = c.getMdwLibVersion();

            JSONObject extraInfo = null;
            if(appVersion.length() > 0) {
                extraInfo = new JSONObject();

                if(os.length() > 0)
                    extraInfo.put("os", os);
                if(appVersion.length() > 0)
                    extraInfo.put("version", appVersion);

                // Every score type except Snr is recorded, and only inside extraInfo, which itself
                // needs a non-empty library version.
                if (c.getScoreType() != DefScoreType.Snr)
                    extraInfo.put("competeScoreType", c.getScoreType().getInt());
            }
            if (extraInfo != null)
                retJson.put("extraInfo", extraInfo);

        } catch (JSONException e) {
            MdwLog.e(TAG, "_getCompetitor - JSONException : " + e.getMessage());
        }

        if (null == retJson) {
            MdwLog.w(TAG, "Null Compete Item composed");
        }

        return retJson;
    }

    /**
     * Fills a JSON array greedily, in list order, within remainedSize characters. It returns null
     * when the list is null or empty, the budget is negative, or nothing was added. Null entries,
     * the entry matching mine and entries _getCompetitor cannot build are skipped without using
     * any budget.
     */
    private JSONArray _getCompetitors(Competitor mine,
                                      ArrayList<Competitor> competitors,
                                      int remainedSize) {
        JSONArray ret = null;

        if (null == competitors) {
            MdwLog.e(TAG,"Null competitors");
            return ret;
        }

        if (0 == competitors.size()) {
            MdwLog.e(TAG,"Empty competitors");
            return ret;
        }

        if (0 > remainedSize) {
            MdwLog.e(TAG, "Can't add message more");
            return ret;
        }

        for (int i = 0; i < competitors.size(); i++) {
            Competitor c = competitors.get(i);

            if (null == c) {
                continue;
            }
            if (c.checkSameDevice(mine))
                continue;

            JSONObject competitorJson = _getCompetitor(c);
            if (null != competitorJson) {
                int competitorJsonLength = competitorJson.toString().length();

                // Stops at the first entry that does not fit, and later smaller entries are not
                // tried. An entry exactly equal to the remaining size still fits. Example: with
                // 230 left, a 150-character entry is added and leaves 80, then the next
                // 150-character entry ends the loop.
                if (remainedSize < competitorJsonLength) { // can't add message more
                    MdwPktLog.e(TAG, "Can't add more than [" + (i+1) +"] competitors");
                    break;
                }

                MdwDebugLog.d(TAG, "[" + c.getSignature() + "] is added to json");

                // The array is created only for the first accepted entry, so a null return tells
                // callers to omit the key.
                if (null == ret)
                    ret = new JSONArray();

                ret.put(competitorJson);
                remainedSize -= competitorJsonLength;
            }
        }

        return ret;
    }

    /**
     * Returns null when the item is null or fails checkValidity. Otherwise it writes the alive
     * flag, activating score, agent and target as ints, and the selection timestamp under
     * "tsUpdated".
     */
    private JSONObject _getSniperItem(SniperItem sniperItem) {
        JSONObject retJson = null;

        if (null == sniperItem) {
            MdwDebugLog.e(TAG, "Null Sniper item");
            return retJson;
        }

        if (!sniperItem.checkValidity()) {
            MdwDebugLog.e(TAG, "Invalid Sniper item");
            return retJson;
        }

        try {
            JSONObject sniperJson = new JSONObject();

            sniperJson.put("alive", sniperItem.getSniperAlive());
            sniperJson.put("activatingScore", sniperItem.getSniperAgentActivatingScore());
            sniperJson.put("agent", sniperItem.getSniperAgent().getInt());
            sniperJson.put("target", sniperItem.getSniperTarget().getInt());
            sniperJson.put("tsUpdated", sniperItem.getTsSniperSelected());

            retJson = sniperJson;
        } catch (JSONException e) {
            MdwLog.e(TAG, "_getSniperItem - JSONException : " + e.getMessage());
        }

        if (null == retJson) {
            MdwLog.w(TAG, "Null sniper Item composed");
        }

        return retJson;
    }

    /**
     * Wraps the command text as {"message": command}. An empty command returns null, and the
     * order-message callers treat that as failure and return "".
     */
    private JSONObject _getOrderMsg(String command) {
        JSONObject retJson = null;

        if (0 == command.length()) {
            MdwLog.e(TAG, "Null message");
            return null;
        }

        try {
            retJson = new JSONObject();
            retJson.put("message", command);
        } catch (JSONException e) {
            MdwLog.e(TAG, "_getOrderMsg - JSONException : " + e.getMessage());
        }

        return retJson;
    }
}
