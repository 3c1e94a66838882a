/*
 * Builders start from of, which always uses MID priority, or from ofExternal, which keeps the
 * given priority and marks the detection as external. Callers then chain the setters. Each
 * addVerifying call widens the combined verification future. whenCompleteAsync reports true once
 * all verifications succeed. When any verification fails, it drops the detection by closing its
 * track and reports false. A detection with DETACHED priority is neither active nor detected.
 */
package com.samsung.android.env;

import android.os.Bundle;

import com.samsung.android.audio.AudioTrack;
import com.samsung.phoebus.utils.LogDog;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

/**
 * A detected hot word with its priority, source audio track,
 * extra Bundle and pending verifications.
 */

public class HotWordDetector {
    private static final String TAG = "HotWordDetector";
    private final String mHotWord;
    private final PRIORITY mPriority;
    private boolean mExternalDevice;

    /**
     * Starts as an already completed future, so a detection with no verifications counts as
     * verified and not verifying.
     */
    private CompletableFuture<Void> verifyResults = CompletableFuture.completedFuture(null);
    private AudioTrack mSrcTrack;
    private Bundle mExtra = null;
    private final Object mId;

    private HotWordDetector(String hotWord, PRIORITY priority, Object from) {
        mHotWord = hotWord;
        mPriority = priority;
        mId  = from;
    }

    public static HotWordDetector ofExternal(String hotWord, PRIORITY priority, Object from) {
        return new HotWordDetector(hotWord, priority, from).setExternal(true);

    }

    public static HotWordDetector of(String hotWord, Object from) {
        return new HotWordDetector(hotWord, PRIORITY.MID, from);
    }

    public HotWordDetector addVerifying(CompletableFuture<Void> verify) {
        // allOf completes only after both the earlier combination and the new future complete, and
        // it fails if either fails. One failed verification therefore fails the whole set.
        this.verifyResults = CompletableFuture.allOf(verifyResults, verify);
        return this;
    }

    public HotWordDetector setAudioTrack(AudioTrack track) {
        mSrcTrack = track;
        return this;
    }

    public HotWordDetector setExtra(Bundle extra) {
        mExtra = extra;
        return this;
    }

    private HotWordDetector setExternal(boolean external) {
        mExternalDevice = external;
        return this;
    }

    public boolean isExternal() {
        return mExternalDevice;
    }

    public boolean isActive() {
        return mPriority != PRIORITY.DETACHED;
    }

    public AudioTrack getAudioTrack() {
        return mSrcTrack;
    }

    public String getHotWord() {
        return mHotWord;
    }

    public Object getId() {
        return mId;
    }

    public boolean isDetected() {
        // Being detected needs both a priority other than DETACHED and a track. For example, a MID
        // detection before setAudioTrack is active but not detected.
        return (mPriority != PRIORITY.DETACHED) && (mSrcTrack != null) ;
    }

    public boolean isVerifying() {
        return !verifyResults.isDone();
    }

    public boolean isVerified() {
        // A cancelled verification counts as completed exceptionally, so it makes isVerified
        // false.
        return verifyResults.isDone() && !verifyResults.isCompletedExceptionally();
    }

    public Bundle getExtra() { return mExtra; }

    public CompletableFuture<Boolean> whenCompleteAsync(BiConsumer<? super Boolean, Throwable> consumer) {
        // handle turns any verification failure into false after calling drop. The consumer
        // therefore receives the outcome only as a Boolean, not as the original throwable. Both
        // stages run asynchronously on the common pool.
        return this.verifyResults.handleAsync((v, th) -> {
            if (th != null) {
                this.drop();
                return false;
            }
            return true;
        }).whenCompleteAsync(consumer);
    }

    /**
     * to drop this detection by closing its source audio track
     */
    public void drop() {
        try {
            // Any exception from closing, including one raised when no track was set, is logged
            // instead of thrown.
            this.mSrcTrack.close();
        } catch (Exception e) {
            LogDog.e(TAG, "drop fail", e);
        }
    }

    /**
     * Within this class only DETACHED has a meaning: it marks an inactive detection. The other
     * values are stored as given.
     */
    public enum PRIORITY {
        DETACHED,
        LOW,
        MID,
        HIGH
    }
}
