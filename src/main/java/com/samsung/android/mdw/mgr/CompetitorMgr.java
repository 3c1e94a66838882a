/*
 * Holds two maps of competitors keyed by device disguised id: the awaken set for the current round
 * and a longer-lived competitor set. prepare clears the awaken set, records the local competitor
 * and adds it first. Later calls to updateAwakenCompetitor insert or merge entries and forward a
 * clone of every changed entry to updateCompetitor, so the competitor set follows the awaken set
 * with separate objects. Snapshots hand out copies built under each map's lock, while the query
 * methods read the awaken set to tell whether every device has a score and which other device won
 * highest. deInit clears both maps and forgets the local competitor.
 */
package com.samsung.android.mdw.mgr;

import android.content.Context;

import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.mgr.base.IManager;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.util.date.DateUtils;
import com.samsung.android.mdw.util.log.MdwCompetitorLog;
import com.samsung.android.mdw.util.log.MdwCustomLog;
import com.samsung.android.mdw.util.log.MdwDumpLog;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CompetitorMgr extends IManager {
	private final static String TAG = CompetitorMgr.class.getSimpleName();
	
	/**
	 * Competitors of the current round; cleared by init, prepare and deInit.
	 */
	private Map<String, Competitor> mAwakenCompetitors =
			Collections.synchronizedMap(new ConcurrentHashMap<String, Competitor>());

	/**
	 * Gathers clones of changed awaken entries plus anything passed to updateCompetitor directly.
	 * Only deInit clears it, so it survives prepare and init.
	 */
	private Map<String, Competitor> mCompetitors =
			Collections.synchronizedMap(new ConcurrentHashMap<String, Competitor>());
	
	/**
	 * Set by prepare and used to leave the local device out when picking a winner. It is null
	 * before prepare and after deInit.
	 */
	private Competitor mMyCompetitor = null;
	
	/**
	 * Runs the local setup only when the base init succeeds. The assignment inside the condition
	 * keeps the base result, so a base failure returns false and leaves the awaken map as it was.
	 */
	@Override
	public boolean init(Context context) {
		boolean result;
		if(result = super.init(context))
			result &= _init();
		else
			MdwLog.e(TAG, "Failed to init super");
		
		return result;
	}
	
	@Override
	public boolean deInit() {
		return _deInit();
	}
	
	/**
	 * Must come before a round, since it wipes the previous awaken set before adding the local
	 * competitor. It returns false when that competitor is null or has an empty disguised id.
	 */
	public boolean prepare(Competitor myCompetitor) {
		boolean result;
		if(result = _prepare(myCompetitor)) {}
		else
			MdwLog.e(TAG, "Failed to prepare");
		
		return result;
	}
	
	public boolean start(Competitor myCompetitor)
	{
		return _start(myCompetitor);
	}
	
	public boolean stop()
	{
		return _stop();
	}
	
	public void cancel()
	{
		_cancel();
	}
	
	/**
	 * Stores the given object itself when its id is new; otherwise asks the stored entry to merge
	 * it, and update returning false means nothing changed, so the competitor map is left alone.
	 * Returns true for any non-null competitor with a disguised id, whether or not anything
	 * changed.
	 */
	public boolean updateAwakenCompetitor(Competitor competitor)
	{
		if(null == competitor) {
			return false;
		}
		
		String deviceId = competitor.getDeviceId();
		String deviceShortenId = competitor.getDeviceShortenId();
		// The disguised id, held here as sessionId, is the key of both maps. An empty one is
		// rejected before any lock is taken.
		String sessionId = competitor.getDeviceDisguisedId();

		if(sessionId.length() == 0) {
			MdwLog.e(TAG, "CompetitorMgr::updateAwakenCompetitor Missed device disguized id");
			return false;
		}
		
		synchronized (mAwakenCompetitors) {
			MdwCompetitorLog.d(TAG, "==============================================================================");
			MdwCompetitorLog.d(TAG, "competitor [" + competitor.getSignature() +  "] is asking to awaken competitor map");
			MdwCompetitorLog.d(TAG, " ** [" + deviceId + " / " + deviceShortenId + " / " + sessionId + "]");
			final Competitor targetCompetitor = mAwakenCompetitors.get(sessionId);
			Competitor ownerCompetitor = null;

			if (targetCompetitor == null) {
				MdwCompetitorLog.d(TAG, "competitor [" + competitor.getSignature() +  "] is newly added to awaken competitors with score [" + competitor.getScore() + "]");
				mAwakenCompetitors.put(sessionId, competitor);
				ownerCompetitor = competitor;
			} else {
				if(targetCompetitor.update(competitor)) {
					MdwCompetitorLog.d(TAG, "competitor [" + competitor.getSignature() +  "] is updated to awaken competitors");
					ownerCompetitor = targetCompetitor;
				} else {
					MdwCompetitorLog.d(TAG, "competitor [" + competitor.getSignature() +  "] is nothing changed");
					ownerCompetitor = null;
				}
			}
			
			if(null != ownerCompetitor) {
				MdwDebugLog.d(TAG, "competitor [" + ownerCompetitor.getSignature() + "] is updated to awaken competitor map");
				// A clone goes to the competitor map so the two maps hold distinct objects. The
				// call runs while the awaken lock is held and takes the competitor lock inside it,
				// so the lock order here is the awaken map first, then the competitor map.
				Competitor another = ownerCompetitor.clone();
				updateCompetitor(another);
			} else {
				MdwDebugLog.e(TAG, "competitor [" + competitor.getSignature() + "] is NOT updated to awaken competitor map");
			}
		}
		
		MdwCompetitorLog.d(TAG, "==============================================================================");

		return true;
	}

	/**
	 * Same insert-or-merge as the awaken path, but on the competitor map. A new competitor is
	 * stored as given, not copied; null or an empty disguised id returns false.
	 */
	public boolean updateCompetitor(Competitor competitor)
	{
		if(null == competitor) {
			MdwLog.e(TAG, "CompetitorMgr::updateCompetitor -> Null competitor requested");

			return false;
		}
		
		String deviceId = competitor.getDeviceId();
		String deviceShortenId = competitor.getDeviceShortenId();
		String sessionId = competitor.getDeviceDisguisedId();

		if(sessionId.length() == 0) {
			MdwLog.e(TAG, "CompetitorMgr::updateCompetitor -> Missed device disguized id");

			return false;
		}
		
		synchronized (mCompetitors) {
			MdwCompetitorLog.d(TAG, "==============================================================================");
			MdwCompetitorLog.d(TAG, "competitor [" + competitor.getSignature() +  "] is asking to competitor map");
			MdwCompetitorLog.d(TAG, " ** [" + deviceId + " / " + deviceShortenId + " / " + sessionId + "]");
			final Competitor targetCompetitor = mCompetitors.get(sessionId);
			Competitor ownerCompetitor = null;

			if (targetCompetitor == null) {
				MdwCompetitorLog.d(TAG, "competitor [" + competitor.getSignature() +  "] is newly added to competitors with score [" + competitor.getScore() + "]");
				mCompetitors.put(sessionId, competitor);
				ownerCompetitor = competitor;
			} else {
				if(targetCompetitor.update(competitor)) {
					MdwCompetitorLog.d(TAG, "competitor [" + competitor.getSignature() +  "] is updated to competitors");
					ownerCompetitor = targetCompetitor;
				} else {
					MdwCompetitorLog.d(TAG, "competitor [" + competitor.getSignature() +  "] is nothing changed");
					ownerCompetitor = null;
				}
			}
			
			if(null != ownerCompetitor) {
				// For a changed entry whose asThanos is true, the valid time is moved to 2000 ms
				// after now; other entries keep theirs.
				if(ownerCompetitor.asThanos()) {
					ownerCompetitor.setTsValid(System.currentTimeMillis() +
							2000L);
				}
				
				MdwLog.d(TAG, "competitor [" + ownerCompetitor.getSignature() + "] is updated to competitor map");
			} else {
				MdwDebugLog.d(TAG, "competitor [" + competitor.getSignature() + "] is NOT updated to competitor map");
			}
		}
		
		MdwCompetitorLog.d(TAG, "==============================================================================");

		return true;
	}
	
	/**
	 * Writes one dump line: a session stamp formatted as month, day, underscore, hours, minutes
	 * and seconds, then each awaken competitor in ascending score order with its index, display
	 * name, score and result.
	 */
	public void writeDumpLog()
	{
		final StringBuilder sb = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("MMdd_HHmmss", Locale.US);
		final Date date = new Date();
		
		sb.append("[");
		sb.append("Session:");
		sb.append(sdf.format(date));
		sb.append("]");


		ArrayList<Competitor> comparingCompetitors = new ArrayList<>();
		for(Map.Entry<String, Competitor> entry : mAwakenCompetitors.entrySet())
		{
			Competitor competitor = entry.getValue();

			if(null == competitor) { continue; }

			comparingCompetitors.add(competitor);
		}

		// Sorting a separate list leaves the map untouched; Double.compare puts lower scores
		// first.
		comparingCompetitors.sort(((o1, o2) ->
				Double.compare(o1.getScore(), o2.getScore())));
		for(Competitor competitor : comparingCompetitors)
		{
			sb.append(" [");
			sb.append(comparingCompetitors.indexOf(competitor));
			sb.append("]");

			sb.append(" Name:");
			sb.append(competitor.getDisplayName());

			sb.append(" Score:");
			sb.append(competitor.getScore());

			sb.append(" Result:");
			sb.append(competitor.getResult());
		}
		sb.append(System.lineSeparator());
		
		MdwDumpLog.getInstance(getCtx()).writeDump(sb.toString());
	}
	
	public void showAwakens()
	{
		showAwakens("");
	}
	/**
	 * Logs the awaken map entry by entry; an empty reason only drops the marked part of the
	 * header. An exception during iteration is logged and ends the listing.
	 */
	public void showAwakens(String reason)
	{
		if(reason.length() > 0) {
			MdwCompetitorLog.i(TAG, "========================[Awaken Competitors], marked [" +
					reason + "] at [" +
					DateUtils.getTimeStr(System.currentTimeMillis()) +
					"]========================");
		} else {
			MdwCompetitorLog.i(TAG, "========================[Awaken Competitors] at [" +
					DateUtils.getTimeStr(System.currentTimeMillis()) +
					"]========================");
		}
		
		if(0 == mAwakenCompetitors.size()) {
			MdwCompetitorLog.e(TAG, "Nothing to show!");
			return;
		}
		
		int cnt = 0;
		try {
			for (Map.Entry<String, Competitor> entry : mAwakenCompetitors.entrySet()) {
				final String sessionId = entry.getKey();
				Competitor value = entry.getValue();
				if (null == value) {
					continue;
				}
				// The counter advances only for non-null entries and starts at 0.
				MdwCustomLog.i("MDW@Android@Competitor", "++========================  [" + cnt +
						"]th Competitor ========================");
				value.showCompetitor("MDW@Android@Competitor");
				++cnt;
				MdwCustomLog.i("MDW@Android@Competitor", "==============================================================================");
			}
		} catch (ConcurrentModificationException e) {
			MdwLog.e(TAG, "ConcurrentModificationException : " + e.getMessage());
		} catch (Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}
	}

	public int getAwakensCnt()
	{
		return mAwakenCompetitors.size();
	}

	public void showCompetitors() { showCompetitors(""); }
	/**
	 * Same listing as showAwakens, run over the competitor map.
	 */
	public void showCompetitors(String reason)
	{
		if(reason.length() > 0) {
			MdwCompetitorLog.i(TAG, "========================[Competitors], marked [" +
					reason + "] at [" +
					DateUtils.getTimeStr(System.currentTimeMillis()) +
					"]========================");
		} else {
			MdwCompetitorLog.i(TAG, "========================[Competitors] at [" +
					DateUtils.getTimeStr(System.currentTimeMillis()) +
					"]========================");
		}

		if(0 == mCompetitors.size()) {
			MdwCompetitorLog.e(TAG, "Nothing to show!");
			return;
		}

		int cnt = 0;
		try {
			for (Map.Entry<String, Competitor> entry : mCompetitors.entrySet()) {
				final String sessionId = entry.getKey();
				Competitor value = entry.getValue();
				if (null == value) {
					continue;
				}
				MdwCustomLog.i("MDW@Android@Competitor", "++========================  [" + cnt +
						"]th Competitor ========================");
				value.showCompetitor("MDW@Android@Competitor");
				++cnt;
				MdwCustomLog.i("MDW@Android@Competitor", "==============================================================================");
			}
		} catch (ConcurrentModificationException e) {
			MdwLog.e(TAG, "ConcurrentModificationException : " + e.getMessage());
		} catch (Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}
	}

	/**
	 * Builds fresh Competitor copies while holding the awaken lock. It returns null when there are
	 * no non-null entries, and an empty reason is only logged without stopping the snapshot.
	 */
	public Map<String, Competitor> getSnapshotForAwakens(String reason)
	{
		if(reason.length() == 0) {
			MdwLog.e(TAG, "for the logging, requester is mandatory");
		}
		MdwLog.d(TAG, "Awakens snapshot requsted from [" + reason + "] at : " +
				DateUtils.getCurrentTimeStr());
		
		Map<String, Competitor> result = null;

		synchronized (mAwakenCompetitors) {
			try {
				for (Map.Entry<String, Competitor> entry : mAwakenCompetitors.entrySet()) {
					String sessionId = entry.getKey();
					Competitor value = entry.getValue();
					if (null == value) { continue; }

					if (null == result) {
						result = Collections.synchronizedMap(new ConcurrentHashMap<String, Competitor>());
					}
					result.put(sessionId, new Competitor(value));
				}
			} catch (ConcurrentModificationException e) {
				MdwLog.e(TAG, "ConcurrentModificationException : " + e.getMessage());
			} catch (Exception e) {
				MdwLog.e(TAG, "Exception : " + e.getMessage());
			}
		}

		MdwDebugLog.d(TAG, "Awakens snapshot replied at : " +
				DateUtils.getCurrentTimeStr());

		return result;
	}

	/**
	 * Same copying as the awaken snapshot, over the competitor map under its own lock; the result
	 * is null when nothing is copied.
	 */
	public Map<String, Competitor> getSnapshotForCompetitors(String reason)
	{
		if(reason.length() == 0) {
			MdwLog.e(TAG, "for the logging, requester is mandatory");
		}
		MdwLog.d(TAG, "Competitors snapshot requsted from [" + reason + "] at : " +
				DateUtils.getCurrentTimeStr());
		
		Map<String, Competitor> result = null;

		synchronized (mCompetitors) {
			try {
				for (Map.Entry<String, Competitor> entry : mCompetitors.entrySet()) {
					String sessionId = entry.getKey();
					Competitor value = entry.getValue();
					if (null == value) { continue; }

					if (null == result) {
						result = Collections.synchronizedMap(new ConcurrentHashMap<String, Competitor>());
					}
					result.put(sessionId, new Competitor(value));
				}
			} catch (ConcurrentModificationException e) {
				MdwLog.e(TAG, "ConcurrentModificationException : " + e.getMessage());
			} catch (Exception e) {
				MdwLog.e(TAG, "Exception : " + e.getMessage());
			}
		}

		MdwDebugLog.d(TAG, "Competitors snapshot replied at : " +
				DateUtils.getCurrentTimeStr());

		return result;
	}

	
	/**
	 * Answers true only when every non-null awaken entry has a score. An empty map also gives
	 * true, and an exception during iteration gives false.
	 */
	public boolean getAllAwakenDevicesAreJoined()
	{
		MdwDebugLog.d(TAG, "getAllAwakenDevicesAreJoined");
		boolean result = false;
		try {
			for (Map.Entry<String, Competitor> entry : mAwakenCompetitors.entrySet()) {
				Competitor value = entry.getValue();
				if(null == value) { continue; }

				if(value.hasScore())
					continue;
				else
					return false;
			}

			result = true;
		} catch (ConcurrentModificationException e) {
			MdwLog.e(TAG, "ConcurrentModificationException : " + e.getMessage());
		} catch (Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}


		if(result) {
			MdwDebugLog.d(TAG, "All awaken devices are joined at : " +
					DateUtils.getCurrentTimeStr());
		}
		
		return result;
	}

	/**
	 * Among the other devices with a valid score whose simplified result is Won, returns the
	 * stored object with the highest score, not a copy. On equal scores the first one met in
	 * iteration stays, and null means no such device. Example: Won entries scoring 40 and 70 give
	 * the 70 one.
	 */
	public Competitor getOthersMarkedWonOnAwakens()
	{
		
		Competitor result = null;
		try {
			for (Map.Entry<String, Competitor> entry : mAwakenCompetitors.entrySet()) {
				Competitor value = entry.getValue();
				if(null == value) { continue; }

				if(value.checkSameDevice(getMyCompetitor())) { continue; }

				if(!value.hasValidScore()) { continue; }

				if(value.getResult().getSimplified() == DefResult.Type.Won) {
					if(null == result)
						result = value;
					else if(result.getScore() < value.getScore())
						result = value;
				}
			}
		} catch (ConcurrentModificationException e) {
			MdwLog.e(TAG, "ConcurrentModificationException : " + e.getMessage());
		} catch (Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}
		
		return result;
	}
	
	protected Competitor getMyCompetitor()
	{
		return mMyCompetitor;
		}

	private void _cancel()
	{
	}
	
	/**
	 * init empties only the awaken map; the competitor map survives a re-init.
	 */
	private boolean _init()
	{
		_clearAwakens();
		return true;
	}

	private boolean _deInit()
	{
		_clearAwakens();
		_clearCompetitors();

		mMyCompetitor = null;

		return true;
	}

	private boolean _start(Competitor myCompetitor)
	{
		return true;
	}
	
	private boolean _stop()
	{
		return false;
	}
	
	/**
	 * The awaken map is cleared before the local competitor is stored and added, so at that moment
	 * it is the round's only entry.
	 */
	private boolean _prepare(Competitor myCompetitor)
	{
		_clearAwakens();
		mMyCompetitor = myCompetitor;

		return updateAwakenCompetitor(myCompetitor);
	}
	
	/**
	 * Clears under the map's own lock, so the clear cannot interleave with an insert-or-merge
	 * holding that lock.
	 */
	private void _clearAwakens()
	{
		MdwDebugLog.d(TAG, "clearAwakens");
		synchronized (mAwakenCompetitors) {
			mAwakenCompetitors.clear();
		}
	}

	/**
	 * Takes the competitor lock for the same reason, so the clear cannot interleave with
	 * updateCompetitor.
	 */
	private void _clearCompetitors()
	{
		synchronized (mCompetitors) {
			mCompetitors.clear();
		}
	}
}
