/*
 * Wraps a lazily created Mdw engine with a per-handle session manager and one static ContextModule
 * shared by every handle in the process. Most entry points are gated on the subclass's
 * getUserSupport and on getAvailable. Construction creates the session manager, creates or rebinds
 * the shared module, and builds the engine. init(Listener) then refreshes the context, starts a
 * session, sends any wearable or alliance awaken notice, and initializes and prepares the engine.
 * The start methods drive the competition, where an attached alliance can force the outcome; the
 * notify methods reconfigure the engine, and stop, deInit, release and destroy tear it down.
 */
package com.samsung.android.mdw;

import android.content.Context;

import com.samsung.android.mdw.config.AndroidConfig;
import com.samsung.android.mdw.def.DefBargeIn;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.android.mdw.misc.Alliance;
import com.samsung.android.mdw.misc.ThanosCompetitor;
import com.samsung.android.mdw.network.AllianceMgr;
import com.samsung.android.mdw.network.ContextModule;
import com.samsung.android.mdw.result.MdwResult;
import com.samsung.android.mdw.session.SessionManager;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

public abstract class MdwHandle {
    /**
     * Refer to {@link com.samsung.android.mdw.result.MdwResult}
     */
    public interface Listener {
        /**
         * Called with a result from the engine.
         * @param result the information from the engine in three case:Error, Detect, Verify
         */
        void onMdwResult(MdwResult result);

        /**
         *
         * @param whosName who's name
         * @param resultType win or lost
         * @param resultReason win or lost reason
         * @param askerName asker's name
         */
        void onCompeteResult(final String whosName, DefResult.Type resultType, String resultReason, final String askerName);
    }
    private static final String TAG = MdwHandle.class.getSimpleName();

    private AndroidConfig mConfig;
    private Mdw mInstance;
    /**
     * Static, so it outlives any single handle: later constructors only rebind it to their own
     * session manager, and release and destroy never clear it.
     */
    private static ContextModule msContextModule;
    private SessionManager mSessionManager;
    /**
     * Set only by the two-argument constructor and otherwise null; start, init and getAvailable
     * branch on whether it is WearableAwaken or AllianceAwaken.
     */
    private DefThanos.Mode mLaunchMode;

    public Mdw getMdw() {
        return mInstance;
    }
    public ContextModule getContextModule() {
        return msContextModule;
    }

    /**
     * Starts competing with the score of the launch mode.
     * When awaken from a wearable, the result is forced by the attached alliance.
     *
     * @return the forced result, or Unknown otherwise
     */
    public DefResult.Type start(DefBargeIn bargeIn) {
        // Stays Unknown unless the wearable branch forces a result; the value produced by the
        // inner start call below is not what this method returns.
        DefResult.Type retval = DefResult.Type.Unknown;
        float myThanosScore;
        // A debug-disabled engine short-circuits to WonErrored before any score is computed or any
        // competitor field is touched.
        if (getMdw().isDebugMdwDisabled()) {
            return DefResult.Type.WonErrored;
        }
        // The launch mode's score is used twice below, as both this device's score and the
        // previous target.
        myThanosScore = (float) DefThanos.Mode.getScore(getLaunchMode());
        if (getLaunchMode() == DefThanos.Mode.WearableAwaken) {
            MdwLog.i(TAG, "Awaken from wear watch.");
            // The forced outcome depends on the attached alliance. With none attached, the watch
            // wins by priority and sends a watch awaken. With one attached, it loses to the mother
            // device and sends an alliance awaken.
            Alliance attachedAlliance = getMdw().getAllianceMgr().getAttachedAlliance(DefDevice.Type.Alliance);
            getMdw().getBleMgr().setWearAwaken(true);
            if (attachedAlliance == null) {
                MdwLog.i(TAG, "Watch was won.");
                retval = DefResult.Type.WonForced;
                getMdw().getMyCompetitor().setResult(retval);
                getMdw().getMyCompetitor().setResultReason("WinnerReversedByPriority");
                getMdw().getMyCompetitor().setResultDesc("I'm not highest scorer but won by priority.");
                getMdw().getMyCompetitor().setScore(myThanosScore);
                getMdw().getMyCompetitor().setDeviceType(DefDevice.Type.Wearable);
                getMdw().getMyCompetitor().setTsDspAwaken(System.currentTimeMillis());
                getMdw().getWearMgr().sendWatchAwaken(getMdw().getMyCompetitor());
            } else {
                MdwLog.i(TAG, "Watch was lost cause alliance of mother device.");
                retval = DefResult.Type.LostForced;
                getMdw().getMyCompetitor().setResult(retval);
                getMdw().getMyCompetitor().setResultReason("WinnerReversedByPriority");
                getMdw().getMyCompetitor().setResultDesc("Originally, had highest score but revered from priority.");
                getMdw().getMyCompetitor().setScore(myThanosScore);
                getMdw().getMyCompetitor().setDeviceType(DefDevice.Type.Wearable);
                getMdw().getMyCompetitor().setTsDspAwaken(System.currentTimeMillis());
                getMdw().getWearMgr().sendAllianceAwaken(getMdw().getMyCompetitor());
            }
        }
        // Runs even after a forced result so the engine still competes, but its returned type is
        // discarded in favour of retval.
        start(myThanosScore, myThanosScore, bargeIn);
        return retval;
    }

    /**
     * Starts competing with the given scores.
     * Loses by force when an attached alliance belongs to another mother device.
     */
    public DefResult.Type start(float mine, float previousTarget, DefBargeIn bargeIn) {
        // When an alliance is attached, the engine may run first and the device-id comparison
        // below can still replace its result with LostForced.
        Alliance attachedAlliance = getMdw().getAllianceMgr().getAttachedAlliance(DefDevice.Type.Alliance);
        DefResult.Type result = DefResult.Type.Unknown;
        if (null != attachedAlliance) {
            if (getUserSupport() && getAvailable()) {
                if (mInstance != null) {
                    result = mInstance.start(mine, previousTarget, bargeIn);
                }
            }
            // Compares my device id with the alliance's mother device id. When they differ this
            // device loses by force even though the engine may already have been started above.
            if (!getMdw().getMyCompetitor().getDeviceId().equals(attachedAlliance.getMotherDeviceId())) {
                MdwLog.i(TAG, "Lost cause watch alliance.");
                return DefResult.Type.LostForced;
            }
            // Either the engine's result or Unknown, when the support or availability gate failed
            // or no instance exists.
            return result;
        }
        // With no alliance attached, the engine's result passes straight through, and Unknown is
        // returned when any gate fails.
        if (getUserSupport() && getAvailable()) {
            if (mInstance != null) {
                return mInstance.start(mine, previousTarget, bargeIn);
            }
        }
        return DefResult.Type.Unknown;
    }

    /**
     * Each failed precondition logs and returns false. Otherwise the returned value comes only
     * from the engine, because a failed detachAll is logged and then overwritten.
     */
    public boolean wakeUpWordRecognized(float myScore) {
        if (!getUserSupport()) {
            MdwLog.e(TAG, "Not user support");
            return false;
        }
        if (!getAvailable()) {
            MdwLog.e(TAG, "Not Available");
            return false;
        }
        if (mInstance == null) {
            MdwLog.e(TAG, "Null Instance");
            return false;
        }
        boolean result = false;
        // Reads the alliance manager from the shared context module rather than from getMdw(); a
        // null manager or zero attached alliances skips detaching.
        AllianceMgr allianceMgr = msContextModule.getAllianceMgr();
        if (null != allianceMgr && allianceMgr.getAttachedAllianceCount() > 0) {
            MdwLog.i(TAG, "This is called from Mobile's wakeup. Considering that all alliances are dettached");
            result = allianceMgr.detachAll();
            if (!result) {
                MdwLog.e(TAG, "Failed to detach all alliances");
            }
        }
        result = mInstance.wakeUpWordRecognized(myScore);
        return result;
    }

    /**
     * The context and session are refreshed and the instance is ensured before the gates are
     * checked. When either gate fails, nothing is initialized and false is returned.
     */
    public boolean init(Listener listener) {
        boolean result = false;
        msContextModule.updateContext(getContext());
        msContextModule.sessionStarted();
        createMdwInstance();
        if (getUserSupport() && getAvailable()) {
            // In WearableAwaken mode, the watch notice is sent only when no alliance is attached;
            // with one attached, neither branch runs. AllianceAwaken mode always sends the
            // alliance notice.
            if (getMdw().getAllianceMgr().getAttachedAlliance(DefDevice.Type.Alliance) == null
                    && DefThanos.Mode.WearableAwaken == getLaunchMode()) {
                getMdw().getMyCompetitor().setTsDspAwaken(System.currentTimeMillis());
                getMdw().getMyCompetitor().setDeviceType(DefDevice.Type.Wearable);
                getMdw().getWearMgr().sendWatchAwaken(getMdw().getMyCompetitor());
            } else if (DefThanos.Mode.AllianceAwaken == getLaunchMode()) {
                getMdw().getMyCompetitor().setTsDspAwaken(System.currentTimeMillis());
                getMdw().getMyCompetitor().setDeviceType(DefDevice.Type.AllianceHearable);
                getMdw().getWearMgr().sendAllianceAwaken(getMdw().getMyCompetitor());
            }
            // Only the engine's init result is returned; the outcome of prepare is not checked.
            result = mInstance.init(mConfig, listener);
            mInstance.prepare(System.currentTimeMillis());
        }

        return result;
    }

    /**
     * Rejects a null alliance, recreates the instance if release cleared it, refreshes the
     * session, then records the alliance. Engine work happens only for an awake alliance.
     */
    public boolean notify(Alliance objectAlliance) {
        MdwLog.d(TAG, "notify: " + objectAlliance);
        if (null == objectAlliance) {
            MdwLog.e(TAG, "Failed to notify alliance");
            return false;
        }
        if (null == mInstance) {
            createMdwInstance();
        }
        boolean result;
        msContextModule.updateContext(getContext());
        msContextModule.sessionStarted();
        // An empty mother id is filled with this device's id, so the device-id check in
        // start(float, float, DefBargeIn) later treats the alliance as this device's own.
        if (objectAlliance.getMotherDeviceId().length() == 0) {
            objectAlliance.setMotherDeviceId(mInstance.getMyCompetitor().getDeviceId());
        }
        // For a non-awake alliance, this update result is the final return value.
        result = msContextModule.getAllianceMgr().update(objectAlliance);
        if (objectAlliance.getAwaken()) {
            MdwLog.i(TAG, "Alliance awaken.");
            // When allowed, the engine is re-initialized with a fresh config in AllianceAwaken
            // mode using the alliance's device type, and a failure returns early.
            if (mInstance.getInitAllowed()) {
                MdwLog.i(TAG, "Self customizing config");
                AndroidConfig newConfig = new AndroidConfig();
                newConfig.setThanosMode(DefThanos.Mode.AllianceAwaken);
                newConfig.setThanosDeviceType(objectAlliance.getDeviceType());
                result = mInstance.init(newConfig, null);
                if (!result) {
                    MdwLog.e(TAG, "notify alliance:: Failed to init");
                    return result;
                }
            } else {
                MdwLog.d(TAG, "notify alliance:: init is not allowed");
            }
            // If prepare is not allowed, the engine is not notified. During a running competition
            // the alliance is instead wrapped as a competitor, registered as the awaken competitor
            // and crossed over under its own name.
            if (mInstance.getPrepareAllowed()) {
                result = mInstance.notify(objectAlliance);
                if (!result) {
                    MdwLog.e(TAG, "Failed to notify alliance [" + objectAlliance.getSignature() + "]");
                    return result;
                }
            } else {
                MdwLog.d(TAG, "notify alliance:: prepare is not allowed");
                // Outside a competition nothing more happens, and result keeps the value from init
                // or update.
                if (getOnCompeting()) {
                    ThanosCompetitor competitor = new ThanosCompetitor(objectAlliance);
                    getMdw().getCompetitorMgr().updateAwakenCompetitor(competitor);
                    getMdw().getCompetorMgr().notifyCompetitorCrossOver(competitor, competitor.getName());
                }
            }
            MdwLog.d(TAG, "notifyAlliance :: result is " + result);
        }
        return result;
    }

    /**
     * Requires an existing instance even though the destruction itself goes through the shared
     * module's alliance manager.
     */
    public boolean notifyAllianceDestroyed() {
        boolean returnValue;
        if (null == mInstance) {
            MdwLog.e(TAG, "notify alliance destroyed :: Null instance");
            return false;
        }
        msContextModule.updateContext(getContext());
        msContextModule.sessionStarted();

        returnValue = msContextModule.getAllianceMgr().destroy();
        return returnValue;
    }

    /**
     * Runs a full init, prepare and start cycle in the given mode and returns Error at the first
     * failing step. User support is checked before the instance is created, and availability only
     * after the session has started.
     */
    public DefResult.Type notify(DefThanos.Mode mode) {
        DefResult.Type returnValue = DefResult.Type.Error;
        AndroidConfig newConfig;
        if (!getUserSupport()) {
            MdwLog.e(TAG, "notifyEnroll::getUserSupport gives false");
            return returnValue;
        }
        if (null == mInstance) {
            createMdwInstance();
        }
        msContextModule.updateContext(getContext());
        msContextModule.sessionStarted();

        if (!getAvailable()) {
            MdwLog.e(TAG, "notifyEnroll::getAvailable gives false");
            return returnValue;
        }
        newConfig = new AndroidConfig();
        newConfig.setThanosMode(mode);
        if (!mInstance.init(newConfig, null)) {
            MdwLog.e(TAG, "notifyEnroll:: Failed to init");
            return returnValue;
        }
        if (!mInstance.prepare(System.currentTimeMillis())) {
            MdwLog.e(TAG, "notifyEnroll:: Failed to prepare");
            return returnValue;
        }
        // The OnBoarding score is used whatever mode was passed, again as both this device's score
        // and the previous target.
        float thanosScore = (float) DefThanos.Mode.getScore(DefThanos.Mode.OnBoarding);
        returnValue = mInstance.start(thanosScore, thanosScore, DefBargeIn.Clear);

        MdwDebugLog.d(TAG, "notifyEnroll:: result is " + returnValue);
        return returnValue;
    }

    /**
     * After get stopped Event from Engine, call this API.
     */
    public void detachListener() {
        MdwLog.d(TAG, "detachListener");
        if (mInstance != null) {
            mInstance.releaseListener();
        }
    }

    /**
     * Stop listening for voice triggers.
     * Clean up resources that were used to detect voice triggers.
     * @return true on success
     */
    public boolean stop() {
        boolean result = false;
        if (mInstance != null) {
            MdwLog.d(TAG, "stop");
            // The listener is released before the engine stops, so the engine's stop no longer
            // reaches it.
            detachListener();
            result = mInstance.stop();
        }
        return result;
    }

     /**
     * Relese resources for voice trigger engine.
     *
     */
    public boolean deInit() {
        boolean result = false;
        if (mInstance != null) {
            MdwLog.d(TAG, "deInit");
            // Like stop, this detaches the listener before handing teardown to the engine; with no
            // instance it returns false.
            detachListener();
            result = mInstance.deInit();
        }
        return result;

    }

    /**
     * Checks whether the instance exists and is currently available.
     * When launched by a wearable awaken, marks the wear awaken state first.
     *
     * @return boolean true if available or false otherwise
     */
    public boolean getAvailable() {
        // A side effect inside a getter: in WearableAwaken mode every call re-marks the wear
        // awaken state, and start, init and notify all call it.
        if (getLaunchMode() == DefThanos.Mode.WearableAwaken && mInstance != null) {
            getMdw().getBleMgr().setWearAwaken(true);
        }

        if (mInstance == null) {
            MdwLog.e(TAG, "mInstance is NULL");
            return false;
        }
        if (!mInstance.getAvailable()) {
            MdwLog.w(TAG, "Not Available");
            return false;
        }
        return true;
    }

    /**
     * On Competing
     *
     * @return on competing status
     */
    public boolean getOnCompeting() {
        // False when no instance exists; otherwise the engine's competing flag, which
        // notify(Alliance) uses to decide on a crossover.
        boolean returnValue = false;
        if (mInstance != null) {
            returnValue = mInstance.getOnCompeting();
        }
        return returnValue;
    }


    /**
     * Subclass policy that is checked, together with getAvailable, before most engine calls.
     */
    protected abstract boolean getUserSupport();
    /**
     * Supplies the context pushed into the shared module on every init and notify call.
     */
    protected abstract Context getContext();

    /**
     * Leaves the launch mode null, so the wearable and alliance awaken branches never trigger for
     * handles built this way.
     */
    protected MdwHandle(Context context) {
        mConfig = new AndroidConfig();
        mSessionManager = new SessionManager(this);

        // The first handle creates the module with its own context. Later handles only swap in
        // their session manager, and their context is applied on the next init or notify.
        if (null == msContextModule) {
            msContextModule = new ContextModule(mSessionManager, context);
        } else {
            MdwLog.d(TAG, "ContextModule is alive");
            msContextModule.update(mSessionManager);
        }
        MdwLog.d(TAG, "ContextModule at construct : " + msContextModule + ", created from @" + msContextModule.getCreatedProcessId());
        createMdwInstance();
    }

    /**
     * Same sequence as the one-argument constructor, but it records the launch mode first.
     */
    protected MdwHandle(Context context, DefThanos.Mode mode) {
        setLaunchMode(mode);
        mConfig = new AndroidConfig();
        mSessionManager = new SessionManager(this);

        if (null == msContextModule) {
            msContextModule = new ContextModule(mSessionManager, context);
        } else {
            MdwLog.d(TAG, "ContextModule is alive");
            msContextModule.update(mSessionManager);
        }
        MdwLog.d(TAG, "ContextModule at construct : " + msContextModule + ", created from @" + msContextModule.getCreatedProcessId());
        createMdwInstance();
    }

    /**
     * Only replaces the stored config, which takes effect when init(Listener) next passes it to
     * the engine.
     */
    protected boolean updateConfig(AndroidConfig config) {
        mConfig = config;
        MdwLog.d(TAG, "Configuration Updated");
        return true;
    }

    /**
     * After release, init and the notify methods recreate the instance lazily, but mConfig stays
     * null until updateConfig supplies one.
     */
    protected void release() {
        deInit();
        mInstance = null;
        mConfig = null;
    }

    /**
     * The static context module is only logged here; it survives destroy for the next handle.
     */
    protected void destroy() {
        release();
        MdwLog.d(TAG, "ContextModule at destroy : " + msContextModule);
    }

    /**
     * Updates the shared context module with the given context.
     *
     * @param context : context to apply
     */
    private void init(Context context) {
        if (null == context) {
            MdwLog.e(TAG, "Null context requested");
            return;
        }

        if (null == msContextModule) {
            MdwLog.e(TAG, "ContextModule is not ready");
            return;
        }
        msContextModule.updateContext(context);
    }

    /**
     * Does nothing when an instance already exists, so repeated calls from the constructor, init
     * and notify keep the same engine.
     */
    private void createMdwInstance() {
        if (null == mInstance) {
            mInstance = new Mdw(mSessionManager);
        }
    }

    private DefThanos.Mode getLaunchMode() {
        return mLaunchMode;
    }

    private void setLaunchMode(DefThanos.Mode launchMode) {
        mLaunchMode = launchMode;
    }

}
