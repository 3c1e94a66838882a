package com.samsung.phoebus.audio.output;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import com.samsung.phoebus.utils.GlobalConstant;
import com.samsung.phoebus.utils.LogDog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays a short tone, a 16-bit PCM WAV raw resource, once on the given stream and then releases
 * it. The tone counts as playing from playAndRelease until its duration has passed in real time,
 * so isPlaying turns false by itself when the tone is over.
 */
public class TonePlayer {
    private static final String TAG = "TonePlayer";

    private final int mStream;
    private final byte[] mPcm;
    private final int mSampleRate;
    private final int mChannels;
    private volatile boolean mPlaying;

    private TonePlayer(int stream, byte[] pcm, int sampleRate, int channels) {
        mStream = stream;
        mPcm = pcm;
        mSampleRate = sampleRate;
        mChannels = channels;
    }

    /**
     * Loads the tone of resId for the legacy stream type. A resource that cannot be read gives a
     * player with no samples, which plays nothing.
     */
    public static TonePlayer getPlayer(int stream, int resId) {
        try (InputStream in = GlobalConstant.getGlobalContext().getResources().openRawResource(resId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return fromWav(stream, ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN));
        } catch (Exception e) {
            LogDog.e(TAG, "can't load tone ", resId, " ", e);
            return new TonePlayer(stream, new byte[0], 16000, 1);
        }
    }

    /**
     * Walks the RIFF chunks: "fmt " gives the channels and the sample rate, "data" the samples.
     */
    private static TonePlayer fromWav(int stream, ByteBuffer wav) throws IOException {
        if (wav.getInt(0) != 0x46464952 /* RIFF */ || wav.getInt(8) != 0x45564157 /* WAVE */) {
            throw new IOException("not a WAV file");
        }
        int channels = 1, sampleRate = 16000;
        int pos = 12;
        while (pos + 8 <= wav.limit()) {
            int id = wav.getInt(pos);
            int size = wav.getInt(pos + 4);
            pos += 8;
            if (id == 0x20746d66 /* "fmt " */) {
                channels = wav.getShort(pos + 2);
                sampleRate = wav.getInt(pos + 4);
            } else if (id == 0x61746164 /* "data" */) {
                byte[] pcm = new byte[Math.min(size, wav.limit() - pos)];
                ((ByteBuffer) wav.position(pos)).get(pcm);
                return new TonePlayer(stream, pcm, sampleRate, channels);
            }
            // Chunks are padded to an even size.
            pos += size + (size & 1);
        }
        throw new IOException("no data chunk");
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    /**
     * Starts the tone on its own thread and returns at once. The track is released when the tone
     * is over.
     */
    public void playAndRelease() {
        if (mPcm.length == 0) {
            return;
        }
        mPlaying = true;
        new Thread(this::play, TAG).start();
    }

    private void play() {
        AudioTrack track = null;
        try {
            track = new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(mStream).build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(mSampleRate)
                            .setChannelMask(mChannels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO)
                            .build())
                    .setTransferMode(AudioTrack.MODE_STATIC)
                    .setBufferSizeInBytes(mPcm.length)
                    .build();
            track.write(mPcm, 0, mPcm.length);
            track.play();
            // The tone lasts as long as its samples; wait that long before stopping the track.
            long durationMs = mPcm.length * 1000L / (mSampleRate * mChannels * 2L);
            LogDog.i(TAG, "play ", durationMs, "ms");
            Thread.sleep(durationMs);
            track.stop();
        } catch (Exception e) {
            LogDog.e(TAG, "play failed ", e);
        } finally {
            if (track != null) {
                track.release();
            }
            mPlaying = false;
        }
    }
}
