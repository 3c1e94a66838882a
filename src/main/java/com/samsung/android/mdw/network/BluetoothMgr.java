/*
 * Keeps a SasMgr alive while the Bluetooth adapter is on and tears it down when the adapter turns
 * off. init() registers a receiver for adapter state broadcasts with this object as its listener,
 * and creates the SasMgr at once if the adapter is already enabled. btStateChanged then creates or
 * tears down the SasMgr as the state changes, and deInit() unregisters and tears it down. The
 * public queries forward to the SasMgr or to a lazily built WearMgr, and return false when there
 * is nothing to ask.
 */
package com.samsung.android.mdw.network;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.samsung.android.mdw.network.base.IContextManager;
import com.samsung.android.mdw.network.receiver.BtBroadcastReceiver;
import com.samsung.android.mdw.util.log.MdwLog;

public class BluetoothMgr extends IContextManager implements BtBroadcastReceiver.Listener {
    private static final String TAG = BluetoothMgr.class.getSimpleName();

    // private member
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Receives adapter state broadcasts and forwards them to btStateChanged.
     */
    private BtBroadcastReceiver mBtBroadcastReceiver;

    private SasMgr mSasMgr;

    private WearMgr mWearMgr;

    // constructor
    public BluetoothMgr(ContextModule ctxModule) {
        super(ctxModule);
    }

    // override public method
    @Override
    public boolean init() {
        // Without an adapter or a context nothing is registered or created, yet init still returns
        // true.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // init member
        Context ctx = getCtx();
        if(mBluetoothAdapter != null && ctx != null) {
            mBtBroadcastReceiver = new BtBroadcastReceiver(this);

            // register
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            ctx.registerReceiver(mBtBroadcastReceiver, filter);

            if(mBluetoothAdapter.isEnabled()) {
                _enableSasMgr();

                boolean bleState = mBluetoothAdapter.isLeEnabled();
                MdwLog.e(TAG, "bleState : " + bleState);
            }
        }

        return true;
    }

    @Override
    public boolean deInit() {
        // unregister
        Context ctx = getCtx();
        if(ctx != null && mBluetoothAdapter != null) {
            // Unregisters under the same adapter and context conditions that init registered
            // under.
            ctx.unregisterReceiver(mBtBroadcastReceiver);
        }

        // delete member
        _disableSasMgr();

        // clear
        mBluetoothAdapter = null;
        mBtBroadcastReceiver = null;

        return true;
    }

    // override method
    @Override
    public void btStateChanged(Intent intent) {
        // check essential data
        if(intent == null) {
            MdwLog.e(TAG, "intent is null");
            return;
        }

        String action = intent.getAction();
        if(action.length() == 0) {
            MdwLog.e(TAG, "action is empty");
            return;
        }

        if(!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            MdwLog.e(TAG, "intent is not for action state changed");
            return;
        }

        // process
        int btState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        MdwLog.w(TAG, "btStateChanged to : " + btState);
        // A missing extra reads as BluetoothAdapter.ERROR, which matches no case; transitional
        // states are ignored as well.
        switch (btState) {
            case BluetoothAdapter.STATE_ON:
                if(!_enableSasMgr()) {
                    MdwLog.e(TAG, "failed to enable sas mgr");
                    _disableSasMgr();
                }
                break;
            case BluetoothAdapter.STATE_OFF:
                _disableSasMgr();
                break;
        }
    }

    // public method
    public boolean getBtEnabled() {
        // Any exception from the adapter reads as disabled.
        boolean ret = false;

        try {
            if(mBluetoothAdapter != null) {
                ret = mBluetoothAdapter.isEnabled();
            }
        } catch (Exception ignored) {
        }

        return ret;
    }

    public boolean findSasPeerAgents() {
        boolean ret = false;

        if(mSasMgr != null) {
            ret = mSasMgr.findPeerAgents();
        }

        return ret;
    }

    public boolean getSasPeerConnected() {
        boolean ret = false;

        if(mSasMgr != null) {
            ret = mSasMgr.getPeerConnected();
        }

        return ret;
    }

    public boolean getWearConnected() {
        boolean ret = false;

        // The WearMgr is built on the first query and kept for later ones.
        if(mWearMgr == null) {
            mWearMgr = new WearMgr(getParent());
        }

        if(mWearMgr != null) {
            ret = mWearMgr.isConnected();
        }

        return ret;
    }

    // private method
    private boolean _enableSasMgr() {
        // Returns true only when a SasMgr is created here and its init succeeds; it returns false
        // when there is no context or when one already exists.
        boolean ret = false;

        Context ctx = getCtx();
        if(ctx != null && mSasMgr == null) {
            mSasMgr = new SasMgr(getParent());
            ret = mSasMgr.init();
        }

        return ret;
    }

    private void _disableSasMgr() {
        if(mSasMgr != null) {
            mSasMgr.deInit();
            mSasMgr = null;
        }
    }


}
