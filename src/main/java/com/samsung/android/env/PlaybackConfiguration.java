/*
 * Wraps one snapshot of audio playback configurations to answer whether another process is
 * playing, and to log every entry.
 */
package com.samsung.android.env;

import android.media.AudioPlaybackConfiguration;
import android.os.Process;

import com.samsung.phoebus.utils.LogDog;

import java.util.List;

public class PlaybackConfiguration {
    private static final String TAG = "PlaybackConfiguration";

    private final List<AudioPlaybackConfiguration> mList;

    public PlaybackConfiguration(List<AudioPlaybackConfiguration> list) {
        mList = list;
    }

    /**
     * Players owned by this process are dropped first, so the app's own audio never counts; the
     * result is true if any remaining player is in the started state, and an empty list gives
     * false.
     */
    public boolean isMediaPlaying() {
        return mList.stream()
                .filter(c -> c.getClientPid() != Process.myPid())
                .map(AudioPlaybackConfiguration::getPlayerState)
                .anyMatch(state -> state == AudioPlaybackConfiguration.PLAYER_STATE_STARTED);
    }

    public void printSummary() {
        mList.forEach(this::printSummary);
    }

    private void printSummary(AudioPlaybackConfiguration c) {
        // One debug line per player: usage, client pid and player state.
        LogDog.d("Playback", "usage ", c.getAudioAttributes().getUsage(), " pid : ", c.getClientPid(), " state ", c.getPlayerState());
    }
}
