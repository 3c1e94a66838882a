/*
 * Runs one timed Bluetooth LE advertisement that carries a short text message as manufacturer
 * data. The constructor, usually reached through Builder, gets the default adapter and a callback,
 * and the state becomes Ready only if LE is on. start() passes a duration and a message to a
 * runnable on a new worker thread. The worker splits the message between the advertise and
 * scan-response payloads, starts advertising, polls until the time runs out or it is interrupted,
 * and then stops advertising in its finally block. stop() can end the run early from another
 * thread; both sides share mState and mAdvertiseCallback, and each takes the callback under the
 * instance lock, so only one of them stops advertising and reports onStopped.
 */
package com.samsung.android.mdw.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;

import com.samsung.android.mdw.def.DefBle;
import com.samsung.android.mdw.util.MdwEnvironment;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.env.Device;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwBtLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.nio.charset.Charset;
import java.util.UUID;

public class BleAdvertiser {
    /**
     * The full class name is used in debug mode and a short tag otherwise; it also prefixes the
     * worker thread's name and the handle's log tag.
     */
    private static final String TAG = MdwEnvironment.getDebugMode()? BleAdvertiser.class.getSimpleName(): "BB";
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private Listener mListener;
    private AdvertiseCallback mAdvertiseCallback;
    private Device mDeviceGetter;
    /**
     * The whole requested message, the part sent in the advertise packet, and the rest sent in the
     * scan response, which stays empty when the message fits in one packet.
     */
    private String mMsgOriginal, mMsgOnAdvertise, mMsgOnScanResponse;
    private String mRequester;
    private State mState;
    private String mManufactureKey, mName, mUid;
    private long mTsCreated;
    private int mDuration;
    private Thread mAdvertiserThread;
    /**
     * Built lazily on the first start() and then kept for the life of the instance.
     */
    private AdvertiserThreadHandle mAdvertiserThreadHandle;

    /**
     * _init runs first because it resets mRequester and builds the base uid; the prefixes are then
     * added in front of it. For example, requester "R" and name "N" give
     * "R@N@<ms>@<instance>@<uuid>". Name and requester must be non-null, since length() is called
     * on both.
     */
    public BleAdvertiser(Context ctx, String requester, String name, Listener listener, String manufactureKey){
        _init(ctx);
        mName = name;
        mRequester = requester;
        mListener = listener;
        mManufactureKey = manufactureKey;
        if(mName.length() > 0) mUid = mName + "@" + mUid;
        if(mRequester.length() >0)  mUid = mRequester + "@" + mUid;
    }

    public boolean start(){
        return start(DefBle.Advertise.Time.Default, "");
    }
    public boolean start(String msg){
        return start(DefBle.Advertise.Time.Default, msg);
    }
    /**
     * Returns true once the worker thread has been started; whether advertising succeeds is
     * reported later through Listener and getState(), not through this value. The duration is in
     * milliseconds.
     */
    public boolean start(int duration, String msg){
        boolean ret = true;
        Thread t = null;
        // Once the handle exists it is reused, so it keeps the duration and message it was first
        // built with.
        AdvertiserThreadHandle r = _getAdvertiserThreadHandle(duration, msg);
        if(r == null) {MdwLog.d(TAG, "_init : can't make thread handle"); return false;}

        // A Java Thread can only be started once, so each call makes a new one; _startThread
        // refuses any thread that is not in the NEW state.
        t = new Thread(r, TAG + "::" + AdvertiserThreadHandle.class.getSimpleName());
        _setAdvertiserThread(t);

        if(mAdvertiserThread == null) {
            MdwLog.e(TAG, "mAdvertiserThread is null"); return false;
        }

        if(mAdvertiserThreadHandle == null) {
            MdwLog.e(TAG, "mAdvertiserThreadHandle is null"); return false;
        }

        ret = _startThread();
        if(!ret) MdwLog.e(TAG, "Failed to start thread");
        return ret;
    }

    /**
     * Returns true only when this call itself stopped the advertising. A repeated call, a missing
     * adapter, or a callback already taken by the worker returns false.
     */
    public boolean stop(){
        boolean ret = false;
        if(getState() == State.OnStopping){
            MdwLog.e(TAG, "already on stopping");
            return ret;
        }else   if(getState() == State.OnStopped){
            MdwDebugLog.i(TAG, "already on stopeped");
            return ret;
        }

        mState = State.OnStopping;
        // Interrupts the worker and waits at most 10 ms. If the worker's finally block runs during
        // that wait, it takes the callback first, and this method then takes the null-callback
        // branch below.
        _stopAdvertiserThread();

        if(mBluetoothAdapter == null){
            MdwLog.e(TAG, "BluetoothAdapter is null. called release code before init.");
            return ret;
        }

        BluetoothLeAdvertiser bleAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        MdwDebugLog.d(TAG, "SystemAdvertiser : "+bleAdvertiser + ", for [" + getUid() +"]");
        AdvertiseCallback callback;
        // Uses the same lock as the worker's finally block. The callback is cleared only when a
        // system advertiser exists; otherwise it is left for the worker.
        synchronized (this) {
            callback = mAdvertiseCallback;
            if(bleAdvertiser != null) mAdvertiseCallback = null;
        }
        if(bleAdvertiser == null){
            MdwLog.e(TAG, "Null Systemer on stop");
            if(mListener != null) {
                // The string passed to onErrored joins the instance, name, uid and a fixed reason
                // suffix, not just the bare uid.
                String newUid = this + "@" + getName() +"@"+getUid()+"@"+ "NullSystemerOnStop";
                mListener.onErrored(newUid);
            }
        }else if(callback == null){
            MdwLog.e(TAG, "Null callback on stop");
            if(mListener != null){
                String newUid = this + "@" + getName() +"@"+getUid()+"@"+ "NullCallbackOnStop";
                mListener.onErrored(newUid);
            }
        }else{
            bleAdvertiser.stopAdvertising(callback);
            mState = State.OnStopped;
            ret = true;

            //*실제 broadcast중지된 시간 기록용
            MdwLog.d(TAG, "*stopped at [" + DateUtils.getTimeStr(System.currentTimeMillis()) + "] with " + callback);
            MdwDebugLog.i(TAG, "Stopped Uid : " + mUid);
            if(mListener != null) mListener.onStopped(getUid());
        }

        // Both error branches above end here and leave the state as Error.
        if(!ret) {
            mState = State.Error;
            MdwLog.e(TAG, "Something critical wrong to stop");
        }
        return ret;
    }

    /**
     * onStarted and onStopped receive getUid(). onErrored receives either a composed identifier
     * string or the text of a start-failure reason.
     */
    public interface Listener {
        void onStarted(String uid);
        void onStopped(String uid);
        void onErrored(String uid);
    }

    public int getDuration(){
        return mDuration;
    }
    public long getTsCreated() {
        return mTsCreated;
    }
    public State getState() {
        return mState;
    }
    public String getUid() {
        return mUid;
    }
    public String getName(){
        return mName;
    }
    public String getRequester(){return  mRequester;}

    /**
     * The defaults are an empty requester and name, key "MD" and no listener. The empty strings
     * keep the constructor's length() checks from throwing when the setters are not called.
     */
    public static class Builder{
        private Listener listener = null;
        private String requester = "";
        private String name = "";
        private String manufactureKey = "MD";
        private Context context;
        public Builder(Context ctx){ this.context = ctx;}
        public Builder setListener(Listener listener){
            this.listener = listener;
            return this;
        }
        public Builder setRequester(String requester){
            this.requester = requester;
            return this;
        }
        public Builder setName(String name){
            this.name = name;
            return this;
        }

        public Builder setManufactureKey(String key){
            this.manufactureKey = key;
            return this;
        }

        public BleAdvertiser build(){
            return new BleAdvertiser(this.context, this.requester, this.name, this.listener, this.manufactureKey);
        }
    }

    /**
     * Runs on the worker thread and reads and writes the outer instance's state, messages and
     * callback directly.
     */
    private class AdvertiserThreadHandle implements Runnable{
        private final String THREAD_TAG = TAG + "::" + (MdwEnvironment.getDebugMode() ? AdvertiserThreadHandle.class.getSimpleName(): "BBHandle");
        private BluetoothLeAdvertiser mSystemAdvertiser;
        private long mTsToCut;
        private int mAdvertiseDuration;
        private String mMessage;

        public AdvertiserThreadHandle(int duration, String message){
            mAdvertiseDuration  = duration;
            mMessage = message;
        }
        @Override
        public void run() {
            boolean needToExpand = false;
            try{
                State state = getState();
                if(!getName().startsWith("GattConnection")){
                    // A duration above Max is clamped and the handle keeps the clamped value; one
                    // below Min ends the run without advertising and without calling the listener.
                    if(mAdvertiseDuration > DefBle.Advertise.Time.Max){
                        MdwDebugLog.w(THREAD_TAG, "Requested duration [" + mAdvertiseDuration + "]ms is over Max. Will be replaced as max [1500]ms");
                        mAdvertiseDuration = DefBle.Advertise.Time.Max;
                    }

                    if(mAdvertiseDuration < DefBle.Advertise.Time.Min){
                        MdwLog.e(THREAD_TAG, "Requested duration [" + mAdvertiseDuration + "]ms is under Min [150]ms");
                        return;
                    }
                }

                // Only a freshly initialised instance is Ready. After a finished run the state is
                // OnStopped and the callback is null, so a later start() makes its worker return
                // here.
                if(state != State.Ready){
                    MdwLog.e(THREAD_TAG, "State is not ready. Stop it first: "+state);
                    return;
                }

                if(mAdvertiseCallback == null){
                    MdwLog.e(THREAD_TAG, "Weird!. call back should be set before.");
                    return;
                }

                mMsgOriginal = mMessage;

                // Lengths are counted in chars, not UTF-8 bytes. For example, a 30-char message is
                // sent as chars 0 to 18 (19 chars) in the advertise packet and chars 19 to 29 (11
                // chars) in the scan response. Messages of 20 to 43 chars leave 1 to 24 chars for
                // the scan response, and a message of 19 chars or fewer goes entirely into the
                // advertise packet.
                if(mMsgOriginal.length() > 43) {
                    MdwLog.e(THREAD_TAG, "start failed - requested message exceeded max size");
                    return;
                }else if(mMsgOriginal.length() >= 20){
                    mMsgOnAdvertise = mMsgOriginal.substring(0,19);// first message contains 19 byte only.
                    mMsgOnScanResponse = mMsgOriginal.substring(19, mMsgOriginal.length());
                    needToExpand = true; // more than 20 in byte space must need to expand
                }else{
                    mMsgOnAdvertise= mMsgOriginal;
                    needToExpand = false;
                }

                AdvertiseSettings settings = _getAdvertiseSettings(getName().startsWith("GattConnection"));
                if(settings == null) {
                    MdwLog.e(THREAD_TAG, "start failed - Null Advertiser Settings"); return;
                }

                AdvertiseData adData = _getAdvertiseData(mMsgOnAdvertise);
                if(adData == null){
                    MdwLog.e(THREAD_TAG, "start failed - empty main data"); return;
                }

                // Assigning this field is what makes the finally block attempt a stop, so the
                // returns from here on still end up in the stop path.
                mSystemAdvertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
                MdwDebugLog.d(THREAD_TAG, "SystemAdvertiser#1 : "+mSystemAdvertiser + ", for [" + getUid() +"]");
                if(mSystemAdvertiser == null){
                    MdwLog.e(THREAD_TAG, "start failed - null system advertiser");
                    return;
                }

                // The state moves through OnAdvertiseRequesting to OnAdvertising around the
                // asynchronous startAdvertising call. The callback later sets OnAdvertising again
                // on success, or OnStopped on failure.
                mState = State.OnAdvertiseRequesting;
                if(needToExpand){
                    AdvertiseData sData = _getScanResponseData(mMsgOnScanResponse);
                    if(sData == null){
                        MdwLog.e(THREAD_TAG, "start failed - empty sub data"); return;
                    }
                    mSystemAdvertiser.startAdvertising(settings, adData, sData, mAdvertiseCallback);
                }else{
                    mSystemAdvertiser.startAdvertising(settings, adData, mAdvertiseCallback);
                }

                //01. mark as advertising right after the request
                mState=State.OnAdvertising;
                MdwDebugLog.i(THREAD_TAG, "Starting Uid : " + mUid);
                MdwBtLog.d(THREAD_TAG, "Key [" + mManufactureKey + "], Message [Adv/Scan] [" + mMsgOnAdvertise+"/"+mMsgOnScanResponse + "]");

                MdwLog.d(THREAD_TAG, "*start at [" + DateUtils.getTimeStr(System.currentTimeMillis()) +"] with " + mAdvertiseCallback);
                // Fires right after the request is made, before the system confirms through
                // onStartSuccess.
                if(mListener != null) mListener.onStarted(getUid());

                //02. cut advertise
                mTsToCut = System.currentTimeMillis() + mAdvertiseDuration;
                // Checks every 1 ms. For example, a duration of 1000 started at time t ends on the
                // first check after t+1000. An interrupt from stop() is either seen by the
                // isInterrupted check or thrown by sleep, and both paths lead to the finally
                // block.
                while(true){
                    if(Thread.currentThread().isInterrupted()) {
                        MdwDebugLog.d(THREAD_TAG, "interupted by system"); break;
                    }

                    if(System.currentTimeMillis() > mTsToCut){
                        MdwDebugLog.w(THREAD_TAG, "cut time expired"); break;
                    }
                    Thread.currentThread().sleep(1);
                }
            }catch(InterruptedException e){
                // Throwing this exception clears the thread's interrupt flag; the finally block
                // still runs the stop.
                MdwLog.e(THREAD_TAG, e.getMessage());
            }catch(Exception e){
                MdwLog.e(THREAD_TAG, e.getMessage());
            }finally {
                //03. stop
                AdvertiseCallback callback = null;
                // Same lock as stop(). Whichever side takes the non-null callback first does the
                // stop, and the other side sees null.
                synchronized (BleAdvertiser.this) {
                    if(mSystemAdvertiser != null) { callback = mAdvertiseCallback; mAdvertiseCallback = null; }
                }
                if(mSystemAdvertiser != null && callback != null){
                    // Runs on every exit once mSystemAdvertiser is set, unless stop() has already
                    // taken the callback, including the "empty sub data" return where
                    // startAdvertising was never called. IllegalStateException
                    // from stopAdvertising is caught so the state still reaches OnStopped.
                    mState = State.OnStopping;
                    try {
                        mSystemAdvertiser.stopAdvertising(callback);
                    }catch(IllegalStateException e){
                        MdwLog.e(THREAD_TAG, e.getMessage());
                    }
                    mState = State.OnStopped;

                    if(mListener != null) mListener.onStopped(getUid());

                    MdwLog.d(THREAD_TAG, "*stopped at [" + DateUtils.getTimeStr(System.currentTimeMillis()) + "] with " + callback);
                    mAdvertiseCallback = null;
                }
            }
        }
    }

    /**
     * Each state carries a numeric code; getEnum turns a code back into a state.
     */
    public enum State {
        Ready(10),
        OnAdvertiseRequesting(100),
        OnAdvertising(110),
        OnStopping(200),
        OnStopped(210),
        Error(400);

        private final int mInt;
        State(int i){
            mInt = i;
        }
        public int getInt(){
            return mInt;
        }
        /**
         * Any value that is not listed, including 400, maps to Error.
         */
        public static State getEnum(int val){
            State ret = State.Error;
            switch(val){
                case 10: ret = State.Ready; break;
                case 100: ret = State.OnAdvertiseRequesting; break;
                case 110: ret = State.OnAdvertising; break;
                case 200: ret = State.OnStopping; break;
                case 210: ret = State.OnStopped; break;
            }
            return ret;
        }
    }

    /**
     * Resets every field and leaves the state as Error. Each early return below keeps it there, so
     * run() exits at its Ready check. The state becomes Ready only when there is an adapter, LE is
     * enabled and a callback has been created.
     */
    private void _init(Context ctx){
        //field initialize
        mListener = null;
        mAdvertiseCallback = null;
        mMsgOriginal = mMsgOnAdvertise = mMsgOnScanResponse = "";
        mRequester = "";
        mState = State.Error;
        mDuration = DefBle.Advertise.Time.Default;
        mContext = ctx;
        mDeviceGetter = new Device(mContext);
        mManufactureKey = "MD";
        mTsCreated = System.currentTimeMillis();
        // The base uid has the form "<creation ms>@<instance toString>@<random UUID>". The
        // constructor may then prepend the name and the requester.
        mUid = mTsCreated + "@" + this + "@" + UUID.randomUUID().toString();
        mAdvertiserThread = null;
        mAdvertiserThreadHandle = null;

        //init default bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(mBluetoothAdapter == null){
            MdwLog.e(TAG, "BluetoothAdapter is null");
            return;
        }

        //check system advertising is enabled
        boolean bleEnabled = mBluetoothAdapter.isLeEnabled();
        MdwBtLog.d(TAG, "bleEnabled : " + bleEnabled);
        if(!bleEnabled){
            MdwLog.e(TAG, "system is not enabled anyway");
            return;
        }

        //init callback
        mAdvertiseCallback = _getAdvertiseCallback();
        if(mAdvertiseCallback == null){
            MdwLog.e(TAG, "callback is null");
            return;
        }

        //all set and ready
        mState = State.Ready;
    }

    /**
     * Always uses low-latency mode and high transmit power. The advertisement is connectable only
     * when isGatt is true.
     */
    private AdvertiseSettings _getAdvertiseSettings(boolean isGatt){
        return new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH) //out of  ultra low, low, balance, high
                .setConnectable(isGatt)
                .build();
    }

    /**
     * These methods are called asynchronously by the Bluetooth stack, not on the worker thread,
     * and they write mState and call the listener from there.
     */
    private AdvertiseCallback _getAdvertiseCallback(){
        return new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                MdwDebugLog.d(TAG, "Broadcasting started.");
                mState = State.OnAdvertising;
            }

            @Override
            public void onStartFailure(int errorCode) {
                String reason = "Undefined";
                switch(errorCode){
                    case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                        reason = "ADVERTISE_FAILED_DATA_TOO_LARGE";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                        reason = "ADVERTISE_FAILED_TOO_MANY_ADVERTISERS";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                        reason = "ADVERTISE_FAILED_ALREADY_STARTED";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                        reason = "ADVERTISE_FAILED_FEATURE_UNSUPPORTED";
                        break;
                    // Code 13 is not one of the named constants above, so it gets its own label
                    // here.
                    case 13:
                        reason = "BT_FIRMWARE_UPDATED_NEEDED_DEFINED_IN_MDW_FOR_ADVERTISING_DURATION";
                        break;
                    default:
                        reason = "Undefined";
                }
                MdwBtLog.e(TAG, "Failed to start Le Advertising with error [" + errorCode + "][" + reason + "]");
                // The worker keeps polling until its deadline or an interrupt, and its finally
                // block still calls stopAdvertising with the callback.
                mState = State.OnStopped;
                if(mListener != null) mListener.onErrored("Failed to start Le Advertising with error [" + errorCode + "][" + reason+ "]");

            }
        };
    }

    /**
     * Returns null when the message is over UserDataSize chars. Otherwise the payload is the key,
     * a colon and the message, encoded as UTF-8: key "MD" and message "hello" give the bytes of
     * "MD:hello", and an empty message gives just "MD:".
     */
    private AdvertiseData _getAdvertiseData(String msg){
        if(msg.length() > DefBle.Advertise.UserDataSize) {
            MdwLog.e(TAG, "_getAdvertiseData::Message size exceeded!");
            return null;
        }

        String adMsgWithKey = mManufactureKey+":";
        if(msg.length() > 0) adMsgWithKey += msg;
        byte[] adMdwData = adMsgWithKey.getBytes(Charset.forName("UTF-8"));

        boolean isIncludeDeviceName = false;
        // The device name is added only when the payload is just the key and the adapter's name is
        // shorter than 20 chars.
        if(msg.length() == 0){
            if (mBluetoothAdapter != null)
                if(mBluetoothAdapter.getName().length() < 20) isIncludeDeviceName = true;
        }

        return new AdvertiseData.Builder()
                .addManufacturerData(DefBle.Advertise.Manufacture.Id, adMdwData)
                .setIncludeDeviceName(isIncludeDeviceName)
                .build();
    }

    /**
     * Returns null when the message is over ScanRespUserDataSize chars. A non-empty message is
     * sent with "#" appended, so "abc" becomes "abc#". An empty message gives an empty payload,
     * and the device name is added under the same rule as in _getAdvertiseData.
     */
    private AdvertiseData _getScanResponseData(String msg){
        if(msg.length() > DefBle.Advertise.ScanRespUserDataSize) {
            MdwLog.e(TAG, "_getScanResponseData::Message size exceeded!");
            return null;
        }

        String scanMsgWithKey ="";
        if(msg.length() > 0) scanMsgWithKey += (msg +"#"); //to find start and end in the case of 24 bytes
        byte[] scanMdwData = scanMsgWithKey.getBytes(Charset.forName("UTF-8"));

        boolean isIncludeDeviceName = false;
        if(msg.length() == 0){
            if (mBluetoothAdapter != null)
                if(mBluetoothAdapter.getName().length() < 20) isIncludeDeviceName = true;
        }

        return new AdvertiseData.Builder()
                .addManufacturerData(DefBle.Advertise.Manufacture.Id, scanMdwData)
                .setIncludeDeviceName(isIncludeDeviceName)
                .build();
    }

    /**
     * Rebuilds the helper from the stored context if the field has been cleared.
     */
    private Device _getDeviceGetter(){
        if(mDeviceGetter == null) mDeviceGetter = new Device(_getCtx());
        return mDeviceGetter;
    }

    private Context _getCtx(){ return mContext; }

    private Thread _getAdvertiserThread(){
        return mAdvertiserThread;
    }

    private void _setAdvertiserThread(Thread t){
        mAdvertiserThread = t;
    }

    private AdvertiserThreadHandle _getAdvertiserThreadHandle(int duration, String message){
        if(mAdvertiserThreadHandle == null) mAdvertiserThreadHandle = new AdvertiserThreadHandle(duration, message);
        return mAdvertiserThreadHandle;
    }

    /**
     * Returns true when the thread starts, and also when start() reports it already started. It
     * returns false for a missing thread or one not in NEW, and any other start failure also
     * clears the stored thread.
     */
    private boolean _startThread(){
        boolean ret = false;
        Thread t = _getAdvertiserThread();
        if(t == null) {
            MdwLog.e(TAG, "thread is not created");
            return ret;
        }

        Thread.State curState = t.getState();
        if(curState != Thread.State.NEW){
            MdwDebugLog.d(TAG, "thread is not in New ["+ curState + "]");
            return ret;
        }

        try{
            t.start();
        }catch(IllegalThreadStateException e){
            MdwDebugLog.w(TAG, "Already started!. Check Logic");
        }catch(Exception e){
            MdwLog.w(TAG, "fail to start thread but ignored");
            _setAdvertiserThread(null);
            return ret;
        }

        ret =true;
        return ret;


    }

    /**
     * Clears the stored thread even when the join is interrupted. It returns false only if the
     * calling thread is interrupted while waiting.
     */
    private boolean _stopAdvertiserThread(){
        boolean ret = true;
        Thread t = _getAdvertiserThread();
        if(t!= null){
            try{
                t.interrupt();
                t.join(10);
                ret = true;
            }catch(InterruptedException e){
                ret = false;
                MdwLog.e(TAG, "Failed to stop running thread. Critical : " + e.getMessage());
            }
            _setAdvertiserThread(null);
        }

        return ret;
    }
}
