/*
 * Carries the details of a request's error outcome: ids, reason, description, result type and two
 * timing values. Callers normally use Builder, which starts every string at "" and both timings at
 * 0. Its build passes the strings and type to the public constructor, then applies the timings
 * through the public setters. The protected no-argument constructor and protected setters let
 * subclasses fill the same fields, while tookTime and tsDetermined stay writable by any caller.
 */
package com.samsung.android.mdw.result;

import androidx.annotation.NonNull;

import com.samsung.android.mdw.def.DefResult;

public class MdwError {
    private String mReason;
    private String mDescription;
    private int mTookTime;
    private long mTsDetermined;
    private String mHandleId;
    private String mRequestedId;
    private DefResult.Type mResultType;

    /**
     * Gives every field a non-null value, so the getters return "" or Unknown rather than null
     * when a subclass sets nothing.
     */
    protected MdwError() {
        mTookTime = 0;
        mTsDetermined = 0;
        mHandleId = "";
        mRequestedId = "";
        mReason = "";
        mDescription = "";
        mResultType = DefResult.Type.Unknown;
    }

    /**
     * Both timing fields start at zero here and are set afterwards through setTookTime and
     * setTsDetermined, as build does.
     */
    public MdwError(@NonNull String handleId, @NonNull String requestedId, @NonNull DefResult.Type resultType, @NonNull String reason, @NonNull String description) {
        mHandleId = handleId;
        mRequestedId = requestedId;
        mReason = reason;
        mDescription = description;
        mResultType = resultType;

        mTookTime = 0;
        mTsDetermined = 0;
    }

    @NonNull
    public int getTookTime() {
        return mTookTime;
    }

    /**
     * This setter is public, unlike most of the others, so the timing can be changed after the
     * error is constructed or built.
     */
    public void setTookTime(int tookTime) {
        mTookTime = tookTime;
    }

    @NonNull
    public long getTsDetermined() {
        return mTsDetermined;
    }

    public void setTsDetermined(long tsDetermined) {
        mTsDetermined = tsDetermined;
    }

    @NonNull
    public String getHandleId() {
        return mHandleId;
    }

    protected void setHandleId(@NonNull String handleId) {
        mHandleId = handleId;
    }

    @NonNull
    public String getRequestedId() {
        return mRequestedId;
    }

    protected void setRequestedId(@NonNull String requestedId) {
        mRequestedId = requestedId;
    }

    @NonNull
    public String getReason() {
        return mReason;
    }

    protected void setReason(@NonNull String reason) {
        mReason = reason;
    }

    @NonNull
    public String getDescription() {
        return mDescription;
    }

    protected void setDescription(@NonNull String description) {
        mDescription = description;
    }

    @NonNull
    public DefResult.Type getResultType() {
        return mResultType;
    }

    protected void setResultType(@NonNull DefResult.Type resultType) {
        mResultType = resultType;
    }

    public static class Builder {
        private String reason;
        private String description;
        private int tookTime;
        private long tsDetermined;
        private String handleId;
        private String requestedId;
        private DefResult.Type resultType;

        /**
         * The result type is the only required value. The other fields keep the defaults below
         * unless their setter is called, and each setter returns this for chaining.
         */
        public Builder(@NonNull DefResult.Type resultType) {
            this.resultType = resultType;
            this.tookTime = 0;
            this.tsDetermined = 0;
            this.handleId = "";
            this.requestedId = "";
            this.reason = "";
            this.description = "";
        }

        @NonNull
        public Builder setTookTime(int tookTime) {
            this.tookTime = tookTime;
            return this;
        }

        @NonNull
        public Builder setTsDetermined(long tsDetermined) {
            this.tsDetermined = tsDetermined;
            return this;
        }

        @NonNull
        public Builder setHandleId(String handleId) {
            this.handleId = handleId;
            return this;
        }

        @NonNull
        public Builder setRequestedId(String requestedId) {
            this.requestedId = requestedId;
            return this;
        }

        @NonNull
        public Builder setReason(String reason) {
            this.reason = reason;
            return this;
        }

        @NonNull
        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * Each call creates a new MdwError from the builder's current values, so one builder can
         * produce several errors, and later setter calls do not change errors already built.
         */
        @NonNull
        public MdwError build() {
            MdwError mdwError = new MdwError(handleId, requestedId, resultType, reason, description);
            mdwError.setTookTime(tookTime);
            mdwError.setTsDetermined(tsDetermined);

            return mdwError;
        }
    }
}
