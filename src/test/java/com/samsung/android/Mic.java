package com.samsung.android;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The device's microphone: an AudioRecord reads what it has heard, on each of its channels, then
 * nothing (0 bytes).
 */
public final class Mic implements ShadowAudioRecord.AudioRecordSource {
    private final ConcurrentLinkedQueue<Short> mHeard = new ConcurrentLinkedQueue<>();
    private volatile int mChannels = 1;

    public static Mic install() {
        Mic mic = new Mic();
        ShadowAudioRecord.setSourceProvider(record -> {
            mic.mChannels = record.getChannelCount();
            return mic;
        });
        return mic;
    }

    /** Hears 16-bit samples; returns them as the mono little-endian bytes the app records. */
    public byte[] hear(short... samples) {
        ByteBuffer mono = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (short sample : samples) {
            mono.putShort(sample);
            mHeard.add(sample);
        }
        return mono.array();
    }

    @Override
    public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
        ByteBuffer out = buffer.order(ByteOrder.LITTLE_ENDIAN);
        int frame = 2 * mChannels;
        int max = Math.min(sizeInBytes, buffer.remaining());
        int read = 0;
        for (; read + frame <= max && !mHeard.isEmpty(); read += frame) {
            short sample = mHeard.poll();
            for (int c = 0; c < mChannels; c++) {
                out.putShort(sample);
            }
        }
        return read;
    }
}
