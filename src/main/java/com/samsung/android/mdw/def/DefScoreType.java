/*
 * Enumerates score kinds with int codes; getType maps a code to a kind and getStr maps a kind to
 * its name.
 */
package com.samsung.android.mdw.def;

public enum DefScoreType {
    NotDefined(-100),
    Rms(1),
    Magnitude(2),
    Snr(3),
    SpeechPower(4),
    TypeEnd(0)
    ;

    private int mInt;

    DefScoreType(int intValue) {
        this.mInt = intValue;
    }

    /**
     * Only codes 1 to 4 map to a kind. Any other code, including TypeEnd's 0 and NotDefined's own
     * -100, yields NotDefined.
     */
    public static DefScoreType getType(int intValue) {
        DefScoreType ret = NotDefined;

        if (1 == intValue) {
            ret = Rms;
        }
        else if (2 == intValue) {
            ret = Magnitude;
        }
        else if (3 == intValue) {
            ret = Snr;
        }
        else if (4 == intValue) {
            ret = SpeechPower;
        }

        return ret;
    }

    /**
     * Returns the constant's own name. Every constant has a branch, so the empty-string fallback
     * is not reached for any of them.
     */
    public String getStr() {

        return this == Rms    ?  "Rms" :
                this == Magnitude ?  "Magnitude" :
                        this == Snr ?   "Snr" :
                                this == SpeechPower     ?   "SpeechPower" :
                        this == NotDefined ? "NotDefined" :
                                this == TypeEnd ?   "TypeEnd" :
                                        "";

    }

    public int getInt() {

        return this.mInt;
    }
}
