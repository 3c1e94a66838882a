/*
 * Runs the device's Bluetooth Low Energy side: scanning, advertising, a GATT server, a map of
 * discovered peers and a set of listeners that receive what is found. The constructor registers
 * broadcast receivers for Bluetooth and airplane-mode changes, and init() and deInit() build up
 * and tear down the scanner, advertisers and GATT server. Scan results go from
 * BleScannerListener.onDetected to _handleAdvertiseDetected, which adds, replaces or merges peers
 * keyed by disguised device id and then notifies every listener. Text from the GATT server reaches
 * the same listeners through GattServerListener. Advertiser start and stop callbacks fill two uid
 * lists, which are compared whenever the advertiser map is cleared.
 */
package com.samsung.android.mdw.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import com.samsung.android.mdw.def.DefBle;
import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefMessage;
import com.samsung.android.mdw.def.DefTime;
import com.samsung.android.mdw.misc.Alliance;
import com.samsung.android.mdw.misc.BlePeer;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.network.base.IContextManager;
import com.samsung.android.mdw.network.message.BleMsgRcvQueue;
import com.samsung.android.mdw.network.receiver.AirPlaneModeBroadcastReceiver;
import com.samsung.android.mdw.network.receiver.BtBroadcastReceiver;
import com.samsung.android.mdw.util.alliance.AllianceMsg;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.env.Device;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwBleGattClientLog;
import com.samsung.android.mdw.util.log.debug.MdwBtLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;
import com.samsung.android.mdw.util.log.debug.MdwTpLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class as BLE Manager
 */
public class BleMgr  extends IContextManager implements
  AirPlaneModeBroadcastReceiver.Listener, BtBroadcastReceiver.Listener, BlePeer.Listener {
  /**
   * Serves as the log tag and also as the source name passed to the parent in onReceivedPeer.
   */
  private static final String TAG = BleMgr.class.getSimpleName();

  /**
   * Passes the competitor reported by a BlePeer up to the parent context, tagged with this
   * manager's name; no local state changes.
   */
  @Override
  public void onReceivedPeer(Competitor competitor) {
    MdwDebugLog.e(TAG, "BleMgr::onReceivedPeer");
    getParent().notify(competitor, TAG);
  }

  // to know whether current device is on wear operation mode
  private boolean mWearAwaken;

  /**
   * These listeners are created lazily by the _get* helpers, and disableRadar and _deInit set some
   * of them back to null, so code should reach them through those helpers rather than the fields.
   */
  private BleScannerListener mScannerListener;
  private BleAdvertiserListener mAdvertiserListener;
  private BleGattListener mGattListener;
  private GattServerListener mGattServerListener;
  private AirPlaneModeBroadcastReceiver mAirPlaneModeBroadcastReceiver;
  private BtBroadcastReceiver mBtBroadcastReceiver;
  private Device mDeviceGetter;

  /**
   * Is kept outside mAdvertisers, so the release and clear methods never stop it; only _deInit
   * stops it, and requestGattConnectAdv replaces it with the newest instance.
   */
  private  BleAdvertiser mGattAdvertiser;

  /**
   * Holds the last adapter state, read in _init and updated only by ACTION_STATE_CHANGED
   * broadcasts; it starts as STATE_OFF.
   */
  private int mState;
  /**
   * Written only by enableBackgroundBle.
   */
  private boolean mBackgroundBleEnabled;

  /**
   * Keyed by advertiser uid; requestAdvertiser refuses a second advertiser with a uid already
   * present.
   */
  private Map<String, BleAdvertiser> mAdvertisers;
  /**
   * The one shared advertiser used by advertise(); _getAdvertiser creates it lazily, and it is
   * separate from the mAdvertisers map.
   */
  private BleAdvertiser mAdvertiser;

  /**
   * Uids reported by BleAdvertiserListener.onStarted and onStopped, each stored at most once;
   * _compareAdvertiser checks the two lists against each other and _clearAdvertisers empties them.
   */
  private List<String> mStartedAdvertiser;
  private List<String> mStoppedAdvertiser;

  /**
   * Keyed by the peer's disguised device id; _handleAdvertiseDetected and _updatePeer fill it, and
   * clearPeers and tidyUpPeers empty it.
   */
  private Map<String, BlePeer> mPeers;
  private BleScanner mScanner;
  private BleGattServer mGattServer;

  /**
   * Each listener is stored as both key and value, so containsKey is enough to detect a duplicate
   * registration.
   */
  private Map<Object, Listener> mListeners;

  /**
   * Constructor of BleMgr
   * @param context ContextModule
   */
  public BleMgr(ContextModule context) {
    super(context);

    MdwLog.i(TAG, "BleMgr@Constructor");

    // Broadcast receivers are registered here and not in init, so Bluetooth and airplane-mode
    // events can arrive before init() has run.
    mWearAwaken = false;
    mBackgroundBleEnabled = false;
    mState = BluetoothAdapter.STATE_OFF;
    mDeviceGetter = new Device(context.getContext());
    mAdvertiserListener = new BleAdvertiserListener();
    mScannerListener = new BleScannerListener();
    mGattListener = new BleGattListener();
    mAirPlaneModeBroadcastReceiver = null;
    mBtBroadcastReceiver = null;

    mAdvertiser = null;
    mScanner = null;
    mGattServer = null;

    // Each collection is a synchronized wrapper, so synchronized blocks on the field lock the same
    // monitor as the wrapper's own methods; the ConcurrentHashMap underneath throws
    // NullPointerException on null keys or values.
    mAdvertisers = Collections.synchronizedMap(new ConcurrentHashMap<>());
    mPeers = Collections.synchronizedMap(new ConcurrentHashMap<>());
    mListeners = Collections.synchronizedMap(new ConcurrentHashMap<>());

    mStartedAdvertiser = Collections.synchronizedList(new ArrayList<>());
    mStoppedAdvertiser = Collections.synchronizedList(new ArrayList<>());

    // With no context, neither receiver is registered and both fields stay null; _init then
    // returns false for the same reason.
    Context ctx = getCtx();
    if (ctx != null) {
      mBtBroadcastReceiver = new BtBroadcastReceiver(this);
      IntentFilter filter = new IntentFilter();
      filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
      filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
      filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
      filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
      filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
      filter.addAction(BluetoothDevice.ACTION_FOUND);
      filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
      // This vendor action is handled in btStateChanged next to ACTION_STATE_CHANGED; the other
      // device-level actions registered here reach the unsupported branch there.
      filter.addAction("com.samsung.bluetooth.adapter.action.BLE_STATE_CHANGED");
      ctx.registerReceiver(mBtBroadcastReceiver, filter);

      mAirPlaneModeBroadcastReceiver = new AirPlaneModeBroadcastReceiver(this);
      IntentFilter airFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
      ctx.registerReceiver(mAirPlaneModeBroadcastReceiver, airFilter);
    } else {
      MdwLog.e(TAG, "Null Context!!");
    }
  }

  @Override
  public boolean init() {
    MdwDebugLog.d(TAG, "BleMgr::init");

    // result starts as true and is ANDed with _init, so init() returns exactly what _init returns.
    boolean result = true;
    result &= _init();
    return result;
  }

  @Override
  public boolean deInit() {
    MdwDebugLog.d(TAG, "BleMgr::deInit");
    return _deInit();
  }

  /**
   * Register Listener to get BLE related callback
   * @param listener Object
   * @return 1- Success, 0- Fail
   */
  public boolean registerListener(Listener listener) {
    MdwDebugLog.e(TAG, "registerListener");
    boolean result = false;

    // A null listener makes the ConcurrentHashMap lookup throw NullPointerException instead of
    // returning false.
    synchronized (mListeners) {
      if (mListeners.containsKey(listener) == false) {
        mListeners.put(listener, listener);
        result = true;
      } else {
        MdwLog.e(TAG, "Not allowed to add duplicated listener object : " + listener);
      }
    }
    return result;
  }


  /**
   * Unregister Listener to get BLE related callback
   * @param listener Object
   * @return 1- Success, 0- Fail
   */
  public boolean unregisterListener(Listener listener) {
    MdwDebugLog.e(TAG, "unregisterListener");

    boolean result = false;
    // Returns false when the object was never registered, so repeated calls are harmless.
    synchronized (mListeners) {
      if (mListeners.containsKey(listener) == false) {
        MdwLog.e(TAG, "There's no listener object : " + listener);
      } else {
        mListeners.remove(listener);
        result = true;
      }
    }
    return result;
  }


  /**
   * Trigger to scan Infinite
   * @return 1- Success, 0- Fail
   */
  public boolean enableRadar() {
    // BLE is unavailable when the wear check fails, or when airplane mode is on while the adapter
    // is not STATE_ON.
    if (getAvailable() == false) {
      return false;
    }

    // getAvailable is evaluated a second time here; if it is still true, Infinite is passed.
    // _getScanner builds a new scanner if disableRadar or a scanner error has dropped the old one.
    boolean result = _getScanner().start(getAvailable() ? DefBle.Scan.Time.Infinite : DefBle.Scan.Time.Default);
    if (!result) {
      MdwLog.e(TAG, "enableRadar failed to start scanner");
    }

    return result;
  }

  /**
   *  Trigger to scan few times
   * @param duration in millisec.
   * @return 1- Success, 0- Fail
   */
  public boolean enableRadar(int duration) {
    if (getAvailable() == false) {
      return false;
    }

    // The duration goes straight to the scanner, with no range check in this method.
    boolean result = _getScanner().start(duration);
    if (!result) {
      MdwLog.e(TAG, "enableRadar failed to start scanner");
    }

    return result;
  }

  /**
   * Stop BLE scan or scan-&-advertise
   * @return 1- Success, 0- Fail
   */
  public boolean disableRadar() {
    // With neither part present, this returns true. With both present, the advertiser's stop
    // result overwrites the scanner's: a failed scanner stop followed by a successful advertiser
    // stop returns true.
    boolean result = true;

    if (mScanner != null) {
      result = _getScanner().stop();
      if (!result) {
        MdwLog.e(TAG, "disableRadar failed to stop scanner");
      }

      // The listener is dropped together with the scanner, so the next _getScanner builds a new
      // scanner with a new listener.
      mScannerListener = null;
      mScanner = null;
    }

    if (mAdvertiser != null) {
      result = _getAdvertiser().stop();
      if (!result) {
        MdwLog.e(TAG, "disableRadar failed to stop advertiser");
      }

      mAdvertiserListener = null;
      mAdvertiser = null;
    }

    return result;
  }



  /**
   * Request to create advertiser
   * @param requester name
   * @param name of advertise data
   * @return Advertiser object which is managed in map
   */
  public BleAdvertiser requestAdvertiser(String requester, String name) {
    MdwDebugLog.i(TAG, "Advertiser requested from : " + requester);
    // Every advertiser built here shares the one BleAdvertiserListener, so their start and stop
    // uids all end up in the same tracking lists.
    BleAdvertiser advertiser=new BleAdvertiser.Builder(getCtx())
        .setRequester(requester)
        .setName(name)
        .setListener(_getAdvertiserListener())
        .setManufactureKey(getParent().getDebugMgr().getAdvManufactureKey())
        .build();

    synchronized (mAdvertisers) {
      // On a uid collision the newly built advertiser is dropped without being started or stopped,
      // and the caller gets null.
      if (mAdvertisers.get(advertiser.getUid()) == null) {
        mAdvertisers.put(advertiser.getUid(), advertiser);
      } else {
        // Not allowed to add duplicated id
        advertiser = null;
      }
    }

    if (advertiser != null) {
      MdwDebugLog.d(TAG, "requestAdvertiser -> @" + advertiser.getUid());
    }
    return advertiser;
  }

  /**
   * Built the same way as requestAdvertiser but never placed in mAdvertisers, so the caller alone
   * must stop it.
   */
  public BleAdvertiser requestGattConnectionAdvertiser(String requester, String name) {
    MdwDebugLog.i(TAG, "GattConnection Advertiser requested from : " + requester);

    BleAdvertiser advertiser = new BleAdvertiser.Builder(getCtx())
        .setRequester(requester)
        .setName(name)
        .setListener(_getAdvertiserListener())
        .setManufactureKey(getParent().getDebugMgr().getAdvManufactureKey())
        .build();


    if( advertiser != null ) {
      MdwDebugLog.d(TAG, "requestAdvertiser -> @" + advertiser.getUid());
    }
    return advertiser;

  }
  /**
   * Trigger to release individual advertise message
   * @param advertiser object
   * @return 1- Success, 0- Fail
   */
  public boolean releaseAdvertiser(BleAdvertiser advertiser) {
    MdwDebugLog.i(TAG, "Advertiser release requested for object @" + advertiser);
    // Release all advertisers which is contained in arraylist

    boolean result = false;
    // The size is read before the lock is taken, so the logged count can be out of date.
    MdwDebugLog.i(TAG, "Advertisers before : " + mAdvertisers.size());
    synchronized (mAdvertisers) {
      // The first pass stops matching advertisers and the second removes them; a null argument
      // stops nothing, and by the equals contract it matches nothing, so the method returns false.
      for (Map.Entry<String, BleAdvertiser> entry:mAdvertisers.entrySet()) {
        BleAdvertiser advTemp = entry.getValue();
        if (advTemp == null) {
          continue;
        }

        if (advertiser != null && advTemp.equals(advertiser)) {
          advTemp.stop();
        }
      }

      // Iterator.remove removes safely during the walk; result becomes true once any entry equal
      // to the argument has been removed.
      Iterator<Map.Entry<String, BleAdvertiser> > iterator = mAdvertisers.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, BleAdvertiser> entry = iterator.next();
        if (entry == null) {
          iterator.remove();
          continue;
        }

        BleAdvertiser advTemp = entry.getValue();
        if (advTemp == null) {
          iterator.remove();
          continue;
        }

        if (advTemp.equals(advertiser)) {
          iterator.remove();
          result = true;
        }
      }
    }

    MdwDebugLog.i(TAG, "Advertisers after : " + mAdvertisers.size());
    return result;
  }

  /**
   * Stops and removes every advertiser in the map, runs the start/stop comparison and clears both
   * uid lists; the shared mAdvertiser and mGattAdvertiser are not touched, and the method always
   * returns true.
   */
  public boolean stopAdvertise() {
    _clearAdvertisers();
    return true;
  }

  /**
   * Trigger to release associated advertise message
   * @param requester name
   * @return count
   */
  public int releaseAdvertisers(String requester) {
    return releaseAdvertisers(requester, 0);
  }

  /**
   * Trigger to release associated advertise message
   * @param requester name
   * @param timelineMs time to compare
   * @return count
   */
  public int releaseAdvertisers(String requester, long timelineMs) {
    // A timeline of 0 means no time limit. With timeline 1000, an advertiser from this requester
    // created at 900 is stopped, but one created at 1100 is not.
    if (timelineMs == 0) {
      MdwDebugLog.i(TAG, "Advertiser release requested from [" + requester + "]");
    } else {
      MdwDebugLog.i(TAG, "Advertiser release requested before timeline [" +
         DateUtils.getTimeStr(timelineMs) + "] from [" + requester + "]");
    }

    int result = 0;
    synchronized (mAdvertisers) {
      MdwDebugLog.i(TAG, "Advertisers before : " + mAdvertisers.size());
      // Release all advertisers which is contained in arraylist
      for (Map.Entry<String, BleAdvertiser> entry:mAdvertisers.entrySet()) {
        BleAdvertiser advTemp = entry.getValue();
        if (advTemp == null) {
          continue;
        }

        if (advTemp.getRequester().equals(requester)) {
          if (timelineMs == 0 || advTemp.getTsCreated() <= timelineMs) {
            advTemp.stop();
          }
        }
      }

      // The removal pass matches on requester alone, and the count returned is the number of
      // entries this pass removes.
      Iterator<Map.Entry<String, BleAdvertiser> > iterator = mAdvertisers.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry<String, BleAdvertiser> entry = iterator.next();
        if (entry == null) {
          iterator.remove();
          continue;
        }

        BleAdvertiser advTemp = entry.getValue();
        if (advTemp == null) {
          iterator.remove();
          continue;
        }

        if (advTemp.getRequester().equals(requester)) {
          iterator.remove();
          ++result;
        }
      }

      MdwDebugLog.i(TAG, "Advertisers after : " + mAdvertisers.size());
    }
    return result;
  }


  /**
   * Connect peer list
   * @return true
   */
  public boolean connectPeers() {
    // The whole walk holds the mPeers lock, so no peer can be added or removed while connections
    // are started.
    synchronized (mPeers) {
      for (Map.Entry<String, BlePeer> entry:mPeers.entrySet()) {
        BlePeer peer = entry.getValue();
        if (peer == null) {
          continue;
        }

        // Peers already connecting, already connected, or marked OutOfDate are skipped, so calling
        // this again does not connect twice.
        if (peer.getOnConnecting()
          || peer.getConnected()
          || peer.getState() == DefBle.PeerState.OutOfDate) {
          continue;
        }

        // Skips peers whose getTsDspAwaken time is more than DefTime.TimeUnitInHour milliseconds
        // before now.
        if (peer.getTsDspAwaken() < (System.currentTimeMillis()-DefTime.TimeUnitInHour)) {
          continue;
        }

        // Compares the peer's short id with this device's own short id, so the device never
        // connects to its own advertisement.
        if (peer.getDeviceShortenId().equals(Device.getShortenDeviceId(_getDeviceGetter().getDeviceId()))) {
          // it is myself
          MdwLog.d(TAG, "It's Me!! do not try to connect.");
          continue;
        }

        MdwLog.d(TAG, "Trying to connect to " + peer.getBtAddress());
        // Every connection uses the shared BleGattListener, whose onConnected sends the alliance
        // messages.
        peer.connect(_getGattListener());
      }
    }
    return true;
  }

  /**
   * BLE Advertise with default duration
   * @param message advertise data
   * @return true/false
   */
  public boolean advertise(String message) {
    return advertise(DefBle.Advertise.Time.Default, message);
  }

  /**
   * BLE Advertise with Support Duration
   * @param duration in millisec.
   * @return true/false
   */
  public boolean advertise(int duration, String message) {
    if (getAvailable() == false) {
      return false;
    }

    // Uses the single shared advertiser, not one from the mAdvertisers map, so each call goes to
    // the same object.
    boolean result = _getAdvertiser().start(duration, message);
    if (!result) {
      MdwLog.e(TAG, "enableRadar failed to start advertiser");
    }

    return result;
  }

  /**
   * Enable Background BLE Mode
   * @return enable or disable
   */
  public boolean enableBackgroundBle() {
    boolean systemBleEnabled = false;
    boolean airPlaneModeEnabled = true;
    int adapterState  = BluetoothAdapter.STATE_OFF;
    // The defaults assume airplane mode on and the adapter off. isLeEnabled is called first,
    // so a null default adapter throws before either value is read, and the method returns false.
    try {
      systemBleEnabled = BluetoothAdapter.getDefaultAdapter().isLeEnabled();
      airPlaneModeEnabled = getAirplaneModeEnabled();
      adapterState = BluetoothAdapter.getDefaultAdapter().getState();
      if (!systemBleEnabled) {
        MdwLog.w(TAG, "System B is not ready : " + systemBleEnabled);
      }
    } catch(NullPointerException npe) {
      npe.printStackTrace();
    }

    // Only airplane mode on together with an adapter that is not STATE_ON refuses the request;
    // airplane mode on with the adapter STATE_ON carries on.
    if (airPlaneModeEnabled == true && adapterState != BluetoothAdapter.STATE_ON) {
      MdwLog.w(TAG, "B Shouldn't be enabled");
      mBackgroundBleEnabled = false;
      return false;
    }

    // If LE is already enabled, the flag is set early; the enableBLE call below still runs and
    // overwrites it.
    if (systemBleEnabled == true) {
      MdwLog.d(TAG, "B::Sem - Already enabled -> damn. untrustable");
      mBackgroundBleEnabled = true;
    }

    MdwLog.e(TAG, "mBackgroundBleEnabled: " + mBackgroundBleEnabled);
    try {
      // enableBLE is looked up at runtime; where the platform lacks it, NoSuchMethodError is
      // caught, the flag keeps its earlier value, and the method still returns true.
      mBackgroundBleEnabled = BluetoothAdapter.getDefaultAdapter().enableBLE();
      MdwLog.d(TAG, "Result BackgroundBleEnabled: " + mBackgroundBleEnabled);
      if (mBackgroundBleEnabled == false) {
        MdwLog.e(TAG, "B::Sem - Failed to enable ble");
        return false;
      }
    } catch (NoSuchMethodError e) {
      MdwLog.e(TAG, e.getMessage());
    }

    MdwDebugLog.d(TAG, "System B is : " + true);
    return true;
  }


  /**
   * Created only once and reused each time the GATT server is started.
   */
  private GattServerListener _getGattServerListener() {
    if (mGattServerListener == null) {
      mGattServerListener = new GattServerListener();
    }

    return mGattServerListener;
  }

  /**
   * Enable GATT server to get connected from GATT client
   * @return true/false
   */
  public boolean enableGattServer() {
    if (getAvailable() == false) {
      return false;
    }

    // _getGattServer may construct a new server here; on success the server flag is set and
    // GattServerListener is attached, so incoming updates reach the registered listeners.
    boolean result = _getGattServer().start();
    if (!result) {
      MdwLog.e(TAG, "enableGattServer failed to start gatt server");
    } else {
      _getGattServer().setHasGattServer(true);
      _getGattServer().setListener(_getGattServerListener());
    }

    return result;
  }

  /**
   * Disable GATT server to get disconnected them
   * @return true/false
   */
  public boolean disableGattServer() {
    // Returns false at once only when there is no server and BLE is unavailable. If an existing
    // server fails to stop, the method returns false and keeps that server.
    if (mGattServer == null && getAvailable() == false) {
      return false;
    }

    boolean result = false;
    if (mGattServer != null) {
      result = _getGattServer().stop();
      if (!result) {
        MdwLog.e(TAG, "disableGattServer failed to stop gatt server");
        return result;
      }

      // Dropping the reference means the _getGattServer calls below build a fresh server object,
      // and the flag and listener are reset on that new object.
      mGattServer = null;
    }

    _getGattServer().setHasGattServer(false);
    _getGattServer().removeListener();

    // The result is true only when an existing server stopped; with no server to begin with, it
    // stays false, and _deInit then logs a failure.
    return result;
  }

  /**
   * Check whether currently own's GATT server is running or not.
   * @return true or false
   */
  public boolean getHasGattServer() {
    // With no server object yet, this call builds one, so even the query has the side effect of
    // construction.
    return _getGattServer().getHasGattServer();
  }

  /**
   * This method will return peers,
   * not necessary at least it's connected.
   * Just found at least one time,
   * not necessary it run a GATT server
   * @return BlePeer list
   */
  public Map<String, BlePeer> getPeers() {
    // Returns the live map, not a copy; the lock covers only the return, so a caller iterating it
    // gets no protection from this lock.
    synchronized (mPeers) {
      return mPeers;
    }
  }

  /**
   * To call GATT, profile must be come from
   * @return connected peer list
   */
  public Map<String, BlePeer> getConnectedPeers() {
    // A new map holding only Ready peers, under the same keys; later changes to mPeers do not show
    // up in it.
    Map<String, BlePeer> peers = Collections.synchronizedMap(new ConcurrentHashMap<>());

    synchronized (mPeers) {
      for (Map.Entry<String, BlePeer> entry:mPeers.entrySet()) {
        BlePeer peer = entry.getValue();
        if (peer == null) {
          continue;
        }

        if (peer.getState() == DefBle.PeerState.Ready) {
          peers.put(entry.getKey(), peer);
        }
      }
    }

    MdwDebugLog.d(TAG, "Count for connected peer : " + peers.size());
    return peers;
  }

  /**
   * Debug console prints profile for all connected peers
   */
  public void showConnectedPeers() {
    // Walks the map without locking; ConcurrentHashMap iterators are weakly consistent, so changes
    // made at the same time do not throw.
    for (Map.Entry<String, BlePeer> entry:mPeers.entrySet()) {
      BlePeer peer = entry.getValue();
      if (peer == null) {
        continue;
      }

      if (peer.getState() == DefBle.PeerState.Ready) {
        peer.showBlePeer();
      }
    }
  }

  /**
   * GATT peer profile print.
   * This method can be used if need to get all profiles
   */
  public void showPeers() {
    for (Map.Entry<String, BlePeer> entry:getPeers().entrySet()) {
      BlePeer peer = entry.getValue();
      if (peer == null) {
        continue;
      }

      peer.showBlePeer();
    }
  }


  /**
   * Whenever this method called,
   * Gatt client will write the defined characteristic values to the peer
   * @param message String
   * @return true/false
   */
  public boolean sendGattCharacteristicMsg(String message) {
    // Sends to each peer whose state is Ready and returns true even when no peer is Ready and
    // nothing is sent.
    if (message == null || message.isEmpty() == true) {
      return false;
    }

    for (Map.Entry<String, BlePeer> entry:mPeers.entrySet()) {
      BlePeer peer = entry.getValue();
      if (peer == null) {
        continue;
      }
      if (peer.getState() != DefBle.PeerState.Ready) {
        continue;
      }

      peer.sendRequestGattMsg(DefMessage.Type.CHARACTERISTIC, message);
    }

    return true;
  }


  /**
   * Write to a descriptor.
   *
   * @param address The Bluetooth device address of the destination device.
   * @param clientDescriptor descriptor uuid
   * @param message Message which want to delivery.
   * @return always false
   */
  public boolean sendGattDescriptorMsg(String address, UUID clientDescriptor, String message) {
    if (address.length() == 0) {
      return false;
    }

    if (message.length() == 0) {
      return false;
    }

    return false;
  }

  public ArrayList<BleMsgRcvQueue> getBleMsgRcvQueue() {
    // Builds a new list each call, with one receive queue per peer in map iteration order.
    ArrayList<BleMsgRcvQueue> slots = new ArrayList<>();

    for (Map.Entry<String, BlePeer> entry:mPeers.entrySet()) {
      BlePeer peer = entry.getValue();
      if (peer == null) {
        continue;
      }

      slots.add(peer.getBleMsgRcvQueue());
    }

    return slots;
  }

  @Override
  public void btStateChanged(Intent intent) {
    if (intent == null) {
      MdwLog.e(TAG, "btStateChanged intent is null");
      return;
    }

    // A null action would throw on the length check below.
    String action = intent.getAction();
    if (action.length() == 0) {
      MdwLog.e(TAG, "btStateChanged action is empty");
      return;
    }

    int newState = BluetoothAdapter.STATE_OFF;
    // The vendor BLE action reads EXTRA_STATE with STATE_OFF as default and does not update
    // mState, so an intent without the extra tears the GATT server and radar down.
    if (action.equals("com.samsung.bluetooth.adapter.action.BLE_STATE_CHANGED")) {
      newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
    } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
      // Here the default is ERROR, which matches no case in the switch below, so an intent without
      // the extra does nothing beyond updating mState.
      newState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
      if (mState != newState) {
        MdwLog.w(TAG, "BleMgr::btStateChanged for state : "
          + "from [" + mState + "] to [ " + newState + "]");
        mState = newState;
      }
    } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
      MdwBtLog.w(TAG, "BleMgr::btStateChanged for connection state");
      return;
    } else {
      MdwBtLog.w(TAG, "BleMgr::btStateChanged Not supported for intent yet : "
        + action);
      return;
    }

    // Only STATE_ON and STATE_OFF act; transitional states such as turning on or off leave
    // everything as it is.
    switch (newState) {
      case BluetoothAdapter.STATE_ON:
        enableGattServer();
        break;

      case BluetoothAdapter.STATE_OFF:
        disableGattServer();
        disableRadar();
        break;
    }
  }


  @Override
  public void airPlainModeChanged(Intent intent) {
    if (intent == null) {
      MdwLog.e(TAG, "airPlainModeChanged intent is null");
      return;
    }

    MdwLog.i(TAG, "AirPlainMode is changed : " + intent);

    // A null action would throw on the length check below.
    String action = intent.getAction();
    if (action.length() == 0) {
      MdwLog.e(TAG, "airPlainModeChanged action is empty");
      return;
    }

    // Reads the global setting rather than the intent extra, and only the switch to on clears and
    // disconnects peers; switching off does nothing here.
    if (getAirplaneModeEnabled() == true) {
      MdwLog.e(TAG, "AirPlainMode is on");
      clearPeers();
    }
  }

  /**
   * set the information about mWearAwaken
   * @param isWearAwaken true/false
   */
  public void setWearAwaken(boolean isWearAwaken) {
    MdwLog.d(TAG, "mWearAwaken: " + isWearAwaken);
    mWearAwaken = isWearAwaken;
  }

  /**
   * get the information about mWearAwaken
   * @return true/false
   */
  public boolean getWearAwaken() {
    return mWearAwaken;
  }

  public boolean getAvailable() {
    // A device in wear-awaken mode whose wear link is down is always reported unavailable, before
    // airplane mode or the adapter is looked at.
    if (getWearAwaken() && !getParent().getWearMgr().isConnected()) {
      MdwLog.e(TAG, "Wear awaken but not connected. do not use BLE.");
      return false;
    }

    boolean airPlainMode = true;

    int adapterState = BluetoothAdapter.STATE_OFF;
    // If there is no default adapter, the NullPointerException is caught after airplane mode has
    // already been read, and adapterState stays STATE_OFF.
    try {
      airPlainMode = getAirplaneModeEnabled();
      adapterState = BluetoothAdapter.getDefaultAdapter().getState();
    } catch(NullPointerException npe) {
      npe.printStackTrace();
    }

    boolean isAvailable = false;
    // Unavailable only when airplane mode is on and the adapter is not STATE_ON; with airplane
    // mode off and the adapter STATE_OFF, this still returns true.
    if (airPlainMode == true && adapterState != BluetoothAdapter.STATE_ON) {
      MdwLog.w(TAG, "Definitely Not!!!");
    } else {
      isAvailable = true;
    }

    if (airPlainMode == true) {
      MdwDebugLog.w(TAG, "airPlainMode : " + airPlainMode);
    }

    if (adapterState != BluetoothAdapter.STATE_ON) {
      MdwDebugLog.w(TAG, "adapterState : " + adapterState);
    }

    return isAvailable;
  }

  public boolean requestGattConnectAdv(){
    boolean result=false;
    // getHasGattServer may construct a server object; only a set server flag lets an advertiser be
    // built.
    if (getHasGattServer()) {
      // Each call builds a new advertiser outside the map, and the field then refers to the newest
      // one.
      mGattAdvertiser = requestGattConnectionAdvertiser(BleMgr.class.getSimpleName(),
              "GattConnection");

      if (mGattAdvertiser != null) {
        // Advertises the message from _buildGattConnectionMsg for 5000 ms; the result of start is
        // not checked, so the method returns true whenever the server flag is set.
        mGattAdvertiser.start(5000, _buildGattConnectionMsg());
      }
      MdwLog.d(TAG, "Start mGattAdvertiser: " + mGattAdvertiser);
      result=true;
    }

    return result;
  }

  private boolean _init() {
    boolean result = false;
    Context ctx = getCtx();

    if (ctx == null) {
      MdwLog.e(TAG, "BleMgr::_init Null Context");
      return result;
    }

    // Clears the listeners, so any registered before init() are dropped; disableRadar then removes
    // any old scanner and shared advertiser.
    _clearListeners();
    disableRadar();

    MdwLog.i(TAG, this+ "@init");

    // A missing default adapter would throw here.
    mState = BluetoothAdapter.getDefaultAdapter().getState();
    // With Bluetooth already on no STATE_ON broadcast follows, so the GATT server starts here.
    if (mState == BluetoothAdapter.STATE_ON) {
      enableGattServer();
    }

    // Only the airplane-mode receiver is recreated when _deInit has set it to null;
    // mBtBroadcastReceiver is registered only in the constructor.
    if (mAirPlaneModeBroadcastReceiver == null) {
      mAirPlaneModeBroadcastReceiver = new AirPlaneModeBroadcastReceiver(this);
      IntentFilter filter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
      ctx.registerReceiver(mAirPlaneModeBroadcastReceiver, filter);
    }

    // The scanner is built but not started; enableRadar starts it.
    if (mScanner == null) {
      mScanner = new BleScanner.Builder()
        .setListener(_getScannerListener())
        .setManufactureKey(getParent().getDebugMgr().getScanManufactureKey())
        .build();
    }

    result = true;
    return result;
  }

  private boolean _deInit() {
    MdwLog.i(TAG, this+"@deInit");

    // The receivers are unregistered first, so no STATE_ON broadcast can start the GATT server
    // again while the rest is being torn down.
    Context ctx = getCtx();
    if (ctx != null) {
      if (mAirPlaneModeBroadcastReceiver != null) {
        ctx.unregisterReceiver(mAirPlaneModeBroadcastReceiver);
      }

      if (mBtBroadcastReceiver != null) {
        ctx.unregisterReceiver(mBtBroadcastReceiver);
      }
    }

    // Stops every map advertiser and runs the start/stop comparison; clearPeers then disconnects
    // Ready peers and empties the map.
    _clearAdvertisers();
    clearPeers();

    if (mAdvertiser != null) {
      boolean result = _getAdvertiser().stop();
      if (!result) {
        MdwLog.e(TAG, "failed to stop advertiser");
      }

      mAdvertiserListener = null;
      mAdvertiser = null;
    }

    MdwLog.d(TAG, "Stop mGattAdvertiser: " + mGattAdvertiser);
    if (mGattAdvertiser != null) {
      mGattAdvertiser.stop();
      mGattAdvertiser = null;
    }

    // The shared advertiser is already gone at this point, so this call only stops the scanner.
    if (disableRadar() == false) {
      MdwLog.e(TAG, "BleMgr::_deInit failed to stop radar");
    }

    if (disableGattServer() == false) {
      MdwLog.e(TAG, "BleMgr::_deInit failed to stop server");
    }

    if (mGattListener != null) {
      mGattListener = null;
    }

    // Setting these to null lets a later _init register a fresh airplane-mode receiver.
    mAirPlaneModeBroadcastReceiver = null;
    mBtBroadcastReceiver = null;

    return true;
  }

  private BleGattServer _getGattServer() {
    if (mGattServer == null) {
      mGattServer = new BleGattServer(getCtx());
    }

    return mGattServer;
  }

  /**
   * Unlike requestAdvertiser, no requester or name is set on this shared advertiser.
   */
  private BleAdvertiser _getAdvertiser() {
    if (mAdvertiser == null) {
      mAdvertiser = new BleAdvertiser.Builder(getCtx())
        .setListener(_getAdvertiserListener())
          .setManufactureKey(getParent().getDebugMgr().getAdvManufactureKey())
          .build();
      MdwDebugLog.d(TAG, "BleMgr::_getAdvertiser -> mAdvertiser : @" + mAdvertiser);
    }

    return mAdvertiser;
  }

  private BleScanner _getScanner() {
    if (mScanner == null) {
      mScanner = new BleScanner.Builder()
        .setListener(_getScannerListener())
        .setManufactureKey(getParent().getDebugMgr().getScanManufactureKey())
        .build();
    }

    return mScanner;
  }


  private BleScannerListener _getScannerListener() {
    if (mScannerListener == null) {
      mScannerListener = new BleScannerListener();
    }

    return mScannerListener;
  }

  private BleAdvertiserListener _getAdvertiserListener() {
    if (mAdvertiserListener == null) {
      mAdvertiserListener = new BleAdvertiserListener();
    }

    return mAdvertiserListener;
  }

  private BleGattListener _getGattListener() {
    if (mGattListener == null) {
      mGattListener = new BleGattListener();
    }

    return mGattListener;
  }

  private String _buildGattConnectionMsg() {
    // The message takes the form D:<short id>#K:<current millis>#G:S#. The length checks are
    // always true once a field has been appended, so every field, the last one included, ends with
    // #.
    String did = Device.getShortenDeviceId(_getDeviceGetter().getDeviceId());
    // Returns an empty string when the short id is empty, and requestGattConnectAdv still starts
    // advertising with that result.
    if (did.length() == 0) {
      MdwLog.e(TAG, "Empty shorten id!");
      return "";
    }

    String key = "";
    String msg = "";

    // Shorten device id
    key = "D";
    msg += key + ":" + did;
    if (msg.length() > 0) {
      msg += "#";
    }

    // Timestamp
    key = "K";
    msg += key + ":" + Long.toString(System.currentTimeMillis());
    if (msg.length() > 0) {
      msg += "#";
    }

    // Gatt server support
    key = "G";
    msg += key + ":" + "S";
    if (msg.length() > 0) {
      msg += "#";
    }

    MdwDebugLog.d(TAG, "built GATT message is [" + msg + "]");
    return msg;
  }

  /**
   * Method to upate BlePeer object on BlePeers
   * @param peer object
   */
  private boolean _updatePeer(BlePeer peer) {
    // Invalid peers are rejected; a known id is merged into the stored object with update, so
    // references to that object held elsewhere stay in use.
    if (peer.checkVaild() == false) {
      return false;
    }

    synchronized (mPeers) {
      BlePeer exist = mPeers.get(peer.getDeviceDisguisedId());

      if (exist == null) {
        MdwDebugLog.d(TAG, "BleMgr::_updatePeer -> Inserted for [" + peer.getSignature() + "]");
        mPeers.put(peer.getDeviceDisguisedId(), peer);
      } else {
        MdwDebugLog.d(TAG, "BleMgr::_updatePeer -> Updated for [" + peer.getSignature() + "]");
        exist.update(peer);
      }
    }

    return true;
  }

  /**
   * All Peer Clearing
   */
  public void clearPeers() {
    // Returns early when the map is empty. Only Ready peers are disconnected, but every entry is
    // removed.
    if (mPeers == null) {
      return;
    }

    if (mPeers.size() == 0) {
      return;
    }

    MdwDebugLog.d(TAG, "BleMgr::clearPeers");
    synchronized (mPeers) {
      for (Map.Entry<String, BlePeer> entry:mPeers.entrySet()) {
        BlePeer peer = entry.getValue();
        if (peer == null) {
          continue;
        }

        if (peer.getState() == DefBle.PeerState.Ready) {
          peer.disconnect();
        }
      }

      mPeers.clear();
    }
  }

  /**
   * All Peer Informations deep cleaning
   */
  public synchronized boolean  tidyUpPeers() {
    if (mPeers == null) {
      return true;
    }

    if (mPeers.size() == 0) {
      return true;
    }

    MdwDebugLog.d(TAG, "BleMgr::tidyUpPeers");
    synchronized (mPeers) {
      Map<String, BlePeer> peers = Collections.synchronizedMap(new ConcurrentHashMap<>());
      for (Map.Entry<String, BlePeer> entry:mPeers.entrySet()) {
        BlePeer peer = entry.getValue();
        if (peer == null) {
          continue;
        }

        if (peer.getOnConnecting() || peer.getConnected()) {
          peers.put(peer.getDeviceDisguisedId(), peer);
        } else {
          peer.disconnect();
        }
      }

      MdwDebugLog.d(TAG, "["+mPeers.size()+"] -> ["+peers.size()+"]");
      mPeers.clear(); // Clear all current peers

      // The same map is refilled in place, so a map returned earlier by getPeers stays current.
      mPeers.putAll(peers); // Replace all
    }
    return true;
  }

  /**
   * Air plane mode is off -> false
   * Air plane mode is  on -> true
   * @return true/false
   */
  public boolean getAirplaneModeEnabled() {
    // With no context this returns true, so getAvailable treats airplane mode as on and refuses
    // BLE unless the adapter is STATE_ON.
    Context ctx = getCtx();
    if (ctx == null ) {
      MdwLog.d(TAG, "Null Context");
      return true;
    }

    // Any nonzero value of the global setting counts as on; a missing setting reads as 0, which
    // means off.
    return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
  }

  private Device _getDeviceGetter() {
    if (mDeviceGetter == null) {
      mDeviceGetter = new Device(getCtx());
    }

    return mDeviceGetter;
  }

  private boolean _handleAdvertiseDetected(BluetoothDevice btDevice, String message) {
    if (btDevice == null) {
      MdwLog.e(TAG, "btDevice is null");
      return false;
    }

    if (btDevice.getAddress() == null) {
      MdwLog.e(TAG, "Unrecognizible btDevice's address");
      return false;
    }

    // The peer is built from the message before the empty check; a null message would throw at the
    // length check, and an empty one returns false with no listener notified.
    BlePeer newPeer = new BlePeer(getCtx(), btDevice, message, this);
    if (message.length() <= 0) {
      newPeer = null;
      MdwBtLog.d(TAG, "BleMgr::_handleAdvertiseDetected -> NO message");
    }

    if (newPeer == null) {
      return false;
    }

    String did = newPeer.getDeviceDisguisedId();
    if (did.length() == 0) {
      MdwBtLog.w(TAG, "BleMgr::_handleAdvertiseDetected -> Unrecognizible did");
    }

    newPeer.setBtDevice(btDevice);
    newPeer.setBtAddress(btDevice.getAddress());
    // Marks the peer as discovered through LE advertising, whatever protocols its message might
    // otherwise imply.
    newPeer.setProtocols(DefConnect.Protocol.BtLeAdvertise.getInt());

    if (btDevice.getName() != null) {
      newPeer.setDisplayName(btDevice.getName());
    }

    // Only peers reporting a GATT server and carrying a non-empty id are stored. A new id is
    // inserted, a Disconnected or OutOfDate entry is replaced by the new object, and any other
    // state keeps the old object and merges the new values into it.
    if (newPeer.getHasGattServer()) {
      // Now support only for GATT
      if (did.length() > 0) {
        synchronized (mPeers) {
          BlePeer oldPeer = mPeers.get(did);
          if (oldPeer == null) {
            MdwBleGattClientLog.d(TAG, "handleAdvertiseDetected -> Inserted for [" + newPeer.getSignature() + "]");
            mPeers.put(did, newPeer);
          } else if ((oldPeer.getState() == DefBle.PeerState.Disconnected) || (oldPeer.getState() == DefBle.PeerState.OutOfDate)) {
            MdwBleGattClientLog.d(TAG, "handleAdvertiseDetected -> Replaced for [" + newPeer.getSignature() + "]");
            mPeers.replace(did, newPeer);
          } else {
            // if there is already exist as ready state,
            // just update old values with latest one
            if (oldPeer.update(newPeer) == true) {
              MdwBleGattClientLog.d(TAG, "handleAdvertiseDetected -> Updated for [" + oldPeer.getSignature() + "]");
            } else {
              MdwBleGattClientLog.d(TAG, "handleAdvertiseDetected -> State for [" + newPeer.getSignature() + "] is [" + newPeer.getState() + "]");
            }
          }
        }
      }
    }

    // Every valid detection reaches the listeners, even one that was not stored; the callbacks run
    // while mListeners is locked, so registration from other threads waits for them.
    synchronized (mListeners) {
      if (mListeners.size() > 0) {
        for (Map.Entry<Object, Listener> entry:mListeners.entrySet()) {
          BleMgr.Listener listener = entry.getValue();
          if (listener == null) {
            continue;
          }

          listener.onAdvertiseDetected(btDevice, message);
        }
      }
    }

    return true;
  }

  private boolean _compareAdvertiser() {
    boolean result = true;

    // Equal counts pass only if every started uid is also in the stopped list. More stops than
    // starts is accepted: 2 started and 4 stopped returns true. More starts than stops raises the
    // debug notification, writes the file and returns false: 4 started and 2 stopped.
    int cntAdd = mStartedAdvertiser.size();
    int cntRemove = mStoppedAdvertiser.size();

    if (cntAdd == cntRemove) {
      // Iterates a copy, so advertiser callbacks that add uids during the check cannot disturb the
      // loop.
      for (String temp:new CopyOnWriteArrayList<>(mStartedAdvertiser)) {
        if (!mStoppedAdvertiser.contains(temp)) {
          MdwLog.e(TAG, "Started [" + temp +"] but, Not stopped!!!");
          result = false;
        }
      }
    } else if (cntAdd < cntRemove) {
      MdwDebugLog.d(TAG, "Stopped more but it is fine. [Started:"+cntAdd+"], [Stopped:"+cntRemove+"]");
    } else {
      _makeNotification();
      _writeToFile();
      MdwLog.e(TAG, "Count is different!!! [Started:"+cntAdd+"], [Stopped:"+cntRemove+"]");
      result = false;
    }

    return result;
  }

  private boolean _makeNotification() {
    // Does nothing unless the debug folder option is on, and posts only on API 26 or later, where
    // notification channels exist; elsewhere it returns false.
    if (!getParent().getDebugMgr().getDebugFolderEnabled()) {
      return false;
    }

    boolean result = false;
    NotificationManager notificationManager=(NotificationManager)getCtx().getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel=new NotificationChannel(
        "Channel Debug 1",
        "Debug",
        NotificationManager.IMPORTANCE_DEFAULT
      );
      notificationChannel.setDescription("Only for debug");
      notificationManager.createNotificationChannel(notificationChannel);
      Notification.Builder notification= new Notification.Builder(getCtx(), "Channel Debug 1")
        .setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setContentTitle("Advertiser miss matched")
        .setContentText("Run dumpstate now");

      // The notification id is fixed at 1, so a later mismatch replaces the earlier notification
      // instead of adding another.
      notificationManager.notify(1, notification.build());
      result = true;
    }

    return result;
  }

  private boolean _writeToFile() {
    boolean result = false;

    OutputStreamWriter outputStreamWriter = null;
    try {
      File folder = new File("/sdcard/Mdw/Dbg/Result");
      if (folder.exists() == false) {
        // mkdir creates only the last folder, so the parent path must already exist. result is set
        // only here: when the folder already exists, the method returns false even after a
        // successful write.
        result = folder.mkdir();
        if (result == false) {
          MdwLog.e(TAG, "Failed to make result folder");
          return result;
        }
      }

      String temp = "Result_"+getParent().getDebugMgr().getSessionStartTime()+".txt";
      File file = new File("/sdcard/Mdw/Dbg/Result/"+temp);
      // The file is named by session start time, and FileOutputStream truncates it, so each
      // mismatch in a session overwrites the previous dump.
      FileOutputStream outputStream = new FileOutputStream(file);
      outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);

      temp = "\n\n\nStarted lists\n";
      outputStreamWriter.write(temp);

      for (String elem:mStartedAdvertiser) {
        temp = elem + "\n";
        outputStreamWriter.write(temp);
      }

      temp = "\n\nStopped lists\n";
      outputStreamWriter.write(temp);

      for (String elem:mStoppedAdvertiser) {
        temp = elem + "\n";
        outputStreamWriter.write(temp);
      }

      outputStreamWriter.flush();
    } catch (IOException e) {
      MdwLog.e(TAG, e.getMessage());
    } finally{
      if(outputStreamWriter != null) {
        try {
          // Closing the writer also closes the FileOutputStream underneath it.
          outputStreamWriter.close();
        } catch(IOException e){
          MdwLog.e(TAG, e.getMessage());
        }
      }
    }
    return result;
  }

  private void _clearAdvertisers() {
    // The comparison and list clearing run even when no advertisers exist. onStopped callbacks
    // from the stops below, if they arrive, land in the freshly cleared list and count toward the
    // next comparison.
    _compareAdvertiser();

    mStartedAdvertiser.clear();
    mStoppedAdvertiser.clear();

    if (mAdvertisers == null) {
      return;
    }

    if (mAdvertisers.size() == 0) {
      return;
    }

    MdwDebugLog.d(TAG, "BleMgr::_clearAdvertisers");
    MdwTpLog.i(TAG, "Advertiser clearing start");
    synchronized (mAdvertisers) {
      MdwDebugLog.i(TAG, "Advertisers before : " + mAdvertisers.size());
      for (Map.Entry<String, BleAdvertiser> entry:mAdvertisers.entrySet()) {
        BleAdvertiser adv = entry.getValue();
        if (adv == null) {
          continue;
        }

        adv.stop();
      }

      mAdvertisers.clear();
    }
    MdwDebugLog.i(TAG, "Advertisers after : " + mAdvertisers.size());
    MdwTpLog.i(TAG, "Advertiser clearing end");
  }

  private void _clearListeners() {
    MdwDebugLog.e(TAG, "BleMgr::_clearListeners");

    if (mListeners == null) {
      return;
    }

    synchronized (mListeners) {
      mListeners.clear();
    }
  }

  /**
   * BleManager interface to deliver advertise value and GATT characteristic values
   */
  public interface Listener {
    /**
     * Called back when advertisement detected and callback value
     * @param btDevice which is detected by advertise broadcaster
     * @param message which broadcaster has
     */
    public void onAdvertiseDetected(BluetoothDevice btDevice, String message);

    /**
     * Called back when the characteristic data changed
     * @param characteristicValue received characteristic value
     */
    public void onGattMsgDetected(String characteristicValue);
  }

  /**
   * One instance is shared by every advertiser built in this manager; the contains checks keep
   * each uid at most once in each list.
   */
  private class BleAdvertiserListener implements BleAdvertiser.Listener {
    @Override
    public void onStarted(String uid) {
      MdwDebugLog.d(TAG, "============= [Broadcast::onStarted] ===============");
      MdwDebugLog.d(TAG, "==================================================");

      if (!mStartedAdvertiser.contains(uid)) {
        mStartedAdvertiser.add(uid);
      }
    }

    @Override
    public void onStopped(String uid) {
      MdwDebugLog.d(TAG, "============= [Broadcast::onStopped] ===============");
      MdwDebugLog.d(TAG, "==================================================");

      if (!mStoppedAdvertiser.contains(uid)) {
        mStoppedAdvertiser.add(uid);
      }
    }

    @Override
    public void onErrored(String reason) {
      MdwLog.e(TAG, "============= [Broadcast::onErrored] ===============");
      MdwLog.e(TAG, "*reason : " + reason);
      MdwLog.e(TAG, "==================================================");

      // Whichever advertiser reports the error, only the shared mAdvertiser is stopped and
      // dropped; advertise() then builds a new one.
      if (mAdvertiser != null) {
        mAdvertiser.stop();
        mAdvertiser = null;
      }
    }
  }

  private class BleGattListener implements BlePeer.GattListener {
    @Override
    public void onConnected() {
        MdwDebugLog.e(TAG, "onConnected");
        // A connection to any peer sends each attached alliance's message to every Ready peer, not
        // just the peer that has just connected.
        BleMgr bleMgr = getParent().getBleMgr();
        Map<String, Alliance> alliances = getParent().getAllianceMgr().getAlliances();
        MdwLog.d(TAG, "alliances.size(): " + alliances.size());
        for (Map.Entry<String, Alliance> entry : alliances.entrySet()) {
          final Alliance alliance = entry.getValue();
          if (alliance.getAttached()) {
            AllianceMsg allianceMsg = new AllianceMsg(alliance);
            bleMgr.sendGattCharacteristicMsg(allianceMsg.buildStringMsg());
          }
        }
    }
  }

  private class GattServerListener implements BleGattServer.Listener {
    @Override
    public void onUpdate(String message) {
      // Passes each GATT server update to every registered listener while holding the mListeners
      // lock.
      synchronized (mListeners) {
        if (mListeners.size() > 0) {
          for (Map.Entry<Object, Listener> entry:mListeners.entrySet()) {
            BleMgr.Listener listener = entry.getValue();
            if (listener == null) {
              continue;
            }

            listener.onGattMsgDetected(message);
          }
        }
      }
    }
  }

  private class BleScannerListener implements BleScanner.Listener {
    @Override
    public void onStarted() {

    }

    @Override
    public void onInterrupted() {

    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onErrored(String reason) {
      MdwLog.d(TAG, "============= [BleScannerListener::onErrored] ===============");
      MdwLog.d(TAG, "*reason : " + reason);
      MdwLog.d(TAG, "==================================================");

      // The scanner is stopped and dropped after an error, so the next enableRadar builds a new
      // scanner with a new listener.
      if (mScanner != null) {
        mScanner.stop();
        mScanner = null;
      }
    }

    @Override
    public void onDetected(BluetoothDevice btDevice, String message) {
      if (btDevice == null) {
        return;
      }

      if (btDevice.getAddress() == null) {
        MdwLog.e(TAG, "Unrecognizible btDevice's address");
        return;
      }

      MdwBtLog.d(TAG, "============= [BleMgr::onDetected] ===============");
      MdwBtLog.d(TAG, "*getAddress : " + btDevice.getAddress());
      MdwBtLog.d(TAG, "*getBondState : " + btDevice.getBondState());
      if (btDevice.getName() != null) {
        MdwBtLog.d(TAG, "*getName : " + btDevice.getName());
      }
      MdwBtLog.d(TAG, "*message : " + message);
      MdwBtLog.d(TAG, "==================================================");

      // Validation and logging happen here; storing the peer and notifying listeners is left to
      // _handleAdvertiseDetected.
      _handleAdvertiseDetected(btDevice, message);
    }
  }
}
