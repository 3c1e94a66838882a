/*
 * Constant holders, nested final classes of strings. Common.Value has the awaken message texts,
 * both the _OLD pair and the current GEAR_AWAKEN_MESSAGE. Json.Key has field names such as sas,
 * mdwQuery, mdwNotice, query, attached, awaken and oneWayWearable. Json.Value has attachedDevices.
 */
package com.samsung.android.mdw.util.sas;

public final class SasMsgConstant {
    public final static class Common {
        public final static class Value {
            public static final String GEAR_AWAKEN_MESSAGE_KEY_OLD = "SNR:";
            public static final String GEAR_AWAKEN_MESSAGE_OLD = "{ SNR:'10000' }";
            public static final String GEAR_AWAKEN_MESSAGE = "{SNR:1000.0}";
        }
    }
    public final static class Json {
        public final static class Key {
            public static final String SAS = "sas";
            public static final String MDW_QUERY = "mdwQuery";
            public static final String MDW_NOTICE = "mdwNotice";
            public static final String QUERY = "query";
            public static final String ATTACHED = "attached";
            public static final String AWAKEN = "awaken";
            public static final String ONE_WAY_WEARABLE = "oneWayWearable";
        }
        public final static class Value {
            public static final String ATTACHED_DEVICES = "attachedDevices";
        }
    }

}
