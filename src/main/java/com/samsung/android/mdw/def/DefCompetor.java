/*
 * Names each competitor kind with a fixed string and numbers the kinds in the Type enum.
 */
package com.samsung.android.mdw.def;

/**
 *  경쟁자별 정보 관리
 */
public class DefCompetor {
    public static final String WIFI_COMPETOR_NAME = "WifiCompetor";
    public static final String SAS_COMPETOR_NAME = "SasCompetor";
    public static final String BLE_COMPETOR_NAME = "BleCompetor";
    public static final String MDW_SERVER_COMPETOR_NAME = "MdwServerCompetor";
    public static final String ALLIANCE = "Alliance";

    /**
     * Type, like DefBinaryType, has no method that turns an integer back into a constant.
     */
    public enum Type {
        Unknown(0),
        Wifi(110),
        Sap(120),
        Ble(130),
        Server(200),
        ServerMdwGrpc(Server.getInt() + 10), // 210
        Alliance(300),
        TypeEnd(1000);

        private final int mInt;

        Type(int value) {
            mInt = value;
        }

        public int getInt() { return mInt; }
    }

    public DefCompetor() {}
}
