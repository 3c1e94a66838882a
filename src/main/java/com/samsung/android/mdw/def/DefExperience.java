/*
 * Defines experience modes with integer codes, plus trial counts named for the Pro and Veteran
 * levels.
 */
package com.samsung.android.mdw.def;

public final class DefExperience {
    public static final int TrialCountForVeteran = 100;
    public static final int TrialCountForPro = 3;

    public enum Mode {
        NotDefined(-100),
        NoExp(0),
        /**
         * Beginner, Pro and Veteran are offsets from NoExp's 0: 100, 200 and 1000.
         */
        Beginner(NoExp.getInt()+100),
        Pro(NoExp.getInt() + 200),
        Veteran(NoExp.getInt()+1000),
        ModeEnd(9999);

        final private int mInt;

        Mode(int value){
            mInt = value;
        }

        public int getInt(){
            return mInt;
        }

        /**
         * Only the four modes from NoExp to Veteran map back; ModeEnd's 9999, NotDefined's -100
         * and any other code give NotDefined.
         */
        public static Mode getType(int value){
            Mode result = NotDefined;
            switch(value){
                case 0:
                    result = NoExp;
                    break;
                case 100:
                    result = Beginner;
                    break;
                case 200:
                    result = Pro;
                    break;
                case 1000:
                    result = Veteran;
                    break;
            }
            return result;
        }
    }
}
