/*
 * Extends the competition item with an outcome: a DefResult.Type, a reason and a description text,
 * and a validity timestamp set to the current time on reset. As in its parent, copy overwrites
 * everything while update merges: the parent's merge runs first, then the result is adopted only
 * while this one is still Unknown and the texts only while still empty. showCompetitor adds these
 * fields to the parent's log dump.
 */
package com.samsung.android.mdw.misc;

import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.util.log.MdwCompetitorLog;
import com.samsung.android.mdw.util.log.MdwCustomLog;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

public class Competitor extends CompeteItem implements Cloneable {

	private static final String TAG = Competitor.class.getSimpleName();

	// Result
	DefResult.Type mResult;
	private String mResultDesc;
	private String mResultReason;

	/**
	 * Set to the current time by every reset; copy replaces it with the source's value.
	 */
	private long mTsValid;

	public Competitor() {
		reset();
	}

	/**
	 * Resets first, then takes every field from target, including its validity timestamp.
	 */
	public Competitor(Competitor target) {
		reset();

		copy(target);
	}

	@Override
	public Competitor clone() {
		Competitor retClone = null;

		// Returns null if super.clone throws CloneNotSupportedException, which is only logged.
		try {
			retClone = (Competitor) super.clone();
		} catch (CloneNotSupportedException cnse) {
			MdwDebugLog.d(TAG, cnse.getMessage());
		}

		return retClone;
	}

	public void copy(Competitor c) {
		// Super's Copy
		copy((CompeteItem) c);

		// Do copy!!
		setResult(c.getResult());
		setResultDesc(c.getResultDesc());
		setResultReason(c.getResultReason());

		// Copy Valid Timestamp
		setTsValid(c.getTsValid());
	}

	public void reset() {
		// Super's reset!!
		super.reset();

		// Result
		mResult = DefResult.Type.Unknown;
		mResultDesc = "";
		mResultReason = "";

		// Valid timestamp
		mTsValid = System.currentTimeMillis();
	}

	/**
	 * Result changes count toward the return value, but mTsUpdated is stamped only inside the
	 * parent update, which runs before them.
	 */
	public boolean update(Competitor c) {
		boolean isUpdated = false;

		// Super's updated!!
		isUpdated = super.update(c);

		// Result
		if (getResult() == DefResult.Type.Unknown) {
			if (c.getResult() != getResult()) {
				MdwLog.i(TAG, "[" + getSignature() + "]'s Result Changed");

				MdwCompetitorLog.i(TAG, "[" + getSignature() + "]'s Result [" + getResult() + "] -> [" + c.getResult() + "]");
				setResult(c.getResult());
				setHandled(false);
				isUpdated = true;
			}
		}

		// Result Reason
		if (c.getResultReason().length() != 0) {
			if (getResultReason().length() == 0) {
				MdwCompetitorLog.i(TAG, "[" + getSignature() + "]'s Result Reason" +
						" [" + getResultReason() + "] -> [" + c.getResultReason() + "]");

				setResultReason(c.getResultReason());
				isUpdated = true;
			}
		}

		// Result Description
		if (c.getResultDesc().length() != 0) {
			if (getResultDesc().length() == 0) {
				MdwCompetitorLog.i(TAG, "[" + getSignature() + "]'s Result Description" +
						" [" + getResultDesc() + "] -> [" + c.getResultDesc() + "]");

				setResultDesc(c.getResultDesc());
				isUpdated = true;
			}
		}

		return isUpdated;
	}

	// Result
	public DefResult.Type getResult() {
		return mResult;
	}
	public void setResult(DefResult.Type result) {
		mResult = result;
	}

	public String getResultDesc() {
		return mResultDesc;
	}
	public void setResultDesc (String resultDesc) {
		mResultDesc = resultDesc;
	}

	public String getResultReason() {
		return mResultReason;
	}
	public void setResultReason(String resultReason) {
		mResultReason = resultReason;
	}

	// Valid timestamp
	public long getTsValid() {
		return mTsValid;
	}
	public void setTsValid(long tsValid) {
		mTsValid = tsValid;
	}

	public void showCompetitor() {
		showCompetitor("");
	}

	/**
	 * extraTag must be non-null; as in showCompeteItem its emptiness picks the logger, and reason
	 * and description print only when nonempty.
	 */
	public void showCompetitor(String extraTag) {
		showCompeteItem(extraTag);

		// Result
		if (extraTag.length() > 0) {
			// Result
			MdwCustomLog.i(extraTag, "** Result : " + mResult);
			// ResultReason
			if (mResultReason.length() > 0) {
				MdwCustomLog.i(extraTag, "** ResultReason : " + mResultReason);
			}
			// ResultDesc
			if (mResultDesc.length() > 0) {
				MdwCustomLog.i(extraTag, "** ResultDesc : " + mResultDesc);
			}
		} else {
			// Result
			MdwCompetitorLog.i(TAG, "** Result : " + mResult);
			// ResultReason
			if (mResultReason.length() > 0) {
				MdwCompetitorLog.i(TAG, "** ResultReason : " + mResultReason);
			}
			// ResultDesc
			if (mResultDesc.length() > 0) {
				MdwCompetitorLog.i(TAG, "** ResultDesc : " + mResultDesc);
			}
		}
	}

	@Override
	public String toString() {
		return "Not Supported Yet.";
	}
}
