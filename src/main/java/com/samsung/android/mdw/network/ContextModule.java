/*
 * Owns one instance each of the alliance, Wi-Fi, BLE, peer, Bluetooth, wear and debug managers,
 * each built with this module as its parent, and passes their notifications and queries on to a
 * session handler. The constructor creates the managers and then runs init, which brings each one
 * up. restart and deInit reuse the same manager objects rather than replacing them. sessionStarted
 * drives the per-session steps on the debug, peer and BLE managers. The notify and query methods
 * drop a call when no handler is set or an input is empty, and otherwise forward it unchanged.
 */
package com.samsung.android.mdw.network;

import android.content.Context;

import com.samsung.android.mdw.mgr.DebugMgr;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.ThanosCompetitor;
import com.samsung.android.mdw.network.base.IContextModule;
import com.samsung.android.mdw.session.IMdwSessionHandler;
import com.samsung.android.mdw.util.context.ContextAdapter;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

public class ContextModule extends ContextAdapter implements IContextModule {

    public enum NetworkProtocol {
        WIFI,
        SAS,
        BLUETOOTH,
        BLE,
    }

    private final static String TAG = ContextModule.class.getSimpleName();

    /**
     * Receiver for every notify and query call. While it is null those calls return without doing
     * anything; update can replace it but never sets it to null.
     */
    private IMdwSessionHandler mSessionManager;
    private BleMgr mBleMgr;
    private WifiMgr mWifiMgr;
    private PeerMgr mPeerMgr;
    private BluetoothMgr mBluetoothMgr;
    private WearMgr mWearMgr;
    private AllianceMgr mAllianceMgr;
    private DebugMgr mDebugMgr;

    public ContextModule(IMdwSessionHandler aSessionManager, Context context) {
        super(context);

        MdwLog.d(TAG, "" + this.toString());

        // No manager field has been assigned yet, so every null check in deInit fails and the call
        // only logs.
        deInit();

        mSessionManager = aSessionManager;
        mAllianceMgr = new AllianceMgr(this);
        mWifiMgr = new WifiMgr(this);
        mBleMgr = new BleMgr(this);
        mPeerMgr = new PeerMgr(this);
        mBluetoothMgr = new BluetoothMgr(this);
        mWearMgr = new WearMgr(this);
        mDebugMgr = new DebugMgr();
        init();
    }

    /**
     * Locks on this module. A null handler is refused with false so that an existing handler is
     * never cleared; replacing a non-null handler logs the old and new values.
     */
    synchronized public boolean update(IMdwSessionHandler aSessionManager) {

        if (aSessionManager == null) {
            MdwLog.e(TAG, "Not allowed session manager as Null");
            return false;
        }

        if (mSessionManager != null) {
            MdwDebugLog.w(TAG, "Session mgr updated from " +
                    mSessionManager + " to " + aSessionManager);
        }
        mSessionManager = aSessionManager;
        return true;
    }

    /**
     * deInit must run before init. init only creates managers whose fields are null, so the same
     * instances are torn down and then initialised again.
     */
    public void restart() {
        MdwLog.e(TAG, "restart");
        deInit();
        init();
    }

    /**
     * Brings the managers up in a fixed order: alliance, Wi-Fi, BLE, peer, Bluetooth, wear, then
     * debug. Any field that is null is constructed first, so init also works on a module whose
     * managers were never created.
     */
    private void init() {
        if (mAllianceMgr == null) {
            mAllianceMgr = new AllianceMgr(this);
        }
        if (mAllianceMgr != null) {
            mAllianceMgr.init();
        } else {
            MdwLog.e(TAG, "Null allianceMgr on init");
        }

        if (mWifiMgr == null) {
            mWifiMgr = new WifiMgr(this);
        }
        if (mWifiMgr != null) {
            mWifiMgr.init();
        } else {
            MdwLog.e(TAG, "Null wifiMgr on init");
        }

        if (mBleMgr == null) {
            mBleMgr = new BleMgr(this);
        }
        // mBleMgr was assigned just above if it was null, so it is initialised without the guard
        // the other managers use.
        mBleMgr.init();

        if (mPeerMgr == null) {
            mPeerMgr = new PeerMgr(this);
        }
        if (mPeerMgr != null) {
            mPeerMgr.init();
        } else {
            MdwLog.e(TAG, "Null peerMgr on init");
        }

        if (mBluetoothMgr == null) {
            mBluetoothMgr = new BluetoothMgr(this);
        }
        if (mBluetoothMgr != null) {
            mBluetoothMgr.init();
        } else {
            MdwLog.e(TAG, "Null bluetoothMgr on init");
        }

        if (mWearMgr == null) {
            mWearMgr = new WearMgr(this);
        }
        if (mWearMgr != null) {
            mWearMgr.init();
        } else {
            MdwLog.e(TAG, "Null wearMgr on init");
        }

        if (mDebugMgr == null) {
            mDebugMgr = new DebugMgr();
        }
        if (mDebugMgr != null) {
            mDebugMgr.init();
        } else {
            MdwLog.e(TAG, "Null debugMgr on init");
        }
    }

    /**
     * Tears the managers down in a different order from init: BLE, Wi-Fi, Bluetooth, peer,
     * alliance, wear, debug. The fields keep their objects, so a later init reuses them.
     */
    public void deInit() {
        MdwLog.d(TAG, "deInit");

        if (mBleMgr != null) {
            MdwDebugLog.d(TAG, "BleMgr is not null");
            mBleMgr.deInit();
        }
        if (mWifiMgr != null) {
            mWifiMgr.deInit();
        }
        if (mBluetoothMgr != null) {
            mBluetoothMgr.deInit();
        }
        if (mPeerMgr != null) {
            mPeerMgr.deInit();
        }
        if (mAllianceMgr != null) {
            mAllianceMgr.deInit();
        }
        if (mWearMgr != null) {
            mWearMgr.deInit();
        }
        if (mDebugMgr != null) {
            mDebugMgr.deInit();
        }
    }

    /**
     * Runs on each session start; a null manager is skipped. DebugMgr is initialised again before
     * loadAll(). BLE advertises its GATT server and connects to the peers' GATT servers it found.
     */
    public void sessionStarted() {
        if (mDebugMgr != null) {
            mDebugMgr.init();
            mDebugMgr.loadAll();
        }

        // Runs after the debug settings are loaded and before BLE starts advertising and
        // connecting.
        if (mPeerMgr != null) {
            mPeerMgr.prepare();
        }

        if (mBleMgr != null) {
            mBleMgr.requestGattConnectAdv();
            mBleMgr.connectPeers();
        }
    }

    @Override
    public AllianceMgr getAllianceMgr() {
        return mAllianceMgr;
    }

    @Override
    public BleMgr getBleMgr() {
        return mBleMgr;
    }

    @Override
    public PeerMgr getPeerMgr() {
        return mPeerMgr;
    }

    @Override
    public WifiMgr getWifiMgr() {
        return mWifiMgr;
    }

    @Override
    public BluetoothMgr getBluetoothMgr() {
        return mBluetoothMgr;
    }

    @Override
    public WearMgr getWearMgr() {
        return mWearMgr;
    }

    @Override
    public DebugMgr getDebugMgr() {
        return mDebugMgr;
    }

    @Override
    public void notify(Competitor competitor, String message) {

        // Each guard returns without logging, so a dropped notification leaves no trace. The
        // handler is read without taking the lock that update holds.
        if ((mSessionManager == null)) {
            return;
        }

        if (competitor == null) {
            return;
        }

        // An empty message is never forwarded, for example ("x", "") is dropped.
        if (message.length() == 0) {
            return;
        }

        mSessionManager.notify(competitor, message);
    }

    @Override
    public void notify(ThanosCompetitor competitor, String message) {

        if ((mSessionManager == null)) {
            return;
        }

        if (competitor == null) {
            return;
        }

        if (message.length() == 0) {
            return;
        }

        mSessionManager.notify(competitor, message);
    }

    /**
     * Both the action and the message must be non-empty before the handler sees the call.
     */
    @Override
    public void notify(String action, String message) {

        if ((mSessionManager == null)) {
            return;
        }

        if (action.length() == 0) {
            return;
        }

        if (message.length() == 0) {
            return;
        }

        mSessionManager.notify(action, message);
    }

    /**
     * Uses the same three guards as the string notify, but routes the call to the handler's query
     * instead.
     */
    @Override
    public void query(String action, String message) {

        if ((mSessionManager == null)) {
            return;
        }

        if (action.length() == 0) {
            return;
        }

        if (message.length() == 0) {
            return;
        }

        mSessionManager.query(action, message);
    }
}
