/*
 * Keeps one competition map per instance, holding Competitor entries keyed by device disguised id,
 * along with the own competitor, winner and session flags, and search helpers over that map.
 * prepare stores the own competitor and inserts it through addItemToMap. addItemToMap inserts a
 * new id or merges into the existing entry under the map lock, and when notify is set it reports a
 * clone to the master's competitor managers. Cross-over and thanos handlers add with notify off,
 * so those entries are stored without being reported again. init resets everything through deInit,
 * and subclasses override the lifecycle methods.
 */
package com.samsung.android.mdw.compete;

import android.content.Context;

import com.samsung.android.mdw.MdwMaster;
import com.samsung.android.mdw.def.DefCompetor;
import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.ThanosCompetitor;
import com.samsung.android.mdw.util.MdwEnvironment;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.env.Device;
import com.samsung.android.mdw.util.log.MdwCustomLog;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;
import com.samsung.android.mdw.util.log.debug.MdwTpLog;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ICompetor extends MdwMaster {
	/**
	 * Not final: the four-argument constructor replaces it with the instance name in debug mode.
	 */
	protected String TAG = ICompetor.class.getSimpleName();

	private Context mContext;

	private DefCompetor.Type mType;
	private DefConnect.Protocol mProtocol;

	private String mName;

	private boolean mSessionAccessible;
	private boolean mWinnerDetermined;
	private Competitor mMyCompetitor;
	private Competitor mWinnerCompetitor;

	private Device mDeviceGetter;
	private MdwEnvironment mMdwEnv;

	/**
	 * Keyed by device disguised id. Collections.synchronizedMap locks on the wrapper itself, so
	 * the synchronized(mCompeteMap) blocks share that same monitor.
	 */
	private Map<String, Competitor> mCompeteMap;



	public boolean init() {
		MdwDebugLog.d(TAG, "init");
		// init has no setup of its own; it restores the defaults set in deInit.
		this.deInit();
		return true;
	}

	public boolean deInit() {
		MdwDebugLog.d(TAG, "deInit : " + this.getName());
		// After a reset the session is accessible, no winner is determined, the own and winner
		// competitors are null and the map is empty.
		this.setSessionAccessible(true);
		this.setWinnerDetermined(false);
		this.setMyCompetitor(null);
		this.setWinnerCompetitor(null);
		this.clearCompeteMap();
		return true;
	}

	public boolean prepare(
			Competitor competitor) {
		// The own competitor is kept even when insertion fails on a null item or empty id, so it
		// can be set yet absent from the map.
		this.setMyCompetitor(competitor);
		boolean ret = this.addItemToMap(competitor);
		if(!ret) {
			MdwDebugLog.e(TAG, "addItemToMap failed at prepare : " + ret);
		}
		return ret;
	}


	public boolean start() {
		// Needs a prior prepare with a non-null competitor; otherwise getScore is called on null.
		Competitor mine = getMyCompetitor();
		MdwLog.d(TAG, "mine.score : " + mine.getScore());
		return true;
	}
	public boolean stop() {return true;}
	public boolean cancel() {return true;}

	public DefCompetor.Type getType() {return this.mType;}

	protected ICompetor(Context context, DefCompetor.Type type, DefConnect.Protocol protocol) {
		mContext = context;
		mType = type;
		mProtocol = protocol;
		// With an empty name, TAG stays the class's simple name.
		mName = "";

		mDeviceGetter = new Device(context);
		mMdwEnv = new MdwEnvironment();

		mCompeteMap = Collections.synchronizedMap(
				new ConcurrentHashMap<String, Competitor>());
	}

	protected ICompetor(Context context, DefCompetor.Type type, DefConnect.Protocol protocol, String name) {
		mContext = context;
		mType = type;
		mProtocol = protocol;
		mName = name;

		mDeviceGetter = new Device(context);
		mMdwEnv = new MdwEnvironment();

		mCompeteMap = Collections.synchronizedMap(
				new ConcurrentHashMap<String, Competitor>());

		// The name must be non-null here, because length() is called on it.
		if(name.length() > 0 && MdwEnvironment.getDebugMode())
			TAG = name;
	}


	protected void clearCompeteMap() {
		synchronized (mCompeteMap) {
			mCompeteMap.clear();
		}
	}

	public boolean addItemToMap(Competitor item) {
		return addItemToMap(item, true);
	}

	/**
	 * Returns false only for a null item or an empty disguised id. It returns true otherwise, even
	 * when the update brought no change or reporting failed.
	 */
	public boolean addItemToMap(Competitor item, boolean notify) {
		if(item == null) {
			MdwLog.e(TAG, "Null item");
			return false;
		}

		String did = item.getDeviceDisguisedId();
		if(did.length() == 0) {
			MdwLog.e(TAG, "Empty Did for ["+item.getSignature()+"]");
			return false;
		}

		
		synchronized (mCompeteMap) {
			MdwTpLog.d(TAG, "Start adding single item to ICompetor");
			// The lookup and put run inside one lock, so two callers with the same id cannot both
			// insert.
			Competitor singleItem = mCompeteMap.get(did);
			if (singleItem == null) {

				mCompeteMap.put(did, item);

				MdwDebugLog.w(TAG, "competitor [" + item.getSignature() + "] Inserted");

			} else {
				// When update reports a change, the stored entry is marked unhandled and becomes
				// the item that gets reported, carrying the merged state. When it reports no
				// change, item becomes null and nothing is reported. For example, the same device
				// seen twice with identical data yields no report and a return of true.
				if (singleItem.update(item)) {
					singleItem.setHandled(false);

					MdwDebugLog.w(TAG, "competitor [" + item.getSignature() + "] Updated");
					item = singleItem;
				} else {
					item = null;
				}
			}
			MdwDebugLog.d(TAG, "End adding single item to ICompetor");
		}
		// Update to AwakenCompetitor
		if (notify && item != null) {
			// Reporting runs outside the map lock. Each manager call receives its own clone()
			// result rather than the map's instance.
			MdwTpLog.d(TAG, "Start reporting single item");
			if (getMdw().getCompetitorMgr().updateAwakenCompetitor(item.clone()) != true) {
				MdwDebugLog.e(TAG, "competitor [" + item.getSignature() + "] is failed to be updated to competitor map");
			}

			// Passes this competor's name as the source of the cross-over.
			if (getMdw().getCompetorMgr().notifyCompetitorCrossOver(item.clone(), getName()) != true) {
				MdwDebugLog.e(TAG, "Failed to notify cross over");
			}
			MdwTpLog.d(TAG, "End reporting single item");
		}
		return true;
	}

	public boolean getSessionAccessible() {return this.mSessionAccessible;}
	public boolean getWinnerDetermined() {return this.mWinnerDetermined;}
	public String getName() {return this.mName;}




	public Competitor getWinnerCompetitor() {return mWinnerCompetitor;}
	public Competitor getMyCompetitor() {return mMyCompetitor;}
	public DefConnect.Protocol getProtocol() {return mProtocol;}

	public Device getDeviceGetter() {
		// Rebuilt lazily from the stored context if the field was cleared.
		if(mDeviceGetter == null) {
			mDeviceGetter = new Device(getCtx());
		}
		return mDeviceGetter;
	}
	public MdwEnvironment getMdwEnvironment() {return mMdwEnv;}

	public boolean handleCompetitorCrossOver(Competitor competitor, 
			String from) {

		MdwDebugLog.d(TAG, "ICompetor::" +
				"handleCompetitorCrossOver : competitor [" + 
				competitor.getSignature() + "] detected from ["+from+"]");

		// notify is false, so an entry that came from another competor is stored or merged without
		// being reported back.
		return this.addItemToMap(competitor, false);
	}

	public boolean handleThanos(ThanosCompetitor thanos) {
		MdwLog.w(TAG, "handleThanos::Common");

		boolean ret = false;
		if(thanos == null) {
			MdwLog.e(TAG, "fluke thanos. Null!");
			return ret;
		}

		// Returns false when thanos is null or no own competitor is set yet.
		Competitor mine = this.getMyCompetitor();
		if(mine == null) {
			MdwLog.e(TAG, "Timingly, this competor does not have my competitor info");
			return ret;
		}

		// When thanos is for a different device, the own competitor is marked LostForced before
		// thanos is stored. For the same device, it is only stored.
		if(thanos.checkSameDevice(mine) != true) {
			mine.setResult(DefResult.Type.LostForced);
		}
		ret = this.addItemToMap(thanos, false);

		return ret;
	}

	public boolean competitorCrossOverDetected(Competitor competitor, String from) {

		// Rejects null before logging, since the log line reads the signature.
		if(competitor == null) {
			MdwLog.e(TAG, "Null competitor");
			return false;
		}

		MdwDebugLog.d(TAG, "competitor [" + competitor.getSignature() + "] detected from ["+from+"]");

		return this.handleCompetitorCrossOver(competitor, from);
	}

	protected int getCompeteMapSize() {
		if(mCompeteMap != null)
			return mCompeteMap.size();
		else
			return 0;
	}
	protected Map<String, Competitor> getCompeteMap() {return mCompeteMap;}

	/**
	 * Returns the entry with the highest score among those with a valid score. Because the
	 * comparison is strict, ties keep the first one seen: for scores 5, 7, 7 the first 7 wins. Map
	 * iteration order is not fixed. On an exception the loop stops and the best found so far is
	 * returned.
	 */
	protected Competitor searchHighestScoredCompetitor() {
		if (this.mCompeteMap.size() == 0) {
			MdwLog.w(TAG, "searchCompetitorByIpAddress :: There is empty competition map");
			return null;
		}

		Competitor result = null;
		try {
			for(Map.Entry<String, Competitor> entry : mCompeteMap.entrySet()) {
				Competitor competitor = entry.getValue();

				if(competitor == null) continue;

				if(!competitor.hasValidScore()) continue;

				if(result == null || (result.getScore() < competitor.getScore())) {
					result = competitor;
				}
			}
		} catch(Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}

		return result;
	}

	protected Competitor searchCompetitor(DefDevice.Type deviceType) {
		return searchCompetitor(deviceType, false);
	}

	/**
	 * With activitedOnly false, entries without a valid score still compete by raw score; only the
	 * device type filter applies.
	 */
	protected Competitor searchCompetitor(DefDevice.Type deviceType, boolean activitedOnly) {
		if (this.mCompeteMap.size() == 0) {
			MdwLog.w(TAG, "searchCompetitorByIpAddress :: There is empty competition map");
			return null;
		}

		Competitor result = null;
		try {
			for(Map.Entry<String, Competitor> entry : mCompeteMap.entrySet()) {
				Competitor competitor = entry.getValue();

				if(competitor == null) continue;

				if(competitor.getDeviceType() != deviceType) continue;

				if(activitedOnly == true &&
						!competitor.hasValidScore())
					continue;

				if(result == null || (result.getScore() < competitor.getScore())) {
					result = competitor;
				}
			}
		} catch(Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}

		return result;
	}
	
	/**
	 * Like searchCompetitor, but it filters out invalid wake-ups instead of checking score
	 * validity.
	 */
	protected Competitor searchScoredCompetitor(DefDevice.Type deviceType) {
		if (this.mCompeteMap.size() == 0) {
			MdwLog.w(TAG, "searchCompetitorByIpAddress :: There is empty competition map");
			return null;
		}

		Competitor result = null;
		try {
			for(Map.Entry<String, Competitor> entry : mCompeteMap.entrySet()) {
				Competitor competitor = entry.getValue();

				if(competitor == null) continue;

				if(competitor.getDeviceType() != deviceType) continue;

				if(competitor.isInvalidWakeUp() == true)
					continue;

				if(result == null || (result.getScore() < competitor.getScore())) {
					result = competitor;
				}
			}
		} catch(Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}

		return result;
	}
	
	protected Competitor searchCompetitorByDeviceDisguisedId(String did) {
		// A direct keyed lookup; did must be non-null because isEmpty is called on it.
		if (did.isEmpty() == true) {
			MdwLog.e(TAG, "searchCompetitorByIpAddress :: requested key is MT");
			return null;
		}

		if (this.mCompeteMap.size() == 0) {
			MdwLog.w(TAG, "searchCompetitorByIpAddress :: There is empty competition map");
			return null;
		}

		Competitor competitor = null;

		synchronized (mCompeteMap) {
			competitor = mCompeteMap.get(did);
		}

		return competitor;
	}

	/**
	 * Returns the first entry whose non-empty IP address equals ipAddress, or null if none
	 * matches.
	 */
	protected Competitor searchCompetitorByIpAddress(String ipAddress) {
		if (this.mCompeteMap.size() == 0) {
			MdwLog.w(TAG, "searchCompetitorByIpAddress :: There is empty competition map");
			return null;
		}

		Competitor result = null;
		try {
			for(Map.Entry<String, Competitor> entry : mCompeteMap.entrySet()) {
				Competitor competitor = entry.getValue();

				if(competitor == null) continue;
				if(competitor.getIpAddress().length() == 0) continue;


				if(competitor.getIpAddress().equals(ipAddress)) {
					return competitor;
				}
			}
		} catch(Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}

		return result;
	}


	/**
	 * Returns the first fast-track entry that has a valid score. A fast-track entry without a
	 * valid score is skipped and the scan continues.
	 */
	protected Competitor searchCompetitorOnFastTrack() {
		if (this.mCompeteMap.size() == 0) {
			MdwLog.w(TAG, "searchCompetitorOnFastTrack :: There is empty competition map");
			return null;
		}

		Competitor result = null;
		try {
			for(Map.Entry<String, Competitor> entry : mCompeteMap.entrySet()) {
				Competitor competitor = entry.getValue();
				if(competitor == null) continue;


				if (competitor.getOnFastTrack()) {
					if (competitor.hasValidScore()) 
						return competitor;
				}
			}
		} catch(Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}

		return result;
	}

	/**
	 * True only when the map holds exactly one entry and a lookup with the own competitor's
	 * disguised id finds it. The own competitor must be set.
	 */
	protected boolean checkStandAlone() {
		boolean ret = false;
		Map<String, Competitor> compMap = this.getCompeteMap();

		if(compMap.size() == 1) {

			// Requires the own competitor to be set; a null own competitor throws on this line.
			if(compMap.get(this.getMyCompetitor().getDeviceDisguisedId()) != null) {

				ret = true;
			}
		}


		if(ret == true) {
			// Logs only a positive result, with the current time.
			MdwLog.d(TAG, "stand alone checked ["+ret+"] at ["+DateUtils.getTimeStr(System.currentTimeMillis())+"]");
		}
		return ret;
	}


	protected void setSessionAccessible(boolean status) {this.mSessionAccessible = status;}
	protected void setWinnerDetermined(boolean status) {this.mWinnerDetermined = status;}
	protected void setWinnerCompetitor(Competitor status) {this.mWinnerCompetitor = status;}
	protected void setMyCompetitor(Competitor status) {this.mMyCompetitor = status;}
	public Context getCtx() {return this.mContext;}


	protected void showCompeteMap() {
		this.showCompeteMap("");
	}

	/**
	 * specific only adds a label to the header line; an empty string gives the plain header.
	 */
	protected void showCompeteMap(String specific) {
		if(this.mCompeteMap == null) 
		{
			MdwLog.w(TAG, "showCompeteMap :: There is no valid competition map");
			return;
		}

		// Each competor instance dumps under its own log tag, built from its name.
		String logTag = "MDW@Android@" + this.getName() + "Map";

		if(specific.length() == 0) {
			MdwCustomLog.d(logTag, "==== [Competor Map for [" +
					this.getName() +
					"] at ["+DateUtils.getCurrentTimeStr()+"] ========================");
		} else {
			MdwCustomLog.d(logTag, "==== [Competor Map for [" +
					this.getName() +
					"] for ["+specific+"] at ["+DateUtils.getCurrentTimeStr()+"] ========================");
		}
		try {
			int i = 0;
			// i counts only non-null entries, so the printed indexes stay contiguous.
			for(Map.Entry<String, Competitor> entry : this.mCompeteMap.entrySet()) {
				Competitor competitor = entry.getValue();
				if(competitor == null) continue;

				MdwCustomLog.i(logTag, "== ["+i+"]th  =====================================");
				competitor.showCompetitor(logTag);
				MdwCustomLog.i(logTag, "=============================================================");
				i++;
			}
		} catch (ConcurrentModificationException e) {
			MdwLog.e(TAG, "ConcurrentModificationException : " + e.getMessage());
		}
		catch(Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}
	}

}
