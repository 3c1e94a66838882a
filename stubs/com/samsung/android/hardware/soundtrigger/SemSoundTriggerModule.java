/*
 * Keeps loaded models and their started configs in two in-memory maps per attachment and reaches
 * no DSP, unlike the device module, which passes these calls on to the sound trigger service.
 * Handles count up from 1 on each attachment and are never reused after an unload. A recognition
 * comes only from hear: it collects events under the lock, then calls the listener after releasing
 * it.
 */
package com.samsung.android.hardware.soundtrigger;

import android.media.AudioFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an attachment to the device's keyphrase DSP module (see SemSoundTrigger, whose
 * hearKeyphrase makes it hear the keyphrase). Handles are given out from 1; a model is started
 * while it holds a recognition config.
 */
public class SemSoundTriggerModule {

    private final SemSoundTrigger.StatusListener mListener;
    private final Map<Integer, SemSoundTrigger.KeyphraseSoundModel> mModels = new HashMap<>();
    private final Map<Integer, SemSoundTrigger.RecognitionConfig> mStarted = new HashMap<>();
    private int mNextHandle = 1;
    private boolean mAttached = true;

    SemSoundTriggerModule(SemSoundTrigger.StatusListener listener) {
        mListener = listener;
    }

    /**
     * Writes the new handle to soundModelHandle[0]; a model without data is refused and the
     * handle left as it was.
     */
    public synchronized int loadSoundModel(SemSoundTrigger.KeyphraseSoundModel model, int[] soundModelHandle) {
        if (!mAttached) {
            return SemSoundTrigger.STATUS_NO_INIT;
        }
        if (model == null || model.data == null || model.data.length == 0 || soundModelHandle == null
                || soundModelHandle.length == 0) {
            return SemSoundTrigger.STATUS_BAD_VALUE;
        }
        int handle = mNextHandle++;
        mModels.put(handle, model);
        soundModelHandle[0] = handle;
        return SemSoundTrigger.STATUS_OK;
    }

    public synchronized int startRecognition(int soundModelHandle, SemSoundTrigger.RecognitionConfig config) {
        if (!mAttached) {
            return SemSoundTrigger.STATUS_NO_INIT;
        }
        if (!mModels.containsKey(soundModelHandle) || config == null) {
            return SemSoundTrigger.STATUS_BAD_VALUE;
        }
        if (mStarted.containsKey(soundModelHandle)) {
            return SemSoundTrigger.STATUS_INVALID_OPERATION;
        }
        mStarted.put(soundModelHandle, config);
        return SemSoundTrigger.STATUS_OK;
    }

    public synchronized int stopRecognition(int soundModelHandle) {
        if (!mAttached) {
            return SemSoundTrigger.STATUS_NO_INIT;
        }
        if (!mModels.containsKey(soundModelHandle)) {
            return SemSoundTrigger.STATUS_BAD_VALUE;
        }
        if (mStarted.remove(soundModelHandle) == null) {
            return SemSoundTrigger.STATUS_INVALID_OPERATION;
        }
        return SemSoundTrigger.STATUS_OK;
    }

    /**
     * A started model is stopped as it is unloaded.
     */
    public synchronized int unloadSoundModel(int soundModelHandle) {
        if (!mAttached) {
            return SemSoundTrigger.STATUS_NO_INIT;
        }
        if (mModels.remove(soundModelHandle) == null) {
            return SemSoundTrigger.STATUS_BAD_VALUE;
        }
        mStarted.remove(soundModelHandle);
        return SemSoundTrigger.STATUS_OK;
    }

    /**
     * Unloads every model; later calls return STATUS_NO_INIT.
     */
    public synchronized void detach() {
        mAttached = false;
        mModels.clear();
        mStarted.clear();
        SemSoundTrigger.detached(this);
    }

    synchronized List<byte[]> loadedData() {
        List<byte[]> data = new ArrayList<>();
        for (SemSoundTrigger.KeyphraseSoundModel model : mModels.values()) {
            data.add(model.data);
        }
        return data;
    }

    /**
     * Reports each started model with a keyphrase of this text. The listener is called outside
     * the lock, so it may stop or unload models.
     */
    int hear(String text) {
        List<SemSoundTrigger.KeyphraseRecognitionEvent> events = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<Integer, SemSoundTrigger.RecognitionConfig> started : new ArrayList<>(mStarted.entrySet())) {
                int handle = started.getKey();
                SemSoundTrigger.RecognitionConfig config = started.getValue();
                if (!hasKeyphrase(mModels.get(handle), text)) {
                    continue;
                }
                events.add(new SemSoundTrigger.KeyphraseRecognitionEvent(SemSoundTrigger.RECOGNITION_STATUS_SUCCESS,
                        handle, captureFormat(), config.keyphrases));
                if (!config.allowMultipleTriggers) {
                    mStarted.remove(handle);
                }
            }
        }
        for (SemSoundTrigger.KeyphraseRecognitionEvent event : events) {
            mListener.onRecognition(event);
        }
        return events.size();
    }

    private static boolean hasKeyphrase(SemSoundTrigger.KeyphraseSoundModel model, String text) {
        if (model.keyphrases != null) {
            for (SemSoundTrigger.Keyphrase keyphrase : model.keyphrases) {
                if (keyphrase.text != null && keyphrase.text.equalsIgnoreCase(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static AudioFormat captureFormat() {
        return new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(16000)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO).build();
    }
}
