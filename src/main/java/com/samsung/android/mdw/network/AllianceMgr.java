/*
 * Keeps a registry of Alliance records keyed by device id and tells registered listeners when a
 * record changes. update either merges into the stored record or inserts the new one, first
 * detaching every stored record when the incoming one is unattached. It then, for each listener,
 * either reports an awaken event or sends a BLE GATT message built from the record and reports a
 * change. init, deInit, destroy and cancel all empty the registry, marking each record unattached
 * and notifying listeners first. Methods that lock both maps take mAlliances before mListeners, so
 * new code must keep that order to avoid deadlock.
 */
package com.samsung.android.mdw.network;

import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.misc.Alliance;
import com.samsung.android.mdw.network.base.IContextManager;
import com.samsung.android.mdw.network.base.IContextModule;
import com.samsung.android.mdw.util.alliance.AllianceMsg;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AllianceMgr extends IContextManager {

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// interfaces
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public interface Listener {
		void onChanged(Alliance alliance);
		void onAwaken(Alliance alliance);
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// for logging
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private static final String TAG = AllianceMgr.class.getSimpleName();
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// resources
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private Map<String, Alliance> mAlliances;
	/**
	 * Keys are the listener objects themselves, so the same instance can be registered only once.
	 */
	private Map<Object, Listener> mListeners;
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// constructor
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public AllianceMgr(IContextModule parent) {
		super(parent);
		// The synchronizedMap wrapper supplies the monitor that the synchronized blocks lock on;
		// the inner ConcurrentHashMap rejects null keys and values.
		mAlliances = Collections.synchronizedMap(new ConcurrentHashMap <String, Alliance>());
		mListeners = Collections.synchronizedMap(new ConcurrentHashMap <Object, Listener>());
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// interfaces - relative action
	/////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean init() {
		return _init();
	}
	
	@Override
	public boolean deInit() {
		return _deInit();
	}
	
	public boolean prepare() {
		return _prepare();
	}
	
	public boolean start() {
		return _start();
	}
	
	public boolean stop() {
		return _stop();
	}
	
	public void cancel () {
		_cancel();
	}
	
	/**
	 * Clears the alliances but leaves the listeners registered, and reports true whatever happens.
	 */
	public boolean destroy() {
		_deInit();
		return true;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// interfaces
	/////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean detachAll() {
		// Both locks are held for the whole walk, so no record or listener can be added midway.
		synchronized(mAlliances) {
			synchronized(mListeners) {
				for(Map.Entry <String, Alliance> entry : mAlliances.entrySet()) {
					Alliance alliance = entry.getValue();
					if(alliance == null) continue;
					
					// Listeners receive the live record here, whereas _clearAlliances hands them
					// clones.
					alliance.setAttached(false);
					if(mListeners.size() > 0) {
						for(Map.Entry <Object, AllianceMgr.Listener> e : mListeners.entrySet()) {
							AllianceMgr.Listener listener = e.getValue();
							if(listener == null) continue;
							
							listener.onChanged(alliance);
						}
					}
				}				
				// Callers that kept a reference still hold the record, now marked unattached.
				mAlliances.clear();
			}
		}

		return true;
	}
	
	/**
	 * Unlike update, this sets no timestamp, detaches nothing and notifies no listener.
	 */
	public boolean insert(Alliance newAlliance) {
		boolean result = false;
		Alliance oldAlliance = null;
		if(newAlliance == null) {
			return result;
		}
		else if(newAlliance.checkVaild() == false) {
			return result;
		}
		
		synchronized(mAlliances) {
			// A new device id is stored as is and yields true; a known id yields whatever the
			// stored record's update returns, e.g. false when nothing changed.
			if((oldAlliance = mAlliances.get(newAlliance.getDeviceId())) == null) {
				MdwDebugLog.d(TAG, "Inserted for [" + newAlliance.getSignature() + "]");
				mAlliances.put(newAlliance.getDeviceId(), newAlliance);
				result = true;
			}
			else {
				result = oldAlliance.update(newAlliance);
				
				if(result) {
					MdwDebugLog.d(TAG, "Updated for [" + newAlliance.getSignature() + "]");
				}
			}
		}
		
		return result;
	}
	
	public boolean update(Alliance newAlliance) {
		MdwLog.d(TAG, "update: " + newAlliance);
		boolean result = false;
		Alliance oldAlliance = null;
		if(newAlliance == null) {
			return result;
		}
		else if(newAlliance.checkVaild() == false) {
			return result;
		}
		
		// A zero timestamp is read as unset and is stamped with the current time before merging.
		if(newAlliance.getTsAttachUpdated() == 0) {
			newAlliance.setTsAttachUpdated(System.currentTimeMillis());
		}
			
		// An unattached record first detaches and drops every stored record. Unless another thread
		// inserts between the two locked sections, it then lands in the empty map as a new entry.
		if(newAlliance.getAttached() == false) {
			detachAll();
		}
		
		synchronized(mAlliances) {
			if((oldAlliance = mAlliances.get(newAlliance.getDeviceId())) == null) {
				MdwLog.d(TAG, "Inserted for [" + newAlliance.getSignature() + "]");
				mAlliances.put(newAlliance.getDeviceId(), newAlliance);
				result = true;
				// Pointing oldAlliance at the stored instance lets the notification step below use
				// one variable for both the insert and the merge case.
				oldAlliance = newAlliance;
			}
			else {
				result = oldAlliance.update(newAlliance);
				
				if(result) {
					MdwLog.d(TAG, "Updated for [" + newAlliance.getSignature() + "]");
				}
			}
		}
		
		if(result) {
			synchronized(mListeners) {
				if(mListeners.size() > 0) {
					for(Map.Entry <Object, AllianceMgr.Listener> e : mListeners.entrySet()) {
						AllianceMgr.Listener listener = e.getValue();
						if(listener == null) continue;
						
						// An awakened record only gets onAwaken; otherwise a GATT message is sent
						// and onChanged is called.
						if(oldAlliance.getAwaken() == true) {
							listener.onAwaken(oldAlliance);
						}
						else {
							AllianceMsg msg = new AllianceMsg(oldAlliance);
							
							// This runs inside the listener loop, so the message goes out once per
							// non-null listener, and not at all when none are registered.
							getParent().getBleMgr().sendGattCharacteristicMsg(msg.buildStringMsg());	

							listener.onChanged(oldAlliance);
						}
					}
				}			
			}
		}
		
		return result;
	}
	
	public Alliance getAlliance(String deviceId) {
		synchronized(mAlliances) {
			return mAlliances.get(deviceId);
		}
	}
	
	/**
	 * Matches on the simplified type, so two types that share a simplified type match each other;
	 * returns the first attached hit in the map's unspecified iteration order.
	 */
	public Alliance getAttachedAlliance(DefDevice.Type type) {
		synchronized(mAlliances) {
			for(Map.Entry <String, Alliance> entry : mAlliances.entrySet()) {
				Alliance alliance = entry.getValue();
				if(alliance == null) continue;
				
				if(alliance.getAttached()) {
					if(alliance.getDeviceType().getSimplifiedType() == type.getSimplifiedType()) {
						return alliance;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Only attached records are counted; null values are skipped.
	 */
	public int getAttachedAllianceCount() {
		int count = 0;
		synchronized(mAlliances) {
			for(Map.Entry <String, Alliance> entry : mAlliances.entrySet()) {
				Alliance alliance = entry.getValue();
				if(alliance == null) continue;
				
				if(alliance.getAttached()) {
					count++;
				}
			}
		}
		MdwDebugLog.d(TAG, "attached alliances count : " + count);
		return count;
	}
	
	/**
	 * Needs the exact same type and ignores whether the record is attached.
	 */
	public Alliance getAlliance(DefDevice.Type type) {
		synchronized(mAlliances) {
			for(Map.Entry <String, Alliance> entry : mAlliances.entrySet()) {
				Alliance alliance = entry.getValue();
				if(alliance == null) continue;
				
				if(alliance.getDeviceType() == type) {
					return alliance;
				}
			}
		}
		return null;
	}
	
	/**
	 * Hands out the live map itself; the lock is released on return, so callers that iterate must
	 * lock the map themselves.
	 */
	public Map <String, Alliance> getAlliances() {
		synchronized(mAlliances) {
			return mAlliances;
		}
	}
	
	public boolean registerListener(Listener listener) {
		MdwDebugLog.e(TAG, "AllianceMgr::registerListener");
		boolean result = false;
		synchronized(mListeners) {
			// Duplicate detection uses the map's key lookup, so the same object registered twice
			// is refused with false.
			if(mListeners.containsKey(listener) == false) {
				mListeners.put(listener, listener);
				result = true;
			}
			else {
				MdwLog.e(TAG, "Not allowed to add duplicated listener object : " + listener);
			}
		}
		return result;
	}
	
	/**
	 * Returns false and only logs when the listener was never registered.
	 */
	public boolean unregisterListener(Listener listener) {
		MdwDebugLog.e(TAG, "AllianceMgr::unregisterListener");
		boolean result = false;
		synchronized(mListeners) {
			if(mListeners.containsKey(listener) == false) {
				MdwLog.e(TAG, "There's no listener object : " + listener);
			}
			else {
				mListeners.remove(listener);
				result = true;
			}
		}
		return result;
	}
	
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
	// private inner methods
	/////////////////////////////////////////////////////////////////////////////////////////////////
	private boolean _init()		{
		MdwLog.d(TAG, "init");
		_clearAlliances();

		return true;
	}
	
	private boolean _prepare()	{
		MdwLog.d(TAG, "prepare");
		return true;
	}
	
	private boolean _start()	{
		MdwLog.d(TAG, "start");
		return true;
	}
	
	private boolean _stop()		{
		MdwLog.d(TAG, "stop");
		return true;
	}
	
	private boolean _deInit()	{
		MdwLog.d(TAG, "deInit");
		_clearAlliances();

		return true;
	}
	
	private void _cancel()		{
		_clearAlliances();
	}
	
	/**
	 * Same effect as detachAll, but each listener gets its own clone, so changes a listener makes
	 * do not reach the stored record or the other listeners.
	 */
	private void _clearAlliances() {
		synchronized(mAlliances) {
			synchronized(mListeners) {
				for(Map.Entry <String, Alliance> entry : mAlliances.entrySet()) {
					Alliance alliance = entry.getValue();
					if(alliance == null) continue;
					
					alliance.setAttached(false);
					for(Map.Entry <Object, AllianceMgr.Listener> e : mListeners.entrySet()) {
						AllianceMgr.Listener listener = e.getValue();
						if(listener == null) continue;
						
						listener.onChanged(alliance.clone());
					}
				}				
			}	
			// Runs after the listener lock is released but still under the alliance lock, so no
			// insert can slip in between notifying and clearing.
			mAlliances.clear();
		}
	}
	
	private void _clearListeners() {
		MdwDebugLog.e(TAG, "_clearListeners");
		synchronized(mListeners) {
			if(mListeners.size() > 0) {
				mListeners.clear();
			}
		}
	}
}
