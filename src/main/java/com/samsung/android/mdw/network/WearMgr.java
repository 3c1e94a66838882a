/*
 * Bridges the middleware to paired wearables over the Wearable API. Outgoing notices are built as
 * nested JSON under mdwNotice.wear and sent on the "/mdw" path. Incoming messages on that path
 * become either an awakened competitor reported to the parent or an attach state stored in the
 * alliance manager. init registers the message, capability and alliance listeners and starts a
 * background lookup of a nearby node. mConnectedNode holds the target node and is written by that
 * lookup and by capability changes; mNodeGeneration lets a capability change outdate a lookup
 * still running. Sends run on an AsyncTask so the blocking Tasks.await calls stay off the caller's
 * thread.
 */
package com.samsung.android.mdw.network;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.MessageOptions;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;
import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.android.mdw.misc.Alliance;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.DeviceItem;
import com.samsung.android.mdw.misc.ThanosCompetitor;
import com.samsung.android.mdw.network.base.IContextManager;
import com.samsung.android.mdw.network.base.IContextModule;
import com.samsung.android.mdw.util.MdwEnvironment;
import com.samsung.android.mdw.util.log.MdwLog;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class WearMgr extends IContextManager implements MessageClient.OnMessageReceivedListener,
        CapabilityClient.OnCapabilityChangedListener {
    private static final String TAG = WearMgr.class.getSimpleName();

    private static final String MESSAGE_PATH = "/mdw";
    private static final String MESSAGE_NODE = "*";

    /**
     * The JSON keys are shared by the three message builders and by onMessageReceived, so the
     * shapes that are sent and parsed stay in step.
     */
    private static final String JSON_DEVICEID = "deviceId";
    private static final String JSON_ATTACHED = "attached";
    private static final String JSON_AWAKEN = "awaken";
    private static final String JSON_AWAKEN_TIME= "tsDspAwaken";
    private static final String JSON_MDWNOTICE = "mdwNotice";
    private static final String JSON_WEAR = "wear";
    private static final String JSON_HEARABLE = "oneWayWearable";
    private static final String JSON_WATCH = "watch";

    /**
     * Volatile because the lookup thread and the listener callbacks write it while send callers
     * read it; null means no nearby node is known.
     */
    private volatile String  mConnectedNode;
    /**
     * Bumped under the instance lock on each capability change. getConnected reads it before its
     * blocking wait and drops its result if it changed meanwhile.
     */
    private int mNodeGeneration = 0;
    private Context mContext;

    /**
     * Runs the blocking send off the caller's thread. A null node means a broadcast to every
     * connected node returned by getNodes; otherwise it is a single send to the given node.
     */
    private class StartWearableActivityTask extends AsyncTask<Void, Void, Void> {

        private String mNode;
        private String mMsg;

        public StartWearableActivityTask(String node, String msg) {
            mNode = node;
            mMsg = msg;
        }

        @Override
        protected Void doInBackground(Void... args) {
            MdwLog.d(TAG, "StartWearableActivityTask::doInBackground");

            if(mNode == null) {
                Collection<String> nodes = getNodes();
                for(String node : nodes) {
                    sendMessage(node, mMsg);
                }
            } else {
                sendMessage(mNode, mMsg);
            }
            return null;
        }
    }

    public WearMgr(IContextModule parent) {
        super(parent);
        MdwLog.d(TAG, "WearMgr");
        mContext = parent.getContext();
    }

    @Override
    public boolean init() {
        MdwLog.d(TAG, "init");

        // Clearing the node first makes isConnected start a fresh lookup. Its false result is
        // ignored here because the lookup finishes later on its own thread.
        mConnectedNode = null;
        isConnected();

        Wearable.getMessageClient(mContext).addListener(this, Uri.parse("wear://" + MESSAGE_NODE + MESSAGE_PATH), MessageClient.FILTER_LITERAL);
        Wearable.getCapabilityClient(mContext).addListener(this, Uri.parse("wear://"), CapabilityClient.FILTER_PREFIX);

        // A failed registration is only logged; init still reports success.
        if(!getParent().getAllianceMgr().registerListener(getAllianceListener())) {
            MdwLog.e(TAG, "Failed to register alliance listener");
        }

        return true;
    }

    @Override
    public boolean deInit() {
        MdwLog.d(TAG, "deInit");

        Wearable.getMessageClient(mContext).removeListener(this);
        Wearable.getCapabilityClient(mContext).removeListener(this);

        // This is the same instance that was registered, because getAllianceListener caches it.
        getParent().getAllianceMgr().unregisterListener(getAllianceListener());
        mConnectedNode = null;
        return true;
    }

    /**
     * If no node is known yet, mConnectedNode is null and the task falls back to broadcasting to
     * all connected nodes. The return is true as soon as the task is queued.
     */
    public boolean sendAllianceAwaken(Competitor competitor) {
        return send(mConnectedNode, _buildAllianceAwakenMessage(competitor));
    }

    public boolean sendWatchAwaken(Competitor competitor) {
        return send(mConnectedNode, _buildWatchAwakenMessage(competitor));
    }

    public boolean sendAllianceAttached() {
        return send(mConnectedNode, _buildAllianceNoticeMessage(getParent().getAllianceMgr().getAttachedAlliance(DefDevice.Type.Alliance)));
    }

    /**
     * Does not block. With no known node it starts a lookup thread and returns false at once, so
     * only a later call can see the result. Each call made while the node is null starts another
     * thread.
     */
    public boolean isConnected() {
        if(mConnectedNode == null) {
            new Thread(()-> getConnected()).start();
        }
        MdwLog.d(TAG, "mConnectedNode: " + mConnectedNode);

        return (mConnectedNode != null);
    }

    /**
     * The generation check and the assignment share one lock, so a capability change that lands
     * during Tasks.await wins over this older lookup.
     */
    private void getConnected() {
        MdwLog.d(TAG, "getConnected");

        final int generation;
        synchronized (this) {
            generation = mNodeGeneration;
        }
        Task<List<Node>> nodeListTask = Wearable.getNodeClient(mContext).getConnectedNodes();
        if (nodeListTask != null) {
            try {
                List<Node> nodes = Tasks.await(nodeListTask);
                // Every nearby node overwrites the field, so the last nearby node in list order is
                // the one kept.
                for (Node node : nodes) {
                    if(node.isNearby()) {
                        synchronized (this) {
                            if(generation != mNodeGeneration) {
                                return;
                            }
                            mConnectedNode = node.getId();
                        }
                        MdwLog.i(TAG, "set Connected NodeID: " + mConnectedNode);
                    }
                }
            } catch (ExecutionException | InterruptedException exception) {
                MdwLog.e(TAG, exception.getMessage());
            }
        }
    }

    private boolean send(String message) {
        MdwLog.d(TAG, "send");
        return send(null, message);
    }

    /**
     * Returns true once the task is queued. Whether delivery worked is only logged inside
     * sendMessage.
     */
    private boolean send(String node, String message) {
        MdwLog.d(TAG, "send");
        (new StartWearableActivityTask(node, message)).execute();
        return true;
    }

    /**
     * Blocks until the node list arrives. A failed wait yields an empty set, so a broadcast then
     * sends nothing. The set also drops any repeated ids.
     */
    private Collection<String> getNodes() {
        MdwLog.d(TAG, "getNodes");

        HashSet<String> results = new HashSet<String>();

        Task<List<Node>> nodeListTask = Wearable.getNodeClient(mContext).getConnectedNodes();
        try {
            List<Node> nodes = Tasks.await(nodeListTask);
            for(Node node : nodes) {
                MdwLog.d(TAG, "node.getId(): " + node.getId());
                results.add(node.getId());
            }
        } catch (ExecutionException | InterruptedException exception) {
            MdwLog.e(TAG, exception.getMessage());
        }
        return results;
    }

    /**
     * Must run on a worker thread because Tasks.await blocks. Returns false for a null node, for a
     * null or empty message such as the "" a builder returns on a JSON error, or when the send
     * task fails.
     */
    private boolean sendMessage(String node, String message) {

        MdwLog.d(TAG, "sendMessage: " + message);

        if(node != null) {
            if(message != null && !message.isEmpty()) {
                boolean result = true;
                MessageOptions msgOption = new MessageOptions(MessageOptions.MESSAGE_PRIORITY_HIGH);
                MdwLog.d(TAG, "msgOption: " + msgOption);

                Task<Integer> sendTask = Wearable.getMessageClient(mContext).sendMessage(node, MESSAGE_PATH, message.getBytes(), msgOption);

                try {
                    Integer tResult = Tasks.await(sendTask);
                    MdwLog.d(TAG, "result: " + tResult);
                } catch (ExecutionException | InterruptedException exception) {
                    MdwLog.e(TAG, exception.getMessage());
                    result = false;
                }

                return result;
            } else {
                MdwLog.e(TAG, "tried to send empty message.");
                return false;
            }
        } else {
            MdwLog.e(TAG, "There is no any node.");
            return false;
        }
    }

    /**
     * Produces {"mdwNotice":{"wear":{"watch":{deviceId, attached:true, awaken:true,
     * tsDspAwaken}}}}. The receiver reads the awaken flag under "watch" as its watch flag.
     */
    private String _buildWatchAwakenMessage(Competitor competitor) {
        JSONObject watchInfo = new JSONObject();;
        try {
            watchInfo.put(JSON_DEVICEID, competitor.getDeviceShortenId());
            watchInfo.put(JSON_ATTACHED, true);
            watchInfo.put(JSON_AWAKEN, true);
            watchInfo.put(JSON_AWAKEN_TIME, competitor.getTsDspAwaken());

            JSONObject wearObj = new JSONObject();
            wearObj.put(JSON_WATCH, watchInfo);

            JSONObject noticeObj = new JSONObject();
            noticeObj.put(JSON_WEAR, wearObj);

            JSONObject allInfo = new JSONObject();
            allInfo.put(JSON_MDWNOTICE, noticeObj);

            return allInfo.toString();
        } catch (JSONException e) {
            MdwLog.e(TAG, e.getMessage());
            return "";
        }
    }

    /**
     * The same shape as the watch message, but nested under "oneWayWearable". The receiver reads
     * that entry's awaken flag as an alliance awaken.
     */
    private String _buildAllianceAwakenMessage(Competitor competitor) {
        JSONObject alianceInfo = new JSONObject();;
        try {
            alianceInfo.put(JSON_DEVICEID, competitor.getDeviceShortenId());
            alianceInfo.put(JSON_ATTACHED, true);
            alianceInfo.put(JSON_AWAKEN, true);
            alianceInfo.put(JSON_AWAKEN_TIME, competitor.getTsDspAwaken());

            JSONObject wearObj = new JSONObject();
            wearObj.put(JSON_HEARABLE, alianceInfo);

            JSONObject noticeObj = new JSONObject();
            noticeObj.put(JSON_WEAR, wearObj);

            JSONObject allInfo = new JSONObject();
            allInfo.put(JSON_MDWNOTICE, noticeObj);

            return allInfo.toString();
        } catch (JSONException e) {
            MdwLog.e(TAG, e.getMessage());
            return "";
        }
    }

    /**
     * A null alliance is reported as attached:false. With no awaken key, the receiver takes its
     * non-awaken branch and only records the attach state.
     */
    private String _buildAllianceNoticeMessage(Alliance alliance) {
        boolean attached = false;
        if(alliance != null) {
            attached = alliance.getAttached();
        }

        try {
            JSONObject alianceInfo = new JSONObject();
            alianceInfo.put(JSON_ATTACHED, attached);

            JSONObject wearObj = new JSONObject();
            wearObj.put(JSON_HEARABLE, alianceInfo);

            JSONObject noticeObj = new JSONObject();
            noticeObj.put(JSON_WEAR, wearObj);

            JSONObject allInfo = new JSONObject();
            allInfo.put(JSON_MDWNOTICE, noticeObj);

            return allInfo.toString();
        } catch (JSONException e) {
            MdwLog.e(TAG, e.getMessage());
            return "";
        }
    }

    @Override
    public void onCapabilityChanged(CapabilityInfo capabilityInfo) {
        MdwLog.d(TAG, "onCapabilityChanged: " + capabilityInfo);

        Set<Node> connectedNodes = capabilityInfo.getNodes();
        boolean isConnectedNow = false;
        synchronized (this) {
            mNodeGeneration++;
        }

        for (Node node : connectedNodes) {
            if (node.isNearby()) {
                mConnectedNode = node.getId();
                isConnectedNow = true;
            }
        }

        if(isConnectedNow) {
            MdwLog.i(TAG, "Connected wear device.");
            sendAllianceAttached();
        } else {
            MdwLog.i(TAG, "Disconnected wear.");
            getParent().getAllianceMgr().detachAll();
            mConnectedNode = null;
        }
     }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        MdwLog.d(TAG, "onMessageReceived: " + messageEvent);
        MdwLog.d(TAG, "messageEvent.getSourceNodeId(): " + messageEvent.getSourceNodeId());
        MdwLog.i(TAG, "messageEvent.getData(): " + new String(messageEvent.getData()));
        boolean awaken  = false;
        boolean watch  = false;
        boolean attached = false;
        String  deviceId = "";
        long    timeAwaken = System.currentTimeMillis();

        String jsonstr = new String(messageEvent.getData());
        try {
            JSONObject alliance = (new JSONObject(jsonstr)).getJSONObject(JSON_MDWNOTICE).getJSONObject(JSON_WEAR);
            // The hearable entry is checked first, so if a payload holds both entries, the watch
            // entry is ignored.
            if(alliance.has(JSON_HEARABLE)) {
                JSONObject oneway = alliance.getJSONObject(JSON_HEARABLE);
                attached = oneway.getBoolean(JSON_ATTACHED);
                if(oneway.has(JSON_AWAKEN)) {
                    awaken = oneway.getBoolean(JSON_AWAKEN);
                }
                if(oneway.has(JSON_AWAKEN_TIME)) {
                    timeAwaken = oneway.getLong(JSON_AWAKEN_TIME);
                }
                if(oneway.has(JSON_DEVICEID)) {
                    deviceId = oneway.getString(JSON_DEVICEID);
                }
            } else if(alliance.has(JSON_WATCH)) {
                JSONObject jwatch = alliance.getJSONObject(JSON_WATCH);
                attached = jwatch.getBoolean(JSON_ATTACHED);
                if(jwatch.has(JSON_AWAKEN)) {
                    watch = jwatch.getBoolean(JSON_AWAKEN);
                }
                if(jwatch.has(JSON_AWAKEN_TIME)) {
                    timeAwaken = jwatch.getLong(JSON_AWAKEN_TIME);
                }
                if(jwatch.has(JSON_DEVICEID)) {
                    deviceId = jwatch.getString(JSON_DEVICEID);
                }
            }
        } catch (JSONException ex) {
            MdwLog.e(TAG, ex.getMessage());
        }

        // The competitor is filled with fixed values and the WearableAwaken score, but it is only
        // used when an awaken flag was set.
        ThanosCompetitor competitor = new ThanosCompetitor();
        MdwEnvironment env = new MdwEnvironment();

        competitor.setDisplayName("Wearable (" + messageEvent.getSourceNodeId() + ")");
        competitor.setName("Wearable");
        competitor.setProtocols(DefConnect.Protocol.BtSap.getInt());
        competitor.setIpAddress("192.168.153.100");

        competitor.setSnr(999.0f);
        competitor.setSpeechPower(999.0f);
        competitor.setScore(DefThanos.Mode.getScore(DefThanos.Mode.WearableAwaken));
        competitor.setDeviceType(DefDevice.Type.Wearable);
        competitor.setTsDspAwaken(timeAwaken);
        competitor.setMdwLibVersion(MdwEnvironment.getVersion());
        competitor.setResult(DefResult.Type.WonForced);

        // Either awaken flag makes this a forced win reported to the parent. The id is converted
        // from its shortened form and is empty if the payload had none.
        if(awaken || watch) {
            competitor.setDeviceId(DeviceItem.convertShortenId2Disguised(deviceId));
            competitor.setResult(DefResult.Type.WonForced);

            getParent().notify(competitor, this.TAG);
        } else {
            // The source node id serves as both the alliance's identifier and its name.
            Alliance alliance = new Alliance(DefDevice.Type.Alliance, messageEvent.getSourceNodeId());
            alliance.setName(messageEvent.getSourceNodeId());
            alliance.setAttached(attached);

            getParent().getAllianceMgr().insert(alliance);
        }
    }

    /**
     * Created lazily and then cached, so the register call in init and the unregister call in
     * deInit see one object.
     */
    private AllianceListener mAllianceListener = null;
    protected AllianceListener getAllianceListener() {
        if(mAllianceListener == null) {
            mAllianceListener = new AllianceListener();
        }
        return mAllianceListener;
    }

    /**
     * Forwards alliance manager events to every connected node through send(message), whereas the
     * public send methods target mConnectedNode.
     */
    private class AllianceListener implements AllianceMgr.Listener {
        @Override
        public void onAwaken(final Alliance alliance) {
            if(alliance == null) {
                MdwLog.e(TAG, "changed alliance is null");
                return;
            }

            MdwLog.i(TAG, "WearMgr :: alliance awaken");
            // Only one-way wearable types go further, and the same rule applies in onChanged.
            if(alliance.getDeviceType().getSimplifiedType() != DefDevice.Type.Alliance) {
                MdwLog.e(TAG, "awaken alliance is not one way wearable. Not supported yet");
                return;
            }

            // Only the device id is set; tsDspAwaken keeps whatever default a new Competitor has.
            Competitor competitor = new Competitor();
            competitor.setDeviceId(alliance.getDeviceId());

            String message = _buildAllianceAwakenMessage(competitor);
            // An empty string means the JSON build failed, so nothing is sent.
            if(message.length() == 0) {
                return;
            }

            if(!send(message)) {
                MdwLog.e(TAG, "Failed to send awaken alliance info to all");
            }
        }

        @Override
        public void onChanged(final Alliance alliance) {
            if(alliance == null) {
                MdwLog.e(TAG, "changed alliance is null");
                return;
            }

            MdwLog.i(TAG, "WearMgr :: alliance changed");
            if(alliance.getDeviceType().getSimplifiedType() != DefDevice.Type.Alliance) {
                MdwLog.e(TAG, "changed alliance is not proper. Not supported yet");
                return;
            }

            String message = _buildAllianceNoticeMessage(alliance);
            if(message.length() == 0) {
                return;
            }

            if(!send(message)) {
                MdwLog.e(TAG, "Failed to send attached alliance info to all");
            }
        }
    }
}
