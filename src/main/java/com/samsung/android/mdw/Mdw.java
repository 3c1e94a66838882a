package com.samsung.android.mdw;

import android.content.Context;

import com.samsung.android.mdw.config.AndroidConfig;
import com.samsung.android.mdw.def.DefBargeIn;
import com.samsung.android.mdw.def.DefBinaryType;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefState;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.android.mdw.mgr.CompetitorMgr;
import com.samsung.android.mdw.mgr.CompetorMgr;
import com.samsung.android.mdw.mgr.DebugMgr;
import com.samsung.android.mdw.mgr.LearnerMgr;
import com.samsung.android.mdw.mgr.ResultMgr;
import com.samsung.android.mdw.misc.Alliance;
import com.samsung.android.mdw.misc.MyCompetitor;
import com.samsung.android.mdw.misc.SniperItem;
import com.samsung.android.mdw.network.BleMgr;
import com.samsung.android.mdw.network.BluetoothMgr;
import com.samsung.android.mdw.network.WifiMgr;
import com.samsung.android.mdw.network.base.IContextModule;
import com.samsung.android.mdw.result.MdwResult;
import com.samsung.android.mdw.session.SessionManager;
import com.samsung.android.mdw.util.env.Device;
import com.samsung.android.mdw.util.env.EnvWifi;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.net.InetAddress;

/**
 * The engine of one wakeup round. init takes the config and listener and builds the managers,
 * prepare starts the competitors and the result thread with my competitor, and start gives my
 * score, which lets them compete. ResultMgr reports the outcome through reportResult.
 * States: Idle -> Initializing -> Initialized -> Preparing -> Prepared -> CompeteStarting ->
 * CompeteStarted -> CompeteFinished, and Error when init or prepare fails.
 */
public class Mdw extends IMdw {
    private static final String TAG = Mdw.class.getSimpleName();

    private final SessionManager mSessionManager;
    private AndroidConfig mConfig;
    private MyCompetitor mMyCompetitor;
    private SniperItem mSniperItem;

    private final LearnerMgr mLearnerMgr;
    private final CompetitorMgr mCompetitorMgr;
    private final CompetorMgr mCompetorMgr;
    private ResultMgr mResultMgr;

    public Mdw(SessionManager sessionManager) {
        super(sessionManager);
        mSessionManager = sessionManager;
        mConfig = new AndroidConfig();
        // The managers reach this engine through MdwMaster, also before init: DebugMgr loads its
        // files into the config at session start.
        MdwMaster.setInstance(this);

        mLearnerMgr = new LearnerMgr();
        mCompetitorMgr = new CompetitorMgr();
        mCompetorMgr = new CompetorMgr();
        mMyCompetitor = _createMyCompetitor();

        updateState(DefState.Idle);
        MdwLog.d(TAG, "created [" + getId() + "]");
    }

    // **********************************************************************************
    // [start] IMdw interface
    // **********************************************************************************
    /**
     * A null config keeps the current one, and a null listener keeps the current listener.
     */
    @Override
    public synchronized boolean init(AndroidConfig config, MdwHandle.Listener listener) {
        if (!getInitAllowed()) {
            MdwLog.e(TAG, "init is not allowed in [" + getState() + "]");
            return false;
        }
        updateState(DefState.Initializing);
        MdwMaster.setInstance(this);

        if (config != null) {
            _updateConfig(config);
        }
        if (listener != null) {
            setListener(listener);
        }
        updateSniper(_createSniperItem(getConfig()));

        Context ctx = getCtx();
        if (ctx == null) {
            MdwLog.e(TAG, "init :: Null context");
            updateState(DefState.Error);
            return false;
        }

        // Camouflage from the debug folder has already filled my competitor for this round.
        DebugMgr debugMgr = getDebugMgr();
        if (debugMgr == null || !debugMgr.isExistCamouflage()) {
            MyCompetitor previous = mMyCompetitor;
            mMyCompetitor = _createMyCompetitor();
            if (getConfig().getDbgConfigureEnabled()) {
                // Configure.json was loaded into the previous one at session start
                mMyCompetitor.setDeviceType(previous.getDeviceType());
                mMyCompetitor.setUseMdw(previous.getUseMdw());
                mMyCompetitor.setUseGrouping(previous.getUseGrouping());
                mMyCompetitor.setGroupId(previous.getGroupId());
            }
        }

        // A new result manager each round: it reads the camouflage state when it is built.
        if (mResultMgr != null) {
            mResultMgr.deInit();
        }
        mResultMgr = new ResultMgr();

        boolean result = mLearnerMgr.init(ctx);
        result &= mCompetitorMgr.init(ctx);
        result &= mResultMgr.init(ctx);
        // Fails when no transport is up; the round then goes on without competors.
        if (!mCompetorMgr.init(ctx)) {
            MdwLog.w(TAG, "init :: No competor is ready");
        }

        updateState(result ? DefState.Initialized : DefState.Error);
        MdwLog.d(TAG, "init [" + getId() + "] : " + result);
        return result;
    }

    @Override
    public boolean getInitAllowed() {
        return getState().getInitAllowed();
    }

    public boolean getOnInitializing() {
        return getState() == DefState.Initializing;
    }

    /**
     * Starts the result thread and the competors with my competitor, which has no score yet.
     */
    @Override
    public synchronized boolean prepare(long session_id) {
        if (!getPrepareAllowed()) {
            MdwLog.e(TAG, "prepare is not allowed in [" + getState() + "]");
            return false;
        }
        updateState(DefState.Preparing);
        MdwDebugLog.d(TAG, "prepare [" + getId() + "] for session [" + session_id + "]");

        MyCompetitor mine = getMyCompetitor();
        boolean result = mCompetitorMgr.prepare(mine);
        result &= mResultMgr.prepare(mine);
        if (mCompetorMgr.getCompetorCnt() > 0 && !mCompetorMgr.prepare(mine)) {
            MdwLog.w(TAG, "prepare :: No competor is prepared");
        }

        updateState(result ? DefState.Prepared : DefState.Error);
        return result;
    }

    @Override
    public boolean getPrepareAllowed() {
        return getState().getPrepareAllowed();
    }

    public boolean getOnPreparing() {
        return getState() == DefState.Preparing;
    }

    /**
     * Available while a context is there, no error is pending and a transport is up.
     */
    @Override
    public boolean getAvailable() {
        if (getCtx() == null) {
            return false;
        }
        if (getState() == DefState.Error) {
            return false;
        }
        return getNetworkConnected();
    }

    @Override
    public boolean getOnCompeting() {
        return getState().getOnCompeting();
    }

    @Override
    public MyCompetitor getMyCompetitor() {
        return mMyCompetitor;
    }
    // **********************************************************************************
    // [end] IMdw interface
    // **********************************************************************************

    /**
     * Gives my scores to the prepared round: mine is my speech power and score, previousTarget my
     * Snr. The result comes later through the listener, so a started round returns Unknown.
     */
    public synchronized DefResult.Type start(float mine, float previousTarget, DefBargeIn bargeIn) {
        if (getState() != DefState.Prepared) {
            MdwLog.e(TAG, "start is not allowed in [" + getState() + "]");
            return DefResult.Type.Error;
        }
        updateState(DefState.CompeteStarting);

        MyCompetitor my = getMyCompetitor();
        if (my.getTsDspAwaken() == 0) {
            my.setTsDspAwaken(System.currentTimeMillis());
        }
        my.setBargeIn(bargeIn);
        getConfig().setBargeIn(bargeIn);
        my.setSpeechPower(mine);
        my.setSnr(previousTarget);
        // The result thread and the competors wait for this score
        my.setScore(mine);
        MdwLog.i(TAG, "start [" + getId() + "] with [" + mine + " / " + previousTarget + " / " + bargeIn + "]");

        mCompetitorMgr.start(my);
        if (mCompetorMgr.getCompetorCnt() > 0 && !mCompetorMgr.start()) {
            MdwLog.w(TAG, "start :: No competor is started");
        }

        if (getState() == DefState.CompeteStarting) {
            updateState(DefState.CompeteStarted);
        }
        return DefResult.Type.Unknown;
    }

    /**
     * The wake-up word of this round has been verified with myScore as its confidence.
     */
    public boolean wakeUpWordRecognized(float myScore) {
        MyCompetitor my = getMyCompetitor();
        my.setTsWakeUpRecognized(System.currentTimeMillis());
        my.setWuwConfidence(myScore);
        MdwLog.i(TAG, "wakeUpWordRecognized [" + myScore + "] in [" + getState() + "]");
        return getOnCompeting();
    }

    /**
     * An awaken alliance competes through this device with the score of the config's thanos mode.
     */
    public boolean notify(Alliance alliance) {
        if (!prepare(System.currentTimeMillis())) {
            return false;
        }
        float score = (float) DefThanos.Mode.getScore(getConfig().getThanosMode());
        DefResult.Type result = start(score, score, getConfig().getBargeIn());
        return result.getSimplified() != DefResult.Type.Error;
    }

    /**
     * Stops the competors and the result thread; no result is reported for this round.
     */
    public synchronized boolean stop() {
        MdwLog.d(TAG, "stop [" + getId() + "]");
        mCompetorMgr.stop();
        mCompetorMgr.cancel();
        mCompetitorMgr.stop();
        if (mResultMgr != null) {
            mResultMgr.deInit();
        }
        updateState(DefState.Idle);
        return true;
    }

    /**
     * Releases the round's resources. The learned history stays for the next rounds.
     */
    public synchronized boolean deInit() {
        MdwLog.d(TAG, "deInit [" + getId() + "]");
        boolean result = true;
        if (mResultMgr != null) {
            result &= mResultMgr.deInit();
            mResultMgr = null;
        }
        result &= mCompetorMgr.deInit();
        result &= mCompetitorMgr.deInit();
        result &= mLearnerMgr.deInit();
        updateState(DefState.Idle);
        return result;
    }

    /**
     * Called once per round by ResultMgr. The listener gets the result, then the compete result
     * with this engine's id.
     */
    public boolean reportResult(MdwResult result) {
        synchronized (this) {
            updateState(DefState.CompeteFinished);
        }
        MdwLog.i(TAG, "reportResult [" + getId() + "] : " + result.getResult() + " / " + result.getReason());

        MdwHandle.Listener listener = getListener();
        if (listener == null) {
            MdwLog.w(TAG, "No listener to report");
            return false;
        }
        listener.onMdwResult(result);
        listener.onCompeteResult(getId(), result.getResult(), result.getReason(), getConfig().getRequester());
        return true;
    }

    /**
     * True when the debug folder's Environment.json or Configure.json turns mdw off.
     */
    public boolean isDebugMdwDisabled() {
        DebugMgr debugMgr = getDebugMgr();
        if (debugMgr != null && !debugMgr.isUseMdw()) {
            return true;
        }
        return !getMyCompetitor().getUseMdw();
    }

    public AndroidConfig getConfig() {
        return mConfig;
    }

    public CompetitorMgr getCompetitorMgr() {
        return mCompetitorMgr;
    }

    public CompetorMgr getCompetorMgr() {
        return mCompetorMgr;
    }

    public LearnerMgr getLearnerMgr() {
        return mLearnerMgr;
    }

    public DebugMgr getDebugMgr() {
        if (mSessionManager == null) return null;
        IContextModule module = mSessionManager.getContextModule();
        if (module == null) return null;
        return module.getDebugMgr();
    }

    /**
     * True when any transport a competor runs on is up: Wi-Fi, BLE or an accessory peer.
     */
    public boolean getNetworkConnected() {
        WifiMgr wifiMgr = getWifiMgr();
        if (wifiMgr != null && wifiMgr.getNetworkConnected()) {
            return true;
        }
        BleMgr bleMgr = getBleMgr();
        if (bleMgr != null && bleMgr.getAvailable()) {
            return true;
        }
        BluetoothMgr bluetoothMgr = getBluetoothMgr();
        return bluetoothMgr != null && bluetoothMgr.getSasPeerConnected();
    }

    public synchronized SniperItem getSniperItem() {
        return mSniperItem;
    }

    /**
     * Keeps the newest valid sniper, from the config or from a peer.
     */
    public synchronized boolean updateSniper(SniperItem sniperItem) {
        if (sniperItem == null || !sniperItem.checkValidity()) {
            return false;
        }
        if (mSniperItem != null && mSniperItem.getTsSniperSelected() >= sniperItem.getTsSniperSelected()) {
            return false;
        }
        MdwLog.d(TAG, "Sniper [" + sniperItem.getSniperAgent() + "] -> [" + sniperItem.getSniperTarget() + "] selected at " + sniperItem.getTsSniperSelected());
        mSniperItem = sniperItem;
        return true;
    }

    /**
     * Takes the caller's config, keeping what DebugMgr loaded into the current one at session
     * start.
     */
    private void _updateConfig(AndroidConfig config) {
        AndroidConfig loaded = getConfig();
        if (config == loaded) {
            return;
        }
        updateSniper(_createSniperItem(loaded));
        config.setDbgSessionStartTIme(loaded.getDbgSessionStartTIme());
        config.setDbgFolderEnabled(loaded.getDbgFolderEnabled());
        config.setDbgTcpEnabled(loaded.getDbgTcpEnabled());
        config.setDbgUdpEnabled(loaded.getDbgUdpEnabled());
        if (loaded.getDbgConfigureEnabled()) {
            config.setDbgConfigureEnabled(true);
            config.setDbgScoreMargin(loaded.getDbgScoreMargin());
            config.setDbgDeviceType(loaded.getDbgDeviceType());
        }
        mConfig = config;
    }

    private SniperItem _createSniperItem(AndroidConfig config) {
        SniperItem item = new SniperItem();
        item.setSniperAlive(config.getSniperAlive());
        item.setSniperAgent(config.getSniperAgent());
        item.setSniperTarget(config.getSniperTarget());
        item.setSniperAgentActivatingScore(config.getSniperAgentActivatingScore());
        item.setTsSniperSelected(config.getTsSniperSelected());
        return item;
    }

    /**
     * This device as described by the config, where it says nothing by the device itself.
     */
    private MyCompetitor _createMyCompetitor() {
        MyCompetitor mine = new MyCompetitor();
        AndroidConfig config = getConfig();
        Context ctx = getCtx();
        if (ctx == null) {
            MdwLog.w(TAG, "No context to describe this device");
            return mine;
        }
        Device device = new Device(ctx);

        String deviceId = config.getDeviceId();
        if (deviceId.length() == 0) {
            deviceId = device.getDeviceId();
        }
        mine.setDeviceId(deviceId);
        mine.setDisplayName(_either(config.getDeviceDisplayName(), device.getDeviceDisplayName()));
        mine.setName(_either(config.getDeviceName(), device.getDeviceName()));
        mine.setDeviceOs(_either(config.getDeviceOs(), device.getDeviceOs()));
        mine.setBtAddress(_either(config.getDeviceBtAddress(), device.getDeviceBtAddress()));
        String ipAddress = config.getDeviceIpAddress();
        if (ipAddress.length() == 0) {
            InetAddress myIp = new EnvWifi(ctx).getMyInetAddress();
            ipAddress = (myIp != null) ? myIp.getHostAddress() : "";
        }
        mine.setIpAddress(ipAddress);
        mine.setBinaryType((config.getBinaryType() != DefBinaryType.NotDefined) ? config.getBinaryType() : device.getBinaryType());
        // An alliance awaken competes with the alliance's own type
        mine.setDeviceType((config.getThanosDeviceType() != DefDevice.Type.Unknown) ? config.getThanosDeviceType() : config.getDeviceType());
        mine.setBargeIn(config.getBargeIn());
        mine.setAccGuid(config.getAccountGuid());
        mine.setAccSvcId(config.getAccountSvcId());
        mine.setAccToken(config.getAccountToken());
        return mine;
    }

    private static String _either(String preferred, String fallback) {
        return (preferred != null && preferred.length() > 0) ? preferred : fallback;
    }
}
