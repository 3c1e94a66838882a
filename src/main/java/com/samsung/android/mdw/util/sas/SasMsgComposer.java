/*
 * Holds only a TAG taken from the class's simple name.
 */
package com.samsung.android.mdw.util.sas;

public class SasMsgComposer {
    private static final String TAG = SasMsgComposer.class.getSimpleName();
}
