/*
 * Represents one remote Bluetooth LE device as a peer: it fills peer fields from an advertisement
 * string, opens a GATT client connection on demand and exchanges JSON text over a read/write
 * characteristic and a notify characteristic of the Mdw GATT service. connectGatt sets
 * GattConnecting and connects on a background thread. The inner GattHandler callbacks then move
 * mState toward Ready by requesting an MTU, discovering services and enabling notifications, and
 * finally call the GattListener that was given to connect. Outgoing text goes through the send
 * queue and writeRemoteCharacteristic, while incoming notifications are parsed and offered to the
 * receive queue. disconnectGatt releases the handle and both queues, connectGatt recreates the
 * queues, and once the state is OutOfDate no further state change is accepted.
 */
package com.samsung.android.mdw.misc;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.samsung.android.mdw.def.DefBle;
import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefMessage;
import com.samsung.android.mdw.network.message.BleMessage;
import com.samsung.android.mdw.network.message.BleMsgQueue;
import com.samsung.android.mdw.network.message.BleMsgRcvQueue;
import com.samsung.android.mdw.network.message.BleRcvMessage;
import com.samsung.android.mdw.network.parser.AdvertiseParser;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwBleGattClientLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BlePeer extends PeerItem {
    private static final String TAG = BlePeer.class.getSimpleName();
    private Context mContext;
    private BluetoothDevice mBtDevice;
    // todo move to peer item
    private BluetoothGatt mBtGatt;
    /**
     * Connection progress of this peer. It is written only through _setState, and the connecting
     * thread polls it to decide whether the attempt timed out.
     */
    private DefBle.PeerState mState;
    /**
     * Taken from the advertisement's GATT-server flag, and copied again from a newer peer in
     * update(BlePeer).
     */
    private boolean mHasGattServer = false;

    private Listener mListener;
    /**
     * Set by connect and called once, when service discovery ends in Ready; disconnectGatt clears
     * it.
     */
    private GattListener mGattListener;

    /**
     * Outgoing message queue, built with this peer as its target. GattHandler callbacks pass
     * update(true) to it after each read or write result, and disconnectGatt deinitialises it and
     * drops it.
     */
    private BleMsgQueue mBleMsgQueue = null;
    /**
     * Holds parsed WhoAmI and Competitor notifications until other code takes them through
     * getBleMsgRcvQueue.
     */
    private BleMsgRcvQueue mBleMsgRcvQueue = null;
    /**
     * Created lazily by _getGattHandler, which happens first inside the connecting thread, so
     * writeGattMsg, writeRemoteChar and sendRequestGattMsg return false until a connection has
     * been attempted.
     */
    private GattHandler mGattHandler = null;

    public interface Listener {
        void onReceivedPeer(final Competitor bp);
    }

    public interface GattListener {
        void onConnected();
    }

    /**
     * GATT client callback for this peer. It moves the peer's state through the connection steps,
     * keeps the two Mdw characteristics once they are found, and turns incoming notifications into
     * receive-queue messages.
     */
    public class GattHandler extends BluetoothGattCallback {
        private final String LOG_TAG = GattHandler.class.getSimpleName();

        public boolean upsertDescriptor(String _uuid){
            return false;
        }

        /**
         * Writes a prepared descriptor on the current GATT handle. When the stack refuses the
         * write, it still calls update(true) on the send queue, as if the operation had finished.
         */
        public boolean writeRemoteDescriptor(BluetoothGattDescriptor statusDescriptor){
            if(statusDescriptor == null){
                return false;
            }
            if(mBtGatt == null){
                MdwLog.d(TAG, "Bluetooth gatt was null.");
                return false;
            }

            MdwBleGattClientLog.d(LOG_TAG, "writeRemoteDescriptor : ["+statusDescriptor+"]");
            final boolean retv = mBtGatt.writeDescriptor(statusDescriptor);
            MdwBleGattClientLog.d(LOG_TAG, "writeRemoteDescriptor : retv ["+retv+"]");

            if(retv == false){
                mBleMsgQueue.update(true);
            }

            return retv;
        }

        /**
         * Both are set together only when service discovery finds both characteristics, so writes
         * are refused with false until that point.
         */
        BluetoothGattCharacteristic mGattCharRw = null;
        BluetoothGattCharacteristic mGattCharNotify = null;

        /**
         * Encodes the text as UTF-8 into the read/write characteristic and writes it without
         * waiting for a response. An empty string returns false without writing.
         */
        public boolean writeRemoteCharacteristic(final String str){
            if(str.length() == 0){
                return false;
            }
            if(mGattCharRw == null || mBtGatt == null){
                return false;
            }

            MdwBleGattClientLog.d(LOG_TAG, "writeRemoteCharacteristic : ["+str+"]");

            mGattCharRw.setValue(str.getBytes(StandardCharsets.UTF_8));
            mGattCharRw.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            final boolean retv = mBtGatt.writeCharacteristic(mGattCharRw);
            mBtGatt.executeReliableWrite();
            MdwBleGattClientLog.d(LOG_TAG, "writeRemoteCharacteristic : retv ["+retv+"]");

            // When the stack refuses the write, the same text is wrapped as a CHARACTERISTIC
            // message with device type LevelStart and handed back to the send queue, so it is sent
            // again rather than lost.
            if(retv == false){
                BleMessage bleMessage = new BleMessage(str, DefMessage.Type.CHARACTERISTIC);
                bleMessage.setDeviceType(DefDevice.Type.LevelStart);
                mBleMsgQueue.sendRequest(bleMessage);
            }

            return retv;
        }

        // TODO define event enum
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState){
            // Checks run in order: null gatt, the disconnected state, any state other than
            // Connected, a missing device, then a non-success status. Each failure sets
            // Disconnected and stops. The last two also disconnect and close the handle.
            MdwBleGattClientLog.d(LOG_TAG, "GattHandler::onConnectionStateChange");

            // Read before any transition, so only a callback that arrives while the peer is still
            // GattConnecting starts the next step.
            final DefBle.PeerState peerState = getState();
            final DefBle.GattStatus gattStatusEnum = DefBle.GattStatus.getEnum(status);
            final DefConnect.State connectStateEnum = DefConnect.State.getEnum(newState);

            MdwBleGattClientLog.d(LOG_TAG, "PeerState ["+ peerState +"]");
            MdwBleGattClientLog.d(LOG_TAG, "GattStatus ["+ gattStatusEnum +"]" + "["+status+"]");
            MdwBleGattClientLog.d(LOG_TAG, "ConnectState ["+ connectStateEnum +"]");

            MdwBleGattClientLog.d(LOG_TAG, "gatt.getDevice().getBondState() ["+gatt.getDevice().getBondState()+"]");

            // Stop connection in case that leave from here.
            if(gatt == null){
                MdwLog.e(LOG_TAG, "=== *gatt is null");
                _setState(DefBle.PeerState.Disconnected);
                return;
            }
            if(newState == BluetoothProfile.STATE_DISCONNECTED){
                MdwBleGattClientLog.e(LOG_TAG, "=== *Connection lost #1");
                _setState(DefBle.PeerState.Disconnected);
                return;
            }
            if(connectStateEnum != DefConnect.State.Connected){
                MdwBleGattClientLog.e(LOG_TAG, "=== *Connection lost #2");
                _setState(DefBle.PeerState.Disconnected);
                return;
            }

            final BluetoothDevice remoteDevice = gatt.getDevice();
            if(remoteDevice == null){
                MdwBleGattClientLog.e(LOG_TAG, "=== *remoteDevice is null");
                gatt.disconnect();
                gatt.close();
                _setState(DefBle.PeerState.Disconnected);
                return;
            }

            if(gattStatusEnum != DefBle.GattStatus.Success){
                MdwLog.e(LOG_TAG, "=== *gatt status is not proper : "+ gattStatusEnum);
                gatt.disconnect();
                gatt.close();
                _setState(DefBle.PeerState.Disconnected);
                return;
            }else{
                MdwBleGattClientLog.d(LOG_TAG, "=== *remoteDevice.getAddress : "+remoteDevice.getAddress());
                MdwBleGattClientLog.d(LOG_TAG, "=== *remoteDevice.getName : "+remoteDevice.getName());
                // start to discovering service
                if(peerState == DefBle.PeerState.GattConnecting) {
                    // On the first successful connect the peer moves to GattConnected and asks for
                    // DefBle.Gatt.Mtu. Discovery then continues in onMtuChanged. If the MTU
                    // request cannot even be issued, services are discovered here directly
                    // instead.
                    _setState(DefBle.PeerState.GattConnected);
                    MdwBleGattClientLog.d(LOG_TAG, "== [GATT connected] =======================================================================================");
                    MdwBleGattClientLog.d(LOG_TAG, "=== *remoteDevice.getType : " + remoteDevice.getType());
                    MdwBleGattClientLog.d(LOG_TAG, "=== *remoteDevice.getBondState : " + remoteDevice.getBondState());
                    MdwBleGattClientLog.d(LOG_TAG, "=== *remoteDevice.toString : " + remoteDevice.toString());
                    MdwBleGattClientLog.d(LOG_TAG, "===================================================================================================================");
                    if(gatt.requestMtu(DefBle.Gatt.Mtu) == false){
                        // Reached only when requestMtu returned false. If discovery also cannot
                        // start, the handle is released and the peer is marked Disconnected.
                        if(gatt.discoverServices() == false){
                            MdwLog.e(LOG_TAG, "=== *Failed to try discovering Mdw service");
                            gatt.disconnect();
                            gatt.close();
                            _setState(DefBle.PeerState.Disconnected);
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Looks up the Mdw service and its two characteristics, enables notifications on the
         * notify characteristic, then marks the peer Ready and calls the GattListener. The service
         * and characteristic loops only log what the remote side offers.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status){
            MdwBleGattClientLog.d(LOG_TAG, "GattHandler::onServicesDiscovered");

            MdwBleGattClientLog.d(LOG_TAG, "GattStatus ["+ DefBle.GattStatus.getEnum(status) +"]" + "["+status+"]");

            if(gatt == null){
                return;
            }

            // With a non-success status the callback returns with the state left at its current
            // value. The connecting thread's timeout then disconnects the peer.
            if(DefBle.GattStatus.getEnum(status) != DefBle.GattStatus.Success){
                MdwBleGattClientLog.e(LOG_TAG, "GattStatus is not ok");
                return;
            }

            List<BluetoothGattService> svcList = gatt.getServices();
            for(int i=0;i<svcList.size();i++){
                BluetoothGattService currSvc = svcList.get(i);
                if(currSvc != null) {
                    MdwBleGattClientLog.d(TAG, "["+i+"]th svc uuid is ["+currSvc.getUuid().toString()+"]");
                }
            }

            BluetoothGattService remoteGattService = gatt.getService(DefBle.Gatt.Uuid.Service);
            // A device without the Mdw service cannot be used, so the connection is dropped at
            // once.
            if(remoteGattService == null) {
                MdwLog.e(LOG_TAG, "=== *There's no gatt service for Mdw");
                gatt.disconnect();
                gatt.close();
                _setState(DefBle.PeerState.Disconnected);
                return;
            }

            _setState(DefBle.PeerState.ServiceDiscovered);

            List<BluetoothGattCharacteristic> chars = remoteGattService.getCharacteristics();
            MdwBleGattClientLog.d(TAG, "chars.size ["+ chars.size() +"]");
            // TODO set as define
            for(int i=0;i<chars.size();i++){
                BluetoothGattCharacteristic ch = chars.get(i);
                if(ch != null){
                    MdwBleGattClientLog.d(TAG, "*["+i+"]th char uuid is ["+ch.getUuid().toString()+"]");
                    List<BluetoothGattDescriptor> desc = ch.getDescriptors();
                    MdwBleGattClientLog.d(TAG, "*desc.size ["+ desc.size() +"]");
                    for(int di=0; di<desc.size();di++){
                        BluetoothGattDescriptor d = desc.get(di);
                        if(d != null){
                            MdwBleGattClientLog.d(TAG, "**["+di+"]th desc uuid is ["+d.getUuid().toString()+"]");
                        }
                    }
                }

            }

            BluetoothGattCharacteristic remoteGattCharRw = remoteGattService.getCharacteristic(DefBle.Gatt.Uuid.CharReadWrite);
            // A missing characteristic only logs and returns. The peer stays ServiceDiscovered,
            // and the connecting thread's timeout disconnects it.
            if(remoteGattCharRw == null){
                MdwBleGattClientLog.i(LOG_TAG, "Not for Mdw ble characteristic - rw");
                return;
            }

            BluetoothGattCharacteristic remoteGattCharNotify = remoteGattService.getCharacteristic(DefBle.Gatt.Uuid.CharNotify);
            if(remoteGattCharNotify == null){
                MdwBleGattClientLog.i(LOG_TAG, "Not for Mdw ble characteristic - notify");
                return;
            }

            // Start to listen to characteristics
            mGattCharRw = remoteGattCharRw;
            // Both characteristics are stored before notifications are enabled, so
            // writeRemoteCharacteristic can be used as soon as the listener hears onConnected.
            mGattCharNotify = remoteGattCharNotify;

            MdwBleGattClientLog.d(TAG, "remoteGattCharRw.getWriteType [" + remoteGattCharRw.getWriteType() + "]");
            MdwBleGattClientLog.d(TAG, "remoteGattCharRw.getPermissions ["+remoteGattCharRw.getPermissions()+"]");
            MdwBleGattClientLog.d(TAG, "remoteGattCharRw.getProperties ["+remoteGattCharRw.getProperties()+"]");
            MdwBleGattClientLog.d(TAG, "remoteGattCharNotify.getWriteType [" + remoteGattCharNotify.getWriteType() + "]");
            MdwBleGattClientLog.d(TAG, "remoteGattCharNotify.getPermissions ["+remoteGattCharNotify.getPermissions()+"]");
            MdwBleGattClientLog.d(TAG, "remoteGattCharNotify.getProperties ["+remoteGattCharNotify.getProperties()+"]");
            // Notifications are enabled locally and, when the notify characteristic has the CCCD
            // descriptor, by writing ENABLE_NOTIFICATION_VALUE to it. If the descriptor is absent,
            // only the local switch is set.
            gatt.setCharacteristicNotification(remoteGattCharNotify, true);
            BluetoothGattDescriptor statusDescriptor = remoteGattCharNotify.getDescriptor(DefBle.Gatt.Uuid.DescNotifyCccd);
            if(statusDescriptor != null) {
                statusDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(statusDescriptor);
            }

            MdwBleGattClientLog.d(TAG, "remoteGattCharNotify.getWriteType [" + remoteGattCharNotify.getWriteType() + "]");
            MdwBleGattClientLog.d(TAG, "remoteGattCharNotify.getPermissions ["+remoteGattCharNotify.getPermissions()+"]");
            MdwBleGattClientLog.d(TAG, "remoteGattCharNotify.getProperties ["+remoteGattCharNotify.getProperties()+"]");

            // Ready is set right after the descriptor write is issued, without waiting for
            // onDescriptorWrite. This stops the connecting thread's polling loop.
            _setState(DefBle.PeerState.Ready);
            if(mGattListener != null) {
                mGattListener.onConnected();
            }
        }

        /**
         * Tells the send queue the read has finished, then decodes the value as UTF-8 only to log
         * it.
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            MdwBleGattClientLog.d(LOG_TAG, "GattHandler::onCharacteristicRead");
            MdwBleGattClientLog.d(LOG_TAG, "GattStatus ["+ DefBle.GattStatus.getEnum(status) +"]" + "["+status+"]");
            MdwBleGattClientLog.d(LOG_TAG, "String.valueOf(characteristic) ["+String.valueOf(characteristic) +"]");
            MdwBleGattClientLog.d(LOG_TAG, "String.valueOf(characteristic.getValue()) ["+characteristic.getStringValue(0) +"]");
            mBleMsgQueue.update(true);
            byte[] bytes = characteristic.getValue();
            String streamStr = new String(bytes, StandardCharsets.UTF_8);
            MdwBleGattClientLog.d(LOG_TAG, "streamStr ["+streamStr+"]");
        }

        /**
         * Write results are not checked. Any status, success or not, tells the send queue with
         * update(true).
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status){
            MdwBleGattClientLog.d(LOG_TAG, "GattHandler::onCharacteristicWrite");
            MdwBleGattClientLog.d(LOG_TAG, "GattStatus ["+ DefBle.GattStatus.getEnum(status) +"]" + "["+status+"]");

            mBleMsgQueue.update(true);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
            MdwBleGattClientLog.d(LOG_TAG, "GattHandler::onDescriptorRead");
            MdwBleGattClientLog.d(LOG_TAG, "GattStatus ["+ DefBle.GattStatus.getEnum(status) +"]" + "["+status+"]");
            mBleMsgQueue.update(true);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
            MdwBleGattClientLog.d(LOG_TAG, "GattHandler::onDescriptorWrite");
            MdwBleGattClientLog.d(LOG_TAG, "GattStatus ["+ DefBle.GattStatus.getEnum(status) +"]" + "["+status+"]");
            mBleMsgQueue.update(true);
        }

        /**
         * Each notification is expected to be a JSON object, and the first matching key decides
         * how it is handled. With notice, an ImOut tempMsg whose sid equals this peer's shortened
         * id makes this peer disconnect. With whoAmI or competitor, the whole object is queued
         * with the matching receive type.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){
            // This is getting called notify flag is set
            MdwBleGattClientLog.d(LOG_TAG, "GattHandler::onCharacteristicChanged");

            if (mBtGatt == null) {
                MdwBleGattClientLog.e(LOG_TAG, "Null Gatt");
                return;
            }
            if (characteristic == null) {
                MdwBleGattClientLog.e(LOG_TAG, "Null char");
                return;
            }
            MdwBleGattClientLog.d(LOG_TAG, "characteristic.getValue() ["+ characteristic.getStringValue(0) +"]");
            try {
                // Text that is not JSON throws JSONException. The exception is logged and the
                // notification is dropped.
                JSONObject jsonObj = new JSONObject(characteristic.getStringValue(0));
                if (jsonObj.has("notice")) {
                    JSONObject jsonMsgObj = jsonObj.optJSONObject("notice");
                    if (jsonMsgObj.has("tempMsg")) {
                        final String tempMsg = jsonMsgObj.optString("tempMsg");
                        if ("ImOut".equals(tempMsg)) {
                            // The sid must match getDeviceShortenId exactly. A notice without sid,
                            // or with another sid, is ignored.
                            if (jsonMsgObj.has("sid") &&
                                    jsonMsgObj.optString("sid").equals(getDeviceShortenId())) {
                                disconnect();
                            }
                        }
                    }
                }  else if (jsonObj.has("whoAmI")) {
                    // Checked only when notice is absent. An object holding both notice and whoAmI
                    // is treated only as a notice.
                    BleRcvMessage bleRcvMessage = new BleRcvMessage(jsonObj.toString(),
                            BleRcvMessage.Type.WhoAmI.getInt());
                    mBleMsgRcvQueue.offer(bleRcvMessage);
                } else if (jsonObj.has("competitor")) {
                    BleRcvMessage bleRcvMessage = new BleRcvMessage(jsonObj.toString(),
                            BleRcvMessage.Type.Competitor.getInt());
                    mBleMsgRcvQueue.offer(bleRcvMessage);
                }
            } catch (JSONException e) {
                MdwBleGattClientLog.e(TAG, e.getMessage());
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status){
            MdwBleGattClientLog.d(LOG_TAG, "GattHandler::onReliableWriteCompleted");
            MdwBleGattClientLog.d(LOG_TAG, "GattStatus ["+ DefBle.GattStatus.getEnum(status) +"]" + "["+status+"]");
            // TODO message queue control needed
        }

        /**
         * Only status 0 continues the chain: the peer moves to ServiceDiscovering and discovery
         * starts. If discovery cannot start, the handle is released and the peer is marked
         * Disconnected.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status){
            MdwBleGattClientLog.d(LOG_TAG, "GattHandler::onMtuChanged");
            MdwBleGattClientLog.d(LOG_TAG, "GattStatus ["+ DefBle.GattStatus.getEnum(status) +"]" + "["+status+"]");
            MdwBleGattClientLog.d(LOG_TAG, "mtu : "+mtu);
            if(status == 0){
                _setState(DefBle.PeerState.ServiceDiscovering);
                if(gatt.discoverServices() == false){
                    MdwLog.e(LOG_TAG, "=== *Failed to try discovering Mdw service");
                    gatt.disconnect();
                    gatt.close();
                    _setState(DefBle.PeerState.Disconnected);
                }
            }
        }
    }

    public BlePeer(final Context ctx){
        this(ctx, null, null, null);
    }

    public BlePeer(final Context ctx, final BluetoothDevice btDevice){
        this(ctx, btDevice, null, null);
    }

    public BlePeer(final Context ctx, final BluetoothDevice btDevice, final String advertiseMsg){
        this(ctx, btDevice, advertiseMsg, null);
    }

    /**
     * Sets both timestamps to the same creation time, starts in Unknown, creates fresh send and
     * receive queues, and marks the protocol as BtLe. A null advertisement skips parsing. Only an
     * empty one causes the warning.
     */
    public BlePeer(final Context ctx, final BluetoothDevice btDevice, final String advertiseMsg, Listener l){
        super();
        mTsCreated = System.currentTimeMillis();
        mTsUpdated = mTsCreated;
        mBtGatt = null;
        mBtDevice = btDevice;
        mContext = ctx;
        mState = DefBle.PeerState.Unknown;
        mListener = l;
        mGattListener = null;
        mBleMsgQueue = new BleMsgQueue(this);
        mBleMsgRcvQueue = new BleMsgRcvQueue();
        setProtocols(DefConnect.Protocol.BtLe.getInt());
        if(advertiseMsg != null) {
            if(!parseAdvertiseMsg(advertiseMsg)){
                MdwLog.w(TAG,"Didn't pares advertise message correctly.");
            }
        }
    }

    /**
     * Copies device type, awaken time, shortened id, result, score, speech power and the
     * GATT-server flag from AdvertiseParser. The only false result is for an empty string; the
     * parsed values themselves are not checked.
     */
    private boolean parseAdvertiseMsg(final String msg) {
        if (msg.isEmpty()) {
            return false;
        }
        AdvertiseParser ap = new AdvertiseParser(msg);
        setDeviceType(ap.getDeviceType());
        setTsDspAwaken(ap.getAwaken());
        setDeviceShortenId(ap.getDeviceUid());
        setResult(ap.getResult());
        setScore(ap.getScore());
        setSpeechPower(ap.getSpeechPower());
        setHasGattServer(ap.getGattServerEnabled());
        return true;
    }

    /**
     * A peer counts as valid only when its disguised id is non-null and non-empty.
     */
    public boolean checkVaild(){
        if(getDeviceDisguisedId() == null){
            return false;
        }
        if(getDeviceDisguisedId().length() == 0){
            return false;
        }
        return true;
    }

    public BluetoothDevice getBtDevice(){
        return mBtDevice;
    }
    public void setBtDevice(final BluetoothDevice device){
        mBtDevice = device;
    }

    /**
     * True while a connection attempt is in progress. Ready, Disconnected, Unknown and OutOfDate
     * are not included, so connectGatt can start a new attempt from those states.
     */
    public boolean getOnConnecting() {
        DefBle.PeerState peerState = getState();
        return peerState == DefBle.PeerState.GattConnecting
                || peerState == DefBle.PeerState.GattConnected
                || peerState == DefBle.PeerState.DeviceConnecting
                || peerState == DefBle.PeerState.DeviceConnected
                || peerState == DefBle.PeerState.ServiceDiscovering
                || peerState == DefBle.PeerState.ServiceDiscovered;
    }

    public boolean getConnected() {
        DefBle.PeerState peerState = getState();
        return peerState == DefBle.PeerState.Ready;
    }

    /**
     * A null listener is refused with false before any state changes. Otherwise the listener is
     * kept until Ready or disconnectGatt, and the call returns what connectGatt returns.
     */
    public boolean connect(final GattListener l) {
        if (l == null) {
            MdwLog.e(TAG,"Null Gatt listener");
            return false;
        }
        mGattListener = l;
        return connectGatt();
    }

    public boolean disconnect() {
        return disconnectGatt();
    }

    /**
     * Returns true as soon as a connection is under way or already exists. The real outcome
     * arrives later through the GattListener or the peer state. Any previous handle is closed
     * first, and queues released by disconnectGatt are recreated.
     */
    public boolean connectGatt() {
        if(mBtDevice == null){
            MdwLog.e(TAG, "Null bt device");
            return false;
        }

        MdwBleGattClientLog.w(TAG, "connectGatt ["+getSignature()+"]"+"["+mBtDevice+"]");

        if(getOnConnecting()) {
            MdwBleGattClientLog.d(TAG, "Already on connecting stage");
            return true;
        }

        if(getConnected()) {
            MdwBleGattClientLog.d(TAG, "Already ready state");
            return true;
        }

        if(mBtGatt != null) {
            mBtGatt.close();
            mBtGatt = null;
        }
        if(mBleMsgQueue == null) {
            mBleMsgQueue = new BleMsgQueue(this);
        }
        if(mBleMsgRcvQueue == null) {
            mBleMsgRcvQueue = new BleMsgRcvQueue();
        }
        // GattConnecting is set before the thread starts, so a second connectGatt in the meantime
        // returns true at the getOnConnecting check instead of opening a second handle.
        _setState(DefBle.PeerState.GattConnecting);
        new Thread() {
            @Override
            public void run() {
                MdwBleGattClientLog.w(TAG, "Connecting to [" + getSignature() + "][" + mBtDevice + "]");
                // The connection is made with autoConnect false over LE transport, and the
                // callbacks go to the single lazily created GattHandler.
                final BluetoothGatt gatt = mBtDevice.connectGatt(mContext, false, _getGattHandler(), BluetoothDevice.TRANSPORT_LE);
                mBtGatt = gatt;
                try {
                    int i = 0;
                    // Waits for Ready with at most ConnectionTimeout + 1 passes, each sleeping at
                    // least 1 ms. An interrupt or other exception ends the wait early and goes
                    // straight to the check below.
                    while (mState != DefBle.PeerState.Ready && i <= DefBle.Gatt.ConnectionTimeout) {
                        i++;
                        Thread.sleep(1);
                    }
                } catch (InterruptedException ie) {
                    MdwDebugLog.e(TAG,"Thread InterruptedException caught : " + ie.getMessage());
                } catch (Exception e) {
                    MdwDebugLog.e(TAG,"Thread Exception caught : " + e.getMessage());
                }
                // A connection that is still not Ready is torn down, but only if mBtGatt still
                // holds this thread's handle. This keeps a late timeout from closing a newer
                // connection that a later connectGatt opened.
                if (mState != DefBle.PeerState.Ready && mBtGatt == gatt) {
                    MdwLog.e(TAG, "Failed to make ready with : " + getSignature());
                    disconnect();
                }
            }
        }.start();
        return true;
    }

    /**
     * With no handle, the peer is marked OutOfDate and false is returned; from then on _setState
     * ignores all changes, so the peer object has to be replaced. Otherwise it marks Disconnected,
     * refreshes the cache, releases the handle and drops the listener and both queues.
     */
    public boolean disconnectGatt() {
        MdwBleGattClientLog.d(TAG, "disconnectGatt");
        if(mBtGatt == null){
            MdwLog.e(TAG, "Null bt gatt handle");
            _setState(DefBle.PeerState.OutOfDate);
            return false;
        }

        _setState(DefBle.PeerState.Disconnected);

        // Clear the GATT cache through the hidden refresh method, on this thread so that close
        // below stops the handle's callbacks only after it
        try {
            // Any failure to find or invoke the method, including its absence on this platform, is
            // logged and swallowed so that the disconnect still happens.
            Method m = mBtGatt.getClass().getMethod("refresh");
            MdwBleGattClientLog.w(TAG, "Class ["+mBtGatt.getClass().toString()+"]");
            if (m != null) {
                MdwBleGattClientLog.w(TAG, "Gatt ["+m.toString()+"]");
                MdwBleGattClientLog.w(TAG, "Gatt Cache invoking for [" + getSignature() + "]");
                m.invoke(mBtGatt);
            }
        } catch (Exception e) {
            MdwBleGattClientLog.e(TAG, "Exception caught : " + e.getMessage());
        }

        mBtGatt.disconnect();
        mBtGatt.close();
        mBtGatt = null;
        if (mGattListener != null) {
            mGattListener = null;
        }
        if (mBleMsgQueue != null) {
            mBleMsgQueue.deInit();
            mBleMsgQueue = null;
        }
        if (mBleMsgRcvQueue != null) {
            mBleMsgRcvQueue.clear();
            mBleMsgRcvQueue = null;
        }
        return true;
    }

    public boolean getHasGattServer(){
        return mHasGattServer;
    }
    public void setHasGattServer(final boolean hasGattServer){
        mHasGattServer = hasGattServer;
    }

    public DefBle.PeerState getState(){
        return mState;
    }
    /**
     * OutOfDate is terminal. For example, after disconnectGatt with no handle sets OutOfDate, a
     * later connectGatt's call to set GattConnecting is ignored, and the peer never reaches Ready.
     */
    private void _setState(final DefBle.PeerState state){
        MdwBleGattClientLog.d(TAG, "[PeerStateChange]["+this+"] : From ["+mState+"] To ["+state+"]");
        if(mState == DefBle.PeerState.OutOfDate){
            MdwBleGattClientLog.d(TAG,"[PeerStateChange] : Can't change state if it is in out of date. delete use new one");
            return;
        }
        mState = state;
    }

    public void showBlePeer(){
        MdwLog.d(TAG, "============================[BlePeer for "+getBtAddress()+"]============================");
        MdwLog.d(TAG, "\tTsCreated [" + DateUtils.getTimeStr(mTsCreated) + "]");
        MdwLog.d(TAG, "\tTsUpdated [" + DateUtils.getTimeStr(mTsUpdated) + "]");
        MdwLog.d(TAG, "\tRemoteAddress [" + getBtAddress() + "]");
        MdwLog.d(TAG, "\tName [" + getDisplayName() + "]");
        MdwLog.d(TAG, "\tDid [" + getDeviceDisguisedId() + "]");
        MdwLog.d(TAG, "\tState [" + mState + "]");
        MdwLog.d(TAG, "============================================================================================");
    }

    /**
     * Matches peers only by disguised id. If either side's id is null or empty, the result is
     * false, so two peers that have no id never count as the same.
     */
    public boolean checkSame(BlePeer bp){
        if(bp == null){
            return false;
        }

        String remoteDid = bp.getDeviceDisguisedId();
        if(remoteDid == null){
            return false;
        }
        if(remoteDid.length() == 0){
            return false;
        }

        String localDid = getDeviceDisguisedId();
        if(localDid == null){
            return false;
        }
        if(localDid.length() == 0){
            return false;
        }

        return localDid.equals(remoteDid);
    }

    /**
     * Refuses a peer whose disguised id is missing, empty or different from this one. The PeerItem
     * update and a change of BluetoothDevice each count as a change, and either one refreshes
     * mTsUpdated. The GATT-server flag is always copied but does not count as a change by itself.
     */
    public boolean update(BlePeer bp){
        if(bp.getDeviceDisguisedId() == null){
            return false;
        }
        if(bp.getDeviceDisguisedId().length() == 0){
            return false;
        }
        if(!getDeviceDisguisedId().equals(bp.getDeviceDisguisedId())){
            // Critical Error
            return false;
        }

        boolean retv = false;
        boolean updatePeerItem = update((PeerItem) bp);
        if(updatePeerItem) {
            retv = true;
        }

        setHasGattServer(bp.getHasGattServer());

        // keep it in last part
        if(!mBtDevice.equals(bp.getBtDevice())){
            setBtDevice(bp.getBtDevice());
            retv = true;
        }

        if(retv){
            mTsUpdated = System.currentTimeMillis();
        }
        return retv;
    }

    /**
     * Replaces the device handle only when it differs from the current one, by equals. A null or
     * equal device returns false and leaves the timestamp unchanged.
     */
    public boolean update(BluetoothDevice device){
        if(device == null){
            return false;
        }

        if(device.equals(mBtDevice)){
            MdwLog.d(TAG, "Same bt device handle");
            return false;
        }else{
            MdwLog.d(TAG, "Object changed from @"+mBtDevice+" to @"+device);
            mBtDevice = device;
            mTsUpdated = System.currentTimeMillis();
            return true;
        }
    }

    // todo design as class. it needs use of object, because of writeRemoteChar is syncronous call.
    public boolean writeGattMsg(BleMessage bm){
        // Sends one queued message according to its type. A CHARACTERISTIC message carries a
        // String and a DESCRIPTOR message carries a BluetoothGattDescriptor. Any other type
        // returns false without writing.
        MdwDebugLog.d(TAG,"writeGattMsg()");
        if(mBtDevice == null){
            return false;
        }

        if(mGattHandler == null){
            return false;
        }

        // TODO make null check function
        if(bm == null){
            return false;
        }

        boolean retv = false;

        if(bm.getMessageType() == DefMessage.Type.CHARACTERISTIC){
            retv = _getGattHandler().writeRemoteCharacteristic((String)bm.getMessage());
        }else if(bm.getMessageType() == DefMessage.Type.DESCRIPTOR){
            retv = _getGattHandler().writeRemoteDescriptor((BluetoothGattDescriptor)bm.getMessage());
        }

        return retv;
    }

    /**
     * Writes directly, bypassing the send queue, though a refused write is still handed to the
     * queue by writeRemoteCharacteristic. It returns false when no connection has been attempted
     * yet.
     */
    public boolean writeRemoteChar(final String msg){
        if(mGattHandler == null){
            MdwLog.e(TAG,"Null gatt handler");
            return false;
        }
        boolean retv = _getGattHandler().writeRemoteCharacteristic(msg);
        if(retv != true){
            MdwLog.e(TAG,"Failed to write messge to remote char");
        }
        return retv;
    }

    public boolean sendRequestGattMsg(int requestType, Object message){
        MdwDebugLog.d(TAG,"sendRequestGattMsg()");
        if(mBtDevice == null){
            return false;
        }

        // Nothing is queued before connectGatt has created the handler, or after disconnectGatt
        // has dropped the send queue.
        if(mGattHandler == null || mBleMsgQueue == null){
            return false;
        }

        BleMessage bm = new BleMessage(message,requestType);
        // todo modify function. Do not use return.
        mBleMsgQueue.sendRequest(bm);
        // todo remove
        return false;
    }

    /**
     * Creates the single GattHandler the first time it is needed. The same instance receives
     * callbacks for every handle this peer opens.
     */
    private GattHandler _getGattHandler(){
        if(mGattHandler == null){
            mGattHandler = new GattHandler();
        }
        return mGattHandler;
    }

    /**
     * Recreates an empty receive queue when disconnectGatt has dropped it, so callers never get
     * null.
     */
    public BleMsgRcvQueue getBleMsgRcvQueue() {
        if (mBleMsgRcvQueue == null) {
            mBleMsgRcvQueue = new BleMsgRcvQueue();
        }
        return mBleMsgRcvQueue;
    }
}
