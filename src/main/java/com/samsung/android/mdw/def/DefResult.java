/*
 * Defines result codes for a compete outcome and two groups of string constants. Type splits codes
 * into three bands: lost from -199 to -100, won from 100 to 199 and error from 400 to 499, plus
 * Unknown at 0 and NotDefined at 999. getType turns a raw code into a Type. getSimplified and
 * getSimplifiedType collapse any Type to its band's base value, and getDetermined tells whether a
 * Type is a settled outcome. Desc holds readable sentences and Reason holds short identifiers,
 * both grouped by outcome.
 */
package com.samsung.android.mdw.def;

public final class DefResult {
    /**
     * Each band has its base value nearest zero and an End marker at its far edge. getType uses
     * the markers only as range bounds and never returns them.
     */
    public enum Type {
        Lost(-100),
        LostForced(-101),
        LostSessionInAccessible(-102),
        LostWinnerAlreadyDetermined(-103),
        LostMyScoreMissed(-104),
        LostByPriority(-105),
        LostSniped(-106),
        LostByThanos(-107),
        LostInvalidWakeup(-108),
        LostEnd                                     (-199),
        Unknown(0),
        Won(100),
        WonForced(101),
        WonStandAlone(102),
        WonByPriority(103),
        WonBySniping(104),
        WonAsThanos(105),
        WonAsFastTrack(106),
        WonErrored(107),
        WonEnd                                      (199),
        Error(400),
        ErrorScoreNotFound(404),
        ErrorRequestTimeout(408),
        ErrorUserDoesNotListening(409),
        ErrorEnd                                    (499),
        NotDefined(999);

        /**
         * Code fixed at construction. getInt exposes it, and getType and getSimplifiedType both
         * match on it.
         */
        private int mInt;

        Type(int valInt){
            this.mInt = valInt;
        }

        public int getInt(){ return this.mInt; }

        /**
         * Maps a raw code back to a Type in two passes: an exact match in the switch, then a band
         * fallback for codes that are still Unknown. For example, 150 has no case but lies between
         * 100 and 199, so it becomes Won. In the same way -150 becomes Lost and 450 becomes Error,
         * while 0 or 300 stay Unknown.
         */
        public static Type getType(int valInt) {
            Type ret = Unknown;

            switch (valInt) {
                case -100: ret = Lost;
                    break;
                case -101: ret = LostForced;
                    break;
                case -102: ret = LostSessionInAccessible;
                    break;
                case -103: ret = LostWinnerAlreadyDetermined;
                    break;
                case -104: ret = LostMyScoreMissed;
                    break;
                case -105: ret = LostByPriority;
                    break;
                case -106: ret = LostSniped;
                    break;
                case -107: ret = LostByThanos;
                    break;
                case -108: ret = LostInvalidWakeup;
                    break;

                case 100: ret = Won;
                    break;

                case 101: ret = WonForced;
                    break;
                case 102: ret = WonStandAlone;
                    break;
                case 103: ret = WonByPriority;
                    break;
                case 104: ret = WonBySniping;
                    break;
                case 105: ret = WonAsThanos;
                    break;
                case 106: ret = WonAsFastTrack;
                    break;
                case 107: ret = WonErrored;
                    break;

                case 400: ret = Error;
                    break;

                case 404: ret = ErrorScoreNotFound;
                    break;
                case 408: ret = ErrorRequestTimeout;
                    break;
                case 409: ret = ErrorUserDoesNotListening;
                    break;

                case 999: ret = NotDefined;
                    break;
            }

            // Values without a dedicated entry fall back to the base type of their range.
            if (ret.equals(Unknown)) {
                // The End markers have no switch case, so they only act as band edges here: 199
                // becomes Won and -199 becomes Lost, not WonEnd or LostEnd. The lost band runs
                // downward, so LostEnd (-199) is its lower bound and Lost (-100) its upper bound.
                if (valInt >= Won.getInt() && valInt <= WonEnd.getInt()) {
                    ret = Won;
                } else if (valInt >= LostEnd.getInt() && valInt <= Lost.getInt()) {
                    ret = Lost;
                } else if (valInt >= Error.getInt() && valInt <= ErrorEnd.getInt()) {
                    ret = Error;
                }
            }

            return ret;
        }

        /**
         * Instance form of getSimplifiedType, so LostSniped.getSimplified() returns Lost.
         */
        public Type getSimplified() {
            return getSimplifiedType(this);
        }

        /**
         * Collapses a Type to the base of its band by switching on its code. Unlike getType, it
         * lists the End markers, so WonEnd gives Won and ErrorEnd gives Error. Unknown falls
         * through to the Unknown default and NotDefined maps to itself. A null argument throws
         * NullPointerException at getInt.
         */
        public static Type getSimplifiedType(Type type) {
            Type ret = Unknown;

            switch (type.getInt()) {
                case -199:
                case -108:
                case -107:
                case -106:
                case -105:
                case -104:
                case -103:
                case -102:
                case -101:
                case -100: ret = Lost;
                    break;

                case 100:
                case 101:
                case 102:
                case 103:
                case 104:
                case 105:
                case 106:
                case 107:
                case 199: ret = Won;
                    break;

                case 400:
                case 404:
                case 408:
                case 409:
                case 499: ret = Error;
                    break;

                case 999: ret = NotDefined;
                    break;
            }

            return ret;
        }

        /**
         * Every Type except Unknown and NotDefined counts as determined, so error results and End
         * markers return true as well.
         */
        public static boolean getDetermined(Type type) {
            if (type == Unknown || type == NotDefined) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Readable sentences grouped by outcome, running parallel to the identifiers in Reason.
     * WinnerReversedByPriority appears under both Won and Lost, so the enclosing group decides
     * which side is meant.
     */
    public final static class Desc {
        public final static class Won {
            public static final String ForcedWon = "ForcedWon!!";
            public static final String Perfect = "Perfect!!";
            public static final String WinnerReversedByPriority = "I'm not highest scorer but won by priority.";
            public static final String NoOneDetectedInGuardTime = "No one detected in guard time.";
            public static final String WonFromHisMark = "Won from his mark. Don't know but he says he's won.";
            public static final String WonAsFastTrack = "Any devices detected for 3 days. And Considering it as on fast track.";
            public static final String WonAsThanos = "I am Thanos.";
            public static final String ImSniper = "I am sniper agent. Target has been eliminated.";
        }

        public final static class Lost {
            public static final String WinnerAlreadyRegistered = "Winner already registered. Meaning too late to join.";
            public static final String SessionInAccessible = "Session in inaccessible due to too late join. Meaning no compete item caught 'cause someone got won.";
            public static final String SomeOneSaysHeWon = "Someone says he's won already.";
            public static final String SomeOneElseHigher = "Some one else higer.";
            public static final String WinnerReversedByPriority = "Originally, had highest score but revered from priority.";
            public static final String InvalidWakeup = "Invalid Wakeup. Not for my voice or not for wakeup word.";
            public static final String KIA = "Killed In Action from Sniper.";
            public static final String ThanosKilledMe = "Thanos who has guantlet killed me.";
        }

        public final static class Corrected {
            public static final String ItTurnsOutToBe = "It turns out to be.";
        }

        public final static class Error {
            public static final String NotProcessed = "Not Processed.";
            public static final String NoScoreDetected = "No score detected.";
            public static final String FailedToResolveWinner = "Failed to resolve winner.";
            public static final String NoWinnerFound = "No winner found.";
            public static final String NoUserListenerOnResulting = "User Listener has been detached when result callback-ing.";
            public static final String RequestTimeout = "Request Timeouted. It spent too much time to find winner.";
        }

        public final static class Unknown {
            public static final String Unknown = "Unknown.";
            public static final String AsDefault = "This is default value and set as error.";
        }
    }

    /**
     * Top-level message that belongs to none of the outcome groups.
     */
    public final static String NotSupportedYet = "Not Supported Yet.";

    /**
     * Short identifiers, each equal to its own field name except Unknown.AsDefault, whose value is
     * ConsideredAsFailed.
     */
    public final static class Reason {
        public final static class Won {
            public static final String ImWinnerAfterCompete = "ImWinnerAfterCompete";
            public static final String WinnerReversedByPriority = "WinnerReversedByPriority";
            public static final String ImAlone = "ImAlone";
            public static final String ImThanos = "ImThanos";
            public static final String ImSniper = "ImSniper";
            public static final String OnFastTrack = "OnFastTrack";
            public static final String ForcedWon = "ForcedWon";
            public static final String ErroredWon = "ErroredWon";
        }

        public final static class Lost {
            public static final String WinnerAlreadyDetermined = "WinnerAlreadyDetermined";
            public static final String WinnerReversedByPriority = "WinnerReversedByPriority";
            public static final String Defeated = "Defeated";
            public static final String InvalidWakeup = "InvalidWakeup";
            public static final String ForcedLost = "ForcedLost";
            public static final String SniperKilledMe = "SniperKilledMe";
            public static final String ImSniped = "ImSniped";
            public static final String ThanosKilledMe = "ThanosKilledMe";
        }

        public final static class Unknown {
            public static final String AsDefault = "ConsideredAsFailed";
            public static final String Unknown = "Unknown";
        }

        public final static class Error {
            public static final String FailedToResolveWinner = "FailedToResolveWinner";
            public static final String ErrorCaught = "ErrorCaught";
            public static final String NoScoreDetected = "NoScoreDetected";
            public static final String RequestTimeout = "RequestTimeout";
            public static final String UserListenerGone = "UserListenerGone";
            public static final String NoWinnerIsThere = "NoWinnerIsThere";
            public static final String NotSupport = "NotSupport";
        }
    }
}
