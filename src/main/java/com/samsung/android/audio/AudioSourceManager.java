/*
 * Hands out AudioTrack objects through one shared instance from getHandler. Given null, apply
 * slices the first open track still remembered. Given an open channel, it forgets every remembered
 * track and wraps that channel in a new one. In any other case it builds a track over the
 * microphone sink from AudioSources.
 */
package com.samsung.android.audio;

import com.samsung.phoebus.utils.LogDog;

import java.nio.channels.ReadableByteChannel;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Function;

public class AudioSourceManager implements Function<ReadableByteChannel, AudioTrack> {
    private static final String TAG = "AudioSourceManager";
    private static final String DEFAULT_TRACK = "mainTrack01";
    /**
     * Keys are weak, so an entry can disappear once nothing else holds its channel; every access
     * locks on this map.
     */
    private static final Map<Object, AudioTrack> audioTracks = new WeakHashMap<>();
    private static final AudioSourceManager mExtraAudioHandler = new AudioSourceManager();

    public static AudioSourceManager getHandler() {
        return mExtraAudioHandler;
    }

    private AudioTrack makeMainStream(Object streamId) {
        return new AudioTrackImpl(AudioSources.getSink());
    }

    @Override
    public AudioTrack apply(ReadableByteChannel source) {
        if (source == null) {
            synchronized (audioTracks) {
                // Iteration order of a WeakHashMap is unspecified, but after the clear below at
                // most one entry is held at a time.
                for (AudioTrack audioTrack : audioTracks.values()) {
                    if (audioTrack.isOpen()) {
                        LogDog.i(TAG, "audio track ( " + audioTrack + " ) sliced ");
                        return audioTrack.slice();
                    }
                }
            }
        }

        if (source != null && source.isOpen()) {
            synchronized (audioTracks) {
                // Clearing first keeps at most one remembered track, so a later null request can
                // only slice the latest accepted channel.
                audioTracks.clear();
                AudioTrack audioTrack = audioTracks.computeIfAbsent(source, AudioTrackImpl::new);
                LogDog.i(TAG, "audio track ( " + audioTrack + " ) accepted");
                return audioTrack;
            }

        }
        // Reached when a null source finds no open track, or when the given channel is already
        // closed.
        AudioTrack audioTrack = makeMainStream(DEFAULT_TRACK);
        LogDog.i(TAG, "audio track ( " + audioTrack + " ) accepted");
        return audioTrack;
    }
}
