/*
 * Constants for UDP socket setup: a timeout, buffer sizes, port numbers, TTLs, IP traffic-class
 * bits and message token strings. The traffic-class groups hold bit values that can be OR-ed into
 * the one byte a socket takes as its traffic class.
 */
package com.samsung.android.mdw.connect.def;

public class DefSocket {
    public static final int DEFAULT_TIME_OUT = 2000; // milliseconds

    /**
     * Sizes in bytes, built from 1 KiB units: broadcast is 4096, designated is 10240 and best
     * effort is 61440.
     */
    public static final class BufferSize {
        public static final int MIN_UNIT = 1024;
        public static final int BROADCAST = MIN_UNIT * 4;
        public static final int BEST_EFFORT = MIN_UNIT * 60;
        public static final int DESIGNATED = MIN_UNIT * 10;
    }

    /**
     * Broadcast and designated traffic use separate ports. ISocket picks its log tag by checking
     * which of the two broadcast ports it is configured with.
     */
    public static final class Port {
        public static final int BROADCAST = 10665; // default broadcast port
        public static final int BROADCAST_DEPRECATED = 9050; // deprecated broadcast port
        public static final int DESIGNATED = 10765; // port for designated comm

        public static final int DESIGNATED_FAST = 10766;
    }

    /**
     * The same two-second span, given once in milliseconds and once in seconds, so a change to one
     * needs the same change to the other.
     */
    public static final class Ttl {
        public static final int DEFAULT = 2000;
        public static final int DEFAULT_IN_SEC = 2;
    }

    public static final class TrafficClass {
        /**
         * ECN uses the low two bits of the traffic-class byte.
         */
        public static final class Ecn {
            public static final int ECT_NONE = 0x00; // not ECN
            public static final int ECT1 = 0x01; // ecn capable
            public static final int ECT0 = 0x02; // ecn capable
            public static final int CE = 0x03; // congestion exp.
        }

        /**
         * DSCP uses the upper six bits, so each value is the codepoint shifted left by two. For
         * example, AF11 is 10 << 2 = 40 and AF41 is 34 << 2 = 136. MASK 0xFC keeps just those six
         * bits.
         */
        public static final class Dscp {
            public static final int MASK = 0xFC;

            public static final int AF11 = 40;
            public static final int AF12 = 48;
            public static final int AF41 = 136; // multimedia
            public static final int AF23 = 88;
            public static final int AF43 = 152;
        }

        /**
         * Older TOS flags, one bit each, running from 0x02 to 0x10. They sit inside the bit range
         * that DSCP uses, so they are an alternative to the DSCP values.
         */
        public static final class Tos {
            public static final int LOW_DELAY = 1 << 4;
            public static final int THROUGHPUT = 1 << 3;
            public static final int RELIABILITY = 1 << 2;
            public static final int LOW_COST = 1 << 1;
        }
    }

    public static final class Default {
        public static final int RUN_TIME = 2000;
    }

    /**
     * Named tokens for message text: the MsgLen key plus the bracket and semicolon delimiters.
     */
    public static final class Msg {
        public static final class Key {
            public static final String MSG_LEN = "MsgLen";
            public static final String LS_BRACKET = "[";
            public static final String RS_BRACKET = "]";
            public static final String SEMI_COLON = ";";
        }
    }
}
