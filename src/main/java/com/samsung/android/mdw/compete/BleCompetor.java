/*
 * Runs the BLE side of a device competition. A lifecycle of init, prepare, start, stop and deInit
 * builds, starts and tears down one worker thread, while a BleMgr listener turns received
 * advertisements and GATT messages into Competitor entries in the base class's compete map. The
 * worker picks one of three jobs from the configured Thanos mode. Until a deadline, that job
 * repeatedly advertises short hash-terminated key:value payloads about this device or others, and
 * pushes JSON competitor messages to connected GATT peers. Advertisers are requested from BleMgr
 * under this class's simple name, tracked in mAdvertisers, and released together by
 * _stopAdvertise. The thread, its Runnable and the listener are fields shared between the caller's
 * thread and the worker, and the worker clears them itself when its job ends.
 */
package com.samsung.android.mdw.compete;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.samsung.android.mdw.compete.tool.json.JsonComposer;
import com.samsung.android.mdw.compete.tool.json.JsonParser;
import com.samsung.android.mdw.config.AndroidConfig;
import com.samsung.android.mdw.def.DefCompete;
import com.samsung.android.mdw.def.DefCompetor;
import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.SniperItem;
import com.samsung.android.mdw.misc.ThanosCompetitor;
import com.samsung.android.mdw.network.BleAdvertiser;
import com.samsung.android.mdw.network.BleMgr;
import com.samsung.android.mdw.network.message.BleMsgRcvQueue;
import com.samsung.android.mdw.network.message.BleRcvMessage;
import com.samsung.android.mdw.network.parser.AdvertiseParser;
import com.samsung.android.mdw.util.MdwEnvironment;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * In order to implement broadcasting / gatt message / scanning
 *
 */
public class BleCompetor extends ICompetor {
    /**
     * In debug mode the full class name, otherwise the short form; the worker's thread name and
     * THREAD_TAG are both built from it.
     */
    private final static String TAG = MdwEnvironment.getDebugMode() ? BleCompetor.class.getSimpleName():"BC";

    /**
     * Worker thread built by _init and started by _prepare. It is set back to null by
     * _stopCompeteThread, by a start failure other than IllegalThreadStateException, or by the
     * worker's own cleanup at the end of run.
     */
    private Thread mCompeteThread;
    /**
     * Runnable for mCompeteThread, created lazily by _getCompeteThreadHandle. init, _deInit, _stop
     * and the worker's cleanup reset it to null, so the next init builds a fresh one whose
     * duration matches the Thanos mode configured at that time.
     */
    private CompeteThreadHandle mCompeteThreadHandle;

    /**
     * Advertisers handed out through _requestAdvertiser, keyed by their uid. The map only lets
     * _stopAdvertise tell whether any are outstanding and how many; it is concurrent, wrapped in a
     * synchronized map, and writes also lock it explicitly.
     */
    Map<String, BleAdvertiser> mAdvertisers = null;

    /**
     * Created lazily by getBleMgrListener; null means this object has no listener registered with
     * BleMgr.
     */
    private BleMgrListener mBleMgrListener = null;

    /**
     * Registers with the base class as the Ble competitor type over the BtLe protocol; no thread,
     * radar or listener exists until init.
     */
    public BleCompetor(Context context, String name) {
        super(context, DefCompetor.Type.Ble, DefConnect.Protocol.BtLe, name);

        mAdvertisers = Collections.synchronizedMap(new ConcurrentHashMap<String, BleAdvertiser>());
    }

    /**
     * Resets the competitor for a new round. An older worker is interrupted first, and if that
     * join is itself interrupted, init returns false before the base init runs. The handle is then
     * dropped, and _init creates a thread that is not started yet; prepare starts it.
     */
    @Override
    public boolean init() {
        MdwDebugLog.d(TAG, "init");

        boolean bResult = false;
        Thread thread = _getCompeteThread();

        if( thread != null ) {
            bResult = _stopCompeteThread();
            if( !bResult ) {
                MdwLog.w(TAG, "_init : can't stop running thread");
                return bResult;
            }
        }

        // Dropping the handle makes _init build a new CompeteThreadHandle, so its duration follows
        // the current Thanos mode, for example the onboarding guard time instead of the general
        // compete guard time.
        if( mCompeteThreadHandle != null ) {
            mCompeteThreadHandle = null;
        }

        bResult = super.init();
        if( !bResult ) {
            MdwLog.e(TAG, "Failed to super init");
            return bResult;
        }

        return _init();
    }

    /**
     * Tears down roughly in reverse of init: _deInit releases the listener, radar, advertisers and
     * thread before the base deInit. A failure in _deInit skips the base deInit entirely.
     */
    @Override
    public boolean deInit() {

        boolean bResult = _deInit();
        if( !bResult ) {
            MdwLog.e(TAG, "Failed to _deInit");
            return bResult;
        }

        bResult = super.deInit();
        if( !bResult ) {
            MdwLog.e(TAG, "Failed to super deInit");
            return bResult;
        }

        return bResult;
    }

    /**
     * Base preparation must succeed before _prepare starts the worker built by init. Calling
     * prepare without a prior init returns false because the thread and handle are null.
     */
    @Override
    public boolean prepare(Competitor mine) {

        boolean bResult = super.prepare(mine);
        if( !bResult ) {
            MdwLog.e(TAG, "Failed to super prepare");
            return bResult;
        }

        bResult = _prepare(mine);
        if( !bResult ){
            MdwLog.e(TAG, "Ble provider is not ready to prepare.");
        }

        return bResult;
    }

    /**
     * The base start result is ignored. The worker is already running from prepare, so _start only
     * checks that a thread and handle exist.
     */
    @Override
    public boolean start() {

        super.start();

        boolean bResult = _start();
        if( !bResult ){
            MdwLog.e(TAG, "Ble provider is not ready to start.");
        }

        return bResult;
    }

    /**
     * Interrupts the worker and releases advertisers after the base stop. The return value
     * reflects only whether waiting for the worker was interrupted.
     */
    @Override
    public boolean stop() {

        super.stop();

        return _stop();
    }

    /**
     * Delegates to the base cancel only; the worker and any running advertisers are left as they
     * are.
     */
    @Override
    public boolean cancel() {

        return super.cancel();
    }

    /**
     * Logs which protocol reported the competitor and returns the base class's result unchanged.
     */
    @Override
    public boolean handleCompetitorCrossOver(Competitor found, String protocolName) {
        boolean bResult = false;

        MdwDebugLog.d(TAG, "handleCompetitorCrossOver : competitor [" + found.getSignature() + "] detected from [" + protocolName + "]" );
        bResult = super.handleCompetitorCrossOver(found, protocolName);

        return bResult;
    }

    /**
     * Spreads a Thanos result over both transports: a GATT competitor message to connected peers
     * and a 700 ms advertisement named Propagate. The base result and both send results only
     * affect logging; the method always returns true.
     */
    @Override
    public boolean handleThanos(ThanosCompetitor thnaosResult) {
        boolean bResult = super.handleThanos(thnaosResult);

        MdwLog.w(TAG, "handleThanos");
        bResult = _notifyGattToCompete(thnaosResult);
        if( !bResult) {
            MdwLog.w(TAG, "Failed to notifyGatt : handleThanos");
        }
        int NOTIFY_TIME_OUT = 700;
        bResult = _advertiseToCompete(thnaosResult, NOTIFY_TIME_OUT, "Propagate");
        if( !bResult ) {
            MdwLog.w(TAG, "Failed to advertise : handleThanos");
        }

        return true;
    }

    /** private **/
    private synchronized boolean _init() {

        // Builds the worker thread without starting it and, when BleMgr is available, enables the
        // radar for the guard duration and registers the listener. The method is synchronized on
        // this object, which is the lock the worker's cleanup takes, so a finishing worker can't
        // clear the fields halfway through. It returns false only when no handle is obtained; an
        // unavailable BleMgr still yields true, just without radar or listener.
        boolean bResult = false;
        CompeteThreadHandle threadHandle = _getCompeteThreadHandle();
        if( threadHandle == null ) {
            MdwLog.d(TAG, "_init : can't make thread handle");
            return bResult;
        }

        Thread thread = new Thread(threadHandle, TAG + "::" + CompeteThreadHandle.class.getSimpleName());
        _setCompeteThread(thread);

        // Same rule as _getCompeteThreadHandle: OnBoarding mode uses its own guard time and every
        // other mode the general one, so the radar and the worker's deadline get the same length.
        int duration = DefCompete.GUARD_TIME_TO_RUN;
        DefThanos.Mode thanosMode = getMdw().getConfig().getThanosMode();
        if( thanosMode == DefThanos.Mode.OnBoarding)
            duration = DefThanos.Onboarding.GUARD_TIME_TO_RUN;

        // Enable the beacon sniffer and listen for its callbacks
        BleMgr bleMgr = getMdw().getBleMgr();
        if (bleMgr != null && bleMgr.getAvailable()) {
            bleMgr.enableRadar(duration);
            bleMgr.registerListener(getBleMgrListener());
        }

        bResult = true;

        MdwDebugLog.d(TAG, "_init : " + bResult);
        return bResult;
    }

    /**
     * Unregisters only when a listener exists, so getBleMgrListener is not made to create a new
     * one just to remove it; the radar is disabled either way. Advertisers are released before the
     * worker is interrupted, and the result is that of _stopCompeteThread.
     */
    private boolean _deInit() {

        BleMgr bleMgr = getMdw().getBleMgr();
        if(bleMgr != null) {
            if( mBleMgrListener != null) {
                bleMgr.unregisterListener(getBleMgrListener());
                mBleMgrListener = null;
            }
            bleMgr.disableRadar();
        }

        _stopAdvertise();

        boolean bResult = _stopCompeteThread();
        if( mCompeteThreadHandle != null )
            mCompeteThreadHandle = null;

        return bResult;
    }

    /**
     * Needs the thread and handle from init. _startThread refuses any thread that has left the NEW
     * state, so a second prepare without a new init returns false.
     */
    private boolean _prepare(Competitor mine) {

        boolean bResult = false;

        if( mCompeteThread == null ){
            MdwLog.e(TAG, "mCompeteThread is null");
            return bResult;
        }

        if( mCompeteThreadHandle == null ){
            MdwLog.e(TAG, "mCompeteThreadHandle is null");
            return bResult;
        }

        // Thread start!
        bResult = true;
        bResult &= _startThread();
        if( !bResult ) {
            MdwLog.e(TAG, "Failed to prepare, staring thread");
        }

        return bResult;
    }

    /**
     * Checks only that init created a thread and handle. A thread not in RUNNABLE is logged but
     * still counts as success, for example one still NEW because prepare was skipped, or one in
     * TIMED_WAITING during its 1 ms sleep.
     */
    private boolean _start() {

        boolean bResult = false;

        Thread competeThread = _getCompeteThread();
        if( competeThread == null ){
            MdwLog.e(TAG, "CompeteThread is null");
            return bResult;
        }

        CompeteThreadHandle threadHandle = mCompeteThreadHandle;
        if( threadHandle == null ){
            MdwLog.e(TAG, "CompeteThreadHandle is null");
            return bResult;
        }

        Thread.State  ts = competeThread.getState();
        if( ts != Thread.State.RUNNABLE ) {
            MdwLog.w(TAG, "thread is in [" + ts + "]");
        }
        bResult = true;

        return bResult;
    }

    /**
     * Same thread shutdown as _deInit, but the radar and listener stay in place. Clearing the
     * handle still lets the worker's cleanup run, because that cleanup accepts a null handle.
     */
    private boolean _stop() {

        boolean bResult = _stopCompeteThread();
        if( mCompeteThreadHandle != null )
            mCompeteThreadHandle = null;

        // Stop broadcasting
        _stopAdvertise();

        return bResult;
    }

    /**
     * Cancels by running the full _stop.
     */
    private void _cancel() {

        _stop();
    }

    /**
     * Obtains a new advertiser from BleMgr with this class's simple name and the given name, and
     * records it by uid. Returns null, recording nothing, when BleMgr is missing, unavailable or
     * hands back none.
     */
    private BleAdvertiser _requestAdvertiser(String name) {

        MdwDebugLog.d(TAG, "Advertiser requested" + " : " + name);
        BleAdvertiser aAdvertiser = null;

        BleMgr bleMgr = getMdw().getBleMgr();
        if( bleMgr != null && bleMgr.getAvailable() )
            aAdvertiser = bleMgr.requestAdvertiser(BleCompetor.class.getSimpleName(), name);

        if ( aAdvertiser == null  ) {
            MdwLog.e(TAG, "Failed to allot advertiser");
            return aAdvertiser;
        }

        synchronized (mAdvertisers) {
            mAdvertisers.put(aAdvertiser.getUid(), aAdvertiser);
        }

        return aAdvertiser;
    }

    /**
     * Returns at once when nothing is recorded, so BleMgr is not asked when no advertiser was
     * requested since the last release. Otherwise BleMgr releases the advertisers filed under the
     * class's simple name, and the local record is cleared whatever count BleMgr reports.
     */
    private void _stopAdvertise() {

        if( mAdvertisers.size() == 0 )
            return;

        MdwLog.i(TAG, "There are [" + mAdvertisers.size() + "] advertisers, should be stopped");
        int nStopped = 0;

        BleMgr bleMgr = getMdw().getBleMgr();
        if( bleMgr != null )
            nStopped = bleMgr.releaseAdvertisers(BleCompetor.class.getSimpleName());

        MdwLog.i(TAG, "There are [" + nStopped + "] stopped");

        synchronized (mAdvertisers) {
            mAdvertisers.clear();
        }
    }

    /**
     * Picks the first competitor not yet handled, in priority order: another device already marked
     * as won, then the highest-scored competitor, then the sniper item's agent when the sniper
     * item is valid. If the sniper item is absent or invalid, the highest-scored result is tested
     * again and, being null or handled, gives null.
     */
    private Competitor _findCandidateToBuildMessage() {

        Competitor mine = getMyCompetitor();
        Competitor found = null;

        found = getMdw().getCompetitorMgr().getOthersMarkedWonOnAwakens();
        if( found != null && !found.getHandled() )
            return found;

        found = searchHighestScoredCompetitor();
        if( found != null && !found.getHandled() )
            return found;

        SniperItem sniperItem = getMdw().getSniperItem();
        if( sniperItem != null && sniperItem.checkValidity() ) {
            found  = searchCompetitor(sniperItem.getSniperAgent());
        }

        if( found != null && !found.getHandled() )
            return found;

        return null;
    }
    
    /**
     * getMyCompetitor refreshes this device's entry before the lookup. The result is another
     * device marked as won, or null, and its handled flag is not checked.
     */
    private Competitor _findFinisherToBuildMessage() {

        // Get updated mine
        getMyCompetitor();

        return  getMdw().getCompetitorMgr().getOthersMarkedWonOnAwakens();
    }

    /**
     * Creates the handle once and returns that same instance until a caller nulls
     * mCompeteThreadHandle. The duration is fixed at creation: OnBoarding mode uses its own guard
     * time, while a missing config or any other mode uses the compete guard time.
     */
    private CompeteThreadHandle _getCompeteThreadHandle() {

        if( mCompeteThreadHandle == null ) {
            int threadTimeOut = DefCompete.GUARD_TIME_TO_RUN;

            AndroidConfig config = getMdw().getConfig();
            if( config != null ) {
                DefThanos.Mode thanosMode = config.getThanosMode();
                if( thanosMode == DefThanos.Mode.OnBoarding )
                    threadTimeOut = DefThanos.Onboarding.GUARD_TIME_TO_RUN;
            }

            mCompeteThreadHandle = new CompeteThreadHandle(threadTimeOut);
        }

        return mCompeteThreadHandle;
    }


    /**
     * Classifies by the numeric device type alone, so 10500 is alliance and 20000 is not; a null
     * competitor counts as not alliance.
     */
    private boolean _isAlianceDevice(Competitor loc) {
        MdwDebugLog.d(TAG, "_isAlianceDevice");
        boolean bResult = false;

        if( loc == null ) {
            MdwLog.e(TAG, "competitor is Null");
            return bResult;
        }

        // Alliance device types are in the range [10000, 19999]
        int deviceType = loc.getDeviceType().getInt();
        if (deviceType >= 10000
            && deviceType <= 19999)
            bResult = true;

        return bResult;
    }

    /**
     * Sends one GATT alliance message for each alliance-type entry of the compete map that is not
     * this device. A failed send is only logged; the result is false only for a null mine, an
     * empty map or a missing BleMgr.
     */
    private boolean _sendMessageAliance(Competitor mine) {
        MdwDebugLog.d(TAG, "_sendMsgAliance");
        boolean bResult = false;
        Map<String, Competitor> competitorMap = getCompeteMap();

        if( mine == null ) {
            MdwLog.e(TAG, "mine is Null");
            return bResult;
        }

        if( competitorMap == null || competitorMap.size() <= 0 ) {
            MdwLog.e(TAG, "competeMap is empty");
            return bResult;
        }

        BleMgr bleMgr = getMdw().getBleMgr();
        if( bleMgr == null ) {
            MdwLog.e(TAG, "Null Ble Mgr");
            return bResult;
        }

        for (Map.Entry<String, Competitor> entry : competitorMap.entrySet()) {

            Competitor loc = entry.getValue();
            if( loc != null && _isAlianceDevice(loc) && !loc.checkSameDevice(mine) ) {
                String  strSendMessage = _buildMessageAliance(loc);
                boolean bSent = bleMgr.sendGattCharacteristicMsg(strSendMessage);
                if( !bSent )
                    MdwDebugLog.e(TAG, "Failed to broadcast message : " + strSendMessage);
            }
        }

        bResult = true;
        return bResult;
    }

    /**
     * Counterpart of _sendMessageAliance for non-alliance entries: each other competitor goes to
     * GATT peers as its own competitor message, skipping any entry equal to exceptor. Returns true
     * once the loop ends, whatever the individual sends did.
     */
    private boolean _sendMessageCompetitor(Competitor exceptor) {
        MdwDebugLog.d(TAG, "_sendMessageCompetitor");
        boolean bResult = false;
        Map<String, Competitor> competitorMap = getCompeteMap();

        if( exceptor == null ) {
            MdwLog.e(TAG, "exceptor is Null");
            return bResult;
        }

        if( competitorMap == null || competitorMap.size() <= 0 ) {
            MdwLog.e(TAG, "competeMap is empty");
            return bResult;
        }

        BleMgr bleMgr = getMdw().getBleMgr();
        if( bleMgr == null ) {
            MdwLog.e(TAG, "Null Ble Mgr");
            return bResult;
        }

        for (Map.Entry<String, Competitor> entry : competitorMap.entrySet()) {

            Competitor loc = entry.getValue();
            if( loc != null && !_isAlianceDevice(loc) && !loc.checkSameDevice(exceptor) ) {
                String strSendMessage = _buildGattMessageCompetitor(loc);
                boolean bSent = bleMgr.sendGattCharacteristicMsg(strSendMessage);
                if( !bSent )
                    MdwDebugLog.e(TAG, "Failed to broadcast message : " + strSendMessage);
            }
        }

        bResult = true;
        return bResult;
    }

    /**
     * Wraps the composer's JSON for target under the key alliance. When the composer returns null
     * or throws JSONException, the body stays empty and the result is {}, never an empty string.
     */
    private String _buildMessageAliance(Competitor target) {
        MdwDebugLog.d(TAG, "_buildMessageAliance");

        String message = "";
        JsonComposer jsonComposer = new JsonComposer();

        JSONObject messageBody = new JSONObject();
        JSONObject aliance = null;

        try {

            aliance = jsonComposer.getCompetitor(target);
            if (aliance != null) {
                messageBody.put("alliance", aliance);
            } else {
                MdwDebugLog.e(TAG, "Do not build aliance message. aliance message is : " + aliance);
            }

        } catch (JSONException e) {
            MdwLog.e(TAG, "_buildMessageAliance - JSONException : " + e.getMessage());
        }

        message = messageBody.toString();
        MdwDebugLog.d(TAG, "built aliance message is [" + message + "]");

        return message;
    }


    /**
     * Unlike the other JSON builders, this returns an empty string rather than {} when the
     * who-am-I JSON is null or has no keys, so a length test detects the failure.
     */
    private String _buildMessageAwaken(Competitor target) {
        MdwDebugLog.d(TAG, "_buildMessageAwaken");
        String message = "";

        JsonComposer jsonComposer = new JsonComposer();
        JSONObject whoAmI = jsonComposer.getMsgWhoAmI(target);

        if (whoAmI != null && whoAmI.length() > 0) {
            message = whoAmI.toString();
            MdwDebugLog.d(TAG, "built awaken message is [" + message + "]");
            return message;
        }

        MdwDebugLog.e(TAG, "Do not build awaken message. awaken message is : " + whoAmI);
        return message;
    }
    
    /**
     * Produces {"competitor":{...}} for GATT peers. A null composer result or a JSONException
     * leaves {}, which is not empty, so callers that test length > 0 still send it.
     */
    private String _buildGattMessageCompetitor(Competitor target) {
        MdwDebugLog.d(TAG, "_buildGattMessageCompetitor");

        JsonComposer jsonComposer = new JsonComposer();
        JSONObject messageBody = new JSONObject();
        JSONObject competitor = null;
        try {
           competitor = jsonComposer.getCompetitor(target);
           if( competitor != null )
                messageBody.put("competitor", competitor);
           else
               MdwDebugLog.e(TAG, "Do not build competitor message. competitor message is : " + competitor);

        } catch (JSONException e) {
            MdwLog.e(TAG,"_buildGattMessageCompetitor - JSONException : " + e.getMessage());
        }

        String message = messageBody.toString();
        MdwDebugLog.d(TAG, "built competitor message is [" + message + "]");

        return message;
    }

    /**
     * Same shape as the competitor builder but under the key whoAmI, built with the composer's
     * getJson; a null result leaves {} and logs nothing.
     */
    private String _buildGattMessageWhoAmI(Competitor target) {
        MdwDebugLog.d(TAG, "_buildGattMessageWhoAmI");

        JsonComposer jsonComposer = new JsonComposer();
        JSONObject messageBody = new JSONObject();
        JSONObject whoAmI = null;
        try {
            whoAmI = jsonComposer.getJson(target);
            if( whoAmI != null )
                messageBody.put("whoAmI", whoAmI);

        } catch (JSONException e) {
            MdwLog.e(TAG,"_buildGattMessageWhoAmI - JSONException : " + e.getMessage());
        }

        String message = messageBody.toString();
        MdwDebugLog.d(TAG, "built whoAmI message is [" + message + "]");

        return message;
    }

    /**
     * Builds the AllianceAwaken advertisement from hash-terminated fields: D (short id), an
     * optional N token, K (awaken time), then M (mother short id) when known, else P (short device
     * type). Returns an empty string for a null target or an empty short id.
     */
    private String _buildAdvertiserAllianceAwakenMessage(Competitor target) {
        if( target == null ) {
            MdwLog.e(TAG, "Null alliance");
            return "";
        }

        String shortenId = target.getDeviceShortenId();
        if( shortenId.length() == 0  ) {
            MdwLog.e(TAG, "Empty shorten id for [" + target.getSignature() + "]");
            return "";
        }

        long awaken = target.getTsDspAwaken();

        // A missing awaken time is replaced by the current time, so the K field is always present
        // in this payload.
        if( awaken == 0 )
            awaken = System.currentTimeMillis();

        DefDevice.Type deviceType = target.getDeviceType();
        // The simplified type chooses the N token: Alliance with asThanos gives N:&#, Wearable
        // with asThanos gives N:%#, and anything else gets no token.
        DefDevice.Type mine_DeviceType = deviceType.getSimplifiedType();

        // Padding element of current device
        String devType = Integer.toString(deviceType.getShortenInt());

        String tmpPayloadTS = "";
        if (awaken > 0) {
            tmpPayloadTS = "K:" + Long.toString(awaken);
        }
        // K appears only for a positive awaken time. Each field carries its own trailing #, and D
        // always has one because its text starts with D:.
        String payloadTS = tmpPayloadTS + ((tmpPayloadTS.length() > 0) ? "#" : "");

        String tmpPayloadDeviceID = "D:" + shortenId;
        String payloadDeviceID = tmpPayloadDeviceID + ((tmpPayloadDeviceID.length() > 0) ? "#" : "");
        String motherShortenId = target.getMotherDeviceShortenId();

        String payloadMotherID = "";
        if (motherShortenId.length() > 0) {
            payloadMotherID = "M:" + motherShortenId + "#";
        }

        // Device Type Shorten
        String tmpPayloadDeviceType = "";
        if (devType.length() > 0) {
            tmpPayloadDeviceType = "P:" + devType + "#";
        }

        String authtoken = "";

        if (mine_DeviceType == DefDevice.Type.Alliance && target.asThanos()) {
            authtoken = "N:&#";
        } else if (mine_DeviceType == DefDevice.Type.Wearable && target.asThanos()) {
            authtoken = "N:%#";
        }

        // Example: short id ab12, an Alliance Thanos target, awaken 5000, no mother id and short
        // type 3 give D:ab12#N:&#K:5000#P:3#. P is always available because Integer.toString never
        // returns an empty string.
        String message = "";
        message += payloadDeviceID;
        message += authtoken;
        message += payloadTS;

        if( payloadMotherID.length() > 0 ) {
            message += payloadMotherID;
        }
        else  {
            message += tmpPayloadDeviceType;
        }

        MdwDebugLog.d(TAG, "built alliance awaken message is [" + message + "]");

        return message;
    }


    /**
     * Builds the OnBoarding advertisement: D, the fixed N:@# token, K and P, in that order. It
     * returns an empty string for a null competitor, an empty short id, an awaken time of 0, or an
     * awaken time more than 60 000 ms before now.
     */
    private String _buildAdvertiserEnrollMessage(Competitor mine) {

        if( mine == null ) {
            MdwLog.e(TAG, "Null Competitor");
            return "";
        }

        String shortenId = mine.getDeviceShortenId();
        if( shortenId.length() == 0  ) {
            MdwLog.e(TAG,"Empty shorten id for [" + mine.getSignature() + "]");
            return "";
        }

        long TIME_TO_ENABLE_NOTIFY_ITEM = 60 * 1000;
        long timeStemp = System.currentTimeMillis();
        long awaken = mine.getTsDspAwaken();

        if( awaken == 0 ) {
            MdwDebugLog.e(TAG, "Awaken timestamp is 0");
            return "";
        }

        // Example: with now at 100 000 and awaken at 30 000, 30 000 is below 40 000 and nothing is
        // built; awaken at 50 000 passes.
        if( awaken < timeStemp - TIME_TO_ENABLE_NOTIFY_ITEM) {
            MdwLog.e(TAG, "Something wrong!. Set dspAwaken time is before 1min.");
            return "";
        }

        DefDevice.Type deviceType = mine.getDeviceType();

        String tmpPayloadTS = "";
        if( awaken > 0 ) {
            tmpPayloadTS = "K:" + Long.toString(awaken);
        }
        String payloadTS = tmpPayloadTS + ((tmpPayloadTS.length() > 0)?"#":"");

        String tmpPayloadDeviceID = "D:" + shortenId;
        String payloadDeviceID = tmpPayloadDeviceID + ((tmpPayloadDeviceID.length() > 0 )?"#":"");

        String authtoken = "";
        authtoken = "N:@#";

        // Device Type Shorten
        String devType = Integer.toString(deviceType.getShortenInt());
        String tmpPayloadDeviceType = "";
        if( devType.length() > 0 ) {
            tmpPayloadDeviceType = "P:" + devType + "#";
        }


        String message = "";
        message +=  payloadDeviceID;
        message +=  authtoken;
        message += payloadTS;
        message += tmpPayloadDeviceType;

        MdwDebugLog.d(TAG, "built awaken message is [" + message + "]");

        return  message;
    }

    /**
     * Builds the general competition advertisement for any competitor, not only this device.
     * Thanos alliance or wearable devices carry an N token and use the order D, N, K, then M or P.
     * Every other device carries no token and leads with its score.
     */
    private String _buildAdvertiserMessage(Competitor mine) {
        String message = "";

        if( mine == null ) {
            MdwLog.e(TAG, "Null Competitor");
            return message;
        }

        String shortenId = mine.getDeviceShortenId();
        if( shortenId.length() == 0  ) {
            MdwLog.e(TAG,"Empty shorten id for [" + mine.getSignature() + "]");
            return message;
        }

        long awaken = mine.getTsDspAwaken();
        DefDevice.Type deviceType = mine.getDeviceType();
        DefDevice.Type mine_DeviceType = deviceType.getSimplifiedType();

        String tmpPayloadTS = "";
        if( awaken > 0 ) {
            tmpPayloadTS = "K:" + Long.toString(awaken);
        }
        String payloadTS = tmpPayloadTS + ((tmpPayloadTS.length() > 0)?"#":"");

        String tmpPayloadDeviceID = "D:" + shortenId;
        String payloadDeviceID = tmpPayloadDeviceID + ((tmpPayloadDeviceID.length() > 0 )?"#":"");

        String authtoken = "";
        String motherShortenId = mine.getMotherDeviceShortenId();

        // Device Type Shorten
        String devType = Integer.toString(deviceType.getShortenInt());
        String tmpPayloadDeviceType = "";
        if( devType.length() > 0 ) {
            tmpPayloadDeviceType = "P:" + devType + "#";
        }


        String payloadMotherID = "";

        // The mother id is only sent in the token layout; a device without a token never carries
        // an M field.
        if (mine_DeviceType == DefDevice.Type.Alliance && mine.asThanos()) {
            authtoken = "N:&#";

            if (motherShortenId.length() > 0) {
                payloadMotherID = "M:" + motherShortenId + "#";
            }
        } else if (mine_DeviceType == DefDevice.Type.Wearable && mine.asThanos()) {
            authtoken = "N:%#";

            if (motherShortenId.length() > 0) {
                payloadMotherID = "M:" + motherShortenId + "#";
            }

        }

        // Score
        String tmpPayloadScore = "";
        // Double.toString is cut to six characters, so 0.812345678 becomes S:0.8123# while 12.5
        // stays S:12.5#.
        if (mine.hasScore()) {
            String score = Double.toString(mine.getScore());
            tmpPayloadScore = "S:" + ( (score.length() > 6)?score.substring(0, 6):score) + "#";
        }

        // R:L
        String tmpPayloadResult = "";
        // A result whose simplified form is Won is sent as W; every other known result is sent as
        // L.
        if( mine.getResult() != DefResult.Type.Unknown ) {
            tmpPayloadResult = "R:" + ((mine.getResult().getSimplified() == DefResult.Type.Won) ? "W" : "L") + "#";
        }

        // Without a token, the order is S, D, K, then R only (or P when the result is unknown) if
        // there is a score, or R and P if there is none. Example: score 0.5, short id ab12, awaken
        // 5000 and a won result give S:0.5#D:ab12#K:5000#R:W#.
        if( authtoken.isEmpty() ) {
            message += tmpPayloadScore;
            message += payloadDeviceID;
            message += payloadTS;
            if( tmpPayloadScore.length() > 0 ) {
                if( tmpPayloadResult.length() > 0 )
                    message += tmpPayloadResult;
                else
                    message += tmpPayloadDeviceType;
            }
            else  {
                message += tmpPayloadResult;
                message += tmpPayloadDeviceType;
            }
        }
        else {
            message += payloadDeviceID;
            message += authtoken;
            message += payloadTS;

            if( payloadMotherID.length() > 0 ){
                message += payloadMotherID;
            }
            else  {
                message += tmpPayloadDeviceType;
            }
        }

        MdwDebugLog.d(TAG, "built message is [" + message + "]");

        return message;
    }

    /** thread related **/
    private Thread _getCompeteThread() {
        return mCompeteThread;
    }

    private void _setCompeteThread(Thread thread) {
        mCompeteThread = thread;
    }

    /**
     * Starts the worker only from the NEW state; in any other state it returns false without
     * touching the thread. An IllegalThreadStateException keeps the reference, while any other
     * start failure drops it, so a later _prepare then fails on the null thread.
     */
    private boolean _startThread() {

        boolean bResult = false;

        Thread competeThread = _getCompeteThread();
        if( competeThread == null ) {
            MdwLog.e(TAG,  "thread is not created");
            return bResult;
        }

        Thread.State  ts = competeThread.getState();
        if( ts != Thread.State.NEW ) {
            MdwDebugLog.d(TAG, "thread is not in New [" + ts + "] -> Already running" );
            return bResult;
        }

        try {
            competeThread.start();
            bResult = true;
        }
        catch (IllegalThreadStateException e){
            MdwLog.w(TAG, "Already started!. Check Logic");
        }
        catch (Exception e) {
            MdwLog.w(TAG, "fail to start thread but ignored");
            _setCompeteThread(null);
        }

        return bResult;
    }

    /**
     * Interrupts the worker and waits at most 10 ms. The job loops notice the interrupt through
     * isInterrupted or Thread.sleep. The reference is dropped whether or not the worker has ended,
     * so it may still run its cleanup afterwards. Returns false only when the calling thread is
     * interrupted during the join; having no thread counts as success.
     */
    private boolean _stopCompeteThread() {

        boolean bResult = true;

        Thread competeThread = _getCompeteThread();
        if( competeThread == null) {
            return bResult;
        }

        try {
            competeThread.interrupt();
            competeThread.join(10);
        }
        catch (InterruptedException e) {
            MdwLog.e(TAG,  "Failed to stop running thread. Critical : " + e.getMessage());
            bResult = false;
        }

        _setCompeteThread(null);

        return bResult;
    }

    /**
     * Builds the general advertisement for aItem, requests a fresh advertiser named
     * strAdvertiserName@<current millis>, and starts it for nTimeOut ms with that payload. A
     * failed start stops that advertiser at once, though it stays in the local record until
     * _stopAdvertise. A null item, empty name or empty payload returns false before any advertiser
     * is requested.
     */
    private boolean _advertiseToCompete(final Competitor aItem, final int nTimeOut, final String strAdvertiserName) {

        boolean bResult = false;
        if ( aItem == null ) {
            MdwLog.e(TAG, "Null competitor to advertise");
            return bResult;
        }

        if ( strAdvertiserName.length() == 0 ) {
            MdwLog.e(TAG, "MT name prefix");
            return bResult;
        }

        String message = _buildAdvertiserMessage(aItem);
        if( message.length() == 0){
            MdwLog.e(TAG, "Failed to make advertise msg for [" + aItem.getSignature() + "]");
            return bResult;
        }

        BleAdvertiser aAdvertiser = _requestAdvertiser(strAdvertiserName+ "@" + Long.toString(System.currentTimeMillis() ));
        if( aAdvertiser == null ) {
            MdwLog.e(TAG, "Failed to allot advertiser for [" + aItem.getSignature() + "]");
            return bResult;
        }

        bResult = aAdvertiser.start(nTimeOut, message);
        if( !bResult ) {
            MdwLog.e(TAG, "Failed to send advertise msg for [" + aItem.getSignature() + "]");
            aAdvertiser.stop();
            return bResult;
        }

        return bResult;
    }

    /**
     * Sends target's competitor JSON to connected GATT peers. With no BleMgr or no connected peer,
     * nothing is built and false is returned.
     */
    private boolean _notifyGattToCompete(Competitor target) {
        boolean bResult = false;
        if( target == null ) {
            MdwLog.e(TAG,"Null competitor to send gatt msg");
            return bResult;
        }

        BleMgr bleMgr = getMdw().getBleMgr();
        if( bleMgr == null ) {
            MdwLog.w(TAG, "Null BleMgr");
            return bResult;
        }

        int connectedPeerSize = bleMgr.getConnectedPeers().size();
        if( connectedPeerSize == 0) {
            MdwDebugLog.w(TAG, "There are No connected devices via gatt");
            return bResult;
        }

        String message = _buildGattMessageCompetitor(target);
        if( message.length() > 0){
            bResult = bleMgr.sendGattCharacteristicMsg(message);
            if( !bResult )
                MdwLog.e(TAG, "Failed to send gatt msg for [" + target.getSignature() + "]");
            else
                MdwDebugLog.d(TAG, "sent gatt msg for [" + target.getSignature() + "]");
        }
        else
            MdwLog.e(TAG, "Failed to make gatt msg for [" + target.getSignature() + "]");

        return bResult;
    }


    /** private class **/
    private class CompeteThreadHandle implements Runnable {
        /**
         * Log tag for everything the worker does: TAG plus the class name in debug mode, or Actor
         * otherwise.
         */
        final String THREAD_TAG = TAG + "::" + (MdwEnvironment.getDebugMode()? CompeteThreadHandle.class.getSimpleName():"Actor");
        /**
         * Run length in milliseconds given at construction; run adds it to the start time to get
         * mTsThToCut.
         */
        private int     mDuration;

        /**
         * Lifecycle timestamps in epoch milliseconds for the final log. mTsThToCut is the deadline
         * that every job loop and _getRemainedTime measure against, and it stays 0 until run
         * begins.
         */
        private long mTsThInitated;
        private long mTsThStarted;
        private long mTsThFinished;
        private long mTsThToCut;


        /**
         * Records only the creation time. The deadline is set in run, so any delay between init
         * and prepare does not shorten the run.
         */
        public CompeteThreadHandle(final int duration) {
            MdwLog.d(THREAD_TAG, "Move it to ICompetor as common logic");
            MdwLog.d(THREAD_TAG, "B-Competor Thread Handle created");
            MdwDebugLog.d(THREAD_TAG, "*requested for [" + duration + "]ms");

            mDuration = duration;
            mTsThInitated = System.currentTimeMillis();
            mTsThStarted  = 0;
            mTsThFinished = 0;
            mTsThToCut = 0;
        }

        /**
         * Sets the deadline, runs one job chosen by Thanos mode (AllianceAwaken gives alliance
         * notifying, OnBoarding gives enrolling, anything else competing), then cleans up. Each
         * job returns false only when BleMgr is missing, which is the only case that reaches the
         * error log.
         */
        @Override
        public void run() {
            MdwLog.d(THREAD_TAG, "CompetingThread started");

            // Time check
            long now = System.currentTimeMillis();
            mTsThStarted  = now;
            mTsThToCut    = now + mDuration;

            boolean bResult = true;

            MdwLog.d(THREAD_TAG, "*********************** [Step#1 Starting....] ***********************");
            MdwDebugLog.d(THREAD_TAG, "TsThStarted" + " [" + DateUtils.getTimeStr(now) + "], [" + now + "]");
            MdwDebugLog.d(THREAD_TAG, "TsThToCut" + " [" + DateUtils.getTimeStr(mTsThToCut) + "], [" + mTsThToCut + "]");
            MdwDebugLog.d(THREAD_TAG, "**********************************************************************");


            DefThanos.Mode thanosMode = getMdw().getConfig().getThanosMode();

            if( thanosMode != DefThanos.Mode.NotDefined )
                MdwLog.d(THREAD_TAG, "ThanosMode" + " [" + thanosMode + "]");

            if( thanosMode == DefThanos.Mode.AllianceAwaken) {
                MdwDebugLog.w(THREAD_TAG, "Alliance notifying will be inside thread. Don't have to advertise multiple and candidates");
                bResult = _threadJobsForNotifyAlliance();
            }
            else if( thanosMode == DefThanos.Mode.OnBoarding){
                MdwDebugLog.w(THREAD_TAG, "Enroll notifying will be inside thread. Don't have to advertise multiple and candidates");
                bResult = _threadJobsForNotifyEnroll();
            }
            else {
                bResult = _threadJobsForCompete();
            }

            if( !bResult ) {
                MdwLog.e(THREAD_TAG, "Failed to do thread jobs");
            }

            /** Additional clean up **/
            synchronized (BleCompetor.this) {
                // This lock is the one _init holds, so the test and the clearing below can't
                // interleave with building a new thread. _stop and _deInit leave the handle null,
                // which still passes the test.
                if( mCompeteThreadHandle == null || mCompeteThreadHandle == this ) {
                    _stopAdvertise();

                    BleMgr bleMgr = getMdw().getBleMgr();
                    // Unregistering here means advertisements and GATT messages stop feeding the
                    // compete map once a run ends, until init registers a fresh listener.
                    if( mBleMgrListener != null ) {
                        if( bleMgr != null )
                            bleMgr.unregisterListener(getBleMgrListener());

                        mBleMgrListener = null;
                    }

                    // The worker clears both references when it ends, unless a newer handle has
                    // already been built. The next init() then builds a fresh handle and thread,
                    // with the duration of the current Thanos mode.
                    mCompeteThreadHandle = null;
                    mCompeteThread = null;
                }
            }

            now = System.currentTimeMillis();
            mTsThFinished = now;

            MdwLog.d(THREAD_TAG, "*********************** [Step#3 Finalizing....] ***********************");
            MdwLog.d(THREAD_TAG, "TsThInitated" + " [" + DateUtils.getTimeStr(mTsThInitated) + "], [" + mTsThInitated + "]");
            MdwLog.d(THREAD_TAG, "TsThStarted" + " [" + DateUtils.getTimeStr(mTsThStarted) + "], [" + mTsThStarted + "]");
            MdwLog.d(THREAD_TAG, "TsThFinished" + " [" + DateUtils.getTimeStr(mTsThFinished) + "], [" + mTsThFinished + "]");
            MdwLog.d(THREAD_TAG, "TsThToCut" + " [" + DateUtils.getTimeStr(mTsThToCut) + "], [" + mTsThToCut + "]");
            MdwLog.d(THREAD_TAG, "Thread Finished. Ran for [" + Long.toString(now - mTsThStarted) + "]ms.");
            MdwLog.d(THREAD_TAG, "**********************************************************************");
        }

        /**
         * Time left before the deadline minus a 150 ms margin, floored at 0, used as an advertiser
         * time-out. For example, 1 000 ms before the deadline gives 850, and 100 ms before gives
         * 0. Every caller then caps the value at 700.
         */
        private int _getRemainedTime() {

            long now = System.currentTimeMillis();
            int timeGap = 150;
            int remaind = (int)(mTsThToCut - now - timeGap);
            if( remaind < 0 )
                remaind = 0;

            return remaind;
        }

        /**
         * Drains every receive queue BleMgr holds. WhoAmI and Competitor messages are parsed and
         * passed to the competitor manager, while other types are dropped. The inner loop keeps
         * polling until isEmpty reports true, so the caller waits for the whole drain.
         */
        private boolean _updateBleRcvQIntoCompetitorMap() {

            boolean bResult = false;

            BleMgr bleMgr = getMdw().getBleMgr();
            if (bleMgr == null) {
                MdwLog.e(THREAD_TAG, "Null Ble Mgr");
                return bResult;
            }

            ArrayList<BleMsgRcvQueue> msgQSet = bleMgr.getBleMsgRcvQueue();
            JsonParser parser = new JsonParser();

            for (BleMsgRcvQueue msgQ : msgQSet) {

                while (!msgQ.isEmpty()) {

                    // A null poll is skipped and the queue tested again, so only isEmpty ends this
                    // loop.
                    BleRcvMessage message = msgQ.pollPeriod(2000);
                    if (message == null) {
                        continue;
                    }

                    if (message.getType() == BleRcvMessage.Type.WhoAmI.getInt()) {

                        Competitor another = parser.parseBodyWhoAmI((String) message.getMessage());
                        getMdw().getCompetitorMgr().updateAwakenCompetitor(another);

                    } else if (message.getType() == BleRcvMessage.Type.Competitor.getInt()) {

                        Competitor another = parser.parseBodyCompetitor((String) message.getMessage());
                        getMdw().getCompetitorMgr().updateAwakenCompetitor(another);
                    }
                }// end of msgQ
            }

            bResult = true;
            return bResult;
        }

        /**
         * General competition job. It first sends one-off notices (a finisher known beforehand,
         * this device over GATT, an Awaken advertisement). It then loops until the deadline or an
         * interrupt, advertising this device's result and score once each, this device
         * periodically, the winner while this device has lost, and at most one candidate. Every
         * advertisement lasts the remaining time capped at 700 ms. Always returns true unless
         * BleMgr is missing.
         */
        private boolean _threadJobsForCompete() {
            MdwLog.i(THREAD_TAG, "_threadJobsForCompete");
            boolean bResult = false;

            // Intervals in milliseconds between repeated advertisements. Once more than
            // MY_NOTIFY_INTERVAL_MAX have succeeded, an interval grows by 50 ms per success.
            final int MY_NOTIFY_INTERVAL_MAX = 5;
            final int TIME_OUT_AD_MINE = 70;
            final int TIME_OUT_AD_AWAKEN = 40;
            final int TIME_OUT_AD_CANDIDATE = 70;
            final int TIME_OUT_AD_FINISHER = 70;

            final int ADVERTISE_TIME_OUT_MAX = 700;

            int nAdvertiserSetAwaken = 0;
            int nAdvertiserSetScore = 0;
            int nAdvertiserSetResult = 0;
            int nAdvertiserSetMine = 0;
            int nAdvertiserSetFinisher = 0;
            int nAdvertiserSetCandidate = 0;

            boolean scoreSent = false;
            boolean resultSent   = false;

            // Time check
            long timeStart = System.currentTimeMillis();
            long now = timeStart;
            // Both values are an epoch time plus the epoch deadline, so they lie far past
            // mTsThToCut. Candidate and finisher checks stay off until a successful score
            // advertisement, a detected result or a finisher known beforehand resets them.
            long nextCandidateTS = timeStart + mTsThToCut;
            long nextFinisherTS = timeStart + mTsThToCut;
            long nextMineTS = timeStart;

            // Without BleMgr the job ends before anything is sent, and run logs the false result.
            BleMgr bleMgr = getMdw().getBleMgr();
            if (bleMgr == null) {
                MdwLog.w(THREAD_TAG, "Null BleMgr");
                return bResult;
            }

            // Mine Competitor
            Competitor mine = getMyCompetitor();

            // Getting result from others
            Competitor resultFinisher = getMdw().getCompetitorMgr().getOthersMarkedWonOnAwakens();
            DefResult.Type myResult = (resultFinisher != null)?
                    DefResult.Type.Unknown:
                    DefResult.Type.LostWinnerAlreadyDetermined;


            Competitor candidateItem = null;

            /** competing logic goes here **/
            try {

                boolean bPeerConnected = false;

                // Some received messages through GATT should be registered in the map
                bResult = _updateBleRcvQIntoCompetitorMap();

                // Peer presence is sampled once per run; peers that connect later get no GATT
                // messages from this job.
                Map<?, ?> bluetoothRemotePeerHashMap = bleMgr.getConnectedPeers();
                if ( bluetoothRemotePeerHashMap.size() > 0 ) {
                    bPeerConnected = true;
                    MdwDebugLog.w(THREAD_TAG, "There are [" + bluetoothRemotePeerHashMap.size() + "] connected Gatt devices.");
                }

                /** Priority 0: Is Finisher marked before compete? (This is critical result. It should be sent once) **/
                 if( resultFinisher != null) {
                    MdwLog.i(THREAD_TAG, "Finisher detected before compete [" + resultFinisher.getSignature() + "]");

                    if( bPeerConnected )
                        _notifyGattToCompete(resultFinisher);

                    // Will set the time out as remaining time.
                    int remaind = _getRemainedTime();
                    // Example: with 2 000 ms left, _getRemainedTime gives 1 850, capped to 700;
                    // with 500 ms left it gives 350, which is kept.
                    int timeOut = remaind > ADVERTISE_TIME_OUT_MAX ? ADVERTISE_TIME_OUT_MAX : remaind;
                    boolean res = _advertiseToCompete(resultFinisher, timeOut, "Finisher");
                    if (res) {
                        nAdvertiserSetFinisher++;
                    }
                    // Whether or not the advertisement succeeded, the loop's finisher check may
                    // fire 70 ms after the start, and only once this device's result is Lost.
                    nextFinisherTS = timeStart + TIME_OUT_AD_FINISHER;
                }

                now = System.currentTimeMillis();

                /** Priority 2: Am I marking something important?
                         Notify as GATT message and continue **/
                if( bPeerConnected) {
                    // Sends this device to GATT peers, then every other non-alliance competitor
                    // from the compete map except this device.
                    _notifyGattToCompete(mine);
                    _sendMessageCompetitor(mine);
                }

                /** Priority 4: Notifying awaken message **/
                {
                    // Sending awaken message
                    int remaind = _getRemainedTime();
                    int timeOut = remaind > ADVERTISE_TIME_OUT_MAX ? ADVERTISE_TIME_OUT_MAX : remaind;
                    // On success the first periodic Mine advertisement waits 40 ms. On failure
                    // nextMineTS stays at the start time, so the loop advertises Mine on its first
                    // pass.
                    boolean res = _advertiseToCompete(mine, timeOut, "Awaken");
                    if (res) {
                        nAdvertiserSetAwaken++;
                        nextMineTS = now + TIME_OUT_AD_AWAKEN;
                    }
                }

                /**
                 * Loop till timer expired
                */
                while (true) {

                    // Checked on each pass so that an interrupt arriving outside the sleep still
                    // ends the loop; one arriving during Thread.sleep lands in the
                    // InterruptedException catch below.
                    if (Thread.currentThread().isInterrupted()) {
                        MdwLog.w(THREAD_TAG, "Root Thread interupted");
                        break;
                    }

                    now = System.currentTimeMillis();

                    // The strict comparison lets a pass taken exactly at mTsThToCut still run.
                    if( now > mTsThToCut ) {
                        MdwLog.w(THREAD_TAG, "Root Thread Time Expired [" + DateUtils.getTimeStr(mTsThToCut)  + "], [" + mTsThToCut + "]");
                        break;
                    }

                    if( mine != null ) {

                        // Update self result
                        _updateBleRcvQIntoCompetitorMap();
                        myResult = mine.getResult();

                    } else {
                        MdwLog.w(THREAD_TAG, "Something wrong. Mine is null");
                        break;
                    }


                    /** Priority 1: Is there any competing result already? **/
                    if( myResult != DefResult.Type.Unknown && !resultSent) {

                        MdwDebugLog.d(THREAD_TAG, "My Result Detected [" + mine.getResult() + "]");

                        if (bPeerConnected) {
                            _notifyGattToCompete(mine);
                            _sendMessageCompetitor(mine);
                        }

                        int remaind = _getRemainedTime();
                        int timeOut = remaind > ADVERTISE_TIME_OUT_MAX ? ADVERTISE_TIME_OUT_MAX : remaind;
                        boolean res = _advertiseToCompete(mine, timeOut, "Result");
                        if (res) {
                            nAdvertiserSetResult++;
                            // Back-off example: with 7 Mine advertisements done, the next waits 7
                            // × 50 + 70 = 420 ms; with 5 or fewer it waits 70 ms.
                            nextMineTS = now + ((nAdvertiserSetMine > MY_NOTIFY_INTERVAL_MAX)? (nAdvertiserSetMine * 50  + TIME_OUT_AD_MINE):TIME_OUT_AD_MINE);
                        }

                        // nextFinisherTS = now lets the finisher check run on the next pass if the
                        // result is a loss. resultSent is set even when the advertisement failed,
                        // so the result is announced once.
                        nextFinisherTS = now;
                        resultSent = true;
                    }

                    // The score is also announced only once. Only a successful Score advertisement
                    // opens candidate checks, by moving nextCandidateTS to now.
                    if( mine.hasScore() && !scoreSent) {

                        MdwDebugLog.d(THREAD_TAG, "My Score Detected [" +mine.getScore() + "]");

                        if (bPeerConnected) {
                            _notifyGattToCompete(mine);
                            _sendMessageCompetitor(mine);
                        }

                        int remaind = _getRemainedTime();
                        int timeOut = remaind > ADVERTISE_TIME_OUT_MAX ? ADVERTISE_TIME_OUT_MAX : remaind;
                        boolean res = _advertiseToCompete(mine, timeOut, "Score");
                        if (res) {
                            nAdvertiserSetScore++;
                            nextCandidateTS = now ;
                        }
                        nextMineTS = now + ((nAdvertiserSetMine > MY_NOTIFY_INTERVAL_MAX)? (nAdvertiserSetMine * 50  + TIME_OUT_AD_MINE):TIME_OUT_AD_MINE);
                        scoreSent = true;
                    }

                    /** Priority 4: Notifying mine ASAP **/
                    if( now > nextMineTS ) {

                        int remaind = _getRemainedTime();
                        int timeOut = remaind > ADVERTISE_TIME_OUT_MAX ? ADVERTISE_TIME_OUT_MAX : remaind;
                        // The name joins the count and the digit 1, so it is Mine:21 when two
                        // earlier Mine advertisements succeeded.
                        boolean res = _advertiseToCompete(mine, timeOut, "Mine:" + nAdvertiserSetMine + "1");
                        if (res) {
                            nAdvertiserSetMine++;
                        }

                        nextMineTS = now + ((nAdvertiserSetMine > MY_NOTIFY_INTERVAL_MAX)? (nAdvertiserSetMine * 50  + TIME_OUT_AD_MINE):TIME_OUT_AD_MINE);
                    }

                    /** Priority 5: Checking others result **/
                    if( now > nextFinisherTS && myResult.getSimplified() == DefResult.Type.Lost ){

                        // Runs only while this device's simplified result is Lost and
                        // re-advertises the device marked as won. Its interval grows once more
                        // than 5 finisher advertisements have succeeded, and the one sent before
                        // the loop counts too.
                        Competitor finisherItem = _findFinisherToBuildMessage();
                        if (finisherItem != null) {
                            MdwDebugLog.d(THREAD_TAG, "Finisher Detected [" + finisherItem.getSignature() + "]");

                            // Advertisement Competitor Message
                            int remaind = _getRemainedTime();
                            int timeOut = remaind > ADVERTISE_TIME_OUT_MAX ? ADVERTISE_TIME_OUT_MAX : remaind;
                            boolean res = _advertiseToCompete(finisherItem, timeOut, "Finisher");
                            if (res) {
                                nAdvertiserSetFinisher++;
                            }

                            // Sending gatt finisher message
                             if (bPeerConnected) {
                                 _notifyGattToCompete(finisherItem);
                             }
                        }

                        nextFinisherTS = now + ((nAdvertiserSetFinisher > MY_NOTIFY_INTERVAL_MAX)? (nAdvertiserSetFinisher * 50  + TIME_OUT_AD_FINISHER):TIME_OUT_AD_FINISHER);
                    }

                    /** Priority 6: Checking self's is exists but once only **/
                    if( now  > nextCandidateTS ) {

                        // Once candidateItem is non-null it replaces the fresh search on every
                        // pass. That item is marked handled after one advertisement, so at most
                        // one candidate is advertised per run, and none at all if the first pick
                        // is this device.
                        Competitor temp = _findCandidateToBuildMessage();
                        if( candidateItem != null) {
                            temp = candidateItem;
                        }

                        if (temp != null && !temp.getHandled() && !mine.checkSameDevice(temp) ) {

                            MdwDebugLog.d(THREAD_TAG, "Candidate Detected [" + temp.getSignature() + "]");

                            // Advertisement Competitor Message
                            int remaind = _getRemainedTime();
                            int timeOut = remaind > ADVERTISE_TIME_OUT_MAX ? ADVERTISE_TIME_OUT_MAX : remaind;
                            boolean res = _advertiseToCompete(temp, timeOut, "Candidate");
                            if (res) {
                                nAdvertiserSetCandidate++;
                            }

                            // Sending gatt candidate message
                             if (bPeerConnected) {
                                 _notifyGattToCompete(temp);
                             }
                            temp.setHandled(true);
                        }
                        candidateItem = temp;
                        nextCandidateTS = now + ((nAdvertiserSetCandidate > 3)? (nAdvertiserSetCandidate * 50  + TIME_OUT_AD_CANDIDATE):TIME_OUT_AD_CANDIDATE);
                    }

                    // The 1 ms sleep keeps the loop from spinning, and an interrupt from
                    // _stopCompeteThread delivered here ends the loop through
                    // InterruptedException.
                    Thread.sleep(1);

                } // End of loop

                bResult = true;

            } catch( InterruptedException e) {
                // Either exception ends the job early. The advertisers are released and the method
                // still returns true.
                MdwDebugLog.i(THREAD_TAG, "Root Thread Catch interrupt at [" + now + "] : " + e.getMessage());
                _stopAdvertise();
            }catch (Exception e) {
                MdwDebugLog.e(THREAD_TAG, "Root Thread Error caught at [" + now + "] : " + e.getMessage());
                _stopAdvertise();
            }

            MdwDebugLog.e(THREAD_TAG, "Advertiser Count [" + nAdvertiserSetAwaken + " / " + nAdvertiserSetScore + " / " + nAdvertiserSetResult + " / " + nAdvertiserSetMine + " / " + nAdvertiserSetFinisher + " / " + nAdvertiserSetCandidate + "]");

            // After a catch this second release returns at once, because the local record is
            // already empty.
            _stopAdvertise();
            return true;
        }

        /**
         * OnBoarding job. It forces this device's result to WonForced, then until the deadline
         * advertises the enroll payload every 200 ms. If peers were connected at the start, it
         * also sends this device's GATT competitor message every 200 ms. A failed GATT send is
         * only logged and counted out.
         */
        private boolean _threadJobsForNotifyEnroll() {
            MdwLog.i(THREAD_TAG, "_threadJobsForNotifyEnroll");
            boolean bResult = false;

            final int TIME_OUT_NOTIFY_ENROLL_AD = 200;
            final int TIME_OUT_NOTIFY_ENROLL_GATT = 200;
            final int TIME_OUT_NOTIFY_ENROLL_BEGIN = 0;
            final int ADVERTISE_TIME_REMAINED = 200;
            final int ADVERTISE_TIME_OUT_MAX = 700;

            int nAdvertiserSetEnroll = 0;
            int nGattSetEnroll = 0;

            // Time check
            long now = System.currentTimeMillis();
            long timeStart = now;

            long nextEnrollAdvertiseTS = timeStart + TIME_OUT_NOTIFY_ENROLL_BEGIN;
            long nextEnrollGattTS = timeStart + TIME_OUT_NOTIFY_ENROLL_BEGIN;

            // Mine Competitor
            Competitor mine = getMyCompetitor();

            // Set before the loop so that every competitor message built from mine in this run is
            // composed after it; the enroll advertisement itself has no result field.
            mine.setResult(DefResult.Type.WonForced);

            BleMgr bleMgr = getMdw().getBleMgr();
            if (bleMgr == null) {
                MdwLog.w(THREAD_TAG, "Null BleMgr");
                return bResult;
            }

            /** competing logic goes here **/
            try {

                Map<?, ?> bluetoothRemotePeerHashMap = bleMgr.getConnectedPeers();
                int connectedPeerSize = bluetoothRemotePeerHashMap.size();

                boolean bPeerConnected = false;
                // The GATT schedule and all GATT sends in this run depend on this single peer
                // check.
                if( connectedPeerSize > 0) {
                    bPeerConnected = true;

                    // Adjusting time out
                    nextEnrollGattTS = timeStart;
                }

                while (true) {

                    if (Thread.currentThread().isInterrupted()) {
                        MdwLog.w(THREAD_TAG, "Root Thread interupted by System");
                        break;
                    }

                    now = System.currentTimeMillis();

                    if( now > mTsThToCut ) {
                        MdwLog.w(THREAD_TAG, "Root Thread breaking, Time Expired [" + DateUtils.getTimeStr(mTsThToCut)  + "], [" + mTsThToCut + "]");
                        break;
                    }

                    // In the last 200 ms the loop only idles, so any advertisement started earlier
                    // got a time-out of at least 200 − 150 = 50 ms.
                    if( now > (mTsThToCut - ADVERTISE_TIME_REMAINED) ) {
                        Thread.sleep(1);
                        continue;
                    }

                    if( now > nextEnrollAdvertiseTS ){

                        // Building advertise message
                        String strAdvertiseMsg = _buildAdvertiserEnrollMessage(mine);

                        // Sending competitor message via advertise
                        if (strAdvertiseMsg.length() > 0) {
                            // Sending enroll message
                            BleAdvertiser aAdvertiser =  _requestAdvertiser("Enroll@" + now);
                            if (aAdvertiser != null) {
                                // The time-out is the remaining time minus 150 ms, capped at 700,
                                // so advertisements started early in the run last 700 ms while new
                                // ones start every 200 ms.
                                int remaind = _getRemainedTime();
                                int timeOut = remaind > ADVERTISE_TIME_OUT_MAX ? ADVERTISE_TIME_OUT_MAX : remaind;

                                if( !aAdvertiser.start(timeOut, strAdvertiseMsg) ) {
                                    aAdvertiser.stop();
                                    MdwLog.e(THREAD_TAG, "Failed to start");
                                }
                                else
                                    nAdvertiserSetEnroll++;
                            }
                        }

                        // Rescheduled even when building or starting failed. While mine's awaken
                        // time is 0 or over 60 s old, every attempt builds nothing.
                        nextEnrollAdvertiseTS = now + TIME_OUT_NOTIFY_ENROLL_AD;
                    }

                    // Peers that connected after the start are not served, because bPeerConnected
                    // is fixed before the loop.
                    if( bPeerConnected ){
                        if( now > nextEnrollGattTS ) {

                            // Building gatt message
                            String strGattMsg = _buildGattMessageCompetitor(mine);

                            // Sending competitor message via gatt
                            if( strGattMsg.length() > 0){
                                bResult = bleMgr.sendGattCharacteristicMsg(strGattMsg);
                                if( !bResult )
                                    MdwDebugLog.e(THREAD_TAG, "Failed to broadcast gatt message : " + strGattMsg);
                                else
                                    nGattSetEnroll++;
                            }

                            nextEnrollGattTS = now + TIME_OUT_NOTIFY_ENROLL_GATT;
                        }
                    }

                    Thread.sleep(1);

                } // End of while(true);

            } catch( InterruptedException e) {
                MdwDebugLog.i(THREAD_TAG, "Root Thread Catch interrupt at [" + now + "] : " + e.getMessage());
                _stopAdvertise();
            }catch (Exception e) {
                MdwDebugLog.e(THREAD_TAG, "Root Thread Error caught at [" + now + "] : " + e.getMessage());
                _stopAdvertise();
            }

            MdwDebugLog.i(THREAD_TAG, "Advertiser Count for enrolling [" + nAdvertiserSetEnroll + "]");
            MdwDebugLog.i(THREAD_TAG, "Gatt Notify Count for enrolling [" + nGattSetEnroll + "]");

            _stopAdvertise();
            return true;
        }

        /**
         * AllianceAwaken job, shaped like the enroll job. It advertises the alliance awaken
         * payload every 70 ms with a back-off, sends GATT every 200 ms when peers were connected
         * at the start, and idles in the last 150 ms. The GATT send result only affects logging.
         */
        private boolean _threadJobsForNotifyAlliance() {
            MdwLog.i(THREAD_TAG, "_threadJobsForNotifyAlliance");
            boolean bResult = false;

            final int TIME_OUT_NOTIFY_ALLIANCE_AD = 70;
            final int TIME_OUT_NOTIFY_ALLIANCE_GATT = 200;
            final int TIME_OUT_NOTIFY_ALLIANCE_BEGIN = 0;
            final int ADVERTISE_TIME_REMAINED = 150;
            final int ADVERTISE_TIME_OUT_MAX = 700;

            int nAdvertiserSetAlliance = 0;
            int nGattSetAlliance = 0;

            // Time check
            long now = System.currentTimeMillis();
            long timeStart = now;

            long nextAllianceAdvertiseTS = timeStart + TIME_OUT_NOTIFY_ALLIANCE_BEGIN;
            long nextAllianceGattTS = timeStart + TIME_OUT_NOTIFY_ALLIANCE_BEGIN;

            // Mine Competitor
            Competitor mine = getMyCompetitor();
            BleMgr bleMgr = getMdw().getBleMgr();
            if (bleMgr == null) {
                MdwLog.w(THREAD_TAG, "Null BleMgr");
                return bResult;
            }

            /** competing logic goes here **/
            try {

                // Peer presence is read once, so GATT messages in this run go out only if a peer
                // was connected when the job began.
                Map<?, ?> bluetoothRemotePeerHashMap = bleMgr.getConnectedPeers();
                int connectedPeerSize = bluetoothRemotePeerHashMap.size();

                boolean bPeerConnected = false;
                if( connectedPeerSize > 0) {
                    bPeerConnected = true;

                    // Adjusting time out
                    nextAllianceGattTS = timeStart;
                }

                while (true) {

                    if (Thread.currentThread().isInterrupted()) {
                       MdwLog.w(THREAD_TAG, "Root Thread interupted by System");
                        break;
                    }

                    now = System.currentTimeMillis();

                    if( now > mTsThToCut ) {
                        MdwLog.w(THREAD_TAG, "Root Thread breaking, Time Expired [" + DateUtils.getTimeStr(mTsThToCut)  + "], [" + mTsThToCut + "]");
                        break;
                    }

                    // In the last 150 ms _getRemainedTime already returns 0, so an advertisement
                    // would get no time; the loop idles instead.
                    if( now > (mTsThToCut - ADVERTISE_TIME_REMAINED) ) {
                        Thread.sleep(1);
                        continue;
                    }

                    if( now > nextAllianceAdvertiseTS ){

                        // Building advertise message
                        String strAdvertiseMsg = _buildAdvertiserAllianceAwakenMessage(mine);

                        // Sending competitor message via advertise
                        if (strAdvertiseMsg.length() > 0) {
                            // Sending alliance message
                            BleAdvertiser aAdvertiser =  _requestAdvertiser("Alliance@" + Long.toString(now));
                            if (aAdvertiser != null) {
                                int remaind = _getRemainedTime();
                                int timeOut = remaind > ADVERTISE_TIME_OUT_MAX ? ADVERTISE_TIME_OUT_MAX : remaind;

                                if( !aAdvertiser.start(timeOut, strAdvertiseMsg) ) {
                                    aAdvertiser.stop();
                                }
                                else
                                    nAdvertiserSetAlliance++;
                            }
                        }

                        // Back off once many advertisers have been set
                        nextAllianceAdvertiseTS = now + TIME_OUT_NOTIFY_ALLIANCE_AD;
                        // Example: after the 8th success the next attempt waits 70 + 30 × 8 = 310
                        // ms, and after the 10th, 370 ms; below 8 it stays 70 ms.
                        if( nAdvertiserSetAlliance >= 8)
                            nextAllianceAdvertiseTS += 30 * nAdvertiserSetAlliance;
                    }

                    if( bPeerConnected ){
                        if( now > nextAllianceGattTS ) {

                            // Building gatt message
                            String strGattMsg = _buildGattMessageCompetitor(mine);

                            // Sending competitor message via gatt
                            if( strGattMsg.length() > 0){
                                // A failed send is logged and retried on the next 200 ms slot
                                // along with the regular schedule.
                                bResult = bleMgr.sendGattCharacteristicMsg(strGattMsg);
                                if( !bResult )
                                    MdwDebugLog.e(THREAD_TAG, "Failed to broadcast gatt message : " + strGattMsg);
                            }

                            nextAllianceGattTS = now + TIME_OUT_NOTIFY_ALLIANCE_GATT;
                        }
                    }

                    Thread.sleep(1);

                } // End of while(true);

            } catch( InterruptedException e) {
                MdwDebugLog.i(THREAD_TAG, "Root Thread Catch interrupt at [" + now + "] : " + e.getMessage());
                _stopAdvertise();
            }catch (Exception e) {
                MdwDebugLog.e(THREAD_TAG, "Root Thread Error caught at [" + now + "] : " + e.getMessage());
                _stopAdvertise();
            }

            MdwDebugLog.i(THREAD_TAG, "Advertiser Count for notifying alliance [" + nAdvertiserSetAlliance + "]");
            MdwDebugLog.i(THREAD_TAG, "Gatt Notify Count for notifying alliance [" + nGattSetAlliance + "]");

            _stopAdvertise();


            return true;
        }
    }

    /** BLE manager callback **/
    protected BleMgrListener getBleMgrListener() {

        // Returns one instance per registration cycle, so the object passed to unregisterListener
        // is the one registered in _init. After cleanup nulls the field, the next call makes a new
        // instance.
        if( mBleMgrListener == null)
            mBleMgrListener = new BleMgrListener();

        return mBleMgrListener;
    }

    /**
     * Feeds the base class's map from BleMgr callbacks: each parsed advertisement or GATT
     * competitor message becomes a Competitor passed to addItemToMap.
     */
    private class BleMgrListener implements BleMgr.Listener {

        /**
         * Drops callbacks with no device, no address, empty data, no device uid in the payload, or
         * this device's own short id. Otherwise it builds a Competitor marked as found over
         * BtLeAdvertise, carrying the BLE address, the display name and the parsed fields.
         */
        @Override
        public void onAdvertiseDetected(BluetoothDevice device, String advertiseData) {
            if( device == null ) {
                return;
            }

            if( device.getAddress() == null ) {
                return;
            }

            if (advertiseData.length() == 0) {
                return;
            }

            // Uid, mother uid, type, speech power, score, awaken time and result are all read from
            // this one parser over the advertisement text.
            AdvertiseParser parser = new AdvertiseParser(advertiseData);
            String target = parser.getDeviceUid();
            String motherDeviceId = parser.getMotherDeviceUid();

            // Use the device name when available
            String deviceName = "";
            String name = device.getName();

            if( name != null &&  name.length() > 0)
                deviceName = name;

            if( target.length() == 0 ) {
                return;
            }

            // Compared against the raw short id first; the later checkSameDevice call repeats the
            // test with the full competitor once its fields are set.
            if (getMyCompetitor().getDeviceShortenId().equals(target)) {
                MdwDebugLog.d(TAG, "It's for about me");
                return;
            }

            // Convert to competitor
            Competitor found = new Competitor();
            found.setDisplayName(deviceName);
            found.setDeviceShortenId(target);
            found.setDeviceType(parser.getDeviceType());
            found.setProtocols(DefConnect.Protocol.BtLeAdvertise.getInt());
            found.setBtAddress(device.getAddress());
            found.setSpeechPower(parser.getSpeechPower());
            found.setScore(parser.getScore());

            // A zero awaken time or an Unknown result is not copied, so the Competitor keeps
            // whatever its constructor set.
            if( parser.getAwaken() != 0 )
                found.setTsDspAwaken(parser.getAwaken());

            if( parser.getResult() != DefResult.Type.Unknown )
                found.setResult(parser.getResult());

            if( found.checkSameDevice(getMyCompetitor())  ) {
                MdwDebugLog.d(TAG, "It's for about mine");
                return;
            }

            // The mother id is applied after the self-check, so it plays no part in that
            // comparison.
            if( motherDeviceId.length() > 0 )
                found.setMotherDeviceShortenId(motherDeviceId);


            // Adding a new Item to a map.
            boolean res = addItemToMap(found);

            // For easy debugging
            MdwDebugLog.d(TAG, "addItemToMap at ble BleMgrListener::onAdvertiseDetected : " + res);
            MdwDebugLog.d(TAG, "=========== [New Item added] ===============");
            MdwDebugLog.d(TAG, "*targetDeviceName : " + deviceName);
            MdwDebugLog.d(TAG, "*targetDeviceId : " + target);

            if( motherDeviceId.length() > 0 )
                MdwDebugLog.d(TAG, "*targetMotherDeviceId : "+ found.getMotherDeviceShortenId());

            MdwDebugLog.d(TAG, "*deviceType : " + parser.getDeviceType());
            MdwDebugLog.d(TAG, "*result : " + parser.getResult());
            MdwDebugLog.d(TAG, "*tsDspAwaken : " + parser.getAwaken());
            MdwDebugLog.d(TAG, "*Score [" + parser.getScore() + "], speechPower [" + parser.getSpeechPower() + "]");
            MdwDebugLog.d(TAG, "=============================================");

        }

        /**
         * Parses the GATT body as a competitor message and adds it without the empty-id and self
         * checks applied to advertisements.
         */
        @Override
        public void onGattMsgDetected(String sourceItem) {

            JsonParser jsonParser = new JsonParser();
            Competitor aCompetitor = jsonParser.parseBodyCompetitor(sourceItem);

            boolean res = addItemToMap(aCompetitor);
            MdwDebugLog.d(TAG, "addItemToMap at ble GATT BleMgrListener::onGattDetected : " + res);
        }
    }

}
