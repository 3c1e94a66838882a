/*
 * Gathers Bluetooth LE settings into nested constant holders: the manufacturer-data id, key and
 * mask for scanning and advertising, scan and advertise timings, the one-letter vocabulary and
 * prefixes for advertised messages, and the GATT service UUIDs, MTU, timeout and message limits.
 * Two enums turn integer codes into peer connection stages and GATT status values. Each has getInt
 * for the code and getEnum for the reverse lookup, which falls back to a default constant for
 * codes it does not list.
 */
package com.samsung.android.mdw.def;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class DefBle {

    public final static class Scan {

        /**
         * Scanning uses the same Id, Key and Mask values as Advertise.Manufacture, but they are
         * separate constants, so a change on one side must be copied to the other for both to
         * agree.
         */
        public final static class Manufacture {
            public final static int Id = 0x75;
            public final static String Key = "MD";
            /**
             * KeyBytes is derived from Key once, at class load, so changing Key changes the bytes
             * too; UTF-8 makes "MD" two bytes.
             */
            public final static byte[] KeyBytes = Key.getBytes(StandardCharsets.UTF_8);
            public final static byte[] Mask = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
        }

        public final static class Time{
            public final static int Default = 5000;
            /**
             * Max is derived as twice Default, 10000; Infinite is a negative sentinel outside any
             * real duration.
             */
            public final static int Max = Default * 2;
            public final static int Infinite = -1;
        }
    }

    public final static class Advertise {

        public final static int UserDataSize = 20;
        public final static int ScanRespUserDataSize = 24;

        public final static class Manufacture {
            public final static int Id = 0x75;
            public final static String Key = "MD";
            public final static byte[] KeyBytes = Key.getBytes(StandardCharsets.UTF_8);
            public final static int Tax = 4;
            public final static byte[] Mask = new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF };
            /**
             * DataSize is tied to ScanRespUserDataSize (24), not UserDataSize (20), so it follows
             * any change to the scan response size.
             */
            public final static int DataSize = ScanRespUserDataSize;
        }

        /**
         * Min 150 and Max 1500 bound Default 700; Infinite -1 is a sentinel, not a value inside
         * that range.
         */
        public final static class Time{
            public final static int Min = 150;
            public final static int Default = 700;
            public final static int Max = 1500;
            public final static int Infinite = -1;
        }

        public static final class Msg {
            /**
             * Single-character separators; DoubleFinisher is Finisher written twice, so a search
             * for Finisher also matches inside it.
             */
            public final static class Grammar {
                public final static String Assigner = ":";
                public final static String Padder = "!";
                public final static String Finisher = "#";
                public final static String DoubleFinisher = "##";
            }

            /**
             * Each key is one letter and no two keys share a letter, but S and C also appear as
             * values in Value, so a value cannot be told from a key by its letter alone.
             */
            public final static class Key {
                public final static String Notice = "N";
                public final static String Thanos = "T";
                public final static String Mother = "M";
                public final static String Candidate = "C";
                public final static String Highest = "H";
                public final static String DeviceUid = "D";
                public final static String DeviceType = "P";
                public final static String Score = "S";
                public final static String Result = "R";
                public final static String GattConnect = "G";
                public final static String Order = "O";
                public final static String Alliance = "A";
                public final static String Awaken = "K";
            }

            /**
             * NoticeEnroll and GattServerSupportSpeakerIdPrefix are both "@", the same text as
             * DefDevice.Speaker.DeviceIdPrefix, while NoticeAllianceAwaken and
             * NoticeWearableAwaken match DefDevice.Alliance.DeviceIdPrefix and
             * DefDevice.Wearable.DeviceIdPrefix.
             */
            public final static class Value {
                public final static String GattServer = "S";
                public final static String GattClient = "C";
                public final static String Won = "W";
                public final static String Lost = "L";
                public final static String NoticeEnroll = "@"; // Speaker
                public final static String NoticeAllianceAwaken = "&"; // Alliance
                public final static String GattServerSupportSpeakerIdPrefix = "@"; // Speaker
                public final static String NoticeWearableAwaken = "%"; // Wearable
            }
        }


        public final static class Prefix {
            public final static String Enroll = "Enroll";
            public final static String Mine = "Mine";
            public final static String Alliance = "Alliance";
            public final static String Propagate = "Propagate";
            public final static String Finisher = "Finisher";
            public final static String Candidate = "Candidate";
            public final static String Score = "Score";
            public final static String Result = "Result";
            public final static String Awaken = "Awaken";
            public final static String GattConnection = "GattConnection";
        }

    }
    /**
     * Each connection phase takes a block of ten, with the in-progress stage at the block start
     * and the completed stage one above: 10 and 11, 20 and 21, 30 and 31; Ready, Disconnected,
     * NotFound and OutOfDate sit apart.
     */
    public enum PeerState {
        Unknown(0),
        GattConnecting(10),
        GattConnected(10+1),
        /**
         * Derived from GattConnecting, so DeviceConnecting is 10 + 10 = 20 and DeviceConnected 21;
         * ServiceDiscovering likewise builds on DeviceConnecting to give 30 and 31.
         */
        DeviceConnecting(GattConnecting.getInt() + 10),
        DeviceConnected(GattConnecting.getInt() + 10+1),
        ServiceDiscovering(DeviceConnecting.getInt() + 10),
        ServiceDiscovered(DeviceConnecting.getInt() + 10+1),
        Ready(200),
        Disconnected(400),
        NotFound(404),
        OutOfDate(999);

        final private int mInt;

        PeerState(int value){
            mInt = value;
        }

        public int getInt(){
            return mInt;
        }

        /**
         * Covers every constant except Unknown by its code; 0 and any unlisted code fall to the
         * default and give Unknown, so getEnum(getInt()) returns the same constant for every
         * member.
         */
        public static PeerState getEnum(int value){
            PeerState result;
            switch(value){
                case 10:
                    result = GattConnecting;
                    break;
                case 11:
                    result = GattConnected;
                    break;
                case 20:
                    result = DeviceConnecting;
                    break;
                case 21:
                    result = DeviceConnected;
                    break;
                case 30:
                    result = ServiceDiscovering;
                    break;
                case 31:
                    result = ServiceDiscovered;
                    break;
                case 200:
                    result = Ready;
                    break;
                case 400:
                    result = Disconnected;
                    break;
                case 404:
                    result = NotFound;
                    break;
                case 999:
                    result = OutOfDate;
                    break;
                default:
                    result = Unknown;
                    break;
            }
            return result;
        }
    }

    public final static class Gatt {
        public final static class Uuid {
            /**
             * Service, CharReadWrite and CharNotify are fixed 128-bit UUIDs that both ends must
             * share; DescNotifyCccd is the standard client characteristic configuration
             * descriptor, which a client writes to turn on notifications.
             */
            public final static UUID Service            =
                    UUID.fromString("6d761db8-c9e9-4615-920c-e1cee4c2494d");
            public final static UUID CharReadWrite =
                    UUID.fromString("f9efaf13-4adb-4c01-8de3-e9d4a43fe3f1");
            public final static UUID CharNotify =
                    UUID.fromString("5716b4e6-5693-400b-bebe-281c3da7b281");
            public final static UUID DescNotifyCccd =
                    UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        }

        public final static int Mtu = 512;
        public final static int ConnectionTimeout = 6000;

        public final static class Msg {
            public final static int HandlerVersion = 2;
            public final static int QMaximumLoopCount = 4;
            public final static int QMaximumTime = 1500;
        }
    }

    /**
     * Codes are written in hex, and getEnum matches their decimal forms: 0x0D is case 13, 0x0F is
     * case 15 and 0x8f is case 143.
     */
    public enum GattStatus {
        Success(0x00),
        WriteNotPermitted(0x01),
        ReadNotPermitted(0x02),
        InsufficientAuthentication(0x05),
        RequestNotSupported(0x06),
        InvalidOffset(0x07),
        InvalidAttributeLength(0x0D),
        InsufficientEncryption(0x0F),
        ConnectionCongested(0x8f),
        Failure(0x101),
        GattStatusEnd(1000);

        final private int mInt;

        GattStatus(int value){
            mInt = value;
        }

        public int getInt(){
            return mInt;
        }

        /**
         * Starts from Failure, so any unlisted code comes back as Failure; this includes Failure's
         * own 0x101 (257) and GattStatusEnd's 1000.
         */
        public static GattStatus getEnum(int value){
            GattStatus result = Failure;
            switch (value) {
                case 0:
                    result = Success;
                    break;
                case 1:
                    result = WriteNotPermitted;
                    break;
                case 2:
                    result = ReadNotPermitted;
                    break;
                case 5:
                    result = InsufficientAuthentication;
                    break;
                case 6:
                    result = RequestNotSupported;
                    break;
                case 7:
                    result = InvalidOffset;
                    break;
                case 13:
                    result = InvalidAttributeLength;
                    break;
                case 15:
                    result = InsufficientEncryption;
                    break;
                case 143:
                    result = ConnectionCongested;
                    break;
            }
            return result;
        }
    }

    public DefBle() { }
}
