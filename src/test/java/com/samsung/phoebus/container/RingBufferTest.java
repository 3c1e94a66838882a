/*
 * Tests that RingBuffer addresses its bytes by absolute offset. The helpers write bytes whose
 * values equal their offsets, so the contents of a read show which offsets it returned. Across the
 * assertions, limit is the total count of bytes ever put, and position is limit minus capacity, or
 * 0 before the ring fills.
 */
package com.samsung.phoebus.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The shared audio buffer: absolute offsets, wrap-around and underflow.
 */
public class RingBufferTest {

    private static ByteBuffer bytes(int from, int count) {
        ByteBuffer b = ByteBuffer.allocate(count);
        for (int i = 0; i < count; i++) {
            b.put((byte) (from + i));
        }
        b.flip();
        return b;
    }

    /**
     * Keeps only the n bytes that ring.get reports, so a read cut short at the limit gives a
     * shorter array.
     */
    private static byte[] get(RingBuffer ring, int offset, int length) {
        ByteBuffer dst = ByteBuffer.allocate(length);
        int n = ring.get(offset, length, dst);
        byte[] out = new byte[n];
        dst.flip();
        dst.get(out);
        return out;
    }

    @Test
    public void offsetsCountFromTheFirstByteAndReadingDoesNotConsume() {
        RingBuffer ring = new RingBuffer(8);
        ring.put(bytes(0, 5));
        assertEquals(0, ring.position());
        assertEquals(5, ring.limit());
        // From offset 2, 10 bytes are asked for but only offsets 2 to 4 exist below limit 5, so 3
        // bytes come back.
        assertArrayEquals(new byte[]{2, 3, 4}, get(ring, 2, 10));
        assertArrayEquals(new byte[]{2, 3}, get(ring, 2, 2));
        assertEquals(0, get(ring, 5, 4).length);
    }

    @Test
    public void writesWrapAroundAndKeepTheLastCapacityBytes() {
        RingBuffer ring = new RingBuffer(8);
        ring.put(bytes(0, 6));
        ring.put(bytes(6, 5));
        // 11 bytes fill an 8-byte ring, so offsets 0 to 2 are overwritten and position becomes 11
        // - 8 = 3.
        assertEquals(3, ring.position());
        assertEquals(11, ring.limit());
        assertArrayEquals(new byte[]{3, 4, 5, 6, 7, 8, 9, 10}, get(ring, 3, 8));

        ByteBuffer big = bytes(11, 20);
        // The 20-byte source is fully consumed although only its last 8 bytes stay: limit 31 and
        // position 31 - 8 = 23.
        ring.put(big);
        assertEquals(0, big.remaining());
        assertEquals(23, ring.position());
        assertEquals(31, ring.limit());
        assertArrayEquals(new byte[]{23, 24, 25, 26, 27, 28, 29, 30}, get(ring, 23, 8));
    }

    @Test
    public void readingAnOverwrittenOffsetUnderflows() {
        RingBuffer ring = new RingBuffer(8);
        ring.put(bytes(0, 10));
        // After 10 bytes, position is 2, so offset 1 is gone and throws, while offset 2 can still
        // be read.
        assertThrows(BufferUnderflowException.class, () -> ring.get(1, 4, ByteBuffer.allocate(4)));
        assertArrayEquals(new byte[]{2, 3}, get(ring, 2, 2));
    }
}
