/*
 * Links this middleware to wearable peers through a SasProvider, answers their messages, and
 * pushes alliance attachment and awaken notices to them. init registers an alliance listener and
 * asks an inner wrapper to start the provider on a background thread, and deInit undoes both in
 * reverse order. Incoming messages arrive through onReceive and go to _handleReceived, which
 * either replies with the attachment notice or builds a ThanosCompetitor for the parent context.
 * Alliance events from AllianceMgr are rebroadcast to every peer through sendMessageToAll. The
 * wrapper gates all provider access on a volatile flag, and worker threads apply the newest init
 * or deInit request under one lock.
 */
package com.samsung.android.mdw.network;

import android.bluetooth.BluetoothAdapter;

import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.android.mdw.misc.Alliance;
import com.samsung.android.mdw.misc.ThanosCompetitor;
import com.samsung.android.mdw.network.base.IContextManager;
import com.samsung.android.mdw.network.base.IContextModule;
import com.samsung.android.mdw.network.receiver.BtBroadcastReceiver;
import com.samsung.android.mdw.util.MdwEnvironment;
import com.samsung.android.mdw.util.container.SynchronizedStack;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;
import com.samsung.android.mdw.util.sas.SasListener;
import com.samsung.android.mdw.util.sas.SasMsgComposer;
import com.samsung.android.mdw.util.sas.SasMsgParser;
import com.samsung.android.mdw.util.sas.SasProvider;
import com.samsung.android.sdk.accessory.SAPeerAgent;

/**
 * Acts both as a context manager under its parent IContextModule and as the SasListener that the
 * wrapper hands to the provider, so provider callbacks land in the on* methods below.
 */
public class SasMgr extends IContextManager implements SasListener {

    private static final String TAG = SasMgr.class.getSimpleName();
    private final double SAS_RESPONSE_LIMIT_EXPIRE_TIME = 1000;

    /**
     * Built lazily by _getMsgComposer.
     */
    private SasMsgComposer mMsgComposer = null;
    /**
     * Built lazily by _getMsgParser.
     */
    private SasMsgParser mMsgParser = null;

    /**
     * Created once by getAllianceListener, so init and deInit pass the same instance to
     * AllianceMgr.
     */
    private AllianceListener mAllianceListener = null;

    private SasProviderWrapper mSasProviderWrapper;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BtBroadcastReceiver mBtBroadcastReceiver = null;

    public SasMgr(IContextModule context) {
        super(context);
        // Building the wrapper already tries to construct the SasProvider; passing this makes
        // SasMgr the listener given to the provider on init.
        mSasProviderWrapper = new SasProviderWrapper(this);
    }

    @Override
    public boolean init() {
        // Wrapper start is asynchronous, so isInitialized can still be false right after this
        // returns true.
        if(! mSasProviderWrapper.init() ) {
            MdwLog.e(TAG, "Failed to init wrapper");
        }

        // Only a failed listener registration makes init report failure.
        if(! getParent().getAllianceMgr().registerListener(getAllianceListener()) ) {
            MdwLog.e(TAG, "Failed to register alliance listener");
            return false;
        }

        return true;
    }

    @Override
    public boolean deInit() {
        // Steps run in reverse of init: alliance events are stopped first, then the provider is
        // shut down.
        if(! getParent().getAllianceMgr().unregisterListener(getAllianceListener()) ) {
            MdwLog.e(TAG, "Failed to un-register alliance listener");
        }

        if(! mSasProviderWrapper.deInit() ) {
            MdwLog.e(TAG, "Failed to deinit wrapper");
            return false;
        }
        return true;
    }

    /**
     * True only when the wrapper flag is set, a provider exists and the provider reports itself
     * initialized, so it stays false until the background thread has run provider init.
     */
    public boolean isInitialized() {
        return mSasProviderWrapper.isInitialized();
    }

    /**
     * Both arguments must be non-null, since length() is called on them; empty ones are rejected
     * before any provider work.
     */
    public boolean sendMessage(String peerAgentId, String msg) {
        if (peerAgentId.length() == 0) {
            MdwLog.e(TAG, "UnRecognizable Peer");
            return false;
        }

        if (msg.length() == 0) {
            MdwLog.e(TAG, "Empty Message");
            return false;
        }

        if (!this.isInitialized()) {
            MdwLog.e(TAG, "Not Initialized yet");
            return false;
        }

        // getProvider can still return null if deInit cleared the flag after the isInitialized
        // check, so it is tested again.
        SasProvider sasProvider = mSasProviderWrapper.getProvider();
        if (sasProvider == null) {
            MdwLog.e(TAG, "Null Provider");
            return false;
        }

        return sasProvider.sendMessage(peerAgentId, msg);
    }

    /**
     * Same checks as sendMessage, except there is no peer id; the provider chooses the recipients.
     */
    public boolean sendMessageToAll(String msg) {
        if (msg.length() == 0) {
            MdwLog.e(TAG, "Empty Message");
            return false;
        }

        if (!this.isInitialized()) {
            MdwLog.e(TAG, "Not Initialized yet");
            return false;
        }

        SasProvider sasProvider =  mSasProviderWrapper.getProvider();
        if (sasProvider == null) {
            MdwLog.e(TAG, "Null Provider");
            return false;
        }

        return sasProvider.sendMessageToAll(msg);
    }

    @Override
    public void onSent(String peerAgentId, String msg) {
        MdwLog.d(TAG, "SasMgr::onSent msgUid [" + peerAgentId + "], saPeerAgentId [" + msg + "]");
    }

    @Override
    public void onReceive(String msgUid, String peerAgentId, String msg) {
        if (!_handleReceived(msgUid, peerAgentId, msg)) {
            MdwLog.e(TAG, "SasMgr::onReceive -> Failed to handle message [" + msg + "]");
        }
    }

    @Override
    public void onError(String peerAgentId, String reason) {
        MdwLog.d(TAG, "SasMgr::onReceive msgUid [" + peerAgentId + "], reason [" + reason + "]");
    }

    @Override
    public void onAgentAvailable() {
        MdwLog.d(TAG, "SasMgr::onAgentAvailable");

        SasProvider provider = mSasProviderWrapper.getProvider();
        if (provider != null)
            provider.findPeer();
    }

    @Override
    public void onPeerUpdated(SAPeerAgent peerAgent, boolean isConnected) {
        if (peerAgent == null) {
            MdwLog.d(TAG, "SasMgr::onPeerUpdated - Null Peer");
            return;
        }

        if (peerAgent.getPeerId() == null) {
            MdwLog.d(TAG, "SasMgr::onPeerUpdated - Null Peer Id");
            return;
        }

        if (peerAgent.getPeerId().length() == 0) {
            MdwLog.d(TAG, "SasMgr::onPeerUpdated - Empty Peer Id");
            return;
        }

        MdwLog.d(TAG, "SasMgr::onPeerUpdated peer id : " + peerAgent.getPeerId());
        MdwLog.d(TAG, "SasMgr::onPeerUpdated available : " + isConnected);
        if (isConnected) {
            AllianceMgr allianceMgr = getParent().getAllianceMgr();
            // With no attached alliance, null is passed and the notice reports attached false.
            Alliance alliance = allianceMgr.getAttachedAlliance(DefDevice.Type.Alliance);
            String noticeMsg = _buildAllianceNoticeMessage(alliance);
            if (noticeMsg.length() == 0)
                return;

            if (!sendMessage(peerAgent.getPeerId(), noticeMsg)) {
                MdwLog.e(TAG, "Failed to reply attached alliance info");
            }
        }
        MdwLog.d(TAG, "RemoveMe : Add Gatt message sending");
    }

    /**
     * Reports false whenever the provider is unavailable, including before the background init has
     * run and after deInit.
     */
    public boolean getPeerConnected() {
        boolean isConnected = false;
        SasProvider sasProvider = mSasProviderWrapper.getProvider();

        if (sasProvider != null) {
            isConnected = sasProvider.isPeerConnected();
        } else {
            MdwLog.d(TAG, "SasProvider is not initialized hen not connected");
        }
        return isConnected;
    }

    /**
     * Returns false both when the provider is unavailable and when its findPeer call fails.
     */
    public boolean findPeerAgents() {
        boolean isSucceed = false;
        SasProvider sasProvider = mSasProviderWrapper.getProvider();
        if (sasProvider != null) {
            isSucceed = sasProvider.findPeer();
            MdwLog.d(TAG, "Sas Provider has " + (isSucceed? "SUCCEED" : "FAILED") + " to find peerAgents.");
        } else {
            MdwLog.d(TAG, "SasProvider is not avaliable");
        }

        return isSucceed;
    }

    /**
     * Parameters map to onReceive's msgUid, peerAgentId and msg. Matching is by substring: a
     * message holding both "mdwQuery" and "attachedDevices" gets the notice reply, while an
     * mdwQuery without "attachedDevices" is accepted and ignored. Because the query branch is
     * tested first, a message containing both "mdwQuery" and "SNR:" is treated only as a query.
     */
    private boolean _handleReceived(String sender, String sasId, String query) {
        MdwLog.d(TAG, "SasMgr::_handleReceived msg [" + query + "] from [" + sasId + "]");
        MdwDebugLog.d(TAG, "Please make me nice with parser");
        if(query.contains("mdwQuery")) {
            MdwDebugLog.d(TAG, "query");
            if(query.contains("attachedDevices")) {
                MdwDebugLog.d(TAG, "attached device requested");
                AllianceMgr allianceMgr = getParent().getAllianceMgr();
                Alliance alliance = allianceMgr.getAttachedAlliance(DefDevice.Type.Alliance);
                String noticeMsg = _buildAllianceNoticeMessage(alliance);
                if(noticeMsg.length() == 0)
                    return false;

                if(! sendMessage(sasId, noticeMsg)) {
                    MdwLog.e(TAG, "Failed to reply attached alliance info");
                }
            }
        }else if(query.equals("{SNR:1000.0}") || query.equals("{ SNR:'10000' }") || query.contains("SNR:")) {
            MdwDebugLog.d(TAG, "Gear Awaken message detected");
            // The handling time doubles as the DSP awaken timestamp of the competitor.
            final long tsCurrent = System.currentTimeMillis();
            ThanosCompetitor competitor = new ThanosCompetitor();
            new MdwEnvironment();
            competitor.setDisplayName("Wearable ("+sasId+")");
            competitor.setName("Wearable");
            competitor.setProtocols(DefConnect.Protocol.BtSap.getInt());
            competitor.setIpAddress("192.168.153.100");
            competitor.setSnr(999);
            competitor.setSpeechPower(999);
            competitor.setScore(DefThanos.Mode.getScore(DefThanos.Mode.WearableAwaken));
            competitor.setDeviceType(DefDevice.Type.Wearable);
            competitor.setTsDspAwaken(tsCurrent);
            competitor.setMdwLibVersion(MdwEnvironment.getVersion());
            // Both branches start with the forced-win result; the no-alliance branch sets it
            // again.
            competitor.setResult(DefResult.Type.WonForced);
            // The buffer holds sasId so that reverse() yields it backwards; for sasId "ab12" the
            // id ends with "@ab12@21ba".
            StringBuffer buffer = new StringBuffer();
            buffer.append(sasId);

            Alliance alliance = getParent().getAllianceMgr().getAttachedAlliance(DefDevice.Type.Alliance);

            // Without an attached alliance the device id gets the extra segment; with one, the
            // alliance's awaken state may be echoed to the sender.
            if(alliance == null) {
                MdwDebugLog.d(TAG, "Gear as thanos");
                String deviceId = "%xxxxWear@Watc@Thano";
                buffer.reverse();
                deviceId = deviceId + "@" + sasId + "@" + buffer;
                competitor.setDeviceId(deviceId);
                competitor.setResult(DefResult.Type.WonForced);
            }else{
                MdwDebugLog.d(TAG, "Gear as Common");
                String deviceId = "%xxxxWear@Watc";
                buffer.reverse();
                deviceId = deviceId + "@" + sasId + "@" + buffer;
                competitor.setDeviceId(deviceId);

                /* send alliance awaken message */
                if(alliance.getAwaken()) {
                    String awakenMsg = _buildAllianceAwakenMessage(alliance);
                    if(awakenMsg.length() != 0) {
                        if(! sendMessage(sasId, awakenMsg) ) {
                            MdwLog.e(TAG, "Failed to send awaken alliance info to ["+sasId+"]");
                        }else{
                            MdwLog.d(TAG, "Replied awaken alliance");
                        }
                    }
                }
            }
            // The competitor reaches the parent in both branches, tagged with this class's TAG as
            // its source.
            getParent().notify(competitor, TAG);
        }
        // Every message, recognised or not, counts as handled here; only an empty notice in the
        // query branch returns false.
        return true;
    }

    /**
     * Returns a fixed JSON notice with attached and awaken both true; the alliance is only checked
     * for null, and the empty result for null lets callers skip sending.
     */
    private String _buildAllianceAwakenMessage(Alliance alliance) {
        if(alliance == null)
            return "";

        MdwDebugLog.d(TAG, "Please make me nice with composer");

        return "{\"mdwNotice\":{\"sas\":{\"oneWayWearable\":{\"attached\":true,\"awaken\":true}}}}";
    }


    /**
     * Reads only getAttached(); a null alliance is reported as attached false, so the returned
     * string is never empty.
     */
    private String _buildAllianceNoticeMessage(Alliance alliance) {
        boolean isAttached = false;
        MdwDebugLog.d(TAG, "Please make me nice with composer");
        String msg = "";

        if(alliance != null) {
            if(alliance.getAttached())
                isAttached = true;
        }

        if(isAttached) {
            msg = "{\"mdwNotice\":{\"sas\":{\"oneWayWearable\":{\"attached\":true}}}}";
        }else {
            msg = "{\"mdwNotice\":{\"sas\":{\"oneWayWearable\":{\"attached\":false}}}}";
        }

        return msg;
    }

    /**
     * Lazily creates the composer on first call and reuses it afterwards.
     */
    private SasMsgComposer _getMsgComposer() {
        if(mMsgComposer == null)
            mMsgComposer = new SasMsgComposer();

        return mMsgComposer;
    }

    /**
     * Lazily creates the parser on first call and reuses it afterwards.
     */
    private SasMsgParser _getMsgParser() {
        if(mMsgParser == null) {
            mMsgParser = new SasMsgParser();
        }
        return mMsgParser;
    }

    /**
     * Returns one shared instance, so registration and removal in init and deInit refer to the
     * same object.
     */
    protected AllianceListener getAllianceListener() {
        if(mAllianceListener == null) {
            mAllianceListener = new AllianceListener();
        }
        return mAllianceListener;
    }

    /**
     * Turns AllianceMgr events into broadcasts to all peers; only alliances whose simplified
     * device type is DefDevice.Type.Alliance are forwarded, and any other type is logged and
     * dropped.
     */
    private class AllianceListener implements AllianceMgr.Listener {
        @Override
        public void onAwaken(Alliance alliance) {
            if(alliance == null) {
                MdwLog.e(TAG, "changed alliance is null");
                return;
            }

            MdwLog.i(TAG, "SasMgr :: alliance awaken");
            if(alliance.getDeviceType().getSimplifiedType() != DefDevice.Type.Alliance) {
                MdwLog.e(TAG, "awaken alliance is not one way wearable. Not supported yet");
                return;
            }

            String awakenMsg = _buildAllianceAwakenMessage(alliance);
            if(awakenMsg.length() == 0)
                return;

            if(! sendMessageToAll(awakenMsg)) {
                MdwLog.e(TAG, "Failed to send awaken alliance info to all");
            }
        }

        @Override
        public void onChanged(Alliance alliance) {
            if(alliance == null) {
                MdwLog.e(TAG, "changed alliance is null");
                return;
            }

            MdwLog.i(TAG, "SasMgr :: alliance changed");
            if(alliance.getDeviceType().getSimplifiedType() != DefDevice.Type.Alliance) {
                MdwLog.e(TAG, "changed alliance is not proper. Not supported yet");
                return;
            }

            String noticeMsg = _buildAllianceNoticeMessage(alliance);
            if(noticeMsg.length() == 0)
                return;

            if(! sendMessageToAll(noticeMsg)) {
                MdwLog.e(TAG, "Failed to send attached alliance info to all");
            }
        }
    }


    /**
     * Owns the provider and its start/stop lifecycle. Callers flip the flag synchronously, while
     * the actual provider init or deInit runs later on a worker thread.
     */
    private class SasProviderWrapper {
        /**
         * Volatile because worker threads and the unsynchronized isInitialized read it.
         */
        private volatile boolean mIsInitialized = false;
        private SasListener mSasListener = null;
        private SasProvider mSasProvider = null;

        /**
         * Pending requests; a worker clears them all and applies only the current flag. For
         * example, with init then deInit in quick succession, the first worker to get the lock
         * reads false and calls deInit, and the second finds the stack empty and just logs.
         */
        private SynchronizedStack<Boolean> requestStack = new SynchronizedStack<Boolean>();
        /**
         * Serializes workers, so provider init and deInit never run at the same time.
         */
        private final Object mRunLock = new Object();

        public SasProviderWrapper(SasListener l) {
            mSasListener = l;
            initSasProvider();
        }

        /**
         * On failure mSasProvider keeps its previous value, which is null on first construction.
         */
        private void initSasProvider() {
            try {
                mSasProvider = new SasProvider(getCtx());
            } catch (Exception e) {
                /* Keep the previous provider when SAP is not available */
            }
        }

        /**
         * Returns null after deInit even when a provider object exists, so callers treat a
         * deinitialized wrapper like a missing provider.
         */
        synchronized SasProvider getProvider() {
            if (!mIsInitialized) {
                return null;
            }

            if (mSasProvider == null) {
                return null;
            }

            return mSasProvider;
        }

        /**
         * The flag is set before the worker starts, so the worker reads true; the method always
         * reports success.
         */
        synchronized boolean init() {
            MdwLog.d(TAG, "init");
            boolean isInitialized = true;

            mIsInitialized  = isInitialized;
            try {
                requestStack.push(isInitialized);
                //TODO: Check if it is true even when Sap service run slowly.
                new Thread(new WrapperRunnable()).start();
            } catch (Exception e) {
                /* Just escape the situation when SAP is out for now*/
            }

            return true;
        }

        /**
         * Not synchronized; relies on the volatile flag and then asks the provider for its own
         * state.
         */
        boolean isInitialized() {
            return (mIsInitialized) && (mSasProvider != null) ? mSasProvider.isInitialized() : false;
        }

        /**
         * Mirrors init with the flag cleared; getProvider returns null from this point, before the
         * provider has actually shut down.
         */
        synchronized boolean deInit() {
            MdwLog.d(TAG, "deInit");
            boolean isInitialized = false;
            mIsInitialized  = isInitialized;
            try {
                requestStack.push(isInitialized);

                //TODO: Check if it is true even when Sap service run slowly.
                new Thread(new WrapperRunnable()).start();
            } catch (Exception e) {
                /* Just escape the situation when SAP is out for now*/
            }

            return true;
        }

        public SasListener getSasListener() {
            return mSasListener;
        }

        /**
         * One instance runs per init or deInit call, each on its own thread.
         */
        private class WrapperRunnable implements Runnable {
            @Override
            public void run() {
                // The measured time includes any wait for mRunLock.
                double tsStart = System.currentTimeMillis();
                synchronized (mRunLock) {
                if (requestStack.isEmpty()) {
                    MdwLog.d(TAG, "All request has already handled..");
                } else {
                    requestStack.clear();
                    // Reads the flag at run time rather than the value that was pushed, so the
                    // newest request wins.
                    boolean isInitialized = mIsInitialized;

                    try {
                        MdwLog.d(TAG, "SasMgr try to initial as " + isInitialized);
                        if (isInitialized) {
                            // Any exception here, including one from a provider that was never
                            // constructed, reaches the catch, which tries to build a new provider;
                            // the request itself is not retried, so a later init or deInit is
                            // needed to apply it.
                            mSasProvider.init(getCtx(), getSasListener());
                        } else {
                            mSasProvider.deInit();
                        }
                    }catch (Exception e) {
                        /* Just escape the situation when SAP is out for now*/
                        MdwLog.e(TAG, "Some failed on handling sasProvider - " + e.getMessage());
                        initSasProvider();
                    }
                }
                }

                double tsEnd = System.currentTimeMillis();
                // The logged flag is read after the lock is released and may already reflect a
                // newer request.
                MdwLog.d(TAG, "SasMgr take " + (tsEnd - tsStart) + " ms for initial task - " + mIsInitialized);
            }
        }
    }
}
