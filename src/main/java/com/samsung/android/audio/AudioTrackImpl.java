/*
 * Exposes a window over a RefBufferedReader that starts at that reader's limit when the track is
 * created. get hands out a BufReader over the shared ring buffer beginning at that offset, slice
 * creates another track over the same reader after calling incRef, and close closes the reader.
 */
package com.samsung.android.audio;

import com.samsung.phoebus.utils.LogDog;

import java.nio.channels.ReadableByteChannel;

class AudioTrackImpl implements AudioTrack {

    private static final String TAG = "AudioTrack";

    private boolean mOpened;
    private final RefBufferedReader mRefBufferedReader;

    private final int mOffset;
    private final Object mId;

    AudioTrackImpl(Object key) {
        this(new RefBufferedReader(key), key);
    }

    AudioTrackImpl(RefBufferedReader refBufferedReader, Object key) {
        this.mId = key;
        this.mRefBufferedReader = refBufferedReader;
        // The start offset is the reader's limit when the track is made, so size counts only bytes
        // added after that. For example, with a limit of 3200 then and 6400 now, size is 3200.
        this.mOffset = mRefBufferedReader.limit();
        this.mOpened = mRefBufferedReader.isOpen();

        LogDog.i(TAG, "audio track ( ", refBufferedReader, mOffset, " ) created");
    }

    @Override
    public boolean isOpen() {
        return mOpened && mRefBufferedReader.isOpen();
    }

    @Override
    public ReadableByteChannel get() {

        if (mOpened && mRefBufferedReader.isOpen()) {
            LogDog.d(TAG,"add listener for AudioTrack( " + mId + " _ " + mRefBufferedReader.count());

            // Each call gives a fresh reader beginning at the track's start offset. It stays open
            // only while this track is open, and closing it does nothing.
            return new BufReader(mRefBufferedReader.mRingBuffer, mOffset, this::isOpen, () -> {});
        }
        LogDog.e(TAG, "CLOSEDCHANNEL!!!", mOpened, mRefBufferedReader.isOpen());
        return Channels.ClosedChannel;
    }

    @Override
    public void close() {
        LogDog.d(TAG," CLOSED ", mOpened, Integer.toHexString(hashCode()));
        // Both branches close the shared reader, so each close call on a track reaches
        // RefBufferedReader.close.
        if (mOpened) {
            mOpened = false;
            mRefBufferedReader.close();
        } else {
            mRefBufferedReader.close();
        }
    }

    @Override
    public int size() {
        return mRefBufferedReader.limit() - mOffset;
    }


    @Deprecated
    private void detach() {
    }

    @Override
    public AudioTrack slice() {
        // incRef is called on the shared reader before the new track is built; the new track gets
        // a fresh Object id, and its offset is the reader's current limit.
        mRefBufferedReader.incRef();
        return new AudioTrackImpl(mRefBufferedReader, new Object());
    }
}
