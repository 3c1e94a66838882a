package com.samsung.android.bixby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.samsung.android.audio.AudioTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * FastTrack's state moves: Init to Prepare once per press, Prepare to Started when the prepare
 * task opens the mic track, which another press's release leaves and a newer press releases (its
 * own release is PowerKeyTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class FastTrackTest {

    /** Keeps what is scheduled, for the test to run. */
    static class Clock extends ScheduledThreadPoolExecutor {
        final List<Long> delays = new ArrayList<>();
        final List<Runnable> tasks = new ArrayList<>();

        Clock() {
            super(1);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
            delays.add(unit.toMillis(delay));
            tasks.add(task);
            return super.schedule(() -> { }, 1, TimeUnit.DAYS);
        }

        void runLast() {
            tasks.get(tasks.size() - 1).run();
        }
    }

    private static KeyEvent power(long downTime, int action) {
        return new KeyEvent(downTime, downTime, action, KeyEvent.KEYCODE_POWER, 0);
    }

    @Test
    public void pressOpensTrackThatAnotherReleaseLeavesAndANewPressCloses() {
        Clock clock = new Clock();
        FastTrack.init(power(1000, KeyEvent.ACTION_DOWN));
        FastTrack.prepare(power(1000, KeyEvent.ACTION_DOWN), 150, clock);
        assertEquals(List.of(150L, 2000L, 60_000L), clock.delays);

        clock.tasks.get(0).run();
        AudioTrack track = new FastTrack().get();
        assertSame(track, new FastTrack().get());
        assertTrue(track.isOpen());
        // the 2 s guard leaves a started track; another press's release leaves it too
        clock.tasks.get(1).run();
        FastTrack.release(power(900, KeyEvent.ACTION_UP), clock);
        clock.runLast();
        assertTrue(track.isOpen());

        FastTrack.init(power(3000, KeyEvent.ACTION_DOWN));
        FastTrack.prepare(power(3000, KeyEvent.ACTION_DOWN), 200, clock);
        clock.tasks.get(clock.tasks.size() - 3).run();
        AudioTrack next = new FastTrack().get();
        assertTrue(next.isOpen());
        FastTrack.init(power(4000, KeyEvent.ACTION_DOWN));
        assertFalse(next.isOpen());
        clock.shutdownNow();
    }
}
