package com.samsung.android.voicewakeup.soundtrigger;

import com.samsung.android.hardware.soundtrigger.SemSoundTrigger;

/**
 * Delivered by SemSoundTriggerWrapper per registered model handle. When the sound trigger service
 * dies, onError receives Integer.MIN_VALUE.
 */
public interface IRecognitionCallback {
    /**
     * Called when the keyphrase is spoken.
     *
     * @param event Recognition event.
     */
    void onKeyphraseDetected(SemSoundTrigger.KeyphraseRecognitionEvent event);

    /**
     * Called when an error has occurred in recognition.
     *
     * @param status Error code that describes the error occurred.
     */
    void onError(int status);

    /**
     * Called when the recognition is paused temporarily for some reason.
     */
    void onRecognitionPaused();

    /**
     * Called when the recognition is resumed after it was temporarily paused.
     */
    public void onRecognitionResumed();
}
