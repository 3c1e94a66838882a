/*
 * Enumerates lifecycle states with int codes and answers which operations each state permits. Init
 * is allowed from Unknown, Idle or CompeteFinished, and prepare only from Initialized. The states
 * from Initializing through CompeteStarted count as competing.
 */
package com.samsung.android.mdw.def;

public enum DefState {
    Unknown(-100),
    Idle(10),
    Initializing(50),
    Initialized(51),
    Preparing(100),
    Prepared(101),
    CompeteStarting(200),
    CompeteStarted(201),
    CompeteFinished(202),
    Error(400),
    TypeEnd(1000),
    ;

    public static final int InitMethodAllowedTime = 200;
    public static final int PrepareMethodAllowedTime = 200;

    private int mInt;

    DefState(int intValue) {
        this.mInt = intValue;
    }

    public int getInt() {
        return this.mInt;
    }

    /**
     * Codes with no case, including Unknown's own -100 and TypeEnd's 1000, fall back to Unknown.
     */
    public static DefState getType(int intValue) {
        DefState ret = Unknown;

        if (intValue == 10) {
            ret = Idle;
        }
        else if (intValue == 400) {
            ret = Error;
        }
        else if (intValue == 50) {
            ret = Initializing;
        }
        else if (intValue == 51) {
            ret = Initialized;
        }
        else if (intValue == 100) {
            ret = Preparing;
        }
        else if (intValue == 101) {
            ret = Prepared;
        }
        else if (intValue == 200) {
            ret = CompeteStarting;
        }
        else if (intValue == 201) {
            ret = CompeteStarted;
        }
        else if (intValue == 202) {
            ret = CompeteFinished;
        }

        return ret;
    }

    /**
     * CompeteFinished, Idle, Error, Unknown and TypeEnd are outside this set, so a finished or
     * failed state does not count as competing.
     */
    public boolean getOnCompeting () {
        return this == Initializing || this == Initialized || this == Preparing || this == Prepared || this == CompeteStarting || this == CompeteStarted;
    }

    public boolean getPrepareAllowed () {
        return this == Initialized;
    }

    /**
     * Error is in neither this set nor getPrepareAllowed, so an Error state permits neither init
     * nor prepare.
     */
    public boolean getInitAllowed () {
        return this == Unknown || this == Idle || this == CompeteFinished;
    }
}
