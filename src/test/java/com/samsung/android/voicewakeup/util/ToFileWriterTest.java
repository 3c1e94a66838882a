/*
 * Fills a ToFileWriter that has a 1000-byte limit and checks the single file it leaves under the
 * app's external data directory.
 */
package com.samsung.android.voicewakeup.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

/**
 * The writer behind the auto saver stops taking bytes once its size limit is reached.
 */
@RunWith(RobolectricTestRunner.class)
public class ToFileWriterTest {

    @Test
    public void writesUntilTheLimitIsReachedThenRefuses() throws Exception {
        ToFileWriter writer = new ToFileWriter("Limit", 1000);
        assertEquals(600, writer.write(ByteBuffer.allocate(600)));
        // 600 + 400 reaches the 1000-byte limit exactly, and both writes are taken whole.
        assertEquals(400, writer.write(ByteBuffer.allocate(400)));
        // Past the limit even a one-byte write throws ClosedChannelException.
        assertThrows(ClosedChannelException.class, () -> writer.write(ByteBuffer.allocate(1)));
        writer.close();

        // One file, named with the Limit@ prefix, holds all 1000 bytes.
        File[] files = RuntimeEnvironment.getApplication().getExternalFilesDir("data").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("Limit@"));
        assertEquals(1000, files[0].length());
    }
}
