/*
 * Decides whether a wake-up must be suppressed: the device is locked per
 * KeyguardManager.isDeviceLocked, or the telephony call state is off-hook. isEdgeCase runs both
 * suppliers on a parallel stream and returns true if either holds. Because anyMatch
 * short-circuits, one check may not run or log.
 */
package com.samsung.android.bixby.wakeup.clients;

import android.app.KeyguardManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.samsung.phoebus.utils.GlobalConstant;
import com.samsung.phoebus.utils.LogDog;

import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * condition
 * case 1. secured lock(password, pattern, pin, face recognition)
 * case 2. during a call (off hook)
 */
class HotWordClientBixbyEdgeCase {
    private static final String TAG = "HotWordClientBixbyEdgeCase";
    private static BooleanSupplier isSecureMode =
            () -> { //locked
                boolean isSecure = ((KeyguardManager) GlobalConstant.getGlobalContext()
                        .getSystemService(Context.KEYGUARD_SERVICE))
                        .isDeviceLocked();
                LogDog.i(TAG,"current lock is secure : ", isSecure);
                return isSecure;
            };
    private static BooleanSupplier isDuringCall =
            () -> {
                TelephonyManager tm = (TelephonyManager) GlobalConstant.getGlobalContext().getSystemService(Context.TELEPHONY_SERVICE);
                // A missing TelephonyManager counts as not in a call.
                boolean c = tm != null && tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
                LogDog.i(TAG,"isDuringCall : ", c);
                return c;
            };

    public static boolean isEdgeCase() {
        // Evaluated on every call, so the lock and call state are read fresh for each detection.
        return Stream.of(isSecureMode, isDuringCall).parallel().anyMatch(BooleanSupplier::getAsBoolean);
    }
}
