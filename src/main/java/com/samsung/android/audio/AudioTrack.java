/*
 * Describes a channel that supplies readers over recorded audio, reports how many bytes it has
 * gained and can be sliced into further tracks.
 */
package com.samsung.android.audio;

import java.nio.channels.Channel;
import java.nio.channels.ReadableByteChannel;
import java.util.function.Supplier;

public interface AudioTrack extends Supplier<ReadableByteChannel>, Channel {

    @Override
    void close();

    int size();

    AudioTrack slice();

    static AudioTrack of(ReadableByteChannel channel) {
        return new AudioTrackImpl(channel);
    }
}
