/*
 * Logs audio recording activity. The constructor registers this object as a recording callback,
 * and close unregisters it. On each change the count is logged. Standard output then gets either a
 * no-recording marker or one line per recording that has an audio device, built from the device's
 * product name, address, id, type and internal type.
 */
package com.samsung.android.env;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecordingConfiguration;

import com.samsung.phoebus.utils.LogDog;

import java.util.List;
import java.util.Objects;

class RecordingPublisher extends AudioManager.AudioRecordingCallback implements AutoCloseable {
    private static final String TAG = "RecordingPublisher";

    private final AudioManager mAudioManager;

    public RecordingPublisher(Context context) {
        mAudioManager = context.getSystemService(AudioManager.class);
        mAudioManager.registerAudioRecordingCallback(this, null);
    }

    @Override
    public void onRecordingConfigChanged(List<AudioRecordingConfiguration> list) {
        LogDog.i(TAG, "onRecordingConfigChanged size:: ", list.size());

        // An empty list means no app is recording at the moment of the change.
        if (list.isEmpty()) {
            System.out.println("NO RECORDING----");
        } else {
            // Recordings whose device is null are skipped, so a non-empty list can still print
            // nothing.
            list.stream().map(AudioRecordingConfiguration::getAudioDevice)
                    .filter(Objects::nonNull)
                    .map(info -> info.getProductName() + ":" + info.getAddress() + "/" + info.getId() + "/" + info.getType() + "/" + info.getInternalType() + " Rec")
                    .forEach(System.out::println);
        }
    }

    @Override
    public void close() {
        mAudioManager.unregisterAudioRecordingCallback(this);
    }
}
