/*
 * Extends Competitor with a last-touch timestamp and a session id, both cleared by reset. Creating
 * one from a Competitor copies it and stamps last touch with the current time, while copy and
 * update carry the last-touch time over but never the session id.
 */
package com.samsung.android.mdw.misc;

public class HistoricCompetitor extends Competitor {

	private static final String TAG = HistoricCompetitor.class.getSimpleName();

	private long mTsLastTouch;
	private String mSessionId;

	public HistoricCompetitor() {
		reset();
	}

	/**
	 * super(c) runs this class's reset through dispatch, so the session id starts empty before the
	 * stamp below.
	 */
	public HistoricCompetitor(Competitor c) {
		super(c);

		// Update Last Touch's Timestamp
		mTsLastTouch = System.currentTimeMillis();
	}

	/**
	 * The implicit Competitor() call resets first, so the session id stays empty after the copy.
	 */
	public HistoricCompetitor(HistoricCompetitor target) {
		copy(target);
	}

	public long getTsLastTouch() {
		return mTsLastTouch;
	}
	public void setTsLastTouch (long tsLastTouch) {
		mTsLastTouch = tsLastTouch;
	}

	public String getSessionId() {
		return mSessionId;
	}
	public void setSessionId (String sessionId) {
		mSessionId = sessionId;
	}

	public void copy(HistoricCompetitor target) {
		// Super's copy
		super.copy((Competitor)target);

		// Do copy
		setTsLastTouch(target.getTsLastTouch());
	}

	/**
	 * Takes c's last-touch time unconditionally, but the return value reflects only the inherited
	 * merge.
	 */
	public boolean update(HistoricCompetitor c) {
		boolean isUpdated = false;

		// Super's updated
		isUpdated = super.update((Competitor)c);

		// Do update
		setTsLastTouch(c.getTsLastTouch());

		return isUpdated;
	}

	public void reset() {
		// Super's reset
		super.reset();

		// Do reset
		mTsLastTouch = 0L;
		mSessionId = "";
	}
}
