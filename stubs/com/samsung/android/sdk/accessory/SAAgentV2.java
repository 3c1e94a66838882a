/*
 * Stand-in for the accessory framework's agent base (com.samsung.android.sdk.accessory.SAAgentV2).
 * An agent class must be declared in the app's accessory
 * services xml, which the manifest names with an application meta-data "AccessoryServicesLocation"
 * (android:resource): a <serviceProfile serviceImpl="agent class" name="profile name" id="profile
 * id"/>. requestAgent makes one live agent per class from that declaration, on the main looper, and
 * hands it to the callback (onError when the class is not declared or can't be made);
 * releaseAgent ends it. findPeerAgents answers with the peer agents connected now (result 0), or
 * none and 1793 when no peer is connected; peers that connect or go later are told to every live
 * agent through onPeerAgentsUpdated (1 available, 2 unavailable). All callbacks run on the main
 * looper (under Robolectric: when it is idled).
 *
 * The watch side's peer agents, and the hooks that make them appear and talk, are in SAPeerAgent.
 */
package com.samsung.android.sdk.accessory;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class SAAgentV2 {
    private static final String TAG = "SAAgentV2";
    private static final String SERVICES_META_DATA = "AccessoryServicesLocation";
    private static final int ERROR_AGENT_NOT_CREATED = 1;
    private static final int PEER_AGENT_FOUND = 0;
    private static final int FINDPEER_DEVICE_NOT_CONNECTED = 1793;
    static final int PEER_AGENT_AVAILABLE = 1;
    static final int PEER_AGENT_UNAVAILABLE = 2;

    private static final Map<String, SAAgentV2> sAgents = new HashMap<>();

    private final String mName;
    private final String mProfileId;
    private final String mProfileName;
    private final List<SAMessage> mMessages = new CopyOnWriteArrayList<>();
    private volatile boolean mReleased;

    public interface RequestAgentCallback {
        void onAgentAvailable(SAAgentV2 agent);

        void onError(int errorCode, String message);
    }

    protected SAAgentV2(String name, Context context) {
        mName = name;
        String[] profile = findProfile(context, getClass().getName());
        if (profile == null) {
            throw new IllegalArgumentException(getClass().getName() + " is not declared in the accessory services");
        }
        mProfileId = profile[0];
        mProfileName = profile[1];
    }

    public static void requestAgent(Context context, String agentClass, RequestAgentCallback callback) {
        post(() -> {
            SAAgentV2 agent;
            try {
                synchronized (sAgents) {
                    agent = sAgents.get(agentClass);
                    if (agent == null) {
                        agent = (SAAgentV2) Class.forName(agentClass).getConstructor(Context.class).newInstance(context);
                        sAgents.put(agentClass, agent);
                    }
                }
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                callback.onError(ERROR_AGENT_NOT_CREATED, cause.toString());
                return;
            }
            callback.onAgentAvailable(agent);
        });
    }

    protected abstract void onPeerAgentsUpdated(SAPeerAgent[] peerAgents, int result);

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected abstract void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken token, int error);

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        Log.e(TAG, mName + " error " + errorCode + ": " + errorMessage);
    }

    public void findPeerAgents() {
        SAPeerAgent[] peers = SAPeerAgent.connectedPeers();
        post(() -> {
            if (mReleased) {
                return;
            }
            if (peers.length == 0) {
                onFindPeerAgentsResponse(null, FINDPEER_DEVICE_NOT_CONNECTED);
            } else {
                onFindPeerAgentsResponse(peers, PEER_AGENT_FOUND);
            }
        });
    }

    public void releaseAgent() {
        mReleased = true;
        mMessages.clear();
        synchronized (sAgents) {
            sAgents.values().remove(this);
        }
    }

    public String getServiceProfileId() {
        return mProfileId;
    }

    public String getServiceProfileName() {
        return mProfileName;
    }

    // The framework side

    boolean isReleased() {
        return mReleased;
    }

    void addMessage(SAMessage message) {
        mMessages.add(message);
    }

    static void peerUpdated(SAPeerAgent peer, int result) {
        for (SAAgentV2 agent : liveAgents()) {
            post(() -> {
                if (!agent.mReleased) {
                    agent.onPeerAgentsUpdated(new SAPeerAgent[] {peer}, result);
                }
            });
        }
    }

    static boolean deliver(SAPeerAgent peer, byte[] data) {
        boolean delivered = false;
        for (SAAgentV2 agent : liveAgents()) {
            for (SAMessage message : agent.mMessages) {
                post(() -> message.onReceive(peer, data));
                delivered = true;
            }
        }
        return delivered;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static List<SAAgentV2> liveAgents() {
        synchronized (sAgents) {
            return new ArrayList<>(sAgents.values());
        }
    }

    /**
     * The id and name of the service profile whose serviceImpl is agentClass, or null.
     */
    private static String[] findProfile(Context context, String agentClass) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            int services = info.metaData != null ? info.metaData.getInt(SERVICES_META_DATA) : 0;
            if (services == 0) {
                return null;
            }
            XmlResourceParser parser = context.getResources().getXml(services);
            try {
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "serviceProfile".equals(parser.getName())
                            && agentClass.equals(parser.getAttributeValue(null, "serviceImpl"))) {
                        return new String[] {parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "name")};
                    }
                }
            } finally {
                parser.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't read the accessory services: " + e);
        }
        return null;
    }
}
