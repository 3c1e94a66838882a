/*
 * Abstract base for a state machine that starts in DefState.Unknown and has a fixed id made from a
 * prefix and the creation time. It holds a SessionManager and exposes the context and the network
 * managers of that manager's context module. Each of those getters returns null when the session
 * manager or its module is absent. A listener slot is guarded by the instance's own monitor.
 * Subclasses supply the init and prepare steps together with their allowed, availability,
 * competing and competitor queries.
 */
package com.samsung.android.mdw;

import android.content.Context;

import com.samsung.android.mdw.config.AndroidConfig;
import com.samsung.android.mdw.def.DefState;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.network.AllianceMgr;
import com.samsung.android.mdw.network.BleMgr;
import com.samsung.android.mdw.network.BluetoothMgr;
import com.samsung.android.mdw.network.PeerMgr;
import com.samsung.android.mdw.network.WearMgr;
import com.samsung.android.mdw.network.WifiMgr;
import com.samsung.android.mdw.network.base.IContextModule;
import com.samsung.android.mdw.session.SessionManager;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.state.IStateMachine;

import java.util.Date;

public abstract class IMdw extends IStateMachine<DefState> {
    private static final String PREFIX = "mdw-";
    /**
     * Month, day, hours, minutes, seconds and milliseconds with no year, so two instances created
     * in the same millisecond get the same id.
     */
    private static final String FORMAT = "MMdd-HHmmssSSS";

    private final SessionManager mSessionManager;
    /**
     * Read and written only inside synchronized (this) blocks.
     */
    private MdwHandle.Listener mListener;

    private final String mMdwId;

    protected IMdw(SessionManager sessionManager) {
        // Every machine begins in the Unknown state.
        super(DefState.Unknown);
        this.mSessionManager = sessionManager;

        // Computed once here; getId always returns this value.
        mMdwId = createId();
    }

    protected final Context getCtx() {
        // Callers must handle null, which comes back when either the session manager or its
        // context module is missing.
        if (mSessionManager == null) return null;
        if (mSessionManager.getContextModule() == null) return null;
        return mSessionManager.getContextModule().getContext();
    }

    protected final void setListener(MdwHandle.Listener listener) {
        // Uses the same lock as getListener and releaseListener, so a reader sees the latest
        // assignment or release.
        synchronized (this) {
            this.mListener = listener;
        }
    }

    protected final MdwHandle.Listener getListener() {
        synchronized (this) {
            return mListener;
        }
    }

    /**
     * After this call getListener returns null until setListener is called again.
     */
    public final void releaseListener() {
        synchronized (this) {
            mListener = null;
        }
    }

    public abstract boolean init(AndroidConfig config, MdwHandle.Listener listener);

    public abstract boolean getInitAllowed();

    public abstract boolean prepare(long session_id);

    public abstract boolean getPrepareAllowed();

    public abstract boolean getAvailable();

    public abstract boolean getOnCompeting();

    public abstract Competitor getMyCompetitor();

    public final String getId() {
        return mMdwId;
    }

    private static String createId() {
        // Builds the prefix followed by the timestamp text from DateUtils.
        final StringBuilder sb = new StringBuilder();

        sb.append(PREFIX);
        sb.append(DateUtils.formatString(FORMAT, new Date()));

        return sb.toString();
    }

    public final WearMgr getWearMgr() {
        // Same null chain as getCtx, ending at the module's wear manager.
        if (mSessionManager == null) return null;
        if (mSessionManager.getContextModule() == null) return null;
        return mSessionManager.getContextModule().getWearMgr();
    }

    public final AllianceMgr getAllianceMgr() {
        if (mSessionManager == null) return null;
        if (mSessionManager.getContextModule() == null) return null;
        return mSessionManager.getContextModule().getAllianceMgr();
    }

    public final WifiMgr getWifiMgr() {
        if (mSessionManager == null) return null;
        if (mSessionManager.getContextModule() == null) return null;
        return mSessionManager.getContextModule().getWifiMgr();
    }

    public final BluetoothMgr getBluetoothMgr() {
        if (mSessionManager == null) return null;
        if (mSessionManager.getContextModule() == null) return null;
        return mSessionManager.getContextModule().getBluetoothMgr();
    }

    public final BleMgr getBleMgr() {
        if (mSessionManager == null) return null;
        // Reads the module once and reuses that reference for the null check and the lookup.
        IContextModule module = mSessionManager.getContextModule();
        if (module == null) return null;
        return module.getBleMgr();
    }

    public final PeerMgr getPeerMgr() {
        if (mSessionManager == null) return null;
        if (mSessionManager.getContextModule() == null) return null;
        return mSessionManager.getContextModule().getPeerMgr();
    }
}
