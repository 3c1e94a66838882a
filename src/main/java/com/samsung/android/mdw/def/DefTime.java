/*
 * Defines durations as multiples of TimeUnit, each built from a smaller one. With TimeUnit at 1, a
 * second is 1000, a minute 60000 and a day 86400000.
 */
package com.samsung.android.mdw.def;

public final class DefTime{
    public final static int TimeUnit                            =  1;
    public final static int TimeUnitInSecond                    = TimeUnit * 1000;
    public final static int TimeUnitInMinute                    = TimeUnitInSecond * 60;
    public final static int TimeUnitInThreeMinutes              = TimeUnitInMinute * 3;
    public final static int TimeUnitInFiveMinutes               = TimeUnitInMinute * 5;
    public final static int TimeUnitInHalfHour                  = TimeUnitInMinute * 30;
    public final static int TimeUnitInHour                      = TimeUnitInSecond * 3600;
    public final static int TimeUnitInHalfDay                   = TimeUnitInSecond * 43200;
    /**
     * Changing TimeUnit scales every value. Above 24 the day value no longer fits an int, since
     * 86400000 times 25 is 2160000000.
     */
    public final static int TimeUnitInDay                       = TimeUnitInSecond * 86400;
}
