/*
 * Counts bytes read from a channel and, once a fixed number has been read, reports a span from 0
 * to that number as the wake-up word, then closes the source. pre records the starting point 0 and
 * notifies the listener, and each run does one read and discards the bytes. With ToggleCCTrack's
 * leading 0 the points become [0, 0] and then [0, 0, 41600], so the track's last unreversed cue
 * goes from (0, -1) to (0, 41600).
 */
package com.samsung.android.audio;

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

public class WuWSwitcher implements ToggleCCTrack.Switcher {

    private static final String TAG = "WuWSwitcher";

    private boolean isOpen;

    private int totalCount = 0;

    /**
     * 13 × 3200 = 41600 bytes.
     */
    private static final int BUCKET_SIZE = 13 * 3200;

    private final ByteBuffer cache = ByteBuffer.allocate(320 * 2).order(ByteOrder.LITTLE_ENDIAN);

    private final List<Integer> togglePoints = new ArrayList<>();
    private final ReadableByteChannel mSource;
    private Runnable mOnChanged;

    public WuWSwitcher(ReadableByteChannel source) {
        LogDog.i(TAG, "wuw cc track ( " , source, " ) created");
        mSource = source;
        isOpen = source.isOpen();
        execute();
    }

    public static ToggleCCTrack.Switcher of(AudioTrack track){
        return new WuWSwitcher(track.get());
    }


    private WuWSwitcher execute() {
        ThreadFactory.mainAudioStreamChain.runAtFixedRate(
                this::pre,
                this::run,
                this::post,
                1 * 3,
                this::isOpen
        );

        return this;
    }

    private void post() {
        LogDog.i(TAG, "post");
    }

    private void run() {
        int read;
        try {
            read = mSource.read(cache);
        } catch (IOException e) {
            e.printStackTrace();
            close();
            return;
        }

        if (read > 0) {
            // Bytes are only counted, not kept; the cache is cleared so the next read has room.
            totalCount += read;
            ((Buffer) cache).clear();
        } else if (read < 0) {
            close();
            return;
        }

        // the wake-up word is considered complete once a full bucket has been read
        if (totalCount >= BUCKET_SIZE) {
            LogDog.i(TAG, "totalCount ", totalCount, " got HiBixby ");
            // The point is the fixed bucket size, not the actual count, which can exceed it by
            // less than one 640-byte read.
            togglePoints.add(BUCKET_SIZE);
            mOnChanged.run();
            close();
        }
    }

    private void pre() {
        LogDog.i(TAG, "pre add 0 togglepoint");
        togglePoints.add(0);
        Optional.ofNullable(mOnChanged).ifPresent(Runnable::run);
    }


    @Override
    public void setListener(Runnable runnable) {
        mOnChanged = runnable;
    }

    @Override
    public List<Integer> getSwitchingPoint() {
        return togglePoints;
    }

    @Override
    public long limit() {
        return totalCount;
    }


    @Override
    public void close() {
        try {
            // isOpen is cleared before closing, so it reads false even if close throws.
            isOpen = false;
            mSource.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isOpen() {
        return isOpen;
    }

    @Override
    public String getValue(int i) {
        // Every point up to and including 41600 maps to "hibixby", and any later point maps to an
        // empty string.
        return i <= BUCKET_SIZE  ? "hibixby": "";
    }

    @Override
    public long offset() {
        return 0;
    }
}
