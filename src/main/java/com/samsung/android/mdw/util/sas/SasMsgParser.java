/*
 * Holds only a TAG taken from the class's simple name.
 */
package com.samsung.android.mdw.util.sas;

public class SasMsgParser {
    private static final String TAG = SasMsgParser.class.getSimpleName();
}
