package com.samsung.jni;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SBCdec's parsing: a frame is a sync header AD 00 00 and 54 body bytes, found across any chunk
 * boundary and after stray bytes; nothing is decoded once the decoder is released.
 */
@RunWith(RobolectricTestRunner.class)
public class SBCdecTest {

    private static List<byte[]> decode(byte[] data, int... cuts) {
        List<byte[]> frames = new ArrayList<>();
        SBCdec dec = new SBCdec();
        dec.setConsumer(pcm -> frames.add(pcm.clone()), Runnable::run);
        int from = 0;
        for (int cut : cuts) {
            dec.put(data, from, cut - from);
            from = cut;
        }
        dec.put(data, from, data.length - from);
        dec.release();
        dec.put(data, 0, data.length);
        return frames;
    }

    @Test
    public void framesAreFoundAcrossChunksAndAfterStrayBytes() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try (InputStream in = getClass().getResourceAsStream("/com/samsung/android/bixby/wakeup/sine1k.msbc")) {
            byte[] frames = in.readAllBytes();
            stream.write(frames, 0, 57);
            // stray bytes, one of them a near header (AD 00 01)
            stream.write(new byte[] {0x12, (byte) 0xAD, 0x00, 0x01, (byte) 0xAD});
            stream.write(frames, 57, frames.length - 57);
        }
        byte[] data = stream.toByteArray();

        List<byte[]> whole = decode(data);
        assertEquals(30, whole.size());
        assertEquals(240, whole.get(0).length);
        // cuts inside a header (AD | 00 00, AD 00 | 00), inside a body, and one byte at a time
        int[] oneByOne = new int[data.length - 1];
        for (int i = 0; i < oneByOne.length; i++) {
            oneByOne[i] = i + 1;
        }
        for (int[] cuts : new int[][] {{1, 2, 30, 100}, oneByOne}) {
            List<byte[]> chunked = decode(data, cuts);
            assertEquals(30, chunked.size());
            for (int i = 0; i < 30; i++) {
                assertArrayEquals(whole.get(i), chunked.get(i));
            }
        }
    }
}
