/*
 * Counts how many rounds the local device has taken part in with a valid score, and keeps an
 * in-memory history of the other competitors it has seen. Each call to learn counts the round,
 * sets the experience mode from the count of proper trials, and then merges the incoming
 * competitor map into the history, keyed by device disguised id. Reads go through
 * getHistoricCompetitors. It copies the matching entries while holding the same lock that guards
 * the merge, so callers get new HistoricCompetitor objects and never the stored ones.
 */
package com.samsung.android.mdw.learner;

import android.content.Context;

import com.samsung.android.mdw.def.DefConnect;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefExperience;
import com.samsung.android.mdw.learner.base.ILearner;
import com.samsung.android.mdw.misc.Competitor;
import com.samsung.android.mdw.misc.HistoricCompetitor;
import com.samsung.android.mdw.misc.HistoricSearchFilter;
import com.samsung.android.mdw.misc.MyCompetitor;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;
import com.samsung.android.mdw.util.log.debug.MdwLearnLog;

import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExperienceLearner extends ILearner {
	private final static String TAG = ExperienceLearner.class.getSimpleName();
	
	/**
	 * Counts every call to learn, whether or not the local score was valid.
	 */
	private int mTrials = 0;
	private int mProperTrials = 0;   // trials with a valid score; more than 3 makes Pro, more than 100 makes Veteran
	/**
	 * History of other devices, keyed by device disguised id. Both the merge and the query lock on
	 * this map itself around their whole loops.
	 */
	private Map<String, HistoricCompetitor> mHistoricCompetitors =
			Collections.synchronizedMap(new ConcurrentHashMap<String, HistoricCompetitor>());
	/**
	 * Stays NoExp until the first call to learn. From then on it is always Beginner, Pro or
	 * Veteran.
	 */
	private DefExperience.Mode mExpMode = DefExperience.Mode.NoExp;
	
	public DefExperience.Mode getExpMode()
	{
		return mExpMode;
	}
	
	protected void setExpMode(DefExperience.Mode mode)
	{
		mExpMode = mode;
	}
	
	@Override
	public boolean init() {
		return true;
	}
	
	@Override
	public boolean deInit() {
		return true;
	}
	
	/**
	 * Counts the round, derives the mode, then merges this round's competitors into the history.
	 * It returns true even when the merge reports failure, which is only logged. The Veteran
	 * threshold sits above the Pro one, so testing Veteran first keeps a large count from stopping
	 * at Pro. competitors must not be null, because the merge reads its size.
	 */
	public boolean learn(Map<String, Competitor> competitors)
	{
		++mTrials;
		
		if(getMdw().getMyCompetitor().hasValidScore())
		{
			++mProperTrials;
		}
		
		if(mProperTrials > DefExperience.TrialCountForVeteran)
		{
			setExpMode(DefExperience.Mode.Veteran);
		}
		else if(mProperTrials > DefExperience.TrialCountForPro)
		{
			setExpMode(DefExperience.Mode.Pro);
		}
		else
		{
			setExpMode(DefExperience.Mode.Beginner);
		}
		
		if(!_updateHistoricCompetitors(competitors))
		{
			MdwLearnLog.w(TAG, "Failed to update history");
		}
		
		return true;
	}
	
	/**
	 * Unfiltered view: copies of every non-null history entry, or null rather than an empty map
	 * when there are none.
	 */
	public Map<String, HistoricCompetitor> getHistoricCompetitors()
	{
		return getHistoricCompetitors(null);
	}
	
	/**
	 * Under the history lock, skips null entries, entries with an empty disguised id and the local
	 * device. Ids not seen before are inserted as new HistoricCompetitor copies; known ids are
	 * updated in place. Every path, including empty input, returns true.
	 */
	private boolean _updateHistoricCompetitors(Map<String, Competitor> newCompetitors)
	{
		if(newCompetitors.size() == 0) {
			MdwLearnLog.w(TAG, "Nothing to update");
			return true;
		}

		// One timestamp for the whole batch, so every entry touched in this round carries the same
		// last-touch time, which the time-line filter later compares against.
		long timeTouched = System.currentTimeMillis();
		MyCompetitor myCompetitor = getMdw().getMyCompetitor();
		String deviceDisguisedId;
		int cnt_inserted = 0;
		int cnt_updated = 0;
		
		MdwLearnLog.e(TAG, "newbees arrived with cnt : " + newCompetitors.size());
		
		synchronized (mHistoricCompetitors) {
			for(Map.Entry<String, Competitor> entry : newCompetitors.entrySet())
			{
				Competitor newbee = entry.getValue();
				if(null == newbee) { continue; }

				deviceDisguisedId = newbee.getDeviceDisguisedId();
				if(deviceDisguisedId.length() == 0) { continue; }

				// The local device is never recorded in its own history.
				if(newbee.checkSameDevice(myCompetitor)) { continue; }

				final HistoricCompetitor oldie = mHistoricCompetitors.get(deviceDisguisedId);
				if (oldie == null) {
					HistoricCompetitor safeSolo = new HistoricCompetitor(newbee);
					safeSolo.setTsLastTouch(timeTouched);
					mHistoricCompetitors.put(deviceDisguisedId, safeSolo);
					++cnt_inserted;
					MdwLearnLog.e(TAG, "[" + newbee.getSignature() + "] has been inserted with [" + deviceDisguisedId + "]");
				} else {
					oldie.update(newbee);
					oldie.setTsLastTouch(timeTouched);
					++cnt_updated;
					MdwLearnLog.e(TAG, "[" + newbee.getSignature() + "] has been updated with [" + deviceDisguisedId + "]");
				}
				
				// cancel alliance and wearable devices whose mother device is this newbee
				for (Map.Entry<String, HistoricCompetitor> historicEntry : mHistoricCompetitors.entrySet()) {
					// Scans the whole history, including entries inserted earlier in this same
					// call. An Alliance or Wearable whose mother id matches the arriving device
					// gets score -100 every time that device reappears. A score cut line above
					// -100 in the query then leaves it out.
					HistoricCompetitor historic = historicEntry.getValue();
					if(null == historic) { continue; }

					String motherDeviceDisguisedId = historic.getMotherDeviceDisguisedId();
					// Entries without a mother device are skipped before the type check.
					if(motherDeviceDisguisedId.length() == 0) { continue; }

					if((historic.getDeviceType().getSimplifiedType() == DefDevice.Type.Alliance) ||
							(historic.getDeviceType().getSimplifiedType() == DefDevice.Type.Wearable)) {
						if(motherDeviceDisguisedId.equals(deviceDisguisedId)) {
							MdwLearnLog.w(TAG, "[" + historic.getSignature() + "] has been cancelled");
							historic.setScore(-100.0);
						}
					}
				}
			}//for(loop newbees)
			
			MdwLearnLog.e(TAG, "entire cnt : " + mHistoricCompetitors.size());
		}//synchronized

		MdwLearnLog.e(TAG, "newbees inserted with cnt : " + cnt_inserted);
		MdwLearnLog.e(TAG, "newbees updated with cnt : " + cnt_updated);
		return true;
	}
	
	/**
	 * Applies each filter test only when its use flag is set, and copies the entries that pass
	 * into a new map while the history lock is held. An exception is logged and swallowed, and
	 * whatever was collected before it is returned. With no match the result is null, not an empty
	 * map.
	 */
	public Map<String, HistoricCompetitor> getHistoricCompetitors(HistoricSearchFilter filter)
	{
		if(null == filter) {
			MdwDebugLog.d(TAG, "No Filter Mode");
		}

		Map<String, HistoricCompetitor> result = null;

		long timeLine;
		try {
			synchronized (mHistoricCompetitors) {
			if(null == filter){
				for(Map.Entry<String, HistoricCompetitor> entry : mHistoricCompetitors.entrySet())
				{
					String deviceDisguisedId = entry.getKey();
					HistoricCompetitor historicCompetitor = entry.getValue();
					if(null == historicCompetitor) { continue; }

					if(null == result) {
						result = Collections.synchronizedMap(new ConcurrentHashMap<String, HistoricCompetitor>());
					}
					HistoricCompetitor historicCompetitorCopy = new HistoricCompetitor(historicCompetitor);
					result.put(deviceDisguisedId, historicCompetitorCopy);
				}//for(history)
			} else {
				for(Map.Entry<String, HistoricCompetitor> entry : mHistoricCompetitors.entrySet())
				{
					String deviceDisguisedId = entry.getKey();
					HistoricCompetitor historicCompetitor = entry.getValue();
					if(null == historicCompetitor) { continue; }

					// The group id must equal the filter uid. Only scores strictly below the cut
					// line are dropped, so a score equal to it is kept.
					if(filter.getUseUid() && !filter.getUid().equals(historicCompetitor.getGroupId())) { continue; }
					if(filter.getUseScoreCutLine() && filter.getScoreCutLine() > historicCompetitor.getScore()) { continue; }
					if(filter.getUseProtocols() && !DefConnect.Protocol.have(historicCompetitor.getProtocols(), filter.getProtocols())) {
						continue;
					}

					// An enabled index range takes precedence and the single device-type test is
					// then ignored. Example: with range 2..5, indexes 2 and 5 pass and 6 is
					// dropped.
					if(filter.getUseDeviceTypeIndexRange()) {
						int thisDeviceTypeIndex = historicCompetitor.getDeviceType().getInt();
						if(thisDeviceTypeIndex < filter.getDeviceTypeIndexStart() || thisDeviceTypeIndex > filter.getDeviceTypeIndexEnd()) {
							continue;
						}
					} else if(filter.getUseDeviceType() &&
							historicCompetitor.getDeviceType() != filter.getDeviceType()) { continue; }

					if(filter.getUseResult() && historicCompetitor.getResult() != filter.getResult()) { continue; }
					if(filter.getUseSessionId() && !filter.getSessionId().equals(historicCompetitor.getSessionId())) { continue; }
					// Keeps entries touched within the last getTimeBefore milliseconds. With now
					// at 10000 and timeBefore at 3000, an entry last touched at 6999 is dropped
					// and one at 7000 is kept.
					timeLine = System.currentTimeMillis();
					if(filter.getUseTimeLine() && timeLine - filter.getTimeBefore() > historicCompetitor.getTsLastTouch()) { continue; }

					if(null == result) {
						result = Collections.synchronizedMap(new ConcurrentHashMap<String, HistoricCompetitor>());
					}
					HistoricCompetitor historicCompetitorCopy = new HistoricCompetitor(historicCompetitor);
					result.put(deviceDisguisedId, historicCompetitorCopy);
				}//for history
			}//if(Filter == non null)
			}//synchronized
		} catch (ConcurrentModificationException e) {
			MdwLog.e(TAG, "ConcurrentModificationException : " + e.getMessage());
		} catch (Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}

		if(null != result) {
			MdwDebugLog.d(TAG, "Returning [" + result.size() + "] historic items");
		} else {
			MdwDebugLog.d(TAG, "Returning [0] historic items as null");

		}

		return result;
	}
	
	public ExperienceLearner(Context context)
	{
		super(context);
	}
}
