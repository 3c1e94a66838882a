/*
 * Describes one audio request: a source AudioTrack, a destination channel, and optional extra
 * CCTracks keyed by MIME type. All of these are assembled through Builder. Closing the Order marks
 * it closed, completes its result future with true, closes every extra track, and closes the
 * source if it is still open. The wrapper returned by getDest closes the Order along with its
 * destination channel. That lets a consumer that only holds the destination end the whole request.
 * Callbacks registered through whenCompleteAsync run on the shared audio-stream executor once the
 * Order is closed.
 */
package com.samsung.android.audio;

import android.os.ParcelFileDescriptor;
import android.util.ArrayMap;

import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.concurrent.ThreadFactory;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class Order implements AudioStreamEvent {
    private static final String TAG = "Order";
    private final Map<String, CCTrack> tracks = new HashMap<>();
    /**
     * Starts open. Only close sets it to false.
     */
    private boolean mOpened = true;
    /**
     * Completed with true by the first close. Later closes leave the value unchanged, because
     * CompletableFuture.complete has no effect once the future is done.
     */
    private final CompletableFuture<Boolean> orderResult = new CompletableFuture<>();
    private final AudioTrack mSrc;
    private final WritableByteChannel mDestChannel;

    private Order(AudioTrack src, WritableByteChannel destChannel) {
        this.mSrc = src;
        this.mDestChannel = destChannel;
    }

    @Override
    public boolean isOpen() {
        return mOpened;
    }

    @Override
    public void close() {
        mOpened = false;
        orderResult.complete(true);
        LogDog.i(TAG, "got close ", this);
        tracks.values().forEach(CCTrack::close);
        try {
            if (mSrc.isOpen()) {
                mSrc.close();
                mSrc.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toString() {
        return super.toString() + " open: " + mOpened + " src size: " + mSrc.size() + " CCtracks::" + tracks.size();
    }

    @Override
    public ReadableByteChannel getSource() {
        return mSrc.get();
    }

    /**
     * Returns a new wrapper on each call. Writes go straight to mDestChannel, but close also
     * closes this Order, so every track and the source are released.
     */
    @Override
    public WritableByteChannel getDest() {
        return new WritableByteChannel() {

            private boolean mClosed = false;

            @Override
            public int write(ByteBuffer src) throws IOException {
                return mDestChannel.write(src);
            }

            @Override
            public boolean isOpen() {
                return !mClosed;
            }

            @Override
            public void close() throws IOException {
                Order.this.mDestChannel.close();
                Order.this.close();
                mClosed = true;
            }

        };
    }

    /**
     * The action runs on ThreadFactory.mainAudioStreamExecutor after the Order is closed,
     * receiving true and no error.
     */
    public CompletableFuture<Boolean> whenCompleteAsync(BiConsumer<? super Boolean, Throwable> action) {
        return orderResult.whenCompleteAsync(action, ThreadFactory.mainAudioStreamExecutor);
    }

    /**
     * A second track under the same MIME key replaces the first.
     */
    private void addCCTrack(String mime, CCTrack ccTrack) {
        tracks.put(mime, ccTrack);
    }

    /**
     * Returns the live map, so changes made through it affect this Order.
     */
    public Map<String, CCTrack> getExtraTracks() {
        return tracks;
    }

    /**
     * Collects a source, a destination and per-MIME track factories. The factories are applied
     * only when build runs.
     */
    public static class Builder {
        private AudioTrack mSrcTrack;
        private WritableByteChannel mDest;
        private final Map<String, Function<AudioTrack, ToggleCCTrack.Switcher>> mMap = new ArrayMap<>();

        public Builder setSrc(AudioTrack track) {
            this.mSrcTrack = track;
            return this;
        }

        /**
         * Each registered function is applied to the source track set at this moment, so setSrc
         * should come before build. Each result is wrapped by ToggleCCTrack.of.
         */
        public Order build() {
            Order o = new Order(mSrcTrack, mDest);
            mMap.forEach((mime, switcher) -> {
                o.addCCTrack(mime, ToggleCCTrack.of(switcher.apply(mSrcTrack)));
            });
            return o;
        }

        /**
         * Wraps the descriptor in an AutoCloseOutputStream, so closing the resulting channel also
         * closes the descriptor. The stream then passes through
         * Channels.newNonBlockingWritableByteChannel.
         */
        public Builder setDestFrom(ParcelFileDescriptor parcelFileDescriptor) {
            return setDest(Channels.newNonBlockingWritableByteChannel(new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor)));
        }

        public Builder setDest(WritableByteChannel dest) {
            this.mDest = dest;
            return this;
        }

        /**
         * Registering the same MIME type again replaces the earlier factory.
         */
        public Builder addCCTrack(String mime, Function<AudioTrack, ToggleCCTrack.Switcher> track) {
            mMap.put(mime, track);
            return this;
        }
    }
}
