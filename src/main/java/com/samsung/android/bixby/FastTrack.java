/*
 * Keeps at most one pre-opened audio track per power-key press, so audio can be ready before a
 * consumer asks for it. init replaces the current FastTrackImpl and releases the old one. prepare
 * schedules the actual open after the given delay, a release at 2 s if the track is still only in
 * Prepare, and a 60 s safety release. release schedules a release 2 s after key-up that applies
 * only if the key-up's down time matches the press that created the track. The static entry points
 * hold the class lock, and state changes go through the synchronized setState.
 */
package com.samsung.android.bixby;

import android.view.KeyEvent;

import com.samsung.android.audio.AudioSourceManager;
import com.samsung.android.audio.AudioSources;
import com.samsung.android.audio.AudioTrack;
import com.samsung.phoebus.utils.LogDog;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class FastTrack {
    private static final String TAG = "FastTrack";
    private static FastTrackImpl mCurrentTrack;
    private static ScheduledFuture<?> prepareTask;
    private static ScheduledFuture<?> releaseTask;

    /**
     * Must run before prepare, which dereferences mCurrentTrack without a null check.
     */
    public synchronized static void init(KeyEvent keyEvent) {
        if (mCurrentTrack != null) {
            mCurrentTrack.release();
        }
        mCurrentTrack = new FastTrackImpl(keyEvent);
    }

    public synchronized static void prepare(KeyEvent keyEvent, long delay, ScheduledExecutorService scheduledExecutorService) {
        // setState succeeds only from Init, so a second prepare call for the same track schedules
        // nothing.
        if (!mCurrentTrack.setState(TrackState.Prepare)) {
            return;
        }
        LogDog.i(TAG, "Register Prepare ");
        prepareTask = scheduledExecutorService.schedule(mCurrentTrack::prepare, delay, TimeUnit.MILLISECONDS);

        // anyway close after 2 seconds
        scheduledExecutorService.schedule(mCurrentTrack::releaseIfprepared, 2000, TimeUnit.MILLISECONDS);

        // safe guard to release audio
        releaseTask = scheduledExecutorService.schedule(mCurrentTrack::releaseIfNotClosed, 60, TimeUnit.SECONDS);
    }

    /**
     * The lambda reads mCurrentTrack when it runs 2 s later; if init replaced the track meanwhile,
     * the down-time check leaves the new track alone.
     */
    public synchronized static void release(KeyEvent keyEvent, ScheduledExecutorService scheduledExecutorService) {
        LogDog.i(TAG, "Key-up - close audiotrack");
        if (mCurrentTrack == null) {
            return;
        }
        scheduledExecutorService.schedule(() -> {
            mCurrentTrack.releaseIfInUse(keyEvent);
        }, 2000, TimeUnit.MILLISECONDS);
    }

    /**
     * Hands out the prepared track only while it exists and is not released; otherwise it opens a
     * new sink track the same way prepare does.
     */
    public AudioTrack get() {
        if (mCurrentTrack != null) {
            return mCurrentTrack.getSrc();
        }
        return AudioSourceManager.getHandler().apply(AudioSources.getSink());
    }

    /**
     * Init to Prepare to Started is the only forward path; any state may move to Release, and no
     * transition leaves Release.
     */
    private enum TrackState {
        Init, Prepare, Release, Started
    }

    private static class FastTrackImpl {
        private TrackState mState = TrackState.Init;
        private AudioTrack mSrcTrack;
        private final KeyEvent mKeyEvent;

        public FastTrackImpl(KeyEvent keyEvent) {
            mKeyEvent = keyEvent;

        }

        /**
         * Runs on the executor after the delay. The sink opens only while the state is still
         * Prepare. If the state became Release meanwhile, or the move to Started fails, whatever
         * was opened is closed at once. Example: a release at 100 ms with a 150 ms delay leaves
         * the state at Release, so nothing opens and releaseTrack finds mSrcTrack null.
         */
        public synchronized void prepare() {
            LogDog.i(TAG, "Action ");
            if (mState == TrackState.Prepare) {
                LogDog.i(TAG, "Do Prepare ");
                mSrcTrack = AudioSourceManager.getHandler().apply(AudioSources.getSink());
            } else {
                LogDog.i(TAG, "Could Not Prepare ");
            }
            if (mState == TrackState.Release || !setState(TrackState.Started)) {
                releaseTrack();
            }
        }

        /**
         * mSrcTrack keeps its reference after close, so getSrc relies on the Release state to
         * avoid returning it.
         */
        private synchronized void releaseTrack() {
            LogDog.i(TAG, "Release this");
            if (mSrcTrack != null) {
                mSrcTrack.close();
            }
        }

        /**
         * setState(Release) succeeds from any state, so this always reaches releaseTrack.
         */
        public void release() {
            LogDog.e(TAG, "release");
            if (setState(TrackState.Release)) {
                releaseTrack();
            }
        }

        /**
         * A rejected move leaves mState unchanged and returns false, unless mState already equals
         * next; for example, Started to Started returns true.
         */
        public synchronized boolean setState(TrackState next) {
            boolean isSuccess = true;

            LogDog.i(TAG, "setState F:" + mState + " T:" + next);
            if (next == TrackState.Prepare && mState == TrackState.Init) {
                mState = next;
            } else if (mState == TrackState.Prepare && next == TrackState.Started) {
                mState = next;
            } else if (next == TrackState.Release) {
                mState = next;
            }

            if (mState != next) {
                isSuccess = false;
            }

            return isSuccess;
        }

        public AudioTrack getSrc() {
            if (mSrcTrack == null || mState == TrackState.Release) {
                return AudioSourceManager.getHandler().apply(AudioSources.getSink());
            }
            return mSrcTrack;
        }

        /**
         * Catches a track whose delayed open has not run by 2 s; a Started track is left to the
         * key-up and 60 s releases.
         */
        public void releaseIfprepared() {
            LogDog.i(TAG, "releaseIfprepared Current State" + mState);
            if (mState == TrackState.Prepare) {
                release();
            }
        }

        /**
         * Matching down times ties the release to the press that created this track.
         */
        public void releaseIfInUse(KeyEvent keyEvent) {
            LogDog.i(TAG, "releaseIfInUse. state : ", mState);
            if (mState != TrackState.Release && mKeyEvent.getDownTime() == keyEvent.getDownTime()) {
                release();
            }
        }

        public void releaseIfNotClosed() {
            LogDog.i(TAG, "releaseIfNotClosed. state : ", mState);
            if (mState != TrackState.Release) {
                release();
            }
        }
    }
}
