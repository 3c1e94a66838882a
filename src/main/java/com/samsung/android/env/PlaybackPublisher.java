/*
 * Publishes playback changes as events. The constructor registers this object as an audio playback
 * callback and queues an initial snapshot on the default message chain. Every snapshot or change
 * is wrapped in a PlaybackConfiguration and dispatched as an EnvChanged event keyed by
 * PlaybackConfiguration.class. close unregisters the callback.
 */
package com.samsung.android.env;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;

import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.concurrent.MessageChain;

import java.util.List;

class PlaybackPublisher extends AudioManager.AudioPlaybackCallback implements AutoCloseable {
    private static final String TAG = "Playback";

    private final AudioManager mAudioManager;

    public PlaybackPublisher(Context context) {
        mAudioManager = context.getSystemService(AudioManager.class);
        // A null handler means callbacks arrive on the main thread.
        mAudioManager.registerAudioPlaybackCallback(this, null);

        // The callback fires only on changes, so the current state is published once up front and
        // subscribers need not wait for the first change.
        MessageChain.defaultChain.thenRunInChain(() -> publish(mAudioManager.getActivePlaybackConfigurations()));
    }

    private void publish(List<AudioPlaybackConfiguration> list) {
        PlaybackConfiguration pc = new PlaybackConfiguration(list);
        LogDog.i(TAG, "MediaPlaying:", pc.isMediaPlaying());
        // Subscribers tell this event apart by the class key and read the wrapper as its payload.
        EventDispatcher.getDefault().dispatchEvent(EnvChanged.class, new EnvChanged(PlaybackConfiguration.class, pc));
    }

    @Override
    public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
        super.onPlaybackConfigChanged(configs);
        publish(configs);
    }

    @Override
    public void close() {
        mAudioManager.unregisterAudioPlaybackCallback(this);
    }
}
