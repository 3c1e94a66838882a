package com.samsung.phoebus.container;

import java.nio.ByteBuffer;

/**
 * Bytes read by absolute offset, counted from the first byte ever written. Reading does not
 * consume, so several readers can follow one source, each from its own offset.
 */
public interface ByteReader {

    /**
     * The offset of the oldest byte still held.
     */
    int position();

    /**
     * The number of bytes written so far, which is the offset the next byte will get.
     */
    int limit();

    /**
     * Copies up to length bytes from offset into dst, bounded by dst's free space and by limit.
     * Returns the count copied, 0 when nothing is there yet, and throws BufferUnderflowException
     * when offset is older than position.
     */
    int get(int offset, int length, ByteBuffer dst);
}
