/*
 * Runs recognition of one keyphrase model through SemSoundTriggerWrapper, keeping the registration
 * and forwarding events to the client callback. The sound model is built once in the constructor.
 * It is registered lazily by start or after a resume, and dropped when the service reports an
 * error so the next start registers it again. An inner listener passes on pause and resume notices
 * only while mState, set by start and cleared by stop, is 1.
 */
package com.samsung.android.voicewakeup.soundtrigger;

import android.util.Log;

import com.samsung.android.hardware.soundtrigger.SemSoundTrigger;

import java.util.UUID;

public class SemKeyPhraseRecognizer {
    private static final String TAG = "SemKeyPhraseRecognizer";

    private final ModelInfo mModelInfo;

    private final IRecognitionCallback mRecognitionCallback;
    private final SemSoundTrigger.KeyphraseSoundModel mSoundModel;
    private SemSoundTriggerWrapper.RegisteredSoundModel mRegisteredSoundModel;

    /**
     * Listener handed to the wrapper; it sits between the service and the client, so registration
     * and state are updated before the client is told.
     */
    private final IRecognitionCallback mListener = new IRecognitionCallback() {
        @Override
        public void onKeyphraseDetected(SemSoundTrigger.KeyphraseRecognitionEvent event) {
            Log.e(TAG, "GOT GOT : " + event);
            mRecognitionCallback.onKeyphraseDetected(event);
        }

        @Override
        public void onError(int status) {
            dropModel();
            mRecognitionCallback.onError(status);
        }

        @Override
        public void onRecognitionPaused() {
            if (mState == 1) {
                mRecognitionCallback.onRecognitionPaused();
            } else {
                Log.i(TAG, "Recognizer is already stopped. so do nothing");
            }
        }

        @Override
        public void onRecognitionResumed() {
            if (mState == 1) {
                // Re-registers only if an error dropped the model; recognition itself is not
                // restarted here.
                gainModel();
                mRecognitionCallback.onRecognitionResumed();
            } else {
                Log.i(TAG, "Recognizer is already stopped. so do nothing");
            }
        }
    };
    // 1 while recognition is started, 0 once stopped
    private int mState = 0;

    public SemKeyPhraseRecognizer(ModelInfo info, IRecognitionCallback callback) {
        mModelInfo = info;
        mRecognitionCallback = callback;

        mSoundModel = createSoundModel(info);
    }

    private synchronized void dropModel() {
        SemSoundTriggerWrapper.unregisterModel(mRegisteredSoundModel);
        mRegisteredSoundModel = null;
    }

    private synchronized void gainModel() {
        if (mRegisteredSoundModel == null) {
            mRegisteredSoundModel = SemSoundTriggerWrapper.registerModel(mSoundModel, this, mListener);
        }
    }

    public synchronized boolean start() {
        // An existing registration is stopped first, so start can be called while already running.
        // If registration gives null, the wrapper returns -1 twice and start returns false.
        if (mRegisteredSoundModel == null)
            gainModel();
        else
            SemSoundTriggerWrapper.stopRecognition(mRegisteredSoundModel);

        int status = SemSoundTriggerWrapper.startRecognition(mRegisteredSoundModel);

        if (status == 0) {
            mState = 1;
            return true;
        } else
            return false;
    }

    public synchronized boolean stop() {
        SemSoundTriggerWrapper.stopRecognition(mRegisteredSoundModel);
        mState = 0;
        return true;
    }

    /**
     * Stops recognition without changing the state.
     *
     * @return always true
     */
    public synchronized boolean pause() {
        // Leaves mState unchanged, so if recognition was started, later pause and resume notices
        // from the service still reach the client.
        SemSoundTriggerWrapper.stopRecognition(mRegisteredSoundModel);
        return true;
    }

    public synchronized void release() {
        SemSoundTriggerWrapper.unregisterModel(mRegisteredSoundModel);
    }

    private static SemSoundTrigger.KeyphraseSoundModel createSoundModel(ModelInfo info) {
        SemSoundTrigger.Keyphrase[] keyphrases = new SemSoundTrigger.Keyphrase[1];
        keyphrases[0] = new SemSoundTrigger.Keyphrase(0,
                1, info.getLocale(), info.getName(),
                new int[0]);
        // The vendor UUID comes from the sound trigger module, not from ModelInfo.getVendorUuid,
        // and the model data is read once, here.
        UUID vendorUuid = SemSoundTriggerWrapper.getUuid();
        return new SemSoundTrigger.KeyphraseSoundModel(info.getModelUuid(), vendorUuid, info.getModelData(),
                keyphrases);
    }
}
