/*
 * Collects competition timing, score and signal constants, with nested Wifi, Ble and Sas holders
 * for each path; the values are plain numbers, and where a unit is marked it is milliseconds.
 */
package com.samsung.android.mdw.def;

public class DefCompete {
    public static final int NOT_DEFINED = -1;
    public static final double SPEECH_POWER_VALUE_MARGINE = 1.0;

    public static final int TIME_TO_CHECK_KNOWNS = 50; // mSec
    public static final int TIME_TO_CHECK_AWAKENS = 50; // mSec

    /**
     * Shield guard times follow the levels named in DefExperience.Mode: Veteran's 50 is the
     * shortest, then Pro at 100 and Beginner at 300.
     */
    public static final int GUARD_TIME_TO_SHIELD_FOR_PRO = 100;
    public static final int GUARD_TIME_TO_SHIELD_FOR_VETERAN = 50;
    public static final int GUARD_TIME_TO_SHIELD_FOR_BEGINNER = 300;
    public static final int GUARD_TIME_TO_RUN = 1900;
    public static final int GUARD_TIME_REPORT_TO_USER = 800;
    public static final int GUARD_TIME_FOR_BACKGROUND = 2000;

    /**
     * The default GUARD_TIME_REPORT_TO_USER of 800 lies between this minimum of 100 and the
     * maximum of 1500.
     */
    public static final int GUARD_TIME_MINIMUM_REPORT_TO_USER = 100;
    public static final int GUARD_TIME_MAXIMUM_REPORT_TO_USER = 1500;
    public static final int GUARD_TIME_MAX_EXTENSION = 500;
    public static final int GUARD_TIME_MARGIN = 100;

    /**
     * -100 marks a missing wakeup reading, the same number as SCORE_INVALID_WAKEUP below.
     */
    public static final float SPEECHPOWER_INVALID_WAKEUP = -100;
    public static final float SNR_INVALID_WAKEUP = -100;
    public static final double SNR_RANGE_MARGINE = 0.1;

    public static final int TIME_INTERVAL_TO_CHECK_FINISH = 100; // mSec

    /**
     * Score markers in rising order: SCORE_ERROR -10000, SCORE_INVALID_WAKEUP -100, SCORE_ZERO 0,
     * SCORE_THANOS 999 and SCORE_INVALID_SNIPER 1000.
     */
    public static final double SCORE_ERROR = -10000;
    public static final double SCORE_ZERO = 0;
    public static final double SCORE_THANOS = 999;
    public static final double SCORE_INVALID_SNIPER = 1000;
    public static final double SCORE_INVALID_WAKEUP = -100;

    /**
     * Resend times rise from fast to slow, and broadcast waits (50, 100, 300) are longer than
     * point-to-point ones (30, 60, 100); the recheck times of 10 are shorter than the top-level
     * 50.
     */
    public static final class Wifi {
        public static final int RESEND_TIME_TO_P2P_FAST_WHO_I_AM = 30;
        public static final int RESEND_TIME_TO_P2P_NORMAL_WHO_I_AM = 60;
        public static final int RESEND_TIME_TO_P2P_SLOW_WHO_I_AM = 100;
        public static final int RESEND_TIME_TO_BRDCST_FAST_WHO_I_AM = 50;
        public static final int RESEND_TIME_TO_BRDCST_NORMAL_WHO_I_AM = 100;
        public static final int RESEND_TIME_TO_BRDCST_SLOW_WHO_I_AM = 300;
        public static final int INITIAL_TIME_TO_CHECK_COMPETITOR_AWAKEN = 150;
        public static final int INITIAL_TIME_TO_CHECK_AWAKEN_COMPETITOR_ = 150;
        public static final int TIME_TO_RECHECK_KNOWNS = 10; // mSec
        public static final int TIME_TO_RECHECK_AWAKENS = 10; // mSec
        public static final int MAX_COMPETITOR_COUNT = 50;

        public Wifi() {}
    }

    public static final class Ble {
        public static final int RESEND_TIME_FOR_ADVERTISE = 70;
        public static final int RESEND_TIME_FOR_GATT = 200;
        public static final int TIME_INCREASE_INTERVAL_TO_RESEND = 50;
    }

    public static final class Sas {
        /**
         * Sas checks awakens every 200 ms, four times the top-level TIME_TO_CHECK_AWAKENS of 50.
         */
        public static final int TIME_TO_CHECK_AWAKENS = 200; // mSec
    }

    public DefCompete() { }
}
