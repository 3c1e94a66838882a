/*
 * Exposes the audio captured after a keyphrase recognition as a readable channel. Construction
 * creates and starts a sound-trigger audio record, reads pull from it, and close stops it. The
 * recognition event is only stored.
 */
package com.samsung.android.wakeup;

import com.samsung.android.hardware.soundtrigger.SemSoundTrigger;
import com.samsung.android.voicewakeup.soundtrigger.SemSoundTriggerAudioRecord;
import com.samsung.phoebus.utils.GlobalConstant;
import com.samsung.phoebus.utils.LogDog;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;

class DspAudioSourceEvent implements ReadableByteChannel {

    private static final String TAG = "DspAudioSourceEvent";

    private final SemSoundTrigger.KeyphraseRecognitionEvent mKeyphraseRecognitionEvent;

    private final SemSoundTriggerAudioRecord mSemSoundTriggerAudioRecord;

    public DspAudioSourceEvent(SemSoundTrigger.KeyphraseRecognitionEvent keyphraseRecognitionEvent) {
        mKeyphraseRecognitionEvent = keyphraseRecognitionEvent;
        mSemSoundTriggerAudioRecord = new SemSoundTriggerAudioRecord(GlobalConstant.getGlobalContext());
        // Recording starts at construction, so reads can begin as soon as the channel is handed
        // out.
        read = 0; mSemSoundTriggerAudioRecord.start();
    }

    /**
     * Running total across calls, used for logging; read() returns the bytes of the current
     * call.
     */
    private int read;
    @Override
    public int read(ByteBuffer dst) throws IOException {
        int n = mSemSoundTriggerAudioRecord.read(dst);
        // Negative results, such as end of stream, pass through without changing the running
        // total.
        if (n < 0) {
            return n;
        }
        read += n;
        // Logs only when the total lands exactly on a multiple of 3200 bytes, for example after
        // ten reads of 320 bytes.
        if ( read % 3200 == 0) {
            LogDog.i(TAG, "read " , read);
        }
        return n;
    }

    @Override
    public boolean isOpen() {
        return mSemSoundTriggerAudioRecord.isOpen();
    }

    @Override
    public void close() throws IOException {
        LogDog.i(TAG, "got close ");
        mSemSoundTriggerAudioRecord.stop();
    }
}
