/*
 * Describes a stream request as a channel paired with a readable source and a writable
 * destination.
 */
package com.samsung.android.audio;

import java.io.IOException;
import java.nio.channels.Channel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

public interface AudioStreamEvent extends Channel {

    WritableByteChannel getDest();

    ReadableByteChannel getSource();

    /**
     * Shared event that has neither a source nor a destination, always reports closed, and does
     * nothing on close.
     */
    AudioStreamEvent KILLALL = new AudioStreamEvent() {
        @Override
        public WritableByteChannel getDest() {
            return null;
        }

        @Override
        public ReadableByteChannel getSource() {
            return null;
        }

        @Override
        public boolean isOpen() {
            return false;
        }

        @Override
        public void close() throws IOException {

        }
    };
}
