/*
 * Writes bytes to a file that is created lazily on the first write, in the app's external files
 * directory "data" and named prefix@currentTimeMillis. It counts the bytes written and closes
 * itself once the total reaches maxSize. close can be called at any time, and isOpen reflects
 * whichever path closed it.
 */
package com.samsung.android.voicewakeup.util;

import android.os.SystemClock;

import com.samsung.phoebus.utils.GlobalConstant;
import com.samsung.phoebus.utils.LogDog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;

public class ToFileWriter implements WritableByteChannel {
    private static final String TAG = "ToFileWriter";

    private boolean mOpen = true;

    private final String mPrefix;
    private final int maxSize;
    private File mFile;
    private WritableByteChannel mWritableByteChannel;
    private int written = 0;

    public ToFileWriter(String prefix) {
        // With Integer.MAX_VALUE as the limit there is no practical cap on size.
        this(prefix, Integer.MAX_VALUE);
    }

    public ToFileWriter(String prefix, int maxSize) {
        mPrefix = prefix;
        this.maxSize = maxSize;
    }

    /**
     * Creates the file and its channel. An IOException is only printed, which leaves the channel
     * null so that write can report the failure.
     */
    private void getWriter() {
        File externalFilesDir = GlobalConstant.getGlobalContext().getExternalFilesDir("data");
        mFile = new File(externalFilesDir, mPrefix + "@" + String.valueOf(System.currentTimeMillis()));
        try {
            mFile.createNewFile();
            mWritableByteChannel = Channels.newChannel(new FileOutputStream(mFile));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int write(ByteBuffer byteBuffer) throws IOException {
        // Opens on first use. The second null check turns a failed open into an IOException naming
        // the file.
        if (mWritableByteChannel == null) {
            getWriter();
            if (mWritableByteChannel == null) {
                throw new IOException("Unable to open " + mFile);
            }
        }

        // Starts at 0 so a write that throws adds nothing to the total.
        int write = 0;
        try {
            write = mWritableByteChannel.write(byteBuffer);
        } finally {
            // Only positive counts accumulate, and the last buffer is not trimmed. For example,
            // with maxSize 1000 and writes of 600 then 500, the total reaches 1100 and the channel
            // closes after the second write.
            if (write > 0) {
                written += write;
            }
            // stop writing once the size limit is reached
            if (written >= maxSize) {
                mOpen = false;
                mWritableByteChannel.close();
            }
        }
        return write;
    }

    @Override
    public boolean isOpen() {
        return mOpen;
    }

    @Override
    public void close() throws IOException {
        LogDog.i(TAG, "close");
        mOpen = false;
        if (mWritableByteChannel != null) {
            mWritableByteChannel.close();
        }
    }

    private int mHashCode = -1;

    @Override
    public int hashCode() {
        // Fixed from uptime on the first call, so toString shows the same id for this instance
        // afterwards.
        if (mHashCode == -1) {
            mHashCode = (int) SystemClock.uptimeMillis();
        }

        return mHashCode;
    }

    @Override
    public String toString() {
        // Shows the prefix until the file exists, then its absolute path.
        return "ToFileWriter " + (mFile == null ? mPrefix : mFile.getAbsolutePath()) + "@" + Integer.toHexString(hashCode());
    }
}
