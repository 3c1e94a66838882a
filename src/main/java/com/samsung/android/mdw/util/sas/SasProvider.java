/*
 * Wraps an accessory SDK agent behind a small state machine. init asks SAAgentV2 for a SasService
 * agent asynchronously. mRequestAgentCallback later stores that agent, moves the state to INIT,
 * builds the SAMessage used for sending and receiving, and notifies the SasListener. The send,
 * peer and find calls do their work only after mSasService has been set. deInit or an agent error
 * clears the service, so init must run again before further sends. Incoming messages, send results
 * and peer changes reach the caller through the SasListener passed to init.
 */
package com.samsung.android.mdw.util.sas;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;
import com.samsung.android.mdw.util.state.IStateMachine;
import com.samsung.android.sdk.accessory.SAAgentV2;
import com.samsung.android.sdk.accessory.SAMessage;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.nio.charset.StandardCharsets;

public class SasProvider extends IStateMachine<SasProvider.State> {
    private static final String TAG = SasProvider.class.getSimpleName();

    public enum State {
        INITIALIZING, INIT, DE_INITIALIZING, DE_INIT;
        /**
         * True only for INITIALIZING. With ordinals 0 to 3, INITIALIZING gives 0 < 1, while
         * DE_INITIALIZING (2) and DE_INIT (3) give false, so an agent that arrives after deInit is
         * not accepted.
         */
        public boolean isInitializeRequired() {
            return (ordinal() < INIT.ordinal());
        }
    }

    /**
     * Created in onAgentAvailable. If the SAMessage constructor throws, the field is not assigned,
     * and both send methods return false while it is null.
     */
    private SAMessage mSaMessage = null;
    /**
     * Set only by onAgentAvailable and cleared by deInit and the request callback's onError. The
     * public methods check it for null before using it.
     */
    private SasService mSasService = null;
    /**
     * Created lazily by getSasServiceListener and dropped together with the service, so the next
     * agent gets a fresh listener.
     */
    private SasServiceListener mSasServiceListener = null;
    /**
     * Guards mSasProviderListener. It is separate from the instance monitor, so the SDK callbacks
     * can read the listener without waiting for a synchronized method to finish.
     */
    private Object mSyncObjListener = new Object();
    /**
     * Set by init and cleared by deInit. Callbacks skip their notification while it is null.
     */
    private SasListener mSasProviderListener = null;

    /**
     * The provider starts in DE_INIT, and no agent is requested until init is called.
     */
    public SasProvider(Context context) {
        super(State.DE_INIT);
        MdwLog.d(TAG, "Create sas provider...");
    }

    /**
     * Returns true as soon as the agent request is issued and the listener is stored. Readiness is
     * signalled later through listener.onAgentAvailable. If a service is already present, a
     * repeated init only replaces the listener and leaves the state unchanged.
     */
    public synchronized boolean init(Context context, SasListener listener) {
        MdwLog.d(TAG, "init");

        if (listener == null) {
            MdwLog.e(TAG, "Init - Null listener is not allowed");
            return false;
        }

        boolean isOK = false;

        try {
            if (mSasService == null) {
                MdwLog.d(TAG, "request agent to create service");
                // The result arrives asynchronously in mRequestAgentCallback, which casts the
                // agent to SasService, so the class name given here must match that cast.
                SAAgentV2.requestAgent(context, SasService.class.getName(), mRequestAgentCallback);
                // onAgentAvailable accepts an agent only while the state is INITIALIZING.
                updateState(State.INITIALIZING);
            } else {
                MdwLog.w(TAG, "service is already have so it doesn't need to request agent");
            }

            synchronized (mSyncObjListener) {
                MdwLog.d(TAG, "init has succeed");
                mSasProviderListener = listener;
                isOK = true;
            }
        } catch (Exception e) {
            MdwLog.w(TAG, "init has error but ignored. " + e.getMessage());
            updateState(State.DE_INIT);
        } finally {
            if (mSasProviderListener == null) {
                MdwLog.w(TAG, "init has some prob");
            }
        }

        return isOK;
    }

    /**
     * Moves the state to DE_INITIALIZING and leaves it there on success; only an exception sets
     * DE_INIT. Returns true even when no service was held.
     */
    public synchronized boolean deInit() {
        MdwLog.d(TAG, "deInit");

        boolean isOK = false;

        try {

            updateState(State.DE_INITIALIZING);
            if (mSasService != null) {
                MdwLog.d(TAG, "request agent to release service");
                mSasService.setListener(null);
                mSasService.releaseAgent();
                mSasService.clearPeerAgentMap();
                // With both fields null, the next init requests a new agent and
                // getSasServiceListener builds a new listener.
                mSasService = null;
                mSasServiceListener = null;
            } else {
                MdwLog.w(TAG, "service is already have so it doesn't need to release agent");
            }

            synchronized (mSyncObjListener) {
                mSasProviderListener = null;
            }

            isOK = true;
        } catch (Exception e) {
            MdwLog.w(TAG, "deInit has error but ignored. " + e.getMessage());
            updateState(State.DE_INIT);
        } finally {
            if (mSasProviderListener != null) {
                MdwLog.w(TAG, "deInit has failed");
            }
        }

        return isOK;
    }

    /**
     * False until an agent has arrived and again after deInit or onError clears it; otherwise
     * SasService decides.
     */
    public boolean isInitialized() {
        if (mSasService != null) {
            return mSasService.isInitialized();
        }
        return false;
    }

    public boolean isPeerConnected() {
        if (mSasService == null) {
            MdwLog.e(TAG, "Null sas service");
            return false;
        } else if (!mSasService.isInitialized()) {
            MdwDebugLog.e(TAG, "Sas service is not initialized");
            return false;
        }

        boolean isConnected = mSasService.hasPeerConnected();
        MdwLog.d(TAG, "SasService has peer " + (isConnected ? "CONNECTED" : "DISCONNECTED"));
        return isConnected;
    }

    /**
     * Checks run in order: service present, service initialized, non-empty agentId and msg, then
     * mSaMessage. The first check that fails returns false. True means SAMessage.send returned a
     * positive value, which is logged as the track id. Zero or negative is logged as an error id,
     * and an exception is logged and gives false.
     */
    public synchronized boolean sendMessage(String agentId, String msg) {
        if (mSasService == null) {
            MdwLog.e(TAG, "Null sas service");
            return false;
        } else if (!mSasService.isInitialized()) {
            MdwLog.e(TAG, "Sas service is not initialized");
            return false;
        } else if (agentId.length() == 0) {
            MdwLog.e(TAG, "Empty target agent id");
            return false;
        } else if (msg.length() == 0) {
            MdwLog.e(TAG, "Empty target msg");
            return false;
        }

        boolean isSucceed = false;
        
        if (mSaMessage == null) {
            MdwLog.e(TAG, "Null SaMessage");
            return false;
        } else {
            // An id that SasService cannot resolve logs an error and returns false without
            // sending.
            SAPeerAgent agent = mSasService.getPeerAgentByID(agentId);
            if (agent == null) {
                MdwLog.e(TAG, "Failed to find target Agent with id : " + agentId);
            } else {
                try {
                    int nRet = mSaMessage.send(agent, msg.getBytes(StandardCharsets.UTF_8));
                    if (nRet <= 0) {
                        MdwLog.w(TAG, "Fail to send message - peerID : " + agent.getPeerId() + ", errorId : " + nRet);
                    } else {
                        MdwLog.d(TAG, "Success to send message - peerID : " + agent.getPeerId() + ", trackId : " + nRet);
                        isSucceed = true;
                    }

                } catch (Exception e) {
                    MdwLog.w(TAG, "SasService has prob to send message but ignored. " + e.getMessage());
                }
            }
        }

        return isSucceed;
    }

    /**
     * Returns true once at least one non-null peer was tried, even if every send failed. For
     * example, with three peers where one send returns a positive id, one returns 0 and one
     * throws, the result is success 1, total 3, a log of [1/3] and true. No connected peer gives
     * total 0 and false.
     */
    public synchronized boolean sendMessageToAll(String msg) {
        if (mSasService == null) {
            MdwLog.e(TAG, "Null sas service");
            return false;
        } else if (!mSasService.isInitialized()) {
            MdwLog.e(TAG, "Sas service is not initialized");
            return false;
        }

        if (mSaMessage == null) {
            MdwLog.e(TAG, "Null SaMessage");
            return false;
        } else {
            if (TextUtils.isEmpty(msg)) {
                MdwLog.w(TAG, "Message is empty so ignored");
                return false;
            }

            int total = 0;
            int success = 0;
            if (!mSasService.hasPeerConnected()) {
                MdwLog.w(TAG, "There is no peer connected");
            } else {
                for (SAPeerAgent agent : mSasService.getPeerAgents()) {
                    // Null entries are skipped and not counted in total.
                    if (agent == null) {
                        continue;
                    }

                    try {
                        int nRet = mSaMessage.send(agent, msg.getBytes(StandardCharsets.UTF_8));
                        if (nRet <= 0) {
                            MdwLog.w(TAG, "Fail to send message - peerID : " + agent.getPeerId() + ", errorId : " + nRet);
                        } else {
                            success++;
                            MdwLog.d(TAG, "Success to send message - peerID : " + agent.getPeerId() + ", trackId : " + nRet);
                        }

                    } catch (Exception e) {
                        MdwLog.e(TAG, "Error to send message - peerID : " + agent.getPeerId() + e.getMessage());
                    }

                    total ++;
                }
            }

            if (total > 0) {
                MdwLog.d(TAG, "Success to send message [" + success + "/" + total + "]");
                return true;
            } else {
                MdwLog.e(TAG, "Failed to send message");
            }
        }

        return false;
    }

    /**
     * An exception from findPeers is swallowed and leaves isSucceed false. The finally block logs
     * the outcome either way.
     */
    public synchronized boolean findPeer() {
        boolean isSucceed = false;

        try {
            if (mSasService != null) {
                isSucceed = mSasService.findPeers();
            } else {
                MdwLog.w(TAG, "SasService is not valid now");
            }
        } catch (Exception e) {

        } finally {
            MdwLog.d(TAG, "FindPeers has " + (isSucceed ? "SUCCEED" : "FAILED"));
        }

        return isSucceed;
    }

    /**
     * Receives the result of the request made in init: onAgentAvailable with the created agent, or
     * onError on failure.
     */
    private SAAgentV2.RequestAgentCallback mRequestAgentCallback = new SAAgentV2.RequestAgentCallback() {
        @Override
        public void onAgentAvailable(SAAgentV2 agent) {
            if (agent == null) {
                MdwLog.e(TAG, "Agent is not available");
                return;
            }

            MdwLog.d(TAG, "onAgentAvailable : " + agent.getServiceProfileId() + "/" + agent.getServiceProfileName());

            // Ignore this callback in case of already connected
            if (mSasService != null || !getState().isInitializeRequired()) {
                MdwLog.d(TAG, "Agent is not updated because already connected");
                return;
            }

            MdwLog.d(TAG, "Agent is updated once when connected (" + getState() + ")");
            updateState(State.INIT);

            mSasService = (SasService) agent;
            mSasService.setListener(getSasServiceListener());
            try {
                // If this constructor throws IllegalArgumentException, mSaMessage is not assigned,
                // the error is only logged and the listener is still told the agent is available.
                mSaMessage = new SAMessage(mSasService) {
                    @Override
                    protected void onReceive(SAPeerAgent peerAgent, byte[] bytes) {
                        // Decodes as UTF-8, the same charset both send methods encode with.
                        String message = new String(bytes, StandardCharsets.UTF_8);
                        MdwLog.d(TAG, "onReceive : peerId - " + peerAgent.getPeerId() + ", message - " + message);

                        if (mSasService != null) {
                            mSasService.pushPeerAgent(peerAgent);
                        }

                        synchronized (mSyncObjListener) {
                            if (mSasProviderListener != null && peerAgent != null) {
                                mSasProviderListener.onReceive("testMsgUid" , peerAgent.getPeerId(), message);
                            }
                        }
                    }

                    @Override
                    protected void onSent(SAPeerAgent peerAgent, int id) {
                        MdwLog.d(TAG, "onSent");

                        synchronized (mSyncObjListener) {
                            if (mSasProviderListener != null && peerAgent != null) {
                                // The SDK's send id becomes the trackId string; for example, id 7
                                // is reported as "7".
                                mSasProviderListener.onSent(String.valueOf(id), peerAgent.getPeerId());
                            }
                        }
                    }

                    @Override
                    protected void onError(SAPeerAgent peerAgent, int id, int errCode) {
                        MdwLog.d(TAG, "onError");

                        synchronized (mSyncObjListener) {
                            if (mSasProviderListener != null && peerAgent != null) {
                                // The send id and peer id go in the errDesc slot and errCode in
                                // ErrorCode.
                                mSasProviderListener.onError("id : " + id + ", peerId : " + peerAgent.getPeerId(), String.valueOf(errCode));
                            }
                        }
                    }
                };
            } catch (IllegalArgumentException e) {
                MdwLog.e(TAG, e.getMessage());
            }

            // The listener is notified last, after mSasService and mSaMessage are in place, so
            // both are set when it hears the agent is available.
            synchronized (mSyncObjListener) {
                if (mSasProviderListener != null) {
                    mSasProviderListener.onAgentAvailable();
                }
            }
        }

        @Override
        public void onError(int errorCode, String message) {
            if (mSasService == null) {
                MdwLog.w(TAG, "onError::mSasService is already gone : errorCode [" + errorCode + "], msg [" + message + "]");
            } else {
                mSasService.setListener(null);
                mSasService.clearPeerAgentMap();
                mSasService = null;
            }

            MdwLog.d(TAG, "onError : errorCode [" + errorCode + "], msg [" + message + "]");
            mSasServiceListener = null;
            updateState(State.DE_INIT);
        }
    };

    /**
     * Creates one SasServiceListener on first use and reuses it until deInit or onError resets the
     * field.
     */
    protected SasServiceListener getSasServiceListener() {
        if (mSasServiceListener == null) {
            mSasServiceListener = new SasServiceListener();
        }
        return mSasServiceListener;
    }

    /**
     * Adapter set on SasService that passes peer connection changes to the current SasListener.
     */
    private class SasServiceListener implements SasService.Listener {

        @Override
        public void onPeerUpdated(SAPeerAgent agent, boolean isConnected) {
            // Reads mSasProviderListener while holding mSyncObjListener, and calls it without the
            // lock, since the listener sends through this provider.
            SasListener listener;
            synchronized (mSyncObjListener) {
                listener = mSasProviderListener;
            }
            if (listener != null) {
                listener.onPeerUpdated(agent, isConnected);
            }
        }
    }
}
