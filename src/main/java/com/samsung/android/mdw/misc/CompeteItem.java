/*
 * Holds one device's wake-up competition data on top of DeviceItem: status flags, wake-up
 * timestamps, a wake-word confidence, SNR and speech-power readings, and a score that orders items
 * through compareTo. copy overwrites every flag and measurement from another item, while update
 * merges in only news: flags only turn on, the awaken timestamp and the readings are only filled
 * while still empty, and a newly taken score clears the handled flag. The has checks read zero as
 * "not measured" and accept a positive value or the matching DefCompete invalid-wakeup marker as
 * present, while the hasValid checks need a positive value and a DSP-awaken timestamp. SNR, speech
 * power and score are rounded to three decimals whenever set through their setters.
 */
package com.samsung.android.mdw.misc;

import com.samsung.android.mdw.def.DefCompete;
import com.samsung.android.mdw.def.DefScoreType;
import com.samsung.android.mdw.def.DefThanos;
import com.samsung.android.mdw.util.log.MdwCompetitorLog;
import com.samsung.android.mdw.util.log.MdwCustomLog;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class CompeteItem extends DeviceItem
					implements Comparable<CompeteItem> {

	private static final String TAG = CompeteItem.class.getSimpleName();

	/**
	 * Shared by both rounding helpers; US symbols keep '.' as the decimal separator, so the
	 * formatted text can be parsed back by Double.parseDouble and Float.parseFloat.
	 */
	private DecimalFormat mDecimalFormat;

	// Common : Flag
	private boolean mOnFastTrack;
	private boolean mHandled;								// To check whether this's been already handled or not.
	private boolean mExistenceAcked;
	private boolean mScoreAcked;
	private boolean mUseGrouping;

	// Common : Measurement
	private long mTsDspAwaken;
	private long mTsWakeUpRecognized;
	private long mTsScoreCalculated;
	private float mWuwConfidence;
	private float mSnr;
	private float mSpeechPower;
	/**
	 * Zero means no score yet; only a positive value or DefCompete.SCORE_INVALID_WAKEUP counts as
	 * present, see hasScore.
	 */
	private double mScore;

	public CompeteItem() {
		mDecimalFormat = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US));

		reset();
	}

	/**
	 * Clears the DeviceItem part first, then every flag and measurement back to false or zero; the
	 * rounding formatter is kept.
	 */
	public void reset() {
		super.reset();

		mOnFastTrack = false;
		mHandled = false;
		mExistenceAcked = false;
		mScoreAcked = false;
		mUseGrouping = false;
		mWuwConfidence = 0.0F;
		mSnr = 0.0F;
		mSpeechPower = 0.0F;
		mScore = 0.0;
		mTsDspAwaken = 0L;
		mTsWakeUpRecognized = 0L;
		mTsScoreCalculated = 0L;
	}

	/**
	 * Note : Comparator
	 * Orders items by their score.
	 */
	@Override
	public int compareTo(CompeteItem other) {
		// Ascending by score: an item scored 3.2 compared with one scored 1.5 returns 1, so a
		// plain sort puts the highest score last.
		final double rhsScore = other.getScore();
		final double lhsScore = getScore();
		final int retScore = Double.compare(lhsScore, rhsScore);

		if (retScore == 0) {
			return 0;	// no preference
		} else if (lhsScore > rhsScore) {
			return 1;	// lhs greater than rhs
		} else {
			return -1; // lhs less than rhs
		}
	}

	/**
	 * Unlike update, overwrites every flag and reading unconditionally, even with a lower score or
	 * cleared flags, and always returns true.
	 */
	public boolean copy(CompeteItem c) {
		// Super's copy
		copy((DeviceItem)c);

		// Do copy : Flag
		setOnFastTrack(c.getOnFastTrack());
		setHandled(c.getHandled());
		setExistenceAcked(c.getExistenceAcked());
		setScoreAcked(c.getScoreAcked());

		setUseGrouping(c.getUseGrouping());

		// Do copy : Common
		setTsDspAwaken(c.getTsDspAwaken());
		setTsWakeUpRecognized(c.getTsWakeUpRecognized());
		setWuwConfidence(c.getWuwConfidence());
		setSnr(c.getSnr());
		setScore(c.getScore());
		setSpeechPower(c.getSpeechPower());
		// Copied after setScore on purpose: setScore stamps the current time for a positive score,
		// and this line puts back the source's own time.
		setTsScoreCalculated(c.getTsScoreCalculated());

		return true;
	}

	/**
	 * Merges only new information from c and returns whether anything changed: flags are only
	 * raised, never cleared, and SNR, speech power and score are taken only while this item still
	 * lacks them, so a later report can't overwrite an earlier one.
	 */
	public boolean update(CompeteItem c) {
		boolean isUpdated = false;

		// Super's updated
		isUpdated = update((DeviceItem)c);

		// Update OnFastTrack
		if (c.getOnFastTrack()) {
			if (getOnFastTrack() != c.getOnFastTrack()) {
				MdwDebugLog.d(TAG, "[" + getSignature() + "]'s FastTrack [" + getOnFastTrack() + "] -> [" + c.getOnFastTrack() + "]");
				isUpdated = true;
				setOnFastTrack(c.getOnFastTrack());
			}
		}

		// Update Existence Acknowledgement flag
		if (c.getExistenceAcked()) {
			if (getExistenceAcked() != c.getExistenceAcked()) {
				MdwDebugLog.d(TAG, "[" + getSignature() + "]'s ExistenceAcked [" + getExistenceAcked() + "] -> [" + c.getExistenceAcked() + "]");
				isUpdated = true;
				setExistenceAcked(c.getExistenceAcked());
			}
		}

		// Update Score Acknowledgement flag
		if (c.getScoreAcked()) {
			if (getScoreAcked() != c.getScoreAcked()) {
				MdwDebugLog.d(TAG, "[" + getSignature() + "]'s ScoreAcked [" + getScoreAcked() + "] -> [" + c.getScoreAcked() + "]");
				isUpdated = true;
				setScoreAcked(c.getScoreAcked());
			}
		}

		// Update Grouping
		if (c.getUseGrouping()) {
			if (getUseGrouping() != c.getUseGrouping()) {
				MdwDebugLog.d(TAG, "[" + getSignature() + "]'s UseGrouping [" + getUseGrouping() + "] -> [" + c.getUseGrouping() + "]");
				setUseGrouping(c.getUseGrouping());
				isUpdated = true;
			}
		}

		// Update TimeStamp DspAwaken
		if ((c.getTsDspAwaken() != 0L) && (getTsDspAwaken() == 0L)) {
			MdwDebugLog.d(TAG, "[" + getSignature() + "]'s TsDspAwaken [" + getTsDspAwaken() + "] -> [" + c.getTsDspAwaken() + "]");
			setTsDspAwaken(c.getTsDspAwaken());
			isUpdated = true;
		}

		// Update WuwConfidence
		if (c.getWuwConfidence() != 0F) {
			if (getWuwConfidence() != c.getWuwConfidence()) {
				MdwDebugLog.d(TAG, "[" + getSignature() + "]'s WuwConfidence [" + getWuwConfidence() + "] -> [" + c.getWuwConfidence() + "]");
				setWuwConfidence(c.getWuwConfidence());
				isUpdated = true;
			}
		}

		// Update SNR
		if (c.hasSnr()) {
			if (!hasSnr()) {
				MdwDebugLog.i(TAG, "[" + getSignature() + "]'s Snr Changed");

				MdwCompetitorLog.d(TAG, "[" + getSignature() + "]'s Snr [" + getSnr() + "] -> [" + c.getSnr() + "]");
				setSnr(c.getSnr());
				isUpdated = true;
			}
		}

		// Update SpeechPower
		if (c.hasSpeechPower()) {
			if (!hasSpeechPower()) {
				MdwDebugLog.i(TAG, "[" + getSignature() + "]'s SpeechPower Changed");

				MdwCompetitorLog.d(TAG, "[" + getSignature() + "]'s SpeechPower [" + getSpeechPower() + "] -> [" + c.getSpeechPower() + "]");
				setSpeechPower(c.getSpeechPower());
				isUpdated = true;
			}
		}

		// MUST BE THE LAST
		// Update Score
		if (c.hasScore()) {
			// setScore also stamps the score-calculated time, and the handled flag is cleared so
			// the item reads as not handled again after the new score.
			if (!hasScore()) {
				MdwLog.i(TAG, "[" + getSignature() + "]'s Score Changed");

				MdwCompetitorLog.d(TAG, "[" + getSignature() + "]'s Score [" + getScore() + "] -> [" + c.getScore() + "]");
				setScore(c.getScore());
				setHandled(false);
				isUpdated = true;
			}
		}

		if (isUpdated) {
			// mTsUpdated is inherited from DeviceItem and stamped only when at least one field
			// changed here or in the DeviceItem merge.
			mTsUpdated = System.currentTimeMillis();
		}

		return isUpdated;
	}

	// Common : Flag
	public boolean getOnFastTrack() {
		return mOnFastTrack;
	}
	public void setOnFastTrack (boolean onFastTrack) {
		mOnFastTrack = onFastTrack;
	}

	public boolean getHandled() {
		return mHandled;
	}
	public void setHandled (boolean handled) {
		mHandled = handled;
	}

	public boolean getExistenceAcked() {
		return mExistenceAcked;
	}
	public void setExistenceAcked (boolean existenceAcked) {
		mExistenceAcked = existenceAcked;
	}

	public boolean getScoreAcked() {
		return mScoreAcked;
	}
	public void setScoreAcked (boolean scoreAcked) {
		mScoreAcked = scoreAcked;
	}

	public boolean getUseGrouping() {
		return mUseGrouping;
	}
	public void setUseGrouping (boolean useGrouping) {
		mUseGrouping = useGrouping;
	}

	public boolean asThanos() {
		return asThanos(DefThanos.Mode.Any);
	}

	/**
	 * An item matches only with a valid score (positive, with a DSP-awaken timestamp) exactly
	 * equal to DefThanos.Mode.getScore for the mode; Any accepts the scores of OnBixby,
	 * RVOnAction, OnBoarding, WearableAwaken and AllianceAwaken, and NotDefined never matches.
	 */
	public boolean asThanos(DefThanos.Mode mode) {
		boolean isThanos = false;

		if (hasValidScore() == false) {
			return false;
		}

		if (mode == DefThanos.Mode.NotDefined) {
			return false;
		}

		if (mode == DefThanos.Mode.Any) {
			if ((Double.compare(getScore(), DefThanos.Mode.getScore(DefThanos.Mode.OnBixby)) == 0)
					|| (Double.compare(getScore(), DefThanos.Mode.getScore(DefThanos.Mode.RVOnAction)) == 0)
					|| (Double.compare(getScore(), DefThanos.Mode.getScore(DefThanos.Mode.OnBoarding)) == 0)
					|| (Double.compare(getScore(), DefThanos.Mode.getScore(DefThanos.Mode.WearableAwaken)) == 0)
					|| (Double.compare(getScore(), DefThanos.Mode.getScore(DefThanos.Mode.AllianceAwaken)) == 0)) {
				isThanos = true;
			}
		} else {
			if (Double.compare(getScore(), DefThanos.Mode.getScore(mode)) == 0) {
				isThanos = true;
			}
		}

		return isThanos;
	}

	// Common : Measurement
	public long getTsDspAwaken() {
		return mTsDspAwaken;
	}
	public void setTsDspAwaken(long tsDspAwaken) {
		mTsDspAwaken = tsDspAwaken;
	}

	public long getTsWakeUpRecognized() {
		return mTsWakeUpRecognized;
	}
	public void setTsWakeUpRecognized(long tsWakeUpRecognized) {
		mTsWakeUpRecognized  = tsWakeUpRecognized;
	}

	public void setWuwConfidence(float wuwConfidence) { mWuwConfidence = wuwConfidence; }
	public float getWuwConfidence() { return mWuwConfidence; }

	/**
	 * Answers Snr only when a score exists, speech power is absent and an SNR is present; every
	 * other case, including no score at all, gives SpeechPower.
	 */
	public DefScoreType getScoredType() {
		DefScoreType ret = DefScoreType.SpeechPower;

		if (!hasScore()) {
			return ret;
		}

		if (hasSpeechPower() == false) {
			if (hasSnr() == true) {
				ret = DefScoreType.Snr;
			}
		}

		return ret;
	}

	/**
	 * Rounded on the way in, e.g. 12.34567F is stored as 12.346F.
	 */
	public void setSnr(float snr) { mSnr = _convertShortenFloat(snr); }
	public float getSnr() {
		return mSnr;
	}

	public double getScore() { return mScore; }

	public void setScore(double score) {
		mScore = _convertShortenDouble(score);

		// Only a positive score stamps the calculated time; a zero or negative score leaves it as
		// it was.
		if (Double.compare(mScore, 0.0D) > 0) {
			setTsScoreCalculated(System.currentTimeMillis());
		}
	}

	public void setSpeechPower(float speechPower) {
		mSpeechPower = _convertShortenFloat(speechPower);
	}
	public float getSpeechPower() {
		return mSpeechPower;
	}

	/**
	 * Zero means unmeasured; a positive value or exactly DefCompete.SNR_INVALID_WAKEUP counts as
	 * present, any other value below zero as absent.
	 */
	public boolean hasSnr() {
		if (Float.compare(mSnr, 0.0F) == 0) {
			return false;
		}

		if ((Float.compare(mSnr, 0.0F) > 0) || (Float.compare(mSnr, DefCompete.SNR_INVALID_WAKEUP) == 0)) {
			return true;
		}

		return false;
	}

	/**
	 * Stricter than hasSnr: needs a nonzero DSP-awaken timestamp and a strictly positive SNR.
	 */
	public boolean hasValidSnr() {
		if (getTsDspAwaken() == 0L) {
			return false;
		}

		if ((Float.compare(mSnr, 0.0F) != 0) && (Float.compare(mSnr, 0.0F) > 0)) {
			return true;
		}

		return false;
	}

	/**
	 * Same rule as hasSnr, with DefCompete.SPEECHPOWER_INVALID_WAKEUP as the accepted marker.
	 */
	public boolean hasSpeechPower() {
		if (Float.compare(mSpeechPower, 0.0F) == 0) {
			return false;
		}

		if ((Float.compare(mSpeechPower, 0.0F) > 0) || (Float.compare(mSpeechPower, DefCompete.SPEECHPOWER_INVALID_WAKEUP) == 0)) {
			return true;
		}

		return false;
	}

	/**
	 * Same rule as hasValidSnr, applied to speech power.
	 */
	public boolean hasValidSpeechPower() {
		if (getTsDspAwaken() == 0L) {
			return false;
		}

		if ((Float.compare(mSpeechPower, 0.0F) != 0) && (Float.compare(mSpeechPower, 0.0F) > 0)) {
			return true;
		}

		return false;
	}

	/**
	 * Same rule as hasSnr, with DefCompete.SCORE_INVALID_WAKEUP as the accepted marker; unlike
	 * hasValidScore it needs no DSP-awaken timestamp.
	 */
	public boolean hasScore() {
		if (Double.compare(mScore, 0.0D) == 0) {
			return false;
		}

		if ((Double.compare(mScore, 0.0D) > 0) || (Double.compare(mScore, DefCompete.SCORE_INVALID_WAKEUP) == 0)) {
			return true;
		}

		return false;
	}

	/**
	 * Dispatches to hasSpeechPower or hasSnr; any other score type yields false.
	 */
	public boolean hasMeasuredScore(DefScoreType type) {
		boolean ret = false;

		switch (type) {
			case SpeechPower:
				ret = hasSpeechPower();
				break;
			case Snr:
				ret = hasSnr();
				break;
			default:
				break;
		}

		return ret;
	}

	/**
	 * Dispatches to hasValidSpeechPower or hasValidSnr; any other score type yields false.
	 */
	public boolean hasMeasuredValidScore(DefScoreType type) {
		boolean ret = false;

		switch (type) {
			case SpeechPower:
				ret = hasValidSpeechPower();
				break;
			case Snr:
				ret = hasValidSnr();
				break;
			default:
				break;
		}

		return ret;
	}

	/**
	 * Returns the stored reading widened to double, or 0.0 for any other type, e.g. speech power
	 * 0.25F gives 0.25.
	 */
	public double getMeasuredScore(DefScoreType type) {
		double measuredScore = 0.0;

		switch (type) {
			case SpeechPower:
				measuredScore = getSpeechPower();
				break;
			case Snr:
				measuredScore = getSnr();
				break;
			default:
				break;
		}

		return measuredScore;
	}

	/**
	 * Needs a strictly positive score and a nonzero DSP-awaken timestamp, e.g. score 4.2 with no
	 * awaken time still fails.
	 */
	public boolean hasValidScore() {
		if (Double.compare(mScore, 0.0D) <= 0) {
			return false;
		}

		if (getTsDspAwaken() == 0) {
			return false;
		}

		return true;
	}

	public boolean isInvalidWakeUp() {
		return (Double.compare(mScore, DefCompete.SCORE_INVALID_WAKEUP) == 0);
	}

	/**
	 * Clears the score directly, skipping the rounding and timestamp of setScore, so the
	 * score-calculated time is kept.
	 */
	public void resetScore() { mScore = 0.0D; }
	public void setTsScoreCalculated(long tsScoreCalculated) {
		mTsScoreCalculated = tsScoreCalculated;
	}
	public long getTsScoreCalculated() { return mTsScoreCalculated; }

	public void showCompeteItem() {
		showCompeteItem("");
	}

	/**
	 * extraTag must be non-null, since its length picks the output: a nonempty tag logs through
	 * MdwCustomLog under that tag, an empty one through MdwCompetitorLog under TAG. Flags print
	 * only when set, readings only when present, the score always.
	 */
	public void showCompeteItem(String extraTag) {
		showDeviceItem(extraTag);

		if (extraTag.length() > 0) {
			if (mOnFastTrack) MdwCustomLog.i(extraTag, "** OnFastTrack : " + mOnFastTrack);
			if (mExistenceAcked) MdwCustomLog.i(extraTag, "** ExistenceAcked : " + mExistenceAcked);
			if (mScoreAcked) MdwCustomLog.i(extraTag, "** ScoreAcked : " + mScoreAcked);
			if (mUseGrouping) MdwCustomLog.i(extraTag, "** UseGrouping : " + mUseGrouping);

			MdwCustomLog.i(extraTag, "** Score : " + mScore);
			if (hasSnr()) MdwCustomLog.i(extraTag, "** Snr : " + mSnr);
			if (hasSpeechPower()) MdwCustomLog.i(extraTag, "** SpeechPower : " + mSpeechPower);
			if (mWuwConfidence != 0.0F) MdwCustomLog.i(extraTag, "** WuwConfidence : " + mWuwConfidence);
			if (mTsDspAwaken > 0) MdwCustomLog.i(extraTag, "** TsDspAwaken : " + mTsDspAwaken);
			if (mTsScoreCalculated > 0) MdwCustomLog.i(extraTag, "** TsScoreCalc : " + mTsScoreCalculated);
		} else {
			if (mOnFastTrack) MdwCompetitorLog.i(TAG, "** OnFastTrack : " + mOnFastTrack);
			if (mExistenceAcked) MdwCompetitorLog.i(TAG, "** ExistenceAcked : " + mExistenceAcked);
			if (mScoreAcked) MdwCompetitorLog.i(TAG, "** ScoreAcked : " + mScoreAcked);
			if (mUseGrouping) MdwCompetitorLog.i(TAG, "** UseGrouping : " + mUseGrouping);

			MdwCompetitorLog.i(TAG, "** Score : " + mScore);
			if (hasSnr()) MdwCompetitorLog.i(TAG, "** Snr : " + mSnr);
			if (hasSpeechPower()) MdwCompetitorLog.i(TAG, "** SpeechPower : " + mSpeechPower);
			if (mWuwConfidence != 0.0F) MdwCompetitorLog.i(TAG, "** WuwConfidence : " + mWuwConfidence);
			if (mTsDspAwaken > 0) MdwCompetitorLog.i(TAG, "** TsDspAwaken : " + mTsDspAwaken);
			if (mTsScoreCalculated > 0) MdwCompetitorLog.i(TAG, "** TsScoreCalc : " + mTsScoreCalculated);
		}
	}

	/**
	 * Rounds to three decimals by formatting and parsing back. If that fails, the error is logged
	 * and the value is returned unrounded.
	 */
	private double _convertShortenDouble(double target) {
		try {
			if (mDecimalFormat != null) {
				// For example 12.34567 becomes 12.346 and 0.0004 becomes 0.0, so a tiny positive
				// score reads as no score afterwards.
				target = Double.parseDouble(mDecimalFormat.format(target));
			}
		} catch (NumberFormatException nfe) {
			MdwDebugLog.e(TAG, "NumberFormatException:: : " + nfe.getMessage());
		} catch (Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}

		return target;
	}

	/**
	 * Float twin of _convertShortenDouble: 0.1F widens to 0.10000000149011612, formats as "0.1"
	 * and parses back to 0.1F; on failure the input is returned unchanged.
	 */
	private float _convertShortenFloat(float target) {
		try {
			if (mDecimalFormat != null) {
				target = Float.parseFloat(mDecimalFormat.format(target));
			}
		} catch (NumberFormatException nfe) {
			MdwDebugLog.e(TAG, "NumberFormatException:: : " + nfe.getMessage());
		} catch (Exception e) {
			MdwLog.e(TAG, "Exception : " + e.getMessage());
		}

		return target;
	}
}
