package com.samsung.android.bixby.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Tube.RawBuf: reads only what the stream has pending, and closes when a read meets the end of
 * the stream, on the array path and the byte-by-byte path.
 */
public class TubeTest {
    private static final byte[] DATA = "AD0000 mSBC".getBytes();

    /**
     * A stream whose available() is only an estimate that stays 1 at its end, so a read meets
     * the end (streams that report 0 there, as most do, never show RawBuf their end).
     */
    private static InputStream endsOnRead() {
        return new ByteArrayInputStream(DATA) {
            @Override
            public synchronized int available() {
                return 1;
            }
        };
    }

    private static int drain(Tube tube, ByteBuffer dst) throws IOException {
        int n;
        while ((n = tube.read(dst)) > 0) {
            assertTrue(tube.isOpen());
        }
        return n;
    }

    @Test
    public void rawBufReadsWhatIsPendingAndClosesAtEndOfStream() throws IOException {
        Tube pending = Tube.create(new ByteArrayInputStream(DATA));
        ByteBuffer dst = ByteBuffer.allocate(64);
        assertEquals(DATA.length, pending.read(dst));
        assertEquals(0, pending.read(dst));
        assertTrue(pending.isOpen());

        Tube array = Tube.create(endsOnRead());
        ByteBuffer heap = ByteBuffer.allocate(64);
        assertEquals(-1, drain(array, heap));
        assertEquals(DATA.length, heap.position());
        assertFalse(array.isOpen());

        Tube bytes = Tube.create(endsOnRead());
        ByteBuffer direct = ByteBuffer.allocateDirect(64);
        assertEquals(0, drain(bytes, direct));
        assertEquals(DATA.length, direct.position());
        assertFalse(bytes.isOpen());
    }
}
