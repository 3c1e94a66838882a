package com.samsung.phoebus.track;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.function.Consumer;

/**
 * One cue of a CC track: a span of the audio stream, in byte offsets, and the track's value for
 * it. An end of -1 means the span is still open. Cues cross to the agent through
 * ICueChangedListener, so they are Parcelable.
 */
public class Cue implements Parcelable {

    private final int mStart;
    private final int mEnd;
    private final String mValue;

    /**
     * Receives cue changes of a track. It is a Consumer of cues, so a CCTrack takes it as its
     * listener.
     */
    public interface ICueChangeListener extends Consumer<Cue> {
        void onReceived(Cue cue);

        @Override
        default void accept(Cue cue) {
            onReceived(cue);
        }
    }

    public Cue(int start, int end, String value) {
        mStart = start;
        mEnd = end;
        mValue = value;
    }

    protected Cue(Parcel in) {
        mStart = in.readInt();
        mEnd = in.readInt();
        mValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mStart);
        dest.writeInt(mEnd);
        dest.writeString(mValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Cue> CREATOR = new Creator<Cue>() {
        @Override
        public Cue createFromParcel(Parcel in) {
            return new Cue(in);
        }

        @Override
        public Cue[] newArray(int size) {
            return new Cue[size];
        }
    };

    @Override
    public String toString() {
        return "Cue{" + mStart + ", " + mEnd + ", " + mValue + "}";
    }
}
