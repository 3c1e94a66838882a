/*
 * Enumerates build types with integer codes and a display name for each.
 */
package com.samsung.android.mdw.def;

public enum DefBinaryType {
    NotDefined(-100),
    User(100),
    UserDebug(300),
    Engineer(500),
    TypeEnd(9999);

    private final int mInt;

    private DefBinaryType(int value){
        mInt = value;
    }


    /**
     * Gives a display name only for User, UserDebug and Engineer; NotDefined and TypeEnd get an
     * empty string.
     */
    public String getStr(){
        String result = "";
        if(this == User)
            result = "User";
        else if(this == UserDebug)
            result = "UserDebug";
        else if(this == Engineer)
            result = "Engineer";
        return result;
    }

    public int getInt(){
        return mInt;
    }
}
