/*
 * Tracks Wi-Fi for the middleware. init fetches the connectivity and Wi-Fi system services and
 * registers a receiver for WIFI_STATE_CHANGED_ACTION, whose callback stores the latest state in
 * mWifiState. The connectivity queries read the active network at call time and return false when
 * the managers are null, as they are before init or after deInit. deInit unregisters the receiver
 * and drops both managers.
 */
package com.samsung.android.mdw.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.samsung.android.mdw.network.base.IContextManager;
import com.samsung.android.mdw.network.base.IContextModule;
import com.samsung.android.mdw.network.receiver.WifiBroadcastReceiver;
import com.samsung.android.mdw.util.log.MdwLog;

public class WifiMgr extends IContextManager implements WifiBroadcastReceiver.Listener {
    private static final String TAG = WifiMgr.class.getSimpleName();

    /**
     * Holds the last state from a broadcast. It starts as UNKNOWN, is seeded to ENABLED in _init
     * only when Wi-Fi is the active network, and is left unchanged by deInit.
     */
    private int               mWifiState = WifiManager.WIFI_STATE_UNKNOWN;
    private ConnectivityManager mConnectivityManager = null;

    private WifiManager mWifiManager = null;

    private WifiBroadcastReceiver mWifiBroadcastReceiver = null;


    public WifiMgr(IContextModule parent) {
        super(parent);
    }

    public boolean deInit()
    {
        MdwLog.d(TAG, "deInit");
        return _deInit();
    }

    public boolean init() {
        boolean ret = true;

        ret &= _init();

        return ret;
    }

    /**
     * Returns false when the manager is absent rather than throwing.
     */
    public boolean getWifiEnabled() {
        WifiManager manager = _getWifiManager();
        return manager != null ? manager.isWifiEnabled() : false;
    }

    /**
     * Counts Wi-Fi only; an active mobile connection gives false.
     */
    public boolean getNetworkConnected() {
        return getWifiNetworkConnected();
    }

    public boolean getMobileNetworkConnected() {
        if(mConnectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // Checks only the active network. For example, when Wi-Fi is active and mobile data is
        // also on, this returns false.
        return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public boolean getWifiNetworkConnected() {
        if(mConnectivityManager == null) {
            MdwLog.e(TAG, "WifiMgr is not initialized");
            return false;
        }

        NetworkInfo activeNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    @Override
    public void wifiStateChanged(Intent intent) {
        if(intent == null) {
            MdwLog.e(TAG, "intent is null");
            return;
        }

        String action = intent.getAction();
        if(action.length() == 0) {
            MdwLog.e(TAG, "action is empty");
            return;
        }

        // If the intent lacks the extra, the stored state becomes UNKNOWN.
        int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
        MdwLog.w(TAG, "wifiStateChanged [" + action + "] from [" + mWifiState + "] to [" + state + "]");
        mWifiState = state;
    }

    /**
     * Returns false only when there is no context. When the Wi-Fi service is missing it still
     * returns true, but no receiver is registered.
     */
    private boolean _init() {
        Context ctx = getCtx();
        if(ctx == null) {
            MdwLog.e(TAG, "Null Context");
            return false;
        }

        mConnectivityManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        mWifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
        if (mWifiManager != null) {
            mWifiBroadcastReceiver = new WifiBroadcastReceiver(this);
            IntentFilter wifiFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
            ctx.registerReceiver(mWifiBroadcastReceiver, wifiFilter);

            // An active Wi-Fi network implies Wi-Fi is enabled, so the state is seeded without
            // waiting for a broadcast.
            if(getWifiNetworkConnected()) {
                mWifiState = WifiManager.WIFI_STATE_ENABLED;
            }
        }

        return true;
    }

    private boolean _deInit() {
        Context ctx = getCtx();
        if(ctx != null) {
            // The receiver was registered only when the Wi-Fi manager existed, so this guard
            // matches the one in _init.
            if(mWifiManager != null) {
                ctx.unregisterReceiver(mWifiBroadcastReceiver);
            }
        }

        mConnectivityManager = null;
        mWifiManager = null;

        return true;
    }



    private ConnectivityManager _getConnectivityManager() {
        if(mConnectivityManager == null) {
            MdwLog.w(TAG, "Null BluetoothAdapter");
        }
        return mConnectivityManager;
    }

    private WifiManager _getWifiManager() {
        if(mWifiManager == null) {
            MdwLog.w(TAG, "Null WifiManager");
        }
        return mWifiManager;
    }
}
