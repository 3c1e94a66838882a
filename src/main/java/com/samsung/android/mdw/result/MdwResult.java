/*
 * Holds the outcome of a request: result type, reason, description, ids, the winning Competitor,
 * and creation, report and timing values. Every constructor first calls reset, which fills
 * placeholder strings, clears the winner, zeroes the timings and stamps mTsCreated with the
 * current time. It then overwrites the fields it receives. Outside callers build instances through
 * Builder, whose build uses the four-argument constructor and then the protected setters. getWon
 * and getSimplifiedResult derive a verdict from the stored type, and toString(handle, map) renders
 * JSON through JsonComposer.
 */
package com.samsung.android.mdw.result;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.samsung.android.mdw.compete.tool.json.JsonComposer;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.misc.Competitor;

import java.util.Map;

public class MdwResult {
    /**
     * Written only by reset from System.currentTimeMillis, so it records construction time, or the
     * time of the latest reset call.
     */
    private long mTsCreated;
    private long mTsReported;

    private int mTookTime;
    private int mDelayedTime;

    private String mReason;
    private String mDescription;
    private String mRequestedId;
    private String mSessionId;
    private Competitor mWinner;
    private DefResult.Type mResult;

    protected MdwResult() {
        reset();
    }

    protected MdwResult(@NonNull DefResult.Type type, @NonNull String reason, @NonNull String description, @Nullable Competitor winner) {
        reset();
        mDescription = description;
        mReason = reason;
        mResult = type;
        mWinner = winner;
    }

    /**
     * Same as the four-argument form, but it also keeps delayedTime and tookTime instead of the
     * zero that reset gives them.
     */
    protected MdwResult(@NonNull DefResult.Type type, @NonNull String reason, @NonNull String description, @Nullable Competitor winner, @NonNull int delayedTime, @NonNull int tookTime) {
        reset();
        mDelayedTime = delayedTime;
        mTookTime = tookTime;
        mDescription = description;
        mReason = reason;
        mResult = type;
        mWinner = winner;
    }

    private MdwResult(@NonNull String requestedId, @NonNull String sessionId, @NonNull DefResult.Type type, @NonNull String reason, @NonNull String description, @NonNull int delayedTime, @NonNull int tookTime) {
        reset();
        mDelayedTime = delayedTime;
        mTookTime = tookTime;
        mDescription = description;
        mReason = reason;
        mRequestedId = requestedId;
        mSessionId = sessionId;
        mResult = type;
    }

    /**
     * Public, so any holder can return the object to its placeholder state. That discards the
     * winner and ids, sets the result back to Unknown and gives a new creation time.
     */
    public void reset() {
        mDescription = "ErrorCaught";
        mReason = "Not Processed.";
        mRequestedId = "Not Supported Yet.";
        mSessionId = "Not Supported Yet.";
        mResult = DefResult.Type.Unknown;
        mWinner = null;
        mTsCreated = System.currentTimeMillis();
        mTsReported = 0;
        mTookTime = 0;
        mDelayedTime = 0;
    }

    @NonNull
    public int getTookTime() {
        return mTookTime;
    }

    protected void setTookTime(int tookTime) {
        mTookTime = tookTime;
    }

    @NonNull
    public int getDelayedTime() {
        return mDelayedTime;
    }

    protected void setDelayedTime(int delayedTime) {
        mDelayedTime = delayedTime;
    }

    @NonNull
    public long getTsCreated() {
        return mTsCreated;
    }

    @NonNull
    public long getTsReported() {
        return mTsReported;
    }

    protected void setTsReported(long tsReported) {
        mTsReported = tsReported;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    protected void setDescription(@NonNull String description) {
        mDescription = description;
    }

    @NonNull
    public String getReason() {
        return mReason;
    }

    protected void setReason(@NonNull String reason) {
        mReason = reason;
    }

    @NonNull
    public String getRequestedId() {
        return mRequestedId;
    }

    protected void setRequestedId(@NonNull String id) {
        mRequestedId = id;
    }

    @NonNull
    public String getSessionId() {
        return mSessionId;
    }

    protected void setSessionId(@NonNull String id) {
        mSessionId = id;
    }

    @NonNull
    public DefResult.Type getResult() {
        return mResult;
    }

    @Nullable
    public Competitor getWinner() {
        return mWinner;
    }

    protected void setWinner(Competitor winner) {
        mWinner = winner;
    }

    /**
     * True for every result whose simplified type is not Lost, so a result that is still Unknown
     * counts as won unless Unknown simplifies to Lost.
     */
    @NonNull
    public boolean getWon() {
        return (getSimplifiedResult() != DefResult.Type.Lost);
    }

    @NonNull
    public DefResult.Type getSimplifiedResult() {
        return mResult.getSimplified();
    }

    /**
     * Overloads rather than overrides Object.toString. Only the handle device, the supplied map
     * and the stored winner are passed to JsonComposer; the other fields of this object are not.
     */
    @NonNull
    public String toString(@Nullable final Competitor handleDevice, @NonNull Map<String, Competitor> map) {
        return new JsonComposer().getMsgResult(handleDevice, map, mWinner);
    }

    public static class Builder {
        private DefResult.Type result;
        private String reason;
        private String description;
        private String requestedId;
        private String sessionId;
        private Competitor winner;

        private int tookTime;
        private int delayedTime;
        private long tsReported;

        /**
         * Requires only the result type. At build time the builder's own defaults replace the
         * placeholders that reset writes, and tsReported stays 0 unless it is set.
         */
        public Builder(@NonNull DefResult.Type result) {
            this.reason = "ErrorCaught";
            this.description = "Not Processed.";
            this.requestedId = "Not Supported Yet.";
            this.sessionId = "Not Supported Yet.";
            this.result = result;
            this.winner = null;
            this.tsReported = 0;
            this.tookTime = 0;
            this.delayedTime = 0;
        }

        @NonNull
        public Builder setDelayedTime(int delayedTime) {
            this.delayedTime = delayedTime;
            return this;
        }

        @NonNull
        public Builder setTookTime(int tookTime) {
            this.tookTime = tookTime;
            return this;
        }

        @NonNull
        public Builder setTsReported(long tsReported) {
            this.tsReported = tsReported;
            return this;
        }

        @NonNull
        public Builder setDescription(@NonNull String description) {
            this.description = description;
            return this;
        }

        @NonNull
        public Builder setReason(@NonNull String reason) {
            this.reason = reason;
            return this;
        }

        /**
         * Sets the requested id, which build copies into the result through setRequestedId.
         */
        @NonNull
        public Builder setReqeustedId(@NonNull String requestedId) {
            this.requestedId = requestedId;
            return this;
        }

        @NonNull
        public Builder setSessionId(@NonNull String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        @NonNull
        public Builder setWinner(Competitor winner) {
            this.winner = winner;
            return this;
        }

        /**
         * Each call creates a new MdwResult, so its creation time is the build time, not the time
         * the builder was made. The constructor takes the winner, and the setters then copy the
         * timings and ids.
         */
        @NonNull
        public MdwResult build() {
            MdwResult mdwResult = new MdwResult(result, reason, description, winner);
            mdwResult.setTookTime(tookTime);
            mdwResult.setDelayedTime(delayedTime);
            mdwResult.setTsReported(tsReported);
            mdwResult.setWinner(winner);
            mdwResult.setRequestedId(requestedId);
            mdwResult.setSessionId(sessionId);

            return mdwResult;
        }
    }
}
