/*
 * Scans for BLE advertisements whose manufacturer-specific data begins with a configured key
 * followed by ':', and hands the text after that marker to a Listener. start() creates a
 * ScannerHandle and runs it on its own thread. That run starts a system scan with one shared
 * ScanCallback, whose onScanResult pushes each result into the current handle's queue, keyed by
 * time and address. The thread polls the queue every millisecond, takes a snapshot and clears the
 * queue under its lock, and joins the manufacturer payload from the raw record. It reports each
 * message that carries the marker through onDetected. A run ends when its cut time passes, when
 * its thread is interrupted, or when setup fails; stop() clears the outer handle first, so the
 * callback drops results while it is null.
 */
package com.samsung.android.mdw.network;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.samsung.android.mdw.def.DefBle;
import com.samsung.android.mdw.util.MdwEnvironment;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwBtLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BleScanner {
    private static final String TAG = MdwEnvironment.getDebugMode() ?
            BleScanner.class.getSimpleName() : "BR";

    // private member
    private Listener mListener;
    /**
     * Set only in _init: true when a default Bluetooth adapter existed at construction, and never
     * rechecked; start() refuses to run while it is false.
     */
    private boolean mAvailable;

    /**
     * Key that the scan filter and the payload check both use with ':' appended; _init and the
     * Builder default it to "MD".
     */
    private String mManufactureKey;

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Created lazily once and then reused, so startScan, flushPendingScanResults and stopScan from
     * every run and from stop() always name the same callback object.
     */
    private ScanCallback mSystemScanCallback;
    /**
     * Thread of the latest run; getOnRunning treats non-null as running. Only stop() and _init
     * reset it, so it stays set after a timed run ends on its own, and the next start() then goes
     * through stop().
     */
    private Thread mThread;
    /**
     * Handle of the current run. The callback queues results only into this handle, and a
     * finishing run compares itself with it to decide whether to stop the system scan and whether
     * to clear it.
     */
    private ScannerHandle mScannerHandle;

    // inner class
    private static class ScannedEvent implements Cloneable {
        /**
         * Set once the run loop has taken this event from a snapshot, so that loop skips an event
         * already marked.
         */
        private boolean mHandled;

        private int mCallbackType;
        private ScanResult mScanResult;

        private long mTsHappened;
        private String mUid;    // tsHappened + @ + address

        /**
         * mUid is the queue key. Two results from the same address in the same millisecond get the
         * same key, so the later one replaces the earlier. Results without a usable address get
         * only the time plus '@', so those also collapse within one millisecond.
         */
        public ScannedEvent(int callbackType, ScanResult scanResult) {
            this.mHandled = false;

            this.mCallbackType = callbackType;
            this.mScanResult = scanResult;
            if (mScanResult != null) {
                mTsHappened = System.currentTimeMillis();
                BluetoothDevice bluetoothDevice = mScanResult.getDevice();
                if (bluetoothDevice != null && bluetoothDevice.getAddress() != null &&
                        bluetoothDevice.getAddress().length() > 0) {
                    mUid = mTsHappened + "@" + bluetoothDevice.getAddress();
                }
                else {
                    mUid = mTsHappened + "@";
                }
            } else {
                mTsHappened = System.currentTimeMillis();
                mUid = mTsHappened + "@";
            }
        }

        /**
         * Shallow copy: the clone shares the same ScanResult object. If super.clone throws, it
         * logs and returns null.
         */
        @Override
        public ScannedEvent clone() {
            ScannedEvent clone = null;
            try {
                clone = (ScannedEvent)super.clone();
                clone.mHandled = this.getHandled();

                clone.mTsHappened = this.getTsHappened();
                clone.mUid = this.getUid();

            } catch(CloneNotSupportedException e) {
                MdwDebugLog.d(TAG, e.getMessage());
            }
            return clone;
        }

        public boolean getHandled() {
            return mHandled;
        }
        public void setHandled(boolean handled) {
            this.mHandled = handled;
        }
        public int getCallbackType() { return mCallbackType; }
        public long getTsHappened() { return mTsHappened; }
        public String getUid() { return mUid; }
        public ScanResult getScanResult() { return mScanResult; }
    }

    /**
     * One scan run. run() starts the system scan, drains the queue that the callback fills, and
     * reports how the run ended. Being an inner class, it reads and writes the outer mListener and
     * mScannerHandle.
     */
    private class ScannerHandle implements Runnable {
        private final String THREAD_TAG = MdwEnvironment.getDebugMode() ?
                BleScanner.class.getSimpleName() + "::" + ScannerHandle.class.getSimpleName() : "BRHandle";

        /**
         * Run length in milliseconds, because run() adds it to System.currentTimeMillis();
         * DefBle.Scan.Time.Infinite means no limit.
         */
        private int mDuration;
        private long mTsCreated;
        private long mTsStarted;
        private long mTsFinished;

        /**
         * Absolute deadline of the loop, or -1 for no limit. run() overwrites it when it begins,
         * so a value set through setTsToCut before then does not last.
         */
        private long mTsToCut;
        private Map<String, ScannedEvent> mQ;

        public ScannerHandle(int durationIn) {
            mDuration = 0;
            mTsCreated = mTsStarted = mTsFinished = 0;

            this.mDuration = durationIn;

            // Callers lock on this wrapper, which is the same monitor the wrapper's own methods
            // use. A copy-and-clear done under that lock therefore cannot lose a concurrent put.
            mQ = Collections.synchronizedMap(new ConcurrentHashMap<>());
        }

        /**
         * Called from the scan callback. Returns false only for a null queue or a null event; an
         * event with a uid already queued overwrites the queued one.
         */
        public boolean pushEvent(ScannedEvent scannedEvent) {
            boolean pushed = false;

            // Reads the field once, so the null check and the lock use the same map.
            Map<String, ScannedEvent> mQ = this.mQ;

            if (mQ == null) {
                MdwLog.e(THREAD_TAG, "Null Q");
            } else if (scannedEvent == null) {
                MdwLog.e(THREAD_TAG, "Null Event");
            } else {
                synchronized (mQ) {
                    mQ.put(scannedEvent.getUid(), scannedEvent);
                    pushed = true;
                }
            }

            return pushed;
        }

        /**
         * Copies the current entries into a new map and skips empty keys and null events. The
         * events are the same objects, not clones, so setHandled on a copy changes the original.
         */
        public Map<String, ScannedEvent> cloneEvents() {
            Map<String, ScannedEvent> cloned =
                    Collections.synchronizedMap(new ConcurrentHashMap<>());

            Map<String, ScannedEvent> mQ = this.mQ;

            if (mQ != null) {
                synchronized (mQ) {
                    for (Map.Entry<String, ScannedEvent> entry : this.mQ.entrySet()) {
                        String uid = entry.getKey();
                        ScannedEvent scannedEvent = entry.getValue();

                        if (uid.length() == 0 || scannedEvent == null) {
                            continue;
                        }
                        cloned.put(uid, scannedEvent);
                    }
                }
            }
            return cloned;
        }

        /**
         * run() calls this on every exit, so events still queued when a run ends are dropped
         * rather than reported.
         */
        public void clearQ() {
            Map<String, ScannedEvent> mQ = this.mQ;
            if (mQ != null) {
                synchronized (mQ) {
                    this.mQ.clear();
                }
            }
        }

        public void setTsToCut(long ts) {
            this.mTsToCut = ts;
        }

        public long getTsToCut() { return mTsToCut; }

        /**
         * Order matters. The deadline is fixed first, then the scan is set up and started,
         * onStarted fires, and only after that does the loop poll. A null scanner, filter list or
         * settings throws with errorMsg set, so the finally block can pass that message to
         * onErrored.
         */
        @Override
        public void run() {
            boolean finishedFlag = false;
            boolean errored = false;
            boolean interrupted = false;
            String errorMsg = "";

            long tsNow = System.currentTimeMillis();
            MdwDebugLog.d(THREAD_TAG, "Thread Started at [" + DateUtils.getTimeStr(tsNow) + "]");

            if (mDuration == DefBle.Scan.Time.Infinite) {
                mTsToCut = -1;
                MdwDebugLog.d(THREAD_TAG, "Thread will be run till With Infinite");
            } else {
                // Example: a duration of 10000 started at time T ends the loop at the first check
                // after T+10000.
                mTsToCut = tsNow + mDuration;
                MdwLog.d(THREAD_TAG, "Thread will be run till [" + DateUtils.getTimeStr(mTsToCut) + "][" + getTsToCut() +"]");
            }

            mTsStarted = tsNow;

            try {
                BluetoothLeScanner systemScanner = _getSystemScanner();
                if (systemScanner == null) {
                    errorMsg = "start failed - Null System Scanner";
                    MdwLog.e(THREAD_TAG, errorMsg);
                    throw new Exception(errorMsg);
                }
                List<ScanFilter> scanFilterList = _getScanFilters();
                if (scanFilterList == null) {
                    errorMsg = "start failed - Null Scan Filters";
                    MdwLog.e(THREAD_TAG, errorMsg);
                    throw new Exception(errorMsg);
                }
                ScanSettings scanSettings = _getScanSettings();
                if (scanSettings == null) {
                    errorMsg = "start failed - Null Scan settings";
                    MdwLog.e(THREAD_TAG, errorMsg);
                    throw new Exception(errorMsg);
                }

                ScanCallback scanCallback = _getScanCallback();
                systemScanner.startScan(scanFilterList, scanSettings, scanCallback);
                MdwDebugLog.d(THREAD_TAG, "*start listening at [" + DateUtils.getTimeStr(System.currentTimeMillis()) + "]");
                if (mListener != null) {
                    mListener.onStarted();
                }

                // Each pass checks the deadline and sleeps 1 ms when the queue is empty, so new
                // results and the deadline are noticed within about a millisecond plus handling
                // time.
                while (!Thread.currentThread().isInterrupted()) {
                    long tsCheck = System.currentTimeMillis();
                    if (mTsToCut != -1 && tsCheck > mTsToCut) {
                        MdwLog.w(THREAD_TAG, "cut time expired");

                        finishedFlag = true;
                        break;
                    }

                    if (mQ.size() ==0) {
                        Thread.sleep(1);
                        continue;
                    }

                    Map<String, ScannedEvent> dqed;
                    // The snapshot and the clear happen under one lock, so a result the callback
                    // pushes lands either in this snapshot or in a later one, never in the gap
                    // between the copy and the clear.
                    synchronized (mQ) {
                        dqed = this.cloneEvents();
                        mQ.clear();
                    }

                    if (dqed == null) {
                        Thread.sleep(1);
                        continue;
                    }
                    if (dqed.size() == 0) {
                        Thread.sleep(1);
                        continue;
                    }

                    // An exception while handling a snapshot is logged, and the rest of that
                    // snapshot is dropped, but the loop keeps running.
                    try {
                        for (Map.Entry<String, ScannedEvent> scannedEntry : dqed.entrySet()) {
                            ScannedEvent scannedEvent = scannedEntry.getValue();

                            if (scannedEvent == null) {
                                MdwLog.w(THREAD_TAG, "Null event");
                                continue;
                            } else if (scannedEvent.getHandled()) {
                                MdwLog.w(THREAD_TAG, "Already handled event");
                                continue;
                            }

                            MdwDebugLog.d(THREAD_TAG, "DeQueued receieved at : " + DateUtils.getTimeStr(scannedEvent.getTsHappened()) + "]");
                            scannedEvent.setHandled(true);

                            scannedEvent.getCallbackType();

                            ScanResult scanResult = scannedEvent.getScanResult();
                            if(scanResult == null){
                                continue;
                            }

                            BluetoothDevice btDevice = scanResult.getDevice();
                            if (btDevice == null) {
                                MdwBtLog.d(TAG, "Unrecognizible btDevice");
                                continue;
                            } else if (btDevice.getAddress() == null) {
                                MdwBtLog.d(TAG, "Unrecognizible btDevice's address");
                                continue;
                            }

                            MdwBtLog.d(TAG, "============= [onScanResult] ===============");
                            MdwBtLog.d(TAG, "**scanResult.BluetoothDevice.getAddress : " + btDevice.getAddress());
                            MdwBtLog.d(TAG, "**scanResult.BluetoothDevice.getBondState : " + btDevice.getBondState());
                            MdwBtLog.d(TAG, "**scanResult.getRssi : " + scanResult.getRssi());

                            String scanMsg = "";
                            {
                                String tmp = "";

                                ScanRecord scanRecord = scanResult.getScanRecord();
                                if (scanRecord != null) {
                                    if (scanRecord.getDeviceName() != null) {
                                        MdwBtLog.d(TAG, "**scanResult.scanRecord.getDeviceName : " + scanRecord.getDeviceName());
                                    }

                                    // Same manufacturer id as the scan filter. The two must match
                                    // or nothing gets through. A message of 20 or more chars comes
                                    // in the advert and the scan response, both under this id, and
                                    // ScanRecord keeps only the last, so the raw record is joined.
                                    ByteArrayOutputStream joined = new ByteArrayOutputStream();
                                    byte[] raw = scanRecord.getBytes();
                                    // Walks the record's AD structures. raw[at] is a structure's
                                    // length including its type byte, so the next structure starts
                                    // at at + raw[at] + 1. The walk stops at a zero length, at a
                                    // length byte of 128 or more (negative as a Java byte), or
                                    // when fewer than four bytes remain.
                                    for (int at = 0; at + 3 < raw.length && raw[at] > 0; at += raw[at] + 1) {
                                        // Keeps only manufacturer-specific structures (AD type
                                        // 0xFF) whose two-byte little-endian company id has
                                        // DefBle.Scan.Manufacture.Id as its low byte and 0 as its
                                        // high byte, and whose length covers at least the type and
                                        // the id.
                                        if (raw[at] >= 3 && raw[at + 1] == (byte) 0xFF && raw[at + 2] == DefBle.Scan.Manufacture.Id && raw[at + 3] == 0) {
                                            // Payload length is raw[at] minus the type byte and
                                            // the two id bytes, clamped to the bytes left.
                                            // Example: a length byte of 7 at position 0 copies 4
                                            // bytes from position 4, and the next structure starts
                                            // at 8.
                                            joined.write(raw, at + 4, Math.min(raw[at] - 3, raw.length - at - 4));
                                        }
                                    }
                                    // With no matching structure, data is null and tmp stays
                                    // empty, so the marker test below skips this result.
                                    byte[] data = (joined.size() > 0) ? joined.toByteArray() : null;
                                    if (data != null) {
                                        tmp = new String(data, StandardCharsets.UTF_8);
                                        // Every '!' is removed wherever it occurs, so 'MD:a!b!'
                                        // reads as 'MD:ab'.
                                        tmp = tmp.replace("!", "");
                                    }

                                    if (tmp.length() > 0) {
                                        scanMsg = tmp;
                                        MdwBtLog.d(TAG, "**scanResult.scanRecord.message : " + scanMsg);
                                    }
                                }

                                if (btDevice.getName() != null) {
                                    MdwBtLog.d(TAG, "**scanResult.BluetoothDevice.getName : " + btDevice.getName());
                                }
                            }

                            // Results that passed the system filter but whose joined text does not
                            // start with key plus ':' are skipped here.
                            String marker = mManufactureKey + ":";
                            if (!scanMsg.startsWith(marker)) {
                                MdwBtLog.d(TAG, "scan message is not for mdw");
                                continue;
                            }
                            // 마지막의 이유가 없는 추가 기호 제거
                            if(scanMsg.endsWith("##")){
                                // Only one of two trailing '#' is removed, and a single trailing
                                // '#' is kept. Example: 'MD:abc##' becomes 'MD:abc#', then 'abc#'
                                // once the marker is cut below.
                                scanMsg = scanMsg.substring(0, scanMsg.length() - 1);
                            }
                            // Example with key "MD": "MD:hello" becomes "hello", and "MD:" becomes
                            // empty and is skipped next.
                            scanMsg = scanMsg.substring(marker.length(), scanMsg.length());

                            MdwBtLog.d(TAG, "==========================================================================================");
                            if (scanMsg.length() == 0) {
                                MdwBtLog.w(TAG, "MT scanMsg");
                                continue;
                            }
                            MdwBtLog.e(TAG, "DQueued Scanned Msg -> Caught Key [" + mManufactureKey + "], Msg [" + scanMsg + "]");
                            if (mListener != null) {
                                // onDetected runs on this scanner thread, once for each snapshot
                                // entry that passed every check above.
                                mListener.onDetected(btDevice, scanMsg);
                            } else {
                                MdwDebugLog.d(THREAD_TAG, "Null listener");
                            }
                            MdwDebugLog.d(THREAD_TAG, "Handled receieved at : " + DateUtils.getCurrentTimeStr() + "]");
                        }
                    }
                    catch (ConcurrentModificationException ignored) {
                        MdwLog.e(THREAD_TAG, "ConcurrentModificationException : " + ignored.getMessage());
                    }
                    catch (Exception ignored) {
                        MdwLog.e(THREAD_TAG, "Exception : " + ignored.getMessage());
                    }

                    Thread.sleep(1);
                }

                // the loop left without the cut time expiring
                if (!finishedFlag) {
                    MdwLog.d(THREAD_TAG, ":: interupted by system");
                    interrupted = true;
                }

                // Flush before stop, so queued results are reported to the callback before
                // scanning ends. A newer run that owns the shared callback keeps its scan.
                if (mScannerHandle == this || mScannerHandle == null) {
                    systemScanner.flushPendingScanResults(scanCallback);
                    systemScanner.stopScan(scanCallback);
                }

            } catch (InterruptedException ignored) {
                // An interrupted sleep lands here and skips the flush and stopScan above; stop()
                // has already stopped the scan before it interrupts this thread.
                MdwDebugLog.e(THREAD_TAG, "Thread InterruptedException caught : " + ignored.getMessage());
                interrupted = true;

            } catch (Exception ignored) {
                // Setup failures land here with errorMsg set. Any other exception, for example
                // from startScan or from the final flush, reports onErrored with an empty message.
                MdwDebugLog.e(THREAD_TAG, "Thread Exception caught : " + ignored.getMessage());
                errored = true;

            } finally {
                clearQ();

                MdwLog.d(THREAD_TAG, "stop listening at [" + DateUtils.getTimeStr(System.currentTimeMillis()) + "]");

                // The flags are checked independently, so each flag that is set gets its own
                // callback.
                if(mListener != null) {
                    if(finishedFlag){
                        mListener.onFinished();
                    }

                    if(interrupted){
                        mListener.onInterrupted();
                    }

                    if (errored) {
                        mListener.onErrored(errorMsg);
                    }
                }
                // Only the current run clears the outer handle, so a run that ends late after a
                // restart leaves the newer run's handle in place.
                if (mScannerHandle == this) {
                    mScannerHandle = null;
                }
            }
        }
    }

    // interface
    public interface Listener {
        /**
         * Called on the scanner thread: onStarted after startScan, onDetected for each matching
         * message, and the end callbacks from the run's finally block.
         */
        void onStarted();
        void onFinished();
        void onInterrupted();
        void onDetected(BluetoothDevice btDevice, String scanMsg);
        void onErrored(String err);
    }

    // public static class
    public static class Builder {
        /**
         * Defaults match _init: no listener and key "MD".
         */
        private Listener listener = null;
        private String manufactureKey = "MD";


        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setManufactureKey(String manufactureKey) {
            this.manufactureKey = manufactureKey;
            return this;
        }

        public BleScanner build() {
            return new BleScanner(listener, manufactureKey);
        }
    }

    // constructor
    public BleScanner(Listener listener, String manufactureKey) {
        // _init runs first because it resets the listener and key to their defaults; the arguments
        // are assigned after it, so they take effect.
        _init();
        mListener = listener;
        mManufactureKey = manufactureKey;
    }

    public boolean start() {
        return start(DefBle.Scan.Time.Default);
    }

    /**
     * Returns false only when no adapter existed at construction. Otherwise it returns true even
     * if setup later fails inside the thread; that failure is reported through onErrored.
     */
    public boolean start(int duration) {
        if (!getAvailable()) {
            MdwLog.e(TAG, "start failed - not available");
            return false;
        }

        if(duration == DefBle.Scan.Time.Infinite){
            MdwDebugLog.d(TAG, "will run infinite");
        }

        boolean result = true;
        if (getOnRunning()) {   // 실행 중이면 stop 을 한번 거쳐서 재시작
            MdwLog.w(TAG, "Restart");
            stop();
        }

        if(mScannerHandle != null){
            mScannerHandle = null;
        }

        // Each run gets its own handle and queue.
        mScannerHandle = new ScannerHandle(duration);

        mThread = new Thread(mScannerHandle);
        mThread.start();

        return result;
    }

    /**
     * Clearing mScannerHandle first makes the callback drop further results. The scan is then
     * flushed and stopped with the shared callback. The thread is interrupted and waited on for at
     * most 10 ms, so it may still be finishing when this returns. Always returns true.
     */
    public boolean stop() {
        if(mScannerHandle != null){
            MdwLog.d(TAG, "stop");
            mScannerHandle = null;
        }

        BluetoothLeScanner systemScanner = _getSystemScanner();
        if (systemScanner != null) {
            ScanCallback scanCallback = _getScanCallback();
            systemScanner.flushPendingScanResults(scanCallback);
            systemScanner.stopScan(scanCallback);
        }

        MdwLog.d(TAG, "stop listening at [" + DateUtils.getTimeStr(System.currentTimeMillis()) + "]");

        if (mThread != null) {
            try {
                mThread.interrupt();
                mThread.join(10);
            } catch (InterruptedException ignored) {
                MdwDebugLog.w(TAG, "stop - failed to stop thread. " + ignored.getMessage());
            }
            mThread = null;
        }

        return true;
    }

    public boolean getAvailable() {
        return mAvailable;
    }

    public boolean getOnRunning() {
        return mThread != null;  // 스레드 객체 유무로써 파악
    }

    // private method
    private void _init() {
        // Resets every field; the constructor assigns listener and key afterwards.
        mAvailable = false;

        mSystemScanCallback = null;
        mThread = null;
        mScannerHandle = null;

        mListener = null;
        mManufactureKey = "MD";

        // 블루투스 어댑터 확인
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter != null) {
            mAvailable = true;
        }
    }

    private BluetoothAdapter _getBtAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Returns null when there is no default adapter or when the adapter gives no LE scanner; run()
     * treats null as a setup failure.
     */
    private BluetoothLeScanner _getSystemScanner() {
        BluetoothLeScanner systemScanner = null;

        BluetoothAdapter btAdapter = _getBtAdapter();
        if (btAdapter != null) {
            systemScanner = btAdapter.getBluetoothLeScanner();
        }

        MdwDebugLog.d(TAG, "SystemScanner : " + systemScanner);
        return systemScanner;
    }

    /**
     * Returns null for an empty key, which run() reports as a setup failure. Otherwise it returns
     * one filter on manufacturer data under DefBle.Scan.Manufacture.Id, compared with key plus ':'
     * through DefBle.Scan.Manufacture.Mask.
     */
    private List<ScanFilter> _getScanFilters() {
        List<ScanFilter> filters = null;
        String manufactureKey = mManufactureKey;

        if(manufactureKey.length() == 0) {
            MdwDebugLog.e(TAG, "MT manufacture key on scan filter creating!");
        } else {
            filters = new ArrayList<>();

            String witness = manufactureKey + ":";
            filters.add(new ScanFilter.Builder()
                    .setManufacturerData(DefBle.Scan.Manufacture.Id,    // manufacturer id
                                         witness.getBytes(StandardCharsets.UTF_8),
                                         DefBle.Scan.Manufacture.Mask           // mask
                    )
                    .build());
        }

        return filters;
    }

    /**
     * Low-latency mode with report delay 0, so results come one at a time through onScanResult
     * rather than in batches.
     */
    private ScanSettings _getScanSettings() {
        return new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
    }

    // callback
    private ScanCallback _getScanCallback() {
        // Built once and cached. The callback looks up the current handle on every result, so one
        // callback serves every run.
        if(mSystemScanCallback == null){
            final String TAG = BleScanner.TAG;
            mSystemScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    MdwBtLog.d(TAG, "============= [onScanResult : " + callbackType + "] ===============");
                    // Only CALLBACK_TYPE_ALL_MATCHES results are queued; other callback types are
                    // logged and dropped.
                    switch (callbackType) {
                        case ScanSettings.CALLBACK_TYPE_ALL_MATCHES:
                            if (result == null) {
                                MdwLog.e(TAG, "result is NULL");
                                return;
                            }
                            // A null handle means no run is current, for example after stop(), so
                            // the result is dropped.
                            ScannerHandle handle = getScannerHandle();
                            if(handle == null) {
                                MdwBtLog.e(TAG, "onScanResult -> null scanner handle");
                                return;
                            }
                            if(!handle.pushEvent(new ScannedEvent(callbackType, result))){
                                MdwBtLog.e(TAG, "Failed to add event");
                            }
                            break;
                        default:
                            break;
                    }
                }

                // Batched results are logged only and never queued.
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    MdwLog.d(TAG, "============= [onBatchScanResult] ===============");
                }

                // Failures are logged only. The run thread is not told and keeps polling until its
                // deadline or an interrupt.
                @Override
                public void onScanFailed(int errorCode) {
                    MdwLog.e(TAG, "============= [onScanFailed] with errorCode [" + errorCode + "] ===============");
                }
            };
        }

        return mSystemScanCallback;
    }

    protected ScannerHandle getScannerHandle() {
        if(mScannerHandle == null){
            MdwLog.w(TAG, "Null Scanner Handle");
        }
        return mScannerHandle;
    }
}
