/*
 * Runs a wake-up arbitration through the shared MdwManager and turns the outcome into a won/lost
 * boolean. prepare registers this object as the manager's listener and must be called before
 * verify, which otherwise returns false. verify starts the competition and uses the result of
 * start directly when it is already Won or Lost; otherwise it blocks on a future that the
 * onMdwResult callback completes. The static notify methods separately report Bluetooth hearable
 * presence to the same manager.
 */
package com.samsung.android.wakeup.verifier;

import android.bluetooth.BluetoothDevice;

import com.samsung.android.mdw.MdwHandle;
import com.samsung.android.mdw.def.DefBargeIn;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.misc.Alliance;
import com.samsung.android.mdw.result.MdwResult;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.phoebus.utils.LogDog;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MdwVerifier implements MdwHandle.Listener {

    private final static String TAG = "MdwVerifier";

    /**
     * verify adds 100 ms to this, so it blocks for at most 1100 ms waiting for the callback.
     */
    private final int RESULT_WAIT_MS = 1000;

    /**
     * Completed by onMdwResult with a final result, or cancelled by verify when start already
     * returned one; created once per instance and never replaced.
     */
    private final CompletableFuture<DefResult.Type> mMdwResultCf = new CompletableFuture<>();

    private boolean isMDWPrepared;
    private boolean isExternal;


    public MdwVerifier() {
    }

    public void prepare() {
        MdwManager.getInstance().init(this);
        isMDWPrepared = true;
        LogDog.i(TAG, "prepareMDW ", true);
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public MdwVerifier setExternal(boolean external) {
        LogDog.i(TAG, "MdwVerifier isExternal ", external);
        isExternal = external;
        return this;
    }

    public static void notify(BluetoothDevice device, boolean hearable) {
        notify(device, hearable, false);
    }

    /**
     * Nothing is sent while the manager is unavailable. A null device, name or address becomes an
     * empty string, so the Alliance can be keyed by an empty address; the two-argument overload
     * passes awaken as false.
     */
    public static void notify(BluetoothDevice device, boolean hearable, boolean awaken) {
        LogDog.d(TAG, "notify", hearable, device);
        if (MdwManager.getInstance().getAvailable()) {
            String devName = "";
            String devAddr = "";

            if (device != null) {
                devName = Optional.ofNullable(device.getName()).orElse("");
                devAddr = Optional.ofNullable(device.getAddress()).orElse("");
            }

            Alliance alliance = new Alliance.Builder(devAddr)
                    .setAttached(hearable)
                    .setName(devName)
                    .setDeviceType(DefDevice.Type.AllianceHearable)
                    .setAwaken(awaken)
                    .build();

            MdwLog.d(TAG, "[" + devName + "][" + alliance.toString() + "] " + (hearable ? "is" : "isn't") + " there");
            MdwManager.getInstance().notify(alliance);
        }
    }

    public boolean verify() {
        if (isMDWPrepared && MdwManager.getInstance().getAvailable()) {
            DefResult.Type result = MdwManager.getInstance().start(DefBargeIn.Clear);
            LogDog.i(TAG, "Returned Mdw Result ", result);

            // A simplified Won or Lost from start is final, so the future is cancelled and a later
            // callback cannot complete it; any other type means the outcome arrives through
            // onMdwResult.
            switch (result.getSimplified()) {
                case Won:
                case Lost:
                    mMdwResultCf.cancel(true);
                    break;
                default:
                    try {
                        // A timeout, interruption or execution failure all make verify return
                        // false, the same as a loss.
                        result = mMdwResultCf.get(RESULT_WAIT_MS + 100, TimeUnit.MILLISECONDS);
                    } catch (ExecutionException | InterruptedException | TimeoutException e) {
                        e.printStackTrace();
                        return false;
                    }
            }

            LogDog.i(TAG, "Final Mdw Result :: ", result);
            return result.getSimplified() == DefResult.Type.Won;
        }
        return false;
    }

    @Override
    public void onMdwResult(MdwResult mdwResult) {
        final DefResult.Type type = mdwResult.getSimplifiedResult();
        // Only final outcomes complete the future; other results are ignored and verify keeps
        // waiting until its timeout. The full result is stored and verify simplifies it again
        // before comparing.
        if (type == DefResult.Type.Won || type == DefResult.Type.Lost) {
            mMdwResultCf.complete(mdwResult.getResult());
        }
    }

    @Override
    public void onCompeteResult(String whosName, DefResult.Type resultType, String resultReason, String askerName) {

    }

    /**
     * Touches no manager state and returns true in every case.
     */
    public boolean release() {
        return true;
    }
}
