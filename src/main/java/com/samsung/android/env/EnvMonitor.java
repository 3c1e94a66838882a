/*
 * Starts and stops the environment publishers as one group. The constructor queues a task on the
 * default message chain that builds the display, recording, playback and audio device publishers
 * from the Context and keeps them in a set. release queues a task on the same chain that closes
 * each publisher and then empties the set.
 */
package com.samsung.android.env;

import android.content.Context;

import com.samsung.phoebus.utils.concurrent.MessageChain;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class EnvMonitor {
    private static final String TAG = "EvnMonitor";
    private final List<Function<Context, AutoCloseable>> mPublishList =
    Arrays.asList(
        DisplayPublisher::new,
        RecordingPublisher::new,
        PlaybackPublisher::new,
        AudioDevicePublisher::new
    );
    private final Set<AutoCloseable> mPublisher = new HashSet<>();


    public EnvMonitor(Context context) {
        MessageChain.defaultChain.thenRunInChain(() -> {
            // The publishers are built in parallel, but forEachOrdered adds them to the set one at
            // a time, so the HashSet is never written from two threads at once.
            mPublishList.parallelStream()
                    .map(func -> func.apply(context))
                    .forEachOrdered(mPublisher::add);
        });
    }

    public void release() {
        MessageChain.defaultChain.thenRunInChain(() -> {
            mPublisher.parallelStream()
                    .forEach(resource -> {
                        try {
                            resource.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
            mPublisher.clear();
        });
    }
}
