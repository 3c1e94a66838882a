/*
 * Defines the shared string literals for JSON messages: Keys holds member names, Keys.Account
 * holds names for account fields, and Values holds member values. Each entry is a compile-time
 * String constant and the classes have no methods. Java inlines such constants into the classes
 * that use them, so changing a literal takes effect only after every using class is recompiled,
 * not just this one.
 */
package com.samsung.android.mdw.compete.tool.json.def;

public final class JsonConstant {
    /**
     * JSON member names are compared by exact, case-sensitive string match, so the string literal
     * decides the key and the constant name does not.
     */
    public static final class Keys {
        public static final String ACCOUNT            = "account";
        public static final String ACK_NEED           = "ackNeed";
        public static final String ACK_REQUESTED      = "ackRequested";
        public static final String ACTIVATING_SCORE   = "activatingScore";
        public static final String AGENT              = "agent";
        public static final String ALIVE              = "alive";
        public static final String ALLIANCE           = "alliance";
        public static final String BARGE_IN           = "bargeIn";
        public static final String BINARY_TYPE        = "binaryType";
        public static final String BODY               = "body";
        public static final String BT_ADDRESS         = "btAddress";
        /**
         * The literal is spelled "buzyScore", and that exact spelling is the JSON key, so renaming
         * the constant must leave the string as it is.
         */
        public static final String BUZY_SCORE         = "buzyScore";
        public static final String COMPETITORS        = "competitors";
        public static final String COMPETE_POLICY     = "competePolicy";
        public static final String COMPETITOR         = "competitor";
        public static final String COMPETE_RESULT     = "competeResult";
        public static final String CONNECTED          = "connected";
        public static final String CPU_SCORE          = "cpuScore";
        public static final String DEVICE             = "device";
        /**
         * DEVICE_OS and OS hold the same literal "os", so inside one JSON object either constant
         * reads or writes the same member.
         */
        public static final String DEVICE_OS          = "os";
        public static final String EXTRA_INFO         = "extraInfo";
        public static final String FOOTER             = "footer";
        /**
         * The constant name is long but the key is the short form "grpId".
         */
        public static final String GROUP_ID           = "grpId";
        public static final String HEADER             = "header";
        public static final String ID                 = "id";
        public static final String IP                 = "ip";
        public static final String IP_ADDRESS         = "ipAddress";
        public static final String JSON_COMPOSED_TS   = "jsonComposedTs";
        public static final String MDW_LIB            = "mdwLib";
        public static final String MDW_LIB_BUILT_TIME = "builtTime";
        /**
         * MDW_LIB_VERSION and VERSION below both hold "version", so in a single JSON object they
         * address the same member.
         */
        public static final String MDW_LIB_VERSION    = "version";
        public static final String MESSAGE            = "message";
        public static final String MIC_SCORE          = "micScore";
        public static final String MSG                = "msg";
        public static final String MODE               = "mode";
        public static final String MSG_VERSION        = "msgVersion";
        public static final String MID                = "mid";
        /**
         * The literal uses the full word, "necessaryExtraTime", which is the string that must
         * match.
         */
        public static final String NECESSARY_EXTRA_TIME       = "necessaryExtraTime";
        public static final String ORDER_DIE          = "orderDie";
        public static final String ORDER_I_WON        = "orderIWon";
        public static final String OS                 = "os";
        public static final String PARENT             = "parent";
        public static final String POLICY             = "policy";
        public static final String RESULT             = "result";
        public static final String SCORE              = "score";
        public static final String SCORE_SHARE        = "scoreShare";
        public static final String SESSION_ACCESSIBLE = "sessionAccessible";
        public static final String SIGNATURE          = "signature";
        public static final String SNIPER             = "sniper";
        public static final String SNR                = "snr";
        public static final String SPEECH_POWER       = "speechPower";
        public static final String TARGET             = "target";
        public static final String THANOS             = "thanos";
        public static final String TIMESTAMP          = "timestamp";
        public static final String TS_COMPOSED        = "tsComposed";
        public static final String TS_DSP_AWAKEN      = "tsDspAwaken";
        public static final String TS_SCORE_CAUGHT    = "tsScoreCaught";
        public static final String TS_UPDATED         = "tsUpdated";
        public static final String TS_VALID           = "tsValid";
        public static final String TS_WUW_RECOGNIZED  = "tsWuwRecognized";
        public static final String TYPE               = "type";
        public static final String UID                = "uid";
        public static final String VERSION            = "version";
        public static final String WHO_AM_I           = "whoAmI";
        public static final String WINNER             = "winner";
        public static final String WINNER_DETERMINED  = "winnerDetermined";
        public static final String WUW_CONFIDENCE     = "wuwConfidence";

        public static final String LINKED_DEVICES     = "linkedDevices";
        public static final String ON_FAST_TRACK      = "onFastTrack";

        public static final String COMPETE_SCORE_TYPE       = "competeScoreType";
        public static final String PRIORITY                   = "priority";
        public static final String DISPLAY_NAME               = "displayName";
        public static final String SCORE_SHARE_LINKED         = "scoreShareLinked";
        public static final String MINE = "mine";
        public static final String PROTOCOLS = "protocols";
        public static final String NAME = "name";
        public static final String WINNER_SHARE = "winnerShare";

        /**
         * These names are reached through the outer class, as Keys.Account.TOKEN, which keeps
         * plain words such as "token" and "name" apart in the source. The literals themselves
         * carry no prefix.
         */
        public static final class Account {
            public static final String TOKEN      = "token";
            public static final String PROVIDER   = "provider";
            public static final String GUID       = "guid";
            public static final String SVC_ID     = "svcId";
            public static final String ISSUED_SERVER = "issuedServer";
        }
    }

    /**
     * These are values placed in JSON members, not member names. Several share a word with a key
     * but differ in case. For example, Keys.ORDER_I_WON is "orderIWon" while Values.ORDER_I_WON is
     * "OrderIWon", so taking the constant from the wrong class gives a string that does not
     * compare equal.
     */
    public static final class Values {
        public static final String DESIGNATED          = "Designated";
        /**
         * The capital C inside "BroadCast" is part of the value.
         */
        public static final String BROADCAST           = "BroadCast";
        /**
         * This value contains spaces and must be matched as the whole phrase.
         */
        public static final String GOOD_DAY_TO_DIE     = "Good day to die";
        public static final String ORDER_I_WON         = "OrderIWon";
        public static final String ACK                 = "Ack";
        public static final String ORDER_DIE           = "OrderDie";
        public static final String COMPETE_RESULT      = "CompeteResult";
        public static final String ACK_NEED            = "AckNeed";
        public static final String WHO_AM_I            = "WhoAmI";
        /**
         * The value is compared exactly as spelled here.
         */
        public static final String ABRACATABRA         = "Abracatabra";
        public static final String SCORE_SHARE         = "ScoreShare";
        public static final String IM_OUT              = "ImOut";
        public static final String NOTIFY              = "Notify";
    }
}
