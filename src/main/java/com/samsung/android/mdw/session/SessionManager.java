/*
 * Takes competitor, thanos, message and query notifications from applications, and runs the first
 * two through an Mdw's init and prepare stages before handing them to its competitor manager. The
 * Mdw comes from the handle when it has one. Otherwise a new one is created bound to this manager
 * and kept in MdwStorage under its id. onCompeteResult later removes and de-initializes the stored
 * Mdw whose id matches the mission id. Each stage either starts directly when allowed or polls in
 * 1 ms steps while another caller's run is in progress, and the prepare stage is serialized on
 * mSyncObj. Message and query notifications are only logged.
 */
package com.samsung.android.mdw.session;

import com.samsung.android.mdw.Mdw;
import com.samsung.android.mdw.MdwHandle;
import com.samsung.android.mdw.MdwMaster;
import com.samsung.android.mdw.config.AndroidConfig;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefState;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.ThanosCompetitor;
import com.samsung.android.mdw.network.base.IContextModule;
import com.samsung.android.mdw.result.MdwResult;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts both as the handler applications call and as the listener that MdwHandle results come back
 * to.
 */
public class SessionManager extends MdwMaster implements IMdwSessionHandler, MdwHandle.Listener {
    private static final String TAG = SessionManager.class.getSimpleName();

    /**
     * Source of the current Mdw and of the context module; getContextModule allows it to be null,
     * but both object notify paths call it directly.
     */
    private final MdwHandle   mHandle;

    /**
     * Holds only the Mdw instances this manager creates itself, never one taken from the handle.
     */
    private final MdwStorage   mMdwStorage;

    /**
     * Guards only the prepare stage of both object notify paths, so two callers cannot both see
     * prepare as allowed and start it; the init stage runs outside it.
     */
    private Object mSyncObj = new Object();

    public SessionManager(MdwHandle handle) {
        this.mMdwStorage = new MdwStorage();
        this.mHandle = handle;
    }

    ///////////////////////////////////////////////////////////////////////////////
    ////////  IMdwSessionHandler APIs  /////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public IContextModule getContextModule() {
        // Yields null when there is no handle instead of failing.
        return (mHandle != null) ? mHandle.getContextModule() : null;
    }

    /**
     * id must be non-null, since its length is read before anything else; a null competitor or
     * empty id is logged and dropped before any Mdw is touched.
     */
    @Override
    public void notify(Competitor notifiedCompetitor, String id) {
        if(notifiedCompetitor == null) {
            MdwLog.e(TAG,  "Empty competitor to Notify");
            return;
        }
        if(id.length() == 0) {
            MdwLog.e(TAG, "UnRecognized Notifier");
            return;
        }
        MdwDebugLog.d(TAG, "notified competitor ["
                + notifiedCompetitor.getSignature() +"] from [" + id + "]");

        SessionManager listener = null;
        Mdw newMdw;
        // listener is set only for an Mdw created here, so only that one receives this manager in init;
        // an Mdw taken from the handle gets null.
        Mdw mdw = mHandle.getMdw();
        // A new Mdw is stored so onCompeteResult can find it later by id; listener is set to this
        // only in this branch.
        if(mdw == null) {
            MdwLog.w(TAG, "mdw is not there so need to create sas mdw");
            newMdw = new Mdw(this);
            mMdwStorage.addMdw(newMdw);
            listener = this;
        } else {
            MdwLog.w(TAG, "mdw state is [" + mdw.getState() + "]");
            newMdw = mdw;
        }

        if(newMdw == null) {
            MdwLog.e(TAG,  "mdw can not handled");
            return;
        }

        // Requests from "SasMgr" go through whatever the Mdw state is, while any other id needs
        // the Mdw already competing; for example id "AppA" with getOnCompeting false is logged and
        // skips init, prepare and delivery.
        if(!id.equals("SasMgr") && !newMdw.getOnCompeting()) {
            MdwLog.e(TAG, "mdw is not on competing");
        } else {
            // 0-1. check init
            if (newMdw.getInitAllowed()) {
                // just initial no waiting
                AndroidConfig config = new AndroidConfig();
                config.setRequester(id);
                newMdw.init(config, listener);
            } else if (newMdw.getOnInitializing()) {
                // waiting other's initial if it's onGoing
                MdwLog.w(TAG, "waiting other's init request. It's onGoing");
                // Polls about once per millisecond for at most DefState.InitMethodAllowedTime
                // rounds, stopping early once init finishes, on an interrupt flag or on any
                // exception; in every case the code then moves on to prepare, whether or not init
                // completed.
                for (int i = 0; i < DefState.InitMethodAllowedTime; i++) {
                    try {
                        if (Thread.currentThread().isInterrupted()) {
                            MdwLog.d(TAG, "interupted by system");
                            break;
                        }
                        // interupt check conditions for wait .. begin
                        if (!newMdw.getOnInitializing()) {
                            MdwLog.d(TAG, "it's initialized");
                            break;
                        }
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        MdwDebugLog.e(TAG, "Thread InterruptedException caught : " + e.getMessage());
                        break;
                    } catch (Exception e) {
                        MdwDebugLog.e(TAG, "Thread Exception caught : " + e.getMessage());
                        break;
                    }
                }
            }

            // The wait loop inside this block keeps the lock while sleeping, so other notify calls
            // on this manager block at this point until prepare ends or the rounds run out.
            synchronized (mSyncObj) {
                if(newMdw.getPrepareAllowed()) {
                    // just prepare no waiting
                    newMdw.prepare(System.currentTimeMillis());
                } else if (newMdw.getOnPreparing()) {
                    // waiting other's prepare request if it's onGoing
                    MdwLog.w(TAG, "waiting other's prepare request. It's onGoing");
                    // Same polling rule as the init wait, bounded by
                    // DefState.PrepareMethodAllowedTime rounds of about 1 ms each.
                    for (int i = 0; i < DefState.PrepareMethodAllowedTime; i++) {
                        try {
                            if (Thread.currentThread().isInterrupted()) {
                                MdwLog.d(TAG, "interupted by system");
                                break;
                            }
                            // interupt check conditions for wait .. begin
                            if (!newMdw.getOnPreparing()) {
                                MdwLog.d(TAG, "it's prepared");
                                break;
                            }
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            MdwDebugLog.e(TAG, "Thread InterruptedException caught : " + e.getMessage());
                            break;
                        } catch (Exception e) {
                            MdwDebugLog.e(TAG, "Thread Exception caught : " + e.getMessage());
                            break;
                        }
                    }
                }
            }

            // 1. if mdw is competing... send competitor
            if(newMdw.getOnCompeting()) {
                // First marks the competitor as awakened through getCompetitorMgr, then sends the
                // cross-over notification through getCompetorMgr under the competitor's own name.
                newMdw.getCompetitorMgr().updateAwakenCompetitor(notifiedCompetitor);
                newMdw.getCompetorMgr().notifyCompetitorCrossOver(notifiedCompetitor, notifiedCompetitor.getName());
            }
        }
    }

    /**
     * Follows the same path as the competitor overload (null and empty checks, Mdw lookup or
     * creation, init, prepare), but has no competing-state gate, so init and prepare are tried for
     * every caller id.
     */
    @Override
    public void notify(ThanosCompetitor notifiedThanos, String id) {
        if(notifiedThanos == null) {
            MdwLog.e(TAG,  "Empty thanos to Notify");
            return;
        }

        if(id.length() == 0) {
            MdwLog.e(TAG, "UnRecognized Notifier");
            return;
        }

        MdwDebugLog.d(TAG, "notified thanos ["
                + notifiedThanos.getSignature() +"] from [" + id + "]");

        SessionManager listener = null;
        Mdw newMdw;
        Mdw mdw = mHandle.getMdw();
        if(mdw == null) {
            MdwLog.w(TAG, "mdw is not there so need to create sas mdw");
            newMdw = new Mdw(this);
            mMdwStorage.addMdw(newMdw);
            listener = this;
        } else {
            MdwLog.w(TAG, "mdw state is [" + mdw.getState() + "]");
            newMdw = mdw;
        }

        if(newMdw == null) {
            MdwLog.e(TAG,  "mdw can not handled");
            return;
        }

        // Unlike the competitor path, there is no "SasMgr" or competing check before init here.
        if(newMdw.getInitAllowed()) {
            // just initial no waiting
            AndroidConfig config = new AndroidConfig();
            config.setRequester(id);
            newMdw.init(config, listener);
        } else if(newMdw.getOnInitializing()) {
            // waiting other's initial if it's onGoing
            MdwLog.w(TAG, "waiting other's init request. It's onGoing");
            for (int i = 0; i < DefState.InitMethodAllowedTime; i++) {
                try {
                    if (Thread.currentThread().isInterrupted()) {
                        MdwLog.d(TAG, "interupted by system");
                        break;
                    }
                    // interupt check conditions for wait .. begin
                    if (!newMdw.getOnInitializing()) {
                        MdwLog.d(TAG, "it's initialized");
                        break;
                    }
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    MdwDebugLog.e(TAG, "Thread InterruptedException caught : " + e.getMessage());
                    break;
                } catch (Exception e) {
                    MdwDebugLog.e(TAG, "Thread Exception caught : " + e.getMessage());
                    break;
                }
            }
        }

        // Shares mSyncObj with the competitor path, so a thanos and a competitor notification
        // cannot start or wait on prepare at the same time.
        synchronized (mSyncObj) {
            if(newMdw.getPrepareAllowed()) {
                // just prepare no waiting
                newMdw.prepare(System.currentTimeMillis());
            } else if (newMdw.getOnPreparing()) {
                // waiting other's prepare request if it's onGoing
                MdwLog.w(TAG, "waiting other's prepare request. It's onGoing");
                for (int i = 0; i < DefState.PrepareMethodAllowedTime; i++) {
                    try {
                        if (Thread.currentThread().isInterrupted()) {
                            MdwLog.d(TAG, "interupted by system");
                            break;
                        }
                        // interupt check conditions for wait .. begin
                        if (!newMdw.getOnPreparing()) {
                            MdwLog.d(TAG, "it's prepared");
                            break;
                        }
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        MdwDebugLog.e(TAG, "Thread InterruptedException caught : " + e.getMessage());
                        break;
                    } catch (Exception e) {
                        MdwDebugLog.e(TAG, "Thread Exception caught : " + e.getMessage());
                        break;
                    }
                }
            }
        }

        // 1. if mdw is competing... send thanos
        if(newMdw.getOnCompeting()) {
            // The thanos is recorded as an awakened competitor before notifyThanos sends it under
            // its name.
            newMdw.getCompetitorMgr().updateAwakenCompetitor(notifiedThanos);
            newMdw.getCompetorMgr().notifyThanos(notifiedThanos, notifiedThanos.getName());
        }
    }

    /**
     * Only validates and logs; message and id must both be non-null because their lengths are
     * read.
     */
    @Override
    public void notify(String message, String id) {
        if(message.length() == 0) {
            MdwLog.e(TAG, "Empty Message for Notify");
            return;
        }
        if(id.length() == 0) {
            MdwLog.e(TAG, "UnRecognized Notify");
            return;
        }
        MdwDebugLog.d(TAG, "notified message [" + message + "] from [" + id + "]");
    }

    /**
     * Logs the key and caller and returns nothing to them.
     */
    @Override
    public void query(String queryKey, String appid) {
        MdwDebugLog.d(TAG, "query [" + queryKey + "] from ["
                + appid + "]");
    }

    ///////////////////////////////////////////////////////////////////////////////
    ////////  MdwHandle.Listener APIs  /////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCompeteResult(String missionId, DefResult.Type result, String why, String desc) {
        MdwLog.w(TAG, "onCompeteResult");
        mMdwStorage.removeMdw(missionId);
    }

    @Override
    public void onMdwResult(MdwResult mdwResult) {
        MdwLog.w(TAG, "onMdwResult");
    }

    /**
     * Map of Mdw id to Mdw with its own lock, separate from the manager's mSyncObj, so storage
     * calls do not wait on a prepare in progress.
     */
    final static class MdwStorage {
        private final Map<String, Mdw> mMdwList;
        private final Object mSyncObj = new Object();

        public MdwStorage() {
            mMdwList = new HashMap<>();
        }

        /**
         * A null Mdw is ignored; a second Mdw with the same id replaces the first without
         * de-initializing it.
         */
        public void addMdw(Mdw mw) {
            synchronized (mSyncObj) {
                if(mw != null)
                    mMdwList.put(mw.getId(), mw);
            }
        }

        /**
         * Returns true only when an entry existed; deInit runs while the lock is held, so
         * concurrent add and remove calls wait until it returns.
         */
        public boolean removeMdw(String id) {
            boolean ret = false;
            synchronized (mSyncObj) {
                Mdw oldMdw = mMdwList.get(id);
                if(oldMdw != null) {
                    ret = true;
                    mMdwList.remove(id);
                    oldMdw.deInit();
                }
            }
            return ret;
        }
    }
}
