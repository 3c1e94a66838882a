/*
 * Holds transmission constants and the enums that tag a transfer. Ip and Bt give packet sizes and
 * validity times for each channel. Status tracks a message from packetizing through sending to
 * receiving, DataType labels the payload format and MsgMode labels the message kind. Each enum
 * pairs its constants with int codes, and its getEnum maps a code back, with unlisted codes
 * falling back to Unknown.
 */
package com.samsung.android.mdw.def;

public final class DefTransmit {
    public final static class Ip {
        public final static class Datagram {
            public final static int Mtu = 60000;
            public final static int MtuForDontFragment = 1400;
            /**
             * TimeOneMinInMiil is declared further down in the outer class. As a compile-time
             * constant it is readable from these nested classes regardless of declaration order,
             * so every ValidTime here is 60000.
             */
            public final static int ValidTime = TimeOneMinInMiil;
        }
        public final static class Packet {
            public final static int ValidTime = TimeOneMinInMiil;
            public final static int Mtu = 2048;
        }
    }

    public final static class Bt {
        public final static class Packet {
            public final static int ValidTime = TimeOneMinInMiil;
            public final static int Mtu = 500;
            /**
             * A separate, much smaller limit for advertising, next to the 500 packet Mtu.
             */
            public final static int MtuAdvertising = 31;
        }
    }

    /**
     * Limits that belong to no channel; MtuMax is ten times the default Mtu.
     */
    public final static int Mtu = 1024;
    public final static int MtuMax = 10240;

    private final static int TimeOneSecInMiil = 1000;
    private final static int TimeOneMinInMiil = 60000;

    /**
     * Codes are ordered by meaning. Negative values are errors and 0 is Unknown. Positive values
     * follow a message from standby through packetizing and sending to received, with RunOutOf and
     * TypeEnd at the top.
     */
    public enum Status {
        ErrorMessageNotEncrypted(-104),
        ErrorNoTarget(-103),
        ErrorNoMessage(-102),
        //    유효하지 않은 시간비율로 패킷전기 시도
        ErrorInvalidTime(-101),
        //    해당 에러가 무엇인지는 에러 넘버를 통해서 확인
        Error(-100),
        Unknown(0),
        //    대기
        StandBy(100),
        //    Message를 패킷화 하는 중.
        Replying(200),
        //    Message를 패킷화 완료한 상태.
        Replied(201),
        //    Message를 패킷화 할 것을 요청한 상태. 즉, 요청은 해 놨지만 패킷화하는데 시간이 걸리는 상태.
        ReplyRequested(202),
        //    패킷을 전송 하는 중.
        SendRequested(300),
        //    패킷 전송이 완료 된 상태.
        Sent(301),
        //    데이터를 전송 받은 상태
        Received(400),
        //    전송 시간이 부족한 상태.
        RunOutOf(999),
        //    끝 번호
        TypeEnd(1000)
        ;

        private int mInt;
        Status(int intValue) {
            this.mInt = intValue;
        }
        public int getInt() { return this.mInt; }
        /**
         * TypeEnd's 1000 has no case, so it and any other unlisted code come back as Unknown.
         */
        public static Status getEnum(int value) {
            Status ret = Unknown;
            if( value == -104 ) {
                ret = ErrorMessageNotEncrypted;
            }
            else if( value == -103 ) {
                ret = ErrorNoTarget;
            }
            else if( value == -102 ) {
                ret = ErrorNoMessage;
            }
            else if( value == -101 ) {
                ret = ErrorInvalidTime;
            }
            else if( value == -100 ) {
                ret = Error;
            }
            else if( value == 100 ) {
                ret = StandBy;
            }
            else if( value == 200 ) {
                ret = Replying;
            }
            else if( value == 201 ) {
                ret = Replied;
            }
            else if( value == 202 ) {
                ret = ReplyRequested;
            }
            else if( value == 300 ) {
                ret = SendRequested;
            }
            else if( value == 301 ) {
                ret = Sent;
            }
            else if( value == 400 ) {
                ret = Received;
            }
            else if( value == 999 ) {
                ret = RunOutOf;
            }

            return ret;
        }
    }

    /**
     * Codes are grouped by thousands: 1000 for the JSON string, 2000 to 2050 for audio formats and
     * 8000 for raw bytes.
     */
    public enum DataType {
        Unknown(0),

        JsonString(1000),

        AudioPcm(2000),

        AudioOpus(2010),
        AudioSamsungOpus(2011),

        AudioMp3(2050),

        ByteStream(8000),

        DataTypeEnd(9999)
        ;

        private int mInt;
        DataType(int intValue) {
            this.mInt = intValue;
        }
        public int getInt() { return this.mInt; }
        /**
         * Unlisted codes, including DataTypeEnd's 9999, yield Unknown.
         */
        public static DataType getEnum(int value) {
            DataType ret = Unknown;
            if( value == 1000 ) {
                ret = JsonString;
            }
            else if( value == 2000 ) {
                ret = AudioPcm;
            }
            else if( value == 2010 ) {
                ret = AudioOpus;
            }
            else if( value == 2011 ) {
                ret = AudioSamsungOpus;
            }
            else if( value == 2050 ) {
                ret = AudioMp3;
            }
            else if( value == 8000 ) {
                ret = ByteStream;
            }

            return ret;
        }
    }

    public enum MsgMode {
        Unknown(0),

        Beacon(100),
        Policy(101),
        Regular(102),
        User(200),

        //    끝 번호
        MsgModeEnd(999)
        ;

        private int mInt;
        MsgMode(int intValue) {
            this.mInt = intValue;
        }
        public int getInt() { return this.mInt; }
        /**
         * Unlisted codes, including MsgModeEnd's 999, yield Unknown.
         */
        public static MsgMode getEnum(int value) {
            MsgMode ret = Unknown;
            if( value == 100 ) {
                ret = Beacon;
            }
            else if( value == 101 ) {
                ret = Policy;
            }
            else if( value == 102 ) {
                ret = Regular;
            }
            else if( value == 200 ) {
                ret = User;
            }

            return ret;
        }
        /**
         * Static overload that takes the mode, separate from the toString every enum inherits. It
         * matches on the code, so both Unknown and MsgModeEnd give "Unknown", and a null argument
         * throws NullPointerException.
         */
        public static String toString(MsgMode eMode) {
            String ret = "";

            if( eMode.getInt() == 100 ) {
                ret = "Beacon";
            }
            else if( eMode.getInt() == 101 ) {
                ret = "Policy";
            }
            else if( eMode.getInt() == 102 ) {
                ret = "Regular";
            }
            else if( eMode.getInt() == 200 ) {
                ret = "User";
            }
            else {
                ret = "Unknown";
            }

            return ret;
        }
    }
}
