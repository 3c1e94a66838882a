/*
 * Holds channel helpers for this package: a shared channel that is always closed, and a wrapper
 * that turns an OutputStream into a NonBlockingWritableByteChannel.
 */
package com.samsung.android.audio;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

class Channels {
    /**
     * One shared instance; every read throws ClosedChannelException, and close does nothing.
     * AudioTrackImpl.get returns it for a closed track.
     */
    static final ReadableByteChannel ClosedChannel = new ReadableByteChannel() {
        @Override
        public int read(ByteBuffer dst) throws IOException {
            throw new ClosedChannelException();
        }

        @Override
        public boolean isOpen() {
            return false;
        }

        @Override
        public void close() { }
    };

    /**
     * The stream is first turned into a channel by java.nio.channels.Channels and then wrapped.
     */
    static WritableByteChannel newNonBlockingWritableByteChannel(OutputStream out) {
        return new NonBlockingWritableByteChannel(java.nio.channels.Channels.newChannel(out));
    }

}
