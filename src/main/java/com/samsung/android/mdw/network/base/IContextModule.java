/*
 * Interface a host module implements to expose the Android context and its network and debug
 * managers to components such as IContextManager. It also offers query and notify entry points
 * that take a remote address, a competitor object with an address, or an IP and port.
 */
package com.samsung.android.mdw.network.base;

import android.content.Context;

import com.samsung.android.mdw.mgr.DebugMgr;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.ThanosCompetitor;
import com.samsung.android.mdw.network.AllianceMgr;
import com.samsung.android.mdw.network.BleMgr;
import com.samsung.android.mdw.network.BluetoothMgr;
import com.samsung.android.mdw.network.PeerMgr;
import com.samsung.android.mdw.network.WearMgr;
import com.samsung.android.mdw.network.WifiMgr;

public interface IContextModule {
    Context getContext();
    DebugMgr getDebugMgr();
    WifiMgr getWifiMgr();
    BluetoothMgr getBluetoothMgr();
    BleMgr getBleMgr();
    AllianceMgr getAllianceMgr();
    WearMgr getWearMgr();
    PeerMgr getPeerMgr();
    
    void query(String address, String remoteBluetoothName);
    void notify(Competitor comp, String address);
    void notify(ThanosCompetitor comp, String address);
    void notify(String ip, String port);
}
