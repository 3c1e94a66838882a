/*
 * Enumerates barge-in states as integer codes grouped into ranges, with Start and End markers
 * bracketing the noise kinds (100 to 102) and the playing kinds (200 to 203); getInt gives a
 * constant's code and getType turns a code back into a constant.
 */
package com.samsung.android.mdw.def;

public enum DefBargeIn {
    NotDefined(-100),
    Clear (0),
    NoiseTypeStart(100),
    NoiseImWorking (NoiseTypeStart.getInt() +      0+1), // 101
    NoiseTypeEnd(102),
    PlayingTypeStart (200),
    PlayingMusic (PlayingTypeStart.getInt() +      0+1), // 201
    PlayingTts (PlayingTypeStart.getInt() +      1+1), // 202
    PlayingTypeEnd (203),
    TypeEnd(1000);

    private final int mInt;

    private DefBargeIn(int value){
        mInt = value;
    }

    public int getInt() {
        return mInt;
    }

    /**
     * Only the four concrete codes map back; the range markers, TypeEnd and any other number give
     * NotDefined, so getType(100) is NotDefined rather than NoiseTypeStart.
     */
    public static DefBargeIn getType(int type) {
        DefBargeIn result = NotDefined;

        switch(type) {
            case 0:
                result = Clear;
                break;
            case 101:
                result = NoiseImWorking;
                break;
            case 201:
                result = PlayingMusic;
                break;
            case 202:
                result = PlayingTts;
                break;
        }

        return result;
    }
}
