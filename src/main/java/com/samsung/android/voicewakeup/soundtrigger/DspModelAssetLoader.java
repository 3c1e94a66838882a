/*
 * Reads model assets from an AssetManager into one byte array in the device's native byte order.
 * It either copies a single asset as is, or builds two length-prefixed sections from a parameter
 * asset and a binary asset.
 */
package com.samsung.android.voicewakeup.soundtrigger;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DspModelAssetLoader {

    public static byte[] load(AssetManager manager, String paramPath, String binaryPath) throws IOException {
        try (InputStream paramInputStream = manager.open(paramPath); InputStream binaryInputStream = manager.open(binaryPath)) {
            // Layout is [param length int][param bytes][binary length int][binary bytes], so the
            // size is both available() counts plus 8; for example, 10 and 100 give 118 bytes.
            ByteBuffer byteBuffer = ByteBuffer.allocate(paramInputStream.available() + binaryInputStream.available() + 4 * 2)
                    .order(ByteOrder.nativeOrder());
            byteBuffer.putInt(paramInputStream.available());

            while (paramInputStream.available() > 0)
                byteBuffer.put((byte) paramInputStream.read());

            byteBuffer.putInt(binaryInputStream.available());

            while (binaryInputStream.available() > 0)
                byteBuffer.put((byte) binaryInputStream.read());

            return byteBuffer.array();
        }
    }

    public static byte[] load(AssetManager manager, String paramPath) throws IOException {
        try(InputStream inputStream = manager.open(paramPath)) {
            ByteBuffer byteBuffer = ByteBuffer.allocate(inputStream.available()).order(ByteOrder.nativeOrder());

            while (inputStream.available() > 0)
                byteBuffer.put((byte) inputStream.read());

            return byteBuffer.array();
        }
    }
}
