/*
 * Keeps track of the peer agents of an accessory connection in a map keyed by peer id, and reports
 * attach and detach events to one optional listener. The constructor initializes the accessory
 * library and records whether that worked. Framework callbacks (onPeerAgentsUpdated,
 * onFindPeerAgentsResponse) feed into pushPeerAgent and removePeerAgent. Map writes and list
 * copies take a shared lock object, while size checks, single-key reads and clearing go straight
 * to the concurrent map. findPeers starts a search only while no peer is stored.
 */
package com.samsung.android.mdw.util.sas;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAccessory;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provide  interface about the  consumer connection
 */
public final class SasService extends SAAgentV2 {
    public final static String SERVICE_NAME = "SasProvider";
    private final static String TAG = SasService.class.getSimpleName();
    private final Context mContext;
    /**
     * Lock shared by pushPeerAgent, removePeerAgent and getPeerAgents, so a map change and its
     * logging and notification happen as one step.
     */
    private Object mMapObj = new Object();

    public interface Listener {
        void onPeerUpdated(SAPeerAgent peerAgent, boolean is_attached);
    }

    /**
     * Told true on attach and false on detach, and may be null, in which case events are only
     * logged. The constructor's _init resets it to null, so a listener must be set after
     * construction.
     */
    private Listener mListener;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Known peer agents, keyed by peer id
     */
    private ConcurrentHashMap<String, SAPeerAgent> mPeerAgentMap = new ConcurrentHashMap<>();
    /**
     * Set only by _init and cleared by releaseAgent.
     */
    private boolean mIsInitialized;

    // initialize SAAgent
    public SasService(Context context) {
        super(SERVICE_NAME, context);
        mContext = context;
        MdwLog.d(TAG, "SasService is created... #1");
        // Runs during construction, so isInitialized already reflects library setup once the
        // object exists.
        _init();
    }

    @Override
    protected final void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result) {
        MdwLog.d(TAG, "onPeerAgentsUpdated : result = " + result);
        if (peerAgents != null && peerAgents.length >= 0) {
            for (SAPeerAgent agent : peerAgents) {
                // 1: peer agent available, 2: peer agent unavailable
                if (result == 1) {
                    // Example: if agent "A" comes with result 1 in two callbacks, the first call
                    // adds it and pushPeerAgent notifies. The second finds it stored, returns
                    // false and notifies here, so each callback yields one attach notice per
                    // agent.
                    boolean is_added = pushPeerAgent(agent);
                    if (!is_added && mListener != null) {
                        // pushPeerAgent already notifies for a peer it newly adds, so only a known
                        // peer is notified here.
                        mListener.onPeerUpdated(agent, true);
                    }
                } else if (result == 2) {
                    // Removal comes before the listener hears false, so a lookup by id from the
                    // listener already misses. The listener is told even when the id was never
                    // stored.
                    String peer_id = agent.getPeerId();
                    removePeerAgent(peer_id);
                    if (mListener != null) {
                        mListener.onPeerUpdated(agent, false);
                    }
                }
            }
        } else {
            MdwLog.w(TAG, "Ignore this callback because not valid data");
        }
    }

    @Override
    protected final void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // Only a zero result with at least one agent fills the map, and pushPeerAgent notifies
        // only for agents not yet stored.
        if ((result == 0)
                && (peerAgents != null && peerAgents.length > 0)) {
            MdwLog.d(TAG, "Start to handle find peerAgent...");
            for (SAPeerAgent agent : peerAgents) {
                pushPeerAgent(agent);
            }
        } else if (result == 1793) {
            MdwLog.w(TAG, "onFindPeerAgentResponse : Device is not connected now");
        } else if (result == 1794) {
            MdwLog.w(TAG, "onFindPeerAgentResponse : Service is not found");
        } else if (result == 3085) {
            MdwLog.w(TAG, "onFindPeerAgentResponse : Duplication request happen");
        } else if (result == 0) {
            MdwLog.w(TAG, "Peer agent has found but not valid data");
        } else {
            MdwLog.w(TAG, "Ignore because no handle for " + result);
        }
    }

    @Override
    protected final void onAuthenticationResponse(SAPeerAgent agent,
                                                  SAAuthenticationToken token, int i) {
        MdwLog.d(TAG, "onAuthenticationResponse");
    }

    @Override
    protected final void onError(SAPeerAgent p, String errorMsg, int errorCode) {
        // Base handling runs first, then the code and message are logged.
        super.onError(p, errorMsg, errorCode);
        MdwLog.d(TAG, "onError : code = " + errorCode + ", Msg = " + errorMsg);
    }

    /**
     * Returns whether initialization counts as failed. Only the update-recommended type returns
     * false, which lets _init mark the service initialized despite the exception. Every other
     * type, unknown ones included, returns true.
     */
    private boolean processUnsupportedException(SsdkUnsupportedException e) {
        e.printStackTrace();
        int errType = e.getType();
        if (errType == SsdkUnsupportedException.VENDOR_NOT_SUPPORTED
                || errType == SsdkUnsupportedException.DEVICE_NOT_SUPPORTED) {
            MdwLog.e(TAG, "You cannot use Sas because device is not supported");
        } else if (errType == SsdkUnsupportedException.LIBRARY_NOT_INSTALLED) {
            MdwLog.e(TAG, "You need to install Samsung Accessory SDK to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_REQUIRED) {
            MdwLog.e(TAG, "You need to update Samsung Accessory SDK to use this application.");
        } else if (errType == SsdkUnsupportedException.LIBRARY_UPDATE_IS_RECOMMENDED) {
            MdwLog.w(TAG,
                    "You need to update Samsung Accessory SDK before using this application.");
            return false;
        } else {
            MdwLog.e(TAG, "Need to check error " + errType);
        }
        return true;
    }

    /**
     * Remove a peer
     */
    public boolean removePeerAgent(String peerID) {
        boolean is_removed = false;
        // A null or empty id returns false without touching the map.
        if (!TextUtils.isEmpty(peerID)) {
            synchronized (mMapObj) {
                // The removed value alone decides the result: null means the id was not stored.
                SAPeerAgent peerAgent = mPeerAgentMap.remove(peerID);
                if (peerAgent != null) {
                    MdwLog.d(TAG, "Success to remove peerAgent - " + peerAgent.getPeerId());
                    is_removed = true;
                } else {
                    MdwLog.d(TAG, "Failed to remove peerAgent - " + peerID);
                }
            }
        }
        return is_removed;
    }

    /**
     * Register a peer
     */
    public boolean pushPeerAgent(SAPeerAgent agent) {
        boolean is_added = false;
        if (agent != null) {
            synchronized (mMapObj) {
                // put replaces a stored agent with the same id even when it was already known, so
                // the map holds the latest object. The previous value tells a new peer from a
                // known one.
                SAPeerAgent last_obj = mPeerAgentMap.put(agent.getPeerId(), agent);
                if (last_obj == null) {
                    MdwLog.d(TAG, "Add new peer agent now...");
                    is_added = true;
                    MdwLog.d(TAG, "=============== [PeerInfo] ================================");
                    MdwLog.d(TAG, "Id : " + agent.getPeerId());
                    MdwLog.d(TAG, "App Name : " + agent.getAppName());
                    MdwLog.d(TAG, "ProfileVer : " + agent.getProfileVersion());
                    MdwLog.d(TAG, "AccessoryId : " + agent.getAccessoryId());
                    MdwLog.d(TAG, "Max Message Size : " + agent.getMaxAllowedMessageSize());
                    SAPeerAccessory accessory = agent.getAccessory();
                    if (accessory != null) {
                        MdwLog.d(TAG, "Accessory name : " + accessory.getName());
                        MdwLog.d(TAG, "Accessory transport : " + accessory.getTransportType());
                        MdwLog.d(TAG, "Accessory vendor : " + accessory.getVendorId());
                    } else {
                        MdwLog.w(TAG, "Accessory info is not valid");
                    }
                    MdwLog.d(TAG, "=============== [PeerInfo] ================================");
                    // The listener runs while mMapObj is held.
                    if (mListener != null) {
                        mListener.onPeerUpdated(agent, true);
                    }
                } else {
                    MdwLog.d(TAG, "Already have this peerAgent [" + agent.getPeerId() + "]");
                }
            }
        } else {
            MdwLog.d(TAG, "Failed to add peerAgent because invalid");
        }
        // Returns true only when a new peer was added.
        return is_added;
    }

    /**
     * Get list of peers that has attached to phone
     */
    public ArrayList<SAPeerAgent> getPeerAgents() {
        synchronized (mMapObj) {
            // Copies the values into a new list, so the caller can iterate or change it without
            // touching the map.
            return new ArrayList<>(mPeerAgentMap.values());
        }
    }

    /**
     * Check availability of Sas
     */
    public boolean isInitialized() {
        return mIsInitialized;
    }

    /**
     * Start to find peers when none is connected
     */
    public boolean findPeers() {
        try {
            // Example: with one stored agent, no search is made and true is still returned. True
            // means no exception was thrown, not that peers were found.
            if (!hasPeerConnected()) {
                findPeerAgents();
            } else {
                MdwLog.e(TAG, "Don't need to find peers " + mPeerAgentMap.size());
            }
            return true;
        } catch (Exception e) {
            MdwLog.e(TAG, "Fail to find peers" + e.getMessage());
        }
        return false;
    }

    /**
     * check if there is any peer available
     */
    public boolean hasPeerConnected() {
        // Reads the map without mMapObj; an empty map is what lets findPeers search.
        return (mPeerAgentMap.size() > 0);
    }

    /**
     * Get peer information by peer Id
     */
    public SAPeerAgent getPeerAgentByID(String peerID) {
        return mPeerAgentMap.get(peerID);
    }

    /**
     * Remove all peers
     */
    public boolean clearPeerAgentMap() {
        // Empties the map without mMapObj and without notifying the listener, and always returns
        // true.
        mPeerAgentMap.clear();
        return true;
    }

    /**
     * Release
     */
    @Override
    public synchronized void releaseAgent() {
        // Cleared before the base release, so isInitialized reports false from this point on.
        mIsInitialized = false;
        super.releaseAgent();
    }

    private void _init() {
        // Starts as failed, so any path that skips the success assignment leaves the service
        // uninitialized.
        boolean is_failed = true;
        SA mAccessory = new SA();
        // Drops any listener, see mListener.
        mListener = null;
        try {
            mAccessory.initialize(mContext);
            is_failed = false;
        } catch (SsdkUnsupportedException e) {
            // Whether this exception counts as failure is decided by processUnsupportedException.
            is_failed = processUnsupportedException(e);
        } catch (Exception e1) {
            // initialization failed, stays not initialized
        } finally {
            if (is_failed) {
                mIsInitialized = false;
                MdwLog.e(TAG, "SasService is" + (!mIsInitialized ? " not" : "") + " initialized");
            } else {
                mIsInitialized = true;
                MdwLog.e(TAG, "SasService is" + (!mIsInitialized ? " not" : "") + " initialized");
            }
        }
    }
}
