package com.samsung.android.mdw.connect.def;

public final class DefDatagram {
    // messages <= MTU prevent IP layer fragmentation.
    public static final class MsgSize {
        public static final int MtuSpec = 1500; // MTU standard size
        public static final int SafetyReserved = 90; // maximum IP/UDP size (IP header min 20 bytes : UDP header 8 bytes) + safety margin
        /**
         * 1500 - 90 = 1410, the payload budget left after SafetyReserved.
         */
        public static final int Mtu = 1410; // MTU size that treated as real 'Maximum Transmission Unit'
        /**
         * 65535 - 90 = 65445 bytes.
         */
        public static final int Max = 65535 - DefDatagram.MsgSize.SafetyReserved; // (0xFFFF - overhead) MAX size for a message. message that size greater than this cannot make and send
        public static final int Allowed = 65535; // (0xFFFF) maximum length that recognized and allowed to process
    }

    public static final class MsgType {
        public static final int UNKNOWN = 0;
        /**
         * Types are single bits, so one message can carry several, combined with OR and tested
         * with WLDatagram.hasMsgType.
         */
        public static final int WHO_AM_I = 1 << 0;
        public static final int ORDER_I_WON = 1 << 8;
        public static final int ORDER_DIE = 1 << 12;
    }

    public static final double MsgVersion = 0.9;
    public static final int MsgValidTime = 2000; // 2 sec

    // should be 2^n value!
    public enum MsgMode {
        BroadCast(0x00001),
        Designated(0x00010),
        Ack(0x01000), //Notice that this is not type for message, but a mode for message
        MsgModeEnd(0x01111);

        private final int mInt;

        MsgMode(int len) {
            this.mInt = len;
        }

        public int getInt() {
            return this.mInt;
        }

        /**
         * Matches the decimal form of each hex value (0x00010 = 16, 0x01000 = 4096); any other
         * int, MsgModeEnd's own 0x01111 included, yields MsgModeEnd.
         */
        public static MsgMode getEnum(int iEnum) {
            MsgMode retEnum = MsgMode.MsgModeEnd;
            switch (iEnum) {
                case 1:
                    retEnum = MsgMode.BroadCast;
                    break;
                case 16:
                    retEnum = MsgMode.Designated;
                    break;
                case 4096:
                    retEnum = MsgMode.Ack;
                    break;
            }

            return retEnum;
        }
    }
}
