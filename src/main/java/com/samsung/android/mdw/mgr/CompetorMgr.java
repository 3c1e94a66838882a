/*
 * Keeps a name-keyed set of transport-specific competors (Wi-Fi, BLE, SAS) and fans lifecycle
 * calls and peer reports out to them. init first checks the context through the base class, then
 * tears down any existing competors, and registers a new one only for each transport whose manager
 * reports it usable and whose own init succeeds. prepare, start and stop call every registered
 * competor and succeed when at least one does, while cancel just forwards.
 * notifyCompetitorCrossOver and notifyThanos pass a report from one competor to all the others.
 * init must run before prepare or start, because those only act on what init registered.
 */
package com.samsung.android.mdw.mgr;

import android.content.Context;

import com.samsung.android.mdw.compete.BleCompetor;
import com.samsung.android.mdw.compete.ICompetor;
import com.samsung.android.mdw.compete.SasCompetor;
import com.samsung.android.mdw.compete.WifiCompetor;
import com.samsung.android.mdw.config.AndroidConfig;
import com.samsung.android.mdw.connect.misc.EndPoint;
import com.samsung.android.mdw.mgr.base.IManager;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.ThanosCompetitor;
import com.samsung.android.mdw.network.BleMgr;
import com.samsung.android.mdw.network.BluetoothMgr;
import com.samsung.android.mdw.network.WifiMgr;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;
import com.samsung.android.mdw.util.log.debug.MdwTpLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompetorMgr extends IManager {
    private static final String TAG = CompetorMgr.class.getSimpleName();
    /**
     * Keyed by ICompetor.getName(), so a second competor with the same name replaces the first.
     * ConcurrentHashMap iteration does not throw ConcurrentModificationException if entries change
     * during a fan-out loop.
     */
    private ConcurrentHashMap<String, ICompetor> mCompetors;

    public CompetorMgr() {
        mCompetors = new ConcurrentHashMap<>();
    }

    @Override
    public boolean init(Context ctx) {
        // Base init only records the context and fails on null; in that case no competor setup
        // runs.
        boolean retv = super.init(ctx);
        if(!retv) {
            MdwLog.e(TAG, "Failed to init super");
            return retv;
        }

        MdwTpLog.i(TAG, "Start CompetorMgr::init");
        retv = _init();
        if(!retv) {
            MdwLog.e(TAG, "Failed to init");
        }
        MdwTpLog.i(TAG, "End CompetorMgr::init");

        return retv;
    }

    @Override
    public boolean deInit() {
        MdwTpLog.i(TAG, "Start CompetorMgr::deInit");
        boolean retv = _deInit();
        MdwTpLog.i(TAG, "End CompetorMgr::deInit");
        return retv;
    }

    public boolean prepare(Competitor competitor) {
        MdwTpLog.i(TAG, "Start CompetorMgr::prepare");
        boolean retv = _prepare(competitor);
        if(!retv) {
            MdwLog.e(TAG, "Failed to prepare");
        }
        MdwTpLog.i(TAG, "End CompetorMgr::prepare");
        return retv;
    }

    public boolean start() {
        MdwTpLog.i(TAG, "Start CompetorMgr::start");
        boolean retv = _start();
        if(!retv) {
            MdwLog.e(TAG, "Failed to start");
        }
        MdwTpLog.i(TAG, "End CompetorMgr::start");
        return retv;
    }

    public boolean stop() {
        MdwTpLog.i(TAG, "Start CompetorMgr::stop");
        boolean retv = _stop();
        if(!retv) {
            MdwLog.e(TAG, "Failed to stop");
        }
        MdwTpLog.i(TAG, "End CompetorMgr::stop");
        return retv;
    }

    public void cancel() {
        MdwTpLog.i(TAG, "Start CompetorMgr::cancel");
        _cancel();
        MdwTpLog.i(TAG, "End CompetorMgr::cancel");
    }

    public int getCompetorCnt() {
        return _getCompetors().size();
    }

    /**
     * The sender is skipped by comparing its name to the map key, so senderName must match the
     * reporting competor's getName() or it gets its own report back. An empty name returns false;
     * otherwise the result is true no matter how many competors were notified, including none.
     */
    public boolean notifyCompetitorCrossOver(Competitor competitor, String senderName) {
        if (senderName.length() == 0) {
            MdwLog.e(TAG, "unrecognizable reporterName");
            return false;
        }
        MdwDebugLog.d(TAG, "[" + senderName + "] reporting [" + competitor.getSignature() + "]");

        for (Map.Entry<String, ICompetor> entry_tmp : _getCompetors().entrySet()) {
            String destName = entry_tmp.getKey();
            ICompetor iCompetor = entry_tmp.getValue();
            if (iCompetor == null)
                continue;
            if (destName.equals(senderName))
                continue;
            iCompetor.competitorCrossOverDetected(competitor, senderName);
        }

        return true;
    }

    public boolean notifyThanos(ThanosCompetitor competitor, String senderName) {
        if (senderName.length() == 0) {
            MdwLog.e(TAG, "unrecognizable reporterName for Thanos");
            return false;
        }
        // The loop body matches notifyCompetitorCrossOver, but it calls handleThanos, and the
        // logged count is the full map size, which includes the sender.
        MdwDebugLog.d(TAG, "[" + senderName + "] reporting Thanos [" + competitor.getSignature() + "]");

        ConcurrentHashMap<String, ICompetor> competors = _getCompetors();
        for (Map.Entry<String, ICompetor> entry_tmp : competors.entrySet()) {
            String destName = entry_tmp.getKey();
            ICompetor iCompetor = entry_tmp.getValue();
            if (iCompetor == null)
                continue;
            if (destName.equals(senderName))
                continue;
            iCompetor.handleThanos(competitor);
        }
        MdwLog.d(TAG, "notifyThanos has : "+competors.size()+" & retv : "+true);

        return true;
    }

    /**
     * Clearing first runs deInit on every old competor, so a repeated init rebuilds from the
     * current transport state instead of stacking new entries on stale ones. A failed config or
     * network check then leaves the map empty.
     */
    private boolean _init() {
        // reset all competors
        _deInit();

        // check status
        AndroidConfig config = getMdw().getConfig();
        if(config == null) {
            MdwLog.e(TAG, "config is NULL");
            return false;
        }
        if(getMdw().getNetworkConnected() == false) {
            MdwLog.w(TAG, "Network unavailable. Unable to init");
            return false;
        }

        // init routine
        boolean retv = _initCompetors();
        if(!retv) {
            MdwLog.e(TAG, "Failed to initiate competors");
        }

        return retv;
    }

    private boolean _prepare(Competitor competitor) {
        // Unlike init, this path does not re-check the config; it only checks that a network is
        // connected.
        if(getMdw().getNetworkConnected() == false) {
            MdwLog.w(TAG, "Network unavailable. Unable to prepare");
            return false;
        }

        boolean retv = _prepareCompete(competitor);
        if(!retv) {
            MdwLog.e(TAG, "Failed to prepare competors ["+retv+"]");
        }

        return retv;
    }

    private boolean _start() {
        if(getMdw().getNetworkConnected() == false) {
            MdwLog.w(TAG, "Network unavailable");
            return false;
        }

        return _startCompete();
    }

    private boolean _stop() {
        return _stopCompete();
    }

    /**
     * Always reports success; failures inside individual competor deInit calls are not surfaced.
     */
    private boolean _deInit() {
        _clearCompetors();
        return true;
    }

    private void _cancel() {
        _cancelCompete();
    }

    /**
     * Null is rejected here. Registration goes through this method, so the map only holds
     * competors whose init returned true.
     */
    private void _addCompetors(ICompetor competor) {
        if (competor == null) {
            MdwLog.e(TAG, "competor is null");
            return;
        }

        mCompetors.put(competor.getName(), competor);
    }

    private void _clearCompetors() {
        // Each competor is deInit-ed before the map is emptied. Only other _clearCompetors calls
        // contend on this lock, since the fan-out loops iterate without it.
        synchronized (mCompetors) {
            for (Map.Entry<String, ICompetor> entry_tmp : mCompetors.entrySet()) {
                ICompetor competor = entry_tmp.getValue();
                if (competor == null)
                    continue;

                competor.deInit();
            }

            mCompetors.clear();
        }
    }

    private ConcurrentHashMap<String, ICompetor> _getCompetors() {
        return mCompetors;
    }

    /**
     * A competor is built for a transport only when its manager exists and reports that transport
     * usable. Example: Wi-Fi connected, BLE available and no SAS peer gives two entries, assuming
     * both inits succeed. The result is true even when nothing was registered.
     */
    private boolean _initCompetors() {
        WifiCompetor wifiCompetor = null;
        BleCompetor bleCompetor = null;
        SasCompetor sasCompetor = null;

        AndroidConfig config = getMdw().getConfig();
        if (config == null) {
            MdwLog.e(TAG, "config is null");
        }

        WifiMgr wifiMgr = getMdw().getWifiMgr();
        if ((wifiMgr != null) && wifiMgr.getWifiNetworkConnected()) {
            wifiCompetor = new WifiCompetor(getCtx(), "WifiCompetor");
            EndPoint endPoint = new EndPoint();
            // The Wi-Fi competor's endpoint carries the configured local AP IP.
            endPoint.setIp(config.getWifiLocalApIp());
            boolean ret = wifiCompetor.init(endPoint);
            if (ret) {
                _addCompetors(wifiCompetor);
            }
        }

        BleMgr bleMgr = getMdw().getBleMgr();
        if ((bleMgr != null) && bleMgr.getAvailable()) {
            bleCompetor = new BleCompetor(getCtx(), "BleCompetor");
            boolean ret = bleCompetor.init();
            if (ret) {
                _addCompetors(bleCompetor);
            }
        }

        BluetoothMgr bluetoothMgr = getMdw().getBluetoothMgr();
        if ((bluetoothMgr != null) && bluetoothMgr.getSasPeerConnected()) {
            sasCompetor = new SasCompetor(getCtx(), "SasCompetor");
            boolean ret = sasCompetor.init();
            if (ret) {
                _addCompetors(sasCompetor);
            }
        }

        return true;
    }

    /**
     * Success means at least one competor prepared, not all of them. Example: three registered and
     * one prepares gives okCnt 1, the log shows "[1/3]", and the result is true. An empty map
     * gives false.
     */
    private boolean _prepareCompete(Competitor competitor) {
        int okCnt = 0;
        boolean retv = false;

        for (Map.Entry<String, ICompetor> entry : _getCompetors().entrySet()) {
            ICompetor iCompetor = entry.getValue();
            if (iCompetor == null)
                continue;

            if (iCompetor.prepare(competitor)) {
                ++okCnt;
            }
            else {
                MdwLog.e(TAG, "[" + iCompetor.getName() + "] is failed to prepare");
            }
        }

        int cnt = _getCompetors().size();
        MdwLog.d(TAG, "[" + okCnt +"/" + cnt + "] competors have been prepared");

        if (okCnt > 0) {
            retv = true;
        }

        return retv;
    }

    /**
     * Uses the same at-least-one rule as prepare, so partial starts still count as success.
     * Callers can only learn which competors failed from the error log.
     */
    private boolean _startCompete() {
        int okCnt = 0;
        boolean retv = false;

        for (Map.Entry<String, ICompetor> entry : _getCompetors().entrySet()) {
            ICompetor iCompetor = entry.getValue();
            if (iCompetor == null)
                continue;

            if (iCompetor.start()) {
                ++okCnt;
            }
            else {
                MdwLog.e(TAG, "[" + iCompetor.getName() + "] is failed to start");
            }
        }

        int cnt = _getCompetors().size();
        MdwLog.d(TAG, "[" + okCnt +"/" + cnt + "] competors have been started");

        if (okCnt > 0) {
            retv = true;
        }

        return retv;
    }

    /**
     * An empty map returns false even though there was nothing to stop, because okCnt stays 0.
     */
    private boolean _stopCompete() {
        int okCnt = 0;
        boolean retv = false;
        for (Map.Entry<String, ICompetor> entry : _getCompetors().entrySet()) {
            ICompetor iCompetor = entry.getValue();
            if (iCompetor == null)
                continue;

            if (iCompetor.stop()) {
                ++okCnt;
            }
            else {
                MdwLog.e(TAG, "[" + iCompetor.getName() + "] is failed to stop");
            }
        }

        int cnt = _getCompetors().size();
        MdwLog.d(TAG, "[" + okCnt +"/" + cnt + "] competors have been stoped");

        if (okCnt > 0) {
            retv = true;
        }

        return retv;
    }

    /**
     * Every competor is told to cancel. There is no result, so a cancel failure is invisible here.
     */
    private void _cancelCompete() {
        for (Map.Entry<String, ICompetor> entry : _getCompetors().entrySet()) {
            ICompetor iCompetor = entry.getValue();
            if (iCompetor == null)
                continue;

            iCompetor.cancel();
        }
    }

    public void showCompetors() {
        _showCompetors();
    }

    /**
     * Logs only the number of registered competors, not their names or state.
     */
    private void _showCompetors() {
        MdwLog.d(TAG, "_showCompetors, has " + mCompetors.size());
    }
}
