/*
 * Runs a Bluetooth LE GATT server that publishes one primary service with two characteristics: one
 * for read and write, and one for read and notify that carries a single descriptor. The
 * constructor looks up the system BluetoothManager. start() then lazily builds and caches the
 * service objects, opens the server with the shared callback and adds the service, and the
 * platform later reports the outcome in onServiceAdded, which sets the state. Characteristic
 * writes are decoded as UTF-8 and handed to the Listener, while prepared writes are buffered in
 * mPreparedWrite until onExecuteWrite. stop() clears and closes the server and drops the cached
 * objects so the next start() rebuilds them.
 */
package com.samsung.android.mdw.network;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.samsung.android.mdw.def.DefBle;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwBleGattServerLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BleGattServer {
    private final static String TAG = BleGattServer.class.getSimpleName();

    public enum State {
        Unknown(0),
        Idle(10),
        Ready(20),
        Starting(30),
        Started(31),
        Stopping(40),
        Stopped(41),
        ServiceAdding(100),
        ServiceAdded(110),
        OutOf(999);

        private final int mInt;

        State(int _int) {
            this.mInt = _int;
        }

        public int getInt() {
            return mInt;
        }

        /**
         * Reverse lookup from a code to its constant by exact match, so getEnum(getInt()) gives
         * back every constant unchanged; any code not listed, e.g. 5 or 32, falls through the
         * switch and yields the initial Unknown.
         */
        public static State getEnum(int value) {
            State e_state = Unknown;
            switch (value) {
                case 0:
                    e_state = Unknown;
                    break;
                case 10:
                    e_state = Idle;
                    break;
                case 20:
                    e_state = Ready;
                    break;
                case 30:
                    e_state = Starting;
                    break;
                case 31:
                    e_state = Started;
                    break;
                case 40:
                    e_state = Stopping;
                    break;
                case 41:
                    e_state = Stopped;
                    break;
                case 100:
                    e_state = ServiceAdding;
                    break;
                case 110:
                    e_state = ServiceAdded;
                    break;
                case 999:
                    e_state = OutOf;
                    break;
            }
            return e_state;
        }
    }

    private Context mContext;
    /**
     * Moves Idle to Ready in the constructor, Ready to Starting in start(), then to ServiceAdded
     * or OutOf from onServiceAdded; stop() passes through Stopping and always ends at Ready.
     */
    private State mState;
    private Listener mListener;
    /**
     * Looked up once in the constructor; when it is null the constructor leaves the state at Idle,
     * so start() refuses to run.
     */
    private BluetoothManager mSystemBtManager = null;
    /**
     * Opened lazily by _getGattServer, and cleared and nulled by _deRegisterService; the callback
     * handlers read this field whenever they send a response.
     */
    private BluetoothGattServer mGattServer = null;
    /**
     * Created once in the constructor and passed to every openGattServer call, so each opened
     * server reports into the same handler object and its access to this class's fields.
     */
    private BluetoothGattServerCallback mGattServerCallback = null;
    /**
     * Cached service parts, each built on first use by its _getGatt* helper and all dropped
     * together in _deRegisterService.
     */
    private BluetoothGattService mGattService = null;
    private BluetoothGattCharacteristic mGattChar = null;
    private BluetoothGattCharacteristic mGattCharNotify = null;
    private BluetoothGattDescriptor mGattDescCccd = null;
    private boolean mHasGattServer;
    /**
     * Collects the chunks of a prepared (long) write in arrival order until onExecuteWrite commits
     * or discards them; one buffer serves every connected device.
     */
    private final ByteArrayOutputStream mPreparedWrite = new ByteArrayOutputStream();


    /**
     * Receives text from characteristic writes: each plain write, or the joined chunks of an
     * executed prepared write, decoded as UTF-8.
     */
    public interface Listener {
        void onUpdate(String value);
    }

    /**
     * Starts at Idle and only reaches Ready when the system BluetoothManager exists; the callback
     * is created only in that case, so an object left Idle has no callback.
     */
    public BleGattServer(Context context) {
        mContext = context;
        mState = State.Idle;

        mSystemBtManager = (BluetoothManager)mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if(null == mSystemBtManager){
            MdwLog.w(TAG, "BluetoothManager is Null");
            return;
        }
        mGattServerCallback = new GattServerCallback();
        mState = State.Ready;
    }

    /**
     * Only runs from Ready, so a second call while Starting or after the service was added returns
     * false. On success the state stays Starting, because the add result arrives later through
     * onServiceAdded; on failure it drops back to Ready so the caller can retry.
     */
    public boolean start(){
        if(mState != State.Ready){
            MdwLog.e(TAG, "BleGattServer::start failed - not ready yet.");
            return false;
        }
        MdwLog.d(TAG, "BleGattServer::start");
        mState = State.Starting;
        boolean ret = _registerService();
        if(!ret){
            MdwLog.e(TAG, "BleGattServer::start failed - Failed to register service");
            mState = State.Ready;
            return ret;
        }

        return true;
    }

    /**
     * Tears down from any state and always returns true; afterwards the state is Ready, so start()
     * may be called again and will rebuild the service objects and open a new server.
     */
    public boolean stop(){
        MdwLog.d(TAG, "BleGattServer::stop");
        mState = State.Stopping;
        _deRegisterService();
        mState = State.Ready;
        return true;
    }

    /**
     * Replaces any previous listener; null is accepted and silences updates, since both places
     * that call the listener check it for null first.
     */
    public boolean setListener(Listener listener){
        mListener = listener;
        return true;
    }

    public boolean removeListener(){
        if(null != mListener){
            mListener = null;
        }
        return true;
    }

    public State getState(){
        return mState;
    }

    /**
     * Checks the prerequisites, then takes the cached or newly built service and the open or newly
     * opened server, and adds the service. addService only queues the request, and its result
     * comes back through onServiceAdded.
     */
    private boolean _registerService() {
        if(null == mContext) {
            MdwLog.e(TAG, "BleGattServer::_registerService -> Null Context");
            return false;
        }
        if(null == mSystemBtManager){
            MdwLog.e(TAG, "BleGattServer::_registerService -> Null bt mgr");
            return false;
        }

        // A service that is already added or still being added is not added again and counts as
        // success; for OutOf everything is torn down first, so a fresh server and service are
        // created below.
        if(mState == State.ServiceAdded){
            MdwLog.d(TAG, "BleGattServer::_registerService -> already addded");
            return true;
        }else if(mState == State.ServiceAdding){
            MdwLog.d(TAG, "BleGattServer::_registerService -> on Adding");
            return true;
        }else if(mState == State.OutOf){
            MdwLog.d(TAG, "BleGattServer::_registerService -> Something wrong.");
            _deRegisterService();
        }

        // The service is built before the server is opened, and both helpers return the cached
        // instance when one exists.
        BluetoothGattService gatt_service = _getGattService();
        BluetoothGattServer gatt_server = _getGattServer();

        if (null == gatt_server) {
            MdwLog.e(TAG, "BleGattServer::_registerService -> gattServer is null");
            return false;
        }

        gatt_server.addService(gatt_service);
        return true;
    }

    /**
     * Drops the cached characteristics and descriptor together with the service so that
     * _getGattService builds a complete new set. clearServices runs before close, and nulling
     * mGattServer makes _getGattServer open a new server next time. Always returns true.
     */
    private boolean _deRegisterService(){
        if(null != mGattService){
            mGattService = null;
            mGattChar = null;
            mGattCharNotify = null;
            mGattDescCccd = null;
        }
        if(null != mGattServer){
            mGattServer.clearServices();
            mGattServer.close();
            mGattServer = null;

        }
        return true;
    }

    private BluetoothManager _getSystemBtMgr(){
        return mSystemBtManager;
    }
    /**
     * Opens the server on first use with the shared callback and caches it; when the manager or
     * context is missing it logs and returns the null field instead.
     */
    private BluetoothGattServer _getGattServer()
    {
        if(null == mGattServer) {
            if (null != mSystemBtManager && null != mContext) {
                mGattServer = mSystemBtManager.openGattServer(mContext, mGattServerCallback);
            } else {
                MdwLog.e(TAG, "Error to acquire gatt server");
            }
        }
        return mGattServer;
    }

    /**
     * Builds the service once. The descriptor is attached to the notify characteristic before that
     * characteristic joins the service, so the registered service already carries it. Later calls
     * return the cached instance until _deRegisterService clears it, and null comes back if any
     * part cannot be built.
     */
    private BluetoothGattService _getGattService(){
        if(null == mGattService){
            BluetoothGattCharacteristic gatt_char = _getGattCharRw();
            if (null == gatt_char) {
                MdwLog.e(TAG, "Failed to get gatt char - RW");
                return null;
            }
            BluetoothGattCharacteristic gatt_char_notify = _getGattCharNotify();
            if (null == gatt_char_notify) {
                MdwLog.e(TAG, "Failed to get gatt char - notify");
                return null;
            }
            BluetoothGattDescriptor gatt_desc = _getGattDescNotifyCccd();
            if (null == gatt_desc) {
                MdwLog.e(TAG, "Failed to get gatt desc for notify");
                return null;
            }
            gatt_char_notify.addDescriptor(gatt_desc);

            BluetoothGattService service = new BluetoothGattService(DefBle.Gatt.Uuid.Service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            service.addCharacteristic(gatt_char);
            service.addCharacteristic(gatt_char_notify);

            mGattService = service;
        }
        return mGattService;
    }

    /**
     * Handles the platform callbacks for every server this object opens. Most handlers only log
     * the device and arguments; the read and write handlers also answer requests, and
     * onServiceAdded updates mState of the enclosing object.
     */
    public class GattServerCallback extends BluetoothGattServerCallback {

        public GattServerCallback(){
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            super.onConnectionStateChange(device, status, newState);
            MdwBleGattServerLog.d(TAG, "============= [_getGattServerCallback::onConnectionStateChange] ===============");
            if (null == device) {
                MdwBleGattServerLog.d(TAG, "device is null");
                return;
            }
            MdwBleGattServerLog.d(TAG, "============= [**device.name] : " + device.getName());
            MdwBleGattServerLog.d(TAG, "============= [**device.type] : " + device.getType());
            MdwBleGattServerLog.d(TAG, "============= [**device.bondState] : " + device.getBondState());
            MdwBleGattServerLog.d(TAG, "============= [**device.address] : " + device.getAddress());
            MdwBleGattServerLog.d(TAG, "============= [**device.toString] : " + device.toString());
            MdwBleGattServerLog.d(TAG, "GattStatus [" + DefBle.GattStatus.getEnum(status) + "][" + status + "]");
            MdwBleGattServerLog.d(TAG, "ConnectState [" + newState + "]");
        }

        @Override
        public void onServiceAdded(int status, BluetoothGattService service) {
            super.onServiceAdded(status, service);
            MdwBleGattServerLog.d(TAG, "============= [_getGattServerCallback::onServiceAdded] ===============");
            // A null service returns before the state is set, leaving it at Starting.
            if (null == service) {
                MdwBleGattServerLog.d(TAG, "service is null");
                return;
            }
            MdwBleGattServerLog.d(TAG, "============= [**service.getUuid] : " + service.getUuid());
            MdwBleGattServerLog.d(TAG, "============= [**service.getInstanceId] : " + service.getInstanceId());
            MdwBleGattServerLog.d(TAG, "============= [**service.getType] : " + service.getType());

            MdwBleGattServerLog.d(TAG, "GattStatus [" + DefBle.GattStatus.getEnum(status) + "][" + status + "]");
            // Any status other than GATT_SUCCESS sets OutOf, and the state stays there until
            // stop() or another onServiceAdded changes it.
            mState = (BluetoothGatt.GATT_SUCCESS == status) ? State.ServiceAdded : State.OutOf;
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicReadRequest(device, requestId, offset, characteristic);
            MdwBleGattServerLog.d(TAG, "============= [_getGattServerCallback::onCharacteristicReadRequest] ===============");
            // A request with a null device is dropped without any response being sent; the same
            // holds for a null characteristic below.
            if (null == device) {
                MdwBleGattServerLog.d(TAG, "device is null");
                return;
            }
            MdwBleGattServerLog.d(TAG, "============= [**device.name] : " + device.getName());
            MdwBleGattServerLog.d(TAG, "============= [**device.type] : " + device.getType());
            MdwBleGattServerLog.d(TAG, "============= [**device.bondState] : " + device.getBondState());
            MdwBleGattServerLog.d(TAG, "============= [**device.address] : " + device.getAddress());
            MdwBleGattServerLog.d(TAG, "============= [**device.toString] : " + device.toString());
            MdwBleGattServerLog.d(TAG, "============= [*requestId] : " + requestId);
            MdwBleGattServerLog.d(TAG, "============= [*offset] : " + offset);


            if (null == characteristic) {
                MdwBleGattServerLog.d(TAG, "characteristic is null");
                return;
            }

            MdwBleGattServerLog.d(TAG, "============= [**characteristic.uuid] : " + characteristic.getUuid());
            MdwBleGattServerLog.d(TAG, "============= [**characteristic.instanceId] : " + characteristic.getInstanceId());
            MdwBleGattServerLog.d(TAG, "============= [**characteristic.properties] : " + characteristic.getProperties());
            MdwBleGattServerLog.d(TAG, "============= [**characteristic.permissions] : " + characteristic.getPermissions());

            // Reads mGattServer once into a local so that the null check and the send use the same
            // reference. The reply carries the characteristic's stored value from offset onward,
            // e.g. a 10-byte value read at offset 4 returns bytes 4 to 9.
            BluetoothGattServer gatt_server = mGattServer;
            if (null != gatt_server) {
                gatt_server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, _getValueAt(characteristic.getValue(), offset));
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            MdwBleGattServerLog.d(TAG, "============= [_getGattServerCallback::onCharacteristicWriteRequest] ===============");
            if (null == device) {
                MdwBleGattServerLog.d(TAG, "device is null");
                return;
            }
            MdwBleGattServerLog.d(TAG, "============= [**device.name] : " + device.getName());
            MdwBleGattServerLog.d(TAG, "============= [**device.type] : " + device.getType());
            MdwBleGattServerLog.d(TAG, "============= [**device.bondState] : " + device.getBondState());
            MdwBleGattServerLog.d(TAG, "============= [**device.address] : " + device.getAddress());
            MdwBleGattServerLog.d(TAG, "============= [**device.toString] : " + device.toString());
            MdwBleGattServerLog.d(TAG, "============= [*requestId] : " + requestId);
            MdwBleGattServerLog.d(TAG, "============= [*preparedWrite] : " + preparedWrite);
            MdwBleGattServerLog.d(TAG, "============= [*responseNeeded] : " + responseNeeded);
            MdwBleGattServerLog.d(TAG, "============= [*offset] : " + offset);

            // The response goes out before the value is checked, so even a null value is
            // acknowledged with success; plain writes are answered with offset 0 and no payload.
            if (responseNeeded) {
                BluetoothGattServer gatt_server = mGattServer;
                if (null != gatt_server) {
                    // A prepared write is answered with its offset and value echoed back.
                    gatt_server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS,
                            preparedWrite ? offset : 0, preparedWrite ? value : null);
                }
            }

            if (null == value) {
                MdwBleGattServerLog.e(TAG, "Null value");
                return;
            }

            // Prepared chunks are appended in arrival order; the offset is only echoed in the
            // response, not used to place the bytes, and the listener hears nothing until
            // onExecuteWrite.
            if (preparedWrite) {
                mPreparedWrite.write(value, 0, value.length);
                return;
            }

            // Written text is passed on to the registered listener
            String receivedValue = new String(value, StandardCharsets.UTF_8);
            // The characteristic argument is not inspected, so a write to either characteristic
            // reaches the listener, which is called synchronously inside this callback before the
            // value is logged.
            if(null != mListener){
                mListener.onUpdate(receivedValue);
            }
            MdwBleGattServerLog.d(TAG, "============= [*value.length] : " + value.length);
            MdwBleGattServerLog.d(TAG, "============= [*value] : " + receivedValue);
        }

        @Override
        public void onDescriptorReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattDescriptor descriptor) {
            super.onDescriptorReadRequest(device, requestId, offset, descriptor);
            MdwBleGattServerLog.d(TAG, "============= [_getGattServerCallback::onDescriptorReadRequest] ===============");
            if (null == device) {
                MdwBleGattServerLog.d(TAG, "device is null");
                return;
            }
            MdwBleGattServerLog.d(TAG, "============= [**device.name] : " + device.getName());
            MdwBleGattServerLog.d(TAG, "============= [**device.type] : " + device.getType());
            MdwBleGattServerLog.d(TAG, "============= [**device.bondState] : " + device.getBondState());
            MdwBleGattServerLog.d(TAG, "============= [**device.address] : " + device.getAddress());
            MdwBleGattServerLog.d(TAG, "============= [**device.toString] : " + device.toString());

            if(null == descriptor){
                MdwBleGattServerLog.d(TAG, "descriptor is null");
                return;
            }
            MdwBleGattServerLog.d(TAG, "============= [**descriptor.uuid] : " + descriptor.getUuid());
            MdwBleGattServerLog.d(TAG, "============= [**descriptor.permissions] : " + descriptor.getPermissions());


            MdwBleGattServerLog.d(TAG, "============= [*requestId] : " + requestId);
            MdwBleGattServerLog.d(TAG, "============= [*offset] : " + offset);

            // Uses the same offset slicing as the characteristic read, applied to the descriptor's
            // stored value.
            BluetoothGattServer gatt_server = mGattServer;
            if (null != gatt_server) {
                gatt_server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, _getValueAt(descriptor.getValue(), offset));
            }
        }

        @Override
        public void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
            MdwBleGattServerLog.d(TAG, "============= [_getGattServerCallback::onDescriptorWriteRequest] ===============");
            if (null == device) {
                MdwBleGattServerLog.d(TAG, "device is null");
                return;
            }
            MdwBleGattServerLog.d(TAG, "============= [**device.name] : " + device.getName());
            MdwBleGattServerLog.d(TAG, "============= [**device.type] : " + device.getType());
            MdwBleGattServerLog.d(TAG, "============= [**device.bondState] : " + device.getBondState());
            MdwBleGattServerLog.d(TAG, "============= [**device.address] : " + device.getAddress());
            MdwBleGattServerLog.d(TAG, "============= [**device.toString] : " + device.toString());
            MdwBleGattServerLog.d(TAG, "============= [*requestId] : " + requestId);
            MdwBleGattServerLog.d(TAG, "============= [*preparedWrite] : " + preparedWrite);
            MdwBleGattServerLog.d(TAG, "============= [*responseNeeded] : " + responseNeeded);
            MdwBleGattServerLog.d(TAG, "============= [*offset] : " + offset);

            if (responseNeeded) {
                // This handler goes through _getGattServer rather than the field, so a server is
                // opened here if none is cached.
                BluetoothGattServer gatt_server = _getGattServer();
                if (null != gatt_server) {
                    gatt_server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
                }
            }

            if (null == value) {
                MdwBleGattServerLog.e(TAG, "Null value");
                return;
            }
            // The decoded value is only logged: it is neither stored on the descriptor nor passed
            // to the listener, and prepared descriptor writes do not go into mPreparedWrite.
            String received_value = new String(value, StandardCharsets.UTF_8);

            MdwBleGattServerLog.d(TAG, "============= [*value.length] : " + value.length);
            MdwBleGattServerLog.d(TAG, "============= [*value] : " + received_value);
        }

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            super.onExecuteWrite(device, requestId, execute);
            MdwBleGattServerLog.d(TAG, "============= [_getGattServerCallback::onExecuteWrite] ===============");
            if (null == device) {
                MdwBleGattServerLog.d(TAG, "device is null");
                return;
            }
            MdwBleGattServerLog.d(TAG, "============= [**device.name] : " + device.getName());
            MdwBleGattServerLog.d(TAG, "============= [**device.type] : " + device.getType());
            MdwBleGattServerLog.d(TAG, "============= [**device.bondState] : " + device.getBondState());
            MdwBleGattServerLog.d(TAG, "============= [**device.address] : " + device.getAddress());
            MdwBleGattServerLog.d(TAG, "============= [**device.toString] : " + device.toString());
            MdwBleGattServerLog.d(TAG, "============= [*requestId] : " + requestId);
            MdwBleGattServerLog.d(TAG, "============= [*execute] : " + execute);

            // When execute is true the buffered chunks are joined and decoded once, e.g. chunks
            // "Hel" and "lo" give "Hello"; an empty buffer or a missing listener skips the call.
            if (execute && mPreparedWrite.size() > 0 && null != mListener) {
                mListener.onUpdate(new String(mPreparedWrite.toByteArray(), StandardCharsets.UTF_8));
            }
            // Reset runs on both commit and cancel, so a cancelled write (execute false) discards
            // its chunks and the next prepared write starts empty.
            mPreparedWrite.reset();
            BluetoothGattServer gatt_server = mGattServer;
            // The response is sent only after the buffer has been handled, so the listener has
            // already seen the text when the client gets its acknowledgment.
            if (null != gatt_server) {
                gatt_server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            }
        }

        @Override
        public void onNotificationSent(BluetoothDevice device, int status) {
            super.onNotificationSent(device, status);
            MdwBleGattServerLog.d(TAG, "============= [_getGattServerCallback::onNotificationSent] ===============");
            if (null == device) {
                MdwBleGattServerLog.d(TAG, "device is null");
                return;
            }
            MdwBleGattServerLog.d(TAG, "============= [**device.name] : " + device.getName());
            MdwBleGattServerLog.d(TAG, "============= [**device.type] : " + device.getType());
            MdwBleGattServerLog.d(TAG, "============= [**device.bondState] : " + device.getBondState());
            MdwBleGattServerLog.d(TAG, "============= [**device.address] : " + device.getAddress());
            MdwBleGattServerLog.d(TAG, "============= [**device.toString] : " + device.toString());
            MdwBleGattServerLog.d(TAG, "GattStatus [" + DefBle.GattStatus.getEnum(status) + "][" + status + "]");
        }

        @Override
        public void onMtuChanged(BluetoothDevice device, int mtu) {
            super.onMtuChanged(device, mtu);
            MdwBleGattServerLog.d(TAG, "============= [_getGattServerCallback::onMtuChanged] ===============");
            if (null == device) {
                MdwBleGattServerLog.d(TAG, "device is null");
                return;
            }
            MdwBleGattServerLog.d(TAG, "============= [**device.name] : " + device.getName());
            MdwBleGattServerLog.d(TAG, "============= [**device.type] : " + device.getType());
            MdwBleGattServerLog.d(TAG, "============= [**device.bondState] : " + device.getBondState());
            MdwBleGattServerLog.d(TAG, "============= [**device.address] : " + device.getAddress());
            MdwBleGattServerLog.d(TAG, "============= [**device.toString] : " + device.toString());
            MdwBleGattServerLog.d(TAG, "============= [*mtu] : " + mtu);

        }

        @Override
        public void onPhyUpdate(BluetoothDevice device, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(device, txPhy, rxPhy, status);
            MdwBleGattServerLog.d(TAG, "============= [_getGattServerCallback::onPhyUpdate] ===============");
        }

        @Override
        public void onPhyRead(BluetoothDevice device, int txPhy, int rxPhy, int status) {
            super.onPhyRead(device, txPhy, rxPhy, status);
            MdwBleGattServerLog.d(TAG, "============= [_getGattServerCallback::onPhyRead] ===============");
        }
    }


    /**
     * Created once and cached. It accepts writes both with and without response, so
     * onCharacteristicWriteRequest may see responseNeeded false for it.
     */
    private BluetoothGattCharacteristic _getGattCharRw(){
        if(null == mGattChar) {
            mGattChar = new BluetoothGattCharacteristic(DefBle.Gatt.Uuid.CharReadWrite,
                    (BluetoothGattCharacteristic.PROPERTY_READ
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE
                    ),
                    (BluetoothGattCharacteristic.PERMISSION_READ
                            | BluetoothGattCharacteristic.PERMISSION_WRITE
                    ));
        }
        return mGattChar;
    }


    /**
     * Cached like the read/write characteristic; it advertises read and notify, while its
     * permissions also allow writes.
     */
    private BluetoothGattCharacteristic _getGattCharNotify(){
        if(null == mGattCharNotify){
            mGattCharNotify = new BluetoothGattCharacteristic(DefBle.Gatt.Uuid.CharNotify, (BluetoothGattCharacteristic.PROPERTY_READ| BluetoothGattCharacteristic.PROPERTY_NOTIFY), (BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return mGattCharNotify;
    }

    /**
     * Cached descriptor with read and write permission; _getGattService attaches it to the notify
     * characteristic, and writes to it arrive in onDescriptorWriteRequest.
     */
    private BluetoothGattDescriptor _getGattDescNotifyCccd(){
        if(null == mGattDescCccd){
            mGattDescCccd = new BluetoothGattDescriptor(DefBle.Gatt.Uuid.DescNotifyCccd, (BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return mGattDescCccd;
    }

    /**
     * Returns the tail of value from offset for read responses. A null value or an offset of zero
     * or less returns the same array uncopied, and an offset at or past the end returns an empty
     * array; otherwise it returns a copy. For example, length 5 with offset 2 gives the last 3
     * bytes, and offset 5 gives 0 bytes.
     */
    private static byte[] _getValueAt(byte[] value, int offset) {
        if (null == value || offset <= 0) {
            return value;
        }
        if (offset >= value.length) {
            return new byte[0];
        }
        return Arrays.copyOfRange(value, offset, value.length);
    }

    /**
     * Returns the flag last passed to setHasGattServer, or false before any call.
     */
    public boolean getHasGattServer() {
        return mHasGattServer;
    }

    public void setHasGattServer(boolean hasGattServer) {
        mHasGattServer = hasGattServer;
    }
}
