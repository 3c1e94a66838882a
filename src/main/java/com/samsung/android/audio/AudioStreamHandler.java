/*
 * Gives the shared handler that consumes AudioStreamEvent values.
 */
package com.samsung.android.audio;

import java.util.function.Consumer;

public interface AudioStreamHandler extends Consumer<AudioStreamEvent> {


    static AudioStreamHandler getHandler() {
        return SingleAudioStreamHandler.mSingleSessionAllowedStreamHandler;
    }

}
