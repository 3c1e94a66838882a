/*
 * Describes a channel holding timed cues. Default methods render offsets as milliseconds at 32
 * bytes per ms and print the cues one per line.
 */
package com.samsung.android.audio;

import com.samsung.phoebus.track.Cue;

import java.io.IOException;
import java.nio.channels.Channel;
import java.util.List;
import java.util.function.Consumer;

public interface CCTrack extends Channel {

    /**
     * Whole milliseconds at 32 bytes per ms, with the remainder dropped; an offset of 3200 gives
     * "100".
     */
    default String getFormattedText(int offset) {
        return Integer.toString(offset / 32);
    }

    List<Cue> getCues();

    void setCueChangeListener(Consumer<Cue> listener);

    /**
     * A failing append is printed and skipped, and the remaining cues are still written.
     */
    default void toCCString(Appendable builder) {
        getCues().stream().map(Cue::toString).forEach(s -> {
            try {
                builder.append(s);
                builder.append(System.lineSeparator());
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    void close();

    /**
     * Collects the output of the Appendable version into a String.
     */
    default String toCCString() {
        StringBuilder builder = new StringBuilder();
        toCCString(builder);

        return builder.toString();
    }


}
