/*
 * Holds Thanos constants: onboarding resend and guard times, a validity time, a base score and a
 * fixed TsAppeared. Mode pairs each mode with an int code. getScore turns a mode into a score, and
 * getMode turns a code back into a mode.
 */
package com.samsung.android.mdw.def;

public final class DefThanos {
    public final static class Onboarding {
        public final static class Ble {
            public final static class Advertise {
                /**
                 * Advertise and Gatt use the same resend time and margin values.
                 */
                public final static int RESEND_TIME = 200;
                public final static int RESEND_TIME_MARGIN = 50;
            }
            public final static class Gatt {
                public final static int RESEND_TIME = 200;
                public final static int RESEND_TIME_MARGIN = 50;
            }
        }

        public final static int GUARD_TIME_TO_RUN = 7000;
    }

    public static final int ValidTime = 2000;

    public final static double SCORE_THANOS = 999;

    public static final long TsAppeared = 1562198399000L;

    public enum Mode {
        NotDefined(-1),
        Any(0),
        OnBixby(10),
        RVOnAction(20),
        OnBoarding(50),
        WearableAwaken(80),
        AllianceAwaken(99),
        ;

        private final int mInt;

        Mode(int modeInt) {
            this.mInt = modeInt;
        }

        public int getInt() {
            return this.mInt;
        }

        /**
         * Multiplies SCORE_THANOS by 100 and adds the mode code, so Any scores 99900 and
         * AllianceAwaken scores 99999. Every defined mode lands in that range, ordered by code,
         * while NotDefined scores 0.
         */
        public static double getScore(Mode mode) {
            if (mode == Mode.NotDefined) {
                return 0;
            } else {
                return SCORE_THANOS * 100 + mode.getInt();
            }
        }

        /**
         * Unlisted codes, including NotDefined's own -1, yield NotDefined.
         */
        public static Mode getMode(int modeInt) {
            Mode ret = Mode.NotDefined;

            if (0 == modeInt) {
                ret = Mode.Any;
            }
            else if (10 == modeInt) {
                ret = Mode.OnBixby;
            }
            else if (20 == modeInt) {
                ret = Mode.RVOnAction;
            }
            else if (99 == modeInt) {
                ret = Mode.AllianceAwaken;
            }
            else if (80 == modeInt) {
                ret = Mode.WearableAwaken;
            }
            else if (50 == modeInt) {
                ret = Mode.OnBoarding;
            }

            return ret;
        }
    }
}
