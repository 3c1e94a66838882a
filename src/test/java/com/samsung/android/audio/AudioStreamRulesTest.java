/*
 * Checks two behaviours of the audio streaming classes. First, each new Order closes the one being
 * streamed, and KILLALL closes the one still open. Second, NonBlockingWritableByteChannel hands a
 * destination that accepts at most 100 bytes per write every byte, in order, possibly after write
 * has returned.
 */
package com.samsung.android.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.samsung.android.Waits;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Pipe;
import java.nio.channels.WritableByteChannel;

/**
 * The rules J8's streaming rests on: one stream at a time, and a destination that takes only part
 * of each write still gets every byte in order.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioStreamRulesTest {

    /**
     * The pipe's source is set non-blocking, so a read from it returns at once when nothing has
     * been written.
     */
    private static Order order() throws Exception {
        Pipe pipe = Pipe.open();
        pipe.source().configureBlocking(false);
        return new Order.Builder().setSrc(AudioTrack.of(pipe.source())).setDest(pipe.sink()).build();
    }

    @Test
    public void newOrderClosesTheStreamingOneAndKillAllClosesIt() throws Exception {
        Order first = order();
        Order second = order();
        // Handing over the second Order is what closes the first.
        AudioStreamHandler.getHandler().accept(first);
        AudioStreamHandler.getHandler().accept(second);
        assertFalse(first.isOpen());
        assertTrue(second.isOpen());
        AudioStreamHandler.getHandler().accept(AudioStreamEvent.KILLALL);
        assertFalse(second.isOpen());
    }

    @Test
    public void partialWritesReachTheDestinationInOrder() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each write accepts at most 100 bytes and advances the buffer by that many, so the 1000
        // bytes arrive in at least 10 pieces.
        WritableByteChannel slow = new WritableByteChannel() {
            @Override
            public int write(ByteBuffer src) {
                int n = Math.min(100, src.remaining());
                // The wrapper may write from a thread other than the one running Waits. Locking on
                // out matches ByteArrayOutputStream's own lock, which size and toByteArray also
                // take.
                synchronized (out) {
                    out.write(src.array(), src.position(), n);
                }
                src.position(src.position() + n);
                return n;
            }

            @Override
            public boolean isOpen() {
                return true;
            }

            @Override
            public void close() {
            }
        };
        byte[] sent = new byte[1000];
        for (int i = 0; i < sent.length; i++) {
            // Values wrap every 256 bytes, so a reordered or repeated piece shows up as a mismatch
            // in assertArrayEquals.
            sent[i] = (byte) i;
        }
        WritableByteChannel channel = new NonBlockingWritableByteChannel(slow);
        ByteBuffer src = ByteBuffer.wrap(sent);
        // write may accept fewer bytes than remain, so it is called until the buffer is drained.
        while (src.hasRemaining()) {
            channel.write(src);
        }
        // The bytes can reach the destination after write has returned, so the check waits until
        // all 1000 are there.
        Waits.until(() -> out.size() == sent.length);
        assertArrayEquals(sent, out.toByteArray());
    }
}
