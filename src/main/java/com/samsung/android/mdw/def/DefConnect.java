/*
 * Defines connection protocols and connection states as integer-coded enums. Protocol codes are
 * grouped into families: each base value (Ip, Bt, Nfc, WifiDirect) carries bits that every member
 * of its family shares, so have and getGeneralProtocolFromInt can find a family with bit masks.
 * toString and getProtocolFromInt translate codes to names and to constants. State numbers the
 * connect cycle 0 to 3 and maps codes back with getEnum.
 */
package com.samsung.android.mdw.def;

public final class DefConnect {
    public static final String DisguisedIp = "0.0.0.0";

    public enum Protocol {
        Unknown (0),
        /**
         * Ip 32 and Bt 2048 are single bits, and every member offset stays below the next power of
         * two (IpEnd 63, BtEnd 4032), so each member keeps its family bit; for example BtLe is
         * 2048 + 128 = 2176.
         */
        Ip (32),
        IpTcp(Ip.getInt()+1),
        IpUdp(Ip.getInt()+2),
        IpEnd(Ip.getInt()+31),
        Bt (2048),
        BtClassic (Bt.getInt()+64),
        BtLe (Bt.getInt()+128),
        BtLeAdvertise(Bt.getInt()+256),
        BtSap (Bt.getInt()+512),
        BtEnd (Bt.getInt()+1984),
        /**
         * Nfc 9998 and WifiDirect 10000 are not single bits and share the bits that make 9984,
         * which is why the general-protocol test checks WifiDirect by all of its bits before Nfc.
         */
        Nfc (9998),
        NfcEnd (Nfc.getInt()+1),
        WifiDirect(10000),
        WifiDirectEnd(WifiDirect.getInt()+100),
        TypeEnd(99999);

        final private int mInt;

        Protocol(int value) {
            mInt = value;
        }

        public int getInt() {
            return mInt;
        }


        /**
         * A static overload, separate from the instance toString every enum inherits, which gives
         * the constant's name; this one returns Unknown for the End markers and TypeEnd because
         * their codes have no case, e.g. toString(IpEnd) with 63.
         */
        public static String toString(Protocol type) {
            String result = "Unknown";
            switch(type.getInt()) {
                case 0:
                    result = "Unknown";
                    break;
                case 32:
                    result = "Ip";
                    break;
                case 33:
                    result = "IpTcp";
                    break;
                case 34:
                    result = "IpUdp";
                    break;
                case 2048:
                    result = "Bt";
                    break;
                case 2112:
                    result = "BtClassic";
                    break;
                case 2176:
                    result = "BtLe";
                    break;
                case 2304:
                    result = "BtLeAdvertise";
                    break;
                case 2560:
                    result = "BtSap";
                    break;
                case 9998:
                    result = "Nfc";
                    break;
                case 10000:
                    result = "WifiDirect";
                    break;
            }
            return result;
        }

        /**
         * Every constant except TypeEnd has a case, so getProtocolFromInt(p.getInt()) returns p
         * for those; 99999 and any unlisted code give Unknown.
         */
        public static Protocol getProtocolFromInt(int value) {
            Protocol result = Unknown;
            switch(value) {
                case 0:
                    result = Unknown;
                    break;
                case 32:
                    result = Ip;
                    break;
                case 33:
                    result = IpTcp;
                    break;
                case 34:
                    result = IpUdp;
                    break;
                case 63:
                    result = IpEnd;
                    break;
                case 2048:
                    result = Bt;
                    break;
                case 2112:
                    result = BtClassic;
                    break;
                case 2176:
                    result = BtLe;
                    break;
                case 2304:
                    result = BtLeAdvertise;
                    break;
                case 2560:
                    result = BtSap;
                    break;
                case 4032:
                    result = BtEnd;
                    break;
                case 9998:
                    result = Nfc;
                    break;
                case 9999:
                    result = NfcEnd;
                    break;
                case 10000:
                    result = WifiDirect;
                    break;
                case 10100:
                    result = WifiDirectEnd;
                    break;
            }
            return result;
        }

        public static boolean have(Protocol target, Protocol protocols) {
            return have(target.getInt(), protocols.getInt());
        }

        /**
         * Reduces protocols to its general family first, then tests that target carries every bit of
         * that family, so Nfc and WifiDirect, which share bits, do not match each other. For
         * have(BtLe, BtClassic), 2112 reduces to Bt 2048, and 2176 & 2048 > 0, so the result is
         * true. A target of 0 is always false.
         */
        public static boolean have(int target, int protocols) {
            int general = getGeneralProtocolFromInt(protocols).getInt();
            return general != 0 && (target & general) == general;
        }
        public static boolean getSpecified(Protocol protocols) {
            return getSpecified(protocols.getInt());
        }

        /**
         * True when protocols shares any bit with one of the four family bases; values such as 0
         * and 1 share none and give false, while 16 is true because it is one of WifiDirect's
         * bits.
         */
        public static boolean getSpecified(int protocols) {
            boolean result = false;
            if( (Ip.getInt() & protocols) > 0 ||
                    (Bt.getInt() & protocols) > 0 ||
                    (Nfc.getInt() & protocols) > 0 ||
                    (WifiDirect.getInt() & protocols) > 0 ) {
                result = true;
            }
            return result;
        }

        public static Protocol getGeneralProtocol(Protocol protocols) {
            return getGeneralProtocolFromInt(protocols.getInt());
        }

        /**
         * The first match wins in the order Ip, Bt, WifiDirect (all of its bits), Nfc, WifiDirect,
         * so a value carrying both 32 and 2048 reduces to Ip.
         */
        public static Protocol getGeneralProtocolFromInt(int protocols) {
            Protocol result = Unknown;
            if((Ip.getInt() & protocols) > 0) {
                result = Ip;
            } else if((Bt.getInt() & protocols) > 0) {
                result = Bt;
            } else if((WifiDirect.getInt() & protocols) == WifiDirect.getInt()) {
                result = WifiDirect;
            } else if((Nfc.getInt() & protocols) > 0) {
                result = Nfc;
            } else if((WifiDirect.getInt() & protocols) > 0) {
                result = WifiDirect;
            }
            return result;
        }
    }

    /**
     * Each state after Disconnected is one above the previous: 0, 1, 2, 3; StateEnd stands apart
     * at 10.
     */
    public enum State {
        Disconnected(0),
        Connecting(Disconnected.getInt()+1),
        Connected(Connecting.getInt()+1),
        Disconnecting(Connected.getInt()+1),
        StateEnd(10);

        final private int mInt;

        State(int value){
            mInt = value;
        }

        public int getInt(){
            return mInt;
        }

        /**
         * Any code other than 1 to 3, including StateEnd's 10, gives Disconnected.
         */
        public static State getEnum(int value){
            State result;
            switch(value){
                case 1:
                    result = Connecting;
                    break;
                case 2:
                    result = Connected;
                    break;
                case 3:
                    result = Disconnecting;
                    break;
                default:
                    result = Disconnected;
                    break;
            }
            return result;
        }
    }
}
