/*
 * Marks the start and end of one beep in a byte channel, drained at 32 bytes per millisecond. The
 * constructor hands pre, run and post to the shared audio chain with a 10 ms period, using isOpen
 * as the condition. pre loads and plays the tone and records the start point. run records the end
 * point and closes once the tone no longer plays. A listener, when set, is told about each point.
 */
package com.samsung.android.audio;

import android.media.AudioManager;

import com.samsung.android.bixby.wakeup.trigger.R;
import com.samsung.phoebus.audio.output.TonePlayer;
import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.concurrent.ThreadFactory;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class BOSSwitcher implements ToggleCCTrack.Switcher {
    private static final String TAG = "BOSSwitcher";
    private final ReadableByteChannel mSource;
    /**
     * Scratch space whose contents are thrown away; only the byte counts matter. 640 bytes is 20
     * ms at 32 bytes per ms.
     */
    private final ByteBuffer cache = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN);
    private final List<Integer> togglePoints = new ArrayList<>();

    private TonePlayer tonePlayer;
    private Runnable mOnChanged;

    private boolean isOpen;
    private int startPoint;
    private int endPoint;
    private int totalRead;

    public BOSSwitcher(ReadableByteChannel source) {
        LogDog.i(TAG, "bos cc track ( ", source, " ) created");

        this.mSource = source;
        this.isOpen = source.isOpen();
        // The task starts inside the constructor, so a listener set afterwards can miss the start
        // point.
        execute();
    }

    public static ToggleCCTrack.Switcher of(AudioTrack track) {
        return new BOSSwitcher(track.get());
    }


    private BOSSwitcher execute() {
        ThreadFactory.mainAudioStreamChain.runAtFixedRate(this::pre, this::run, this::post, 10L, this::isOpen
        );

        return this;
    }

    private void post() {
        LogDog.log(TAG, "post");
    }

    private void run() {
        // Depends on pre having set tonePlayer first.
        if (!tonePlayer.isPlaying()) {
            this.endPoint = getCurrentPosition();
            togglePoints.add(endPoint);
            // At 32 bytes per ms, an end point of 48000 bytes logs as 1500 ms.
            LogDog.i(TAG, "bos end toggle point : ", endPoint, endPoint / 32, "ms" );
            Optional.ofNullable(mOnChanged).ifPresent(Runnable::run);
            // Closing clears isOpen, which the chain checks, and closes the source.
            close();
        }
    }

    /**
     * Drains everything available until a read returns 0 or less and returns the running total. An
     * IOException, including a closed channel, closes the switcher. At 32 bytes per ms, 32000
     * bytes log as 1000 ms.
     */
    private int getCurrentPosition() {
        try {
            while (true) {
                int read = mSource.read(cache);
                if (read <= 0) break;
                ((Buffer) cache).clear();
                totalRead += read;
            }
        } catch (IOException e) {
            e.printStackTrace();
            close();
        }

        return totalRead;
    }

    private void pre() {
        tonePlayer = TonePlayer.getPlayer(AudioManager.STREAM_MUSIC, R.raw.voice_bos);
        int startPoint = getCurrentPosition();
        this.startPoint = startPoint;
        togglePoints.add(startPoint);
        Optional.ofNullable(mOnChanged).ifPresent(Runnable::run);

        tonePlayer.playAndRelease();
        LogDog.i(TAG, "bos start toggle point : ", startPoint, startPoint/32, "ms");

    }

    @Override
    public void setListener(Runnable listener) {
        this.mOnChanged = listener;
    }

    @Override
    public List<Integer> getSwitchingPoint() {
        // Returns the live list, holding the start point and then the end point.
        return togglePoints;
    }

    @Override
    public long limit() {
        // Total bytes drained from the source so far.
        return totalRead;
    }

    @Override
    public void close() {
        try {
            // The flag is cleared before closing the source, so isOpen reports false even if the
            // close throws.
            this.isOpen = false;
            this.mSource.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public String getValue(int state) {
        return "BOS";
    }

    @Override
    public long offset() {
        return 0;
    }

}
