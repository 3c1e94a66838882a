/*
 * Runs the wrapper and the recognizer against SemSoundTrigger, whose hearKeyphrase returns a
 * count: 1 when a started model took the spoken phrase and 0 when none did. The shared callback
 * keeps only detections in heard, so heard and that count together show whether a model is
 * listening.
 */
package com.samsung.android.voicewakeup.soundtrigger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.samsung.android.hardware.soundtrigger.SemSoundTrigger;
import com.samsung.android.models.ModelManager;
import com.samsung.android.wakeup.DspModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The recognizer and the wrapper on the DSP module: a refused start is retried once, and a model
 * whose data fails to load never starts.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTriggerTest {
    private final List<SemSoundTrigger.KeyphraseRecognitionEvent> heard = new ArrayList<>();
    private final IRecognitionCallback callback = new IRecognitionCallback() {
        @Override
        public void onKeyphraseDetected(SemSoundTrigger.KeyphraseRecognitionEvent event) {
            heard.add(event);
        }

        @Override
        public void onError(int status) {
        }

        @Override
        public void onRecognitionPaused() {
        }

        @Override
        public void onRecognitionResumed() {
        }
    };

    /**
     * The keyphrase text is what hearKeyphrase matches; the uuids come from a new ModelInfo.
     */
    private static SemSoundTrigger.KeyphraseSoundModel model(String text, byte[] data) {
        ModelInfo info = new ModelInfo();
        return new SemSoundTrigger.KeyphraseSoundModel(info.getModelUuid(), info.getVendorUuid(), data,
                new SemSoundTrigger.Keyphrase[]{new SemSoundTrigger.Keyphrase(0, 1, "en_US", text, new int[0])});
    }

    @Test
    public void refusedStartIsRetriedOnceAfterAStop() {
        SemSoundTriggerWrapper.RegisteredSoundModel registered =
                SemSoundTriggerWrapper.registerModel(model("Hey Retry", new byte[]{1}), this, callback);
        // 0 is the success status.
        assertEquals(0, SemSoundTriggerWrapper.startRecognition(registered));
        // the module refuses to start a started model; the wrapper stops it and starts it again
        assertEquals(0, SemSoundTriggerWrapper.startRecognition(registered));
        // Two starts still leave a single listening model, so one phrase gives one detection.
        assertEquals(1, SemSoundTrigger.hearKeyphrase("Hey Retry"));
        assertEquals(1, heard.size());

        // an unloaded model fails both tries, and the retry's status is returned
        SemSoundTriggerWrapper.unregisterModel(registered);
        // The status returned is STATUS_BAD_VALUE, and no model hears the phrase afterwards.
        assertEquals(SemSoundTrigger.STATUS_BAD_VALUE, SemSoundTriggerWrapper.startRecognition(registered));
        assertEquals(0, SemSoundTrigger.hearKeyphrase("Hey Retry"));
    }

    @Test
    public void modelThatFailsToLoadNeverStarts() {
        // Precondition: no model bytes exist for this name, so the model below is built from null
        // data.
        assertNull(ModelManager.getModelBytes("xx_yy"));
        ModelInfo info = DspModel.from(() -> ModelManager.getModelBytes("xx_yy")).getModel();
        // Named so the phrase below would reach it if it had started.
        info.setProperty("name", "Hey Missing");
        SemKeyPhraseRecognizer recognizer = new SemKeyPhraseRecognizer(info, callback);
        // start reports false, and neither a detection nor a listening model follows.
        assertFalse(recognizer.start());
        assertEquals(0, SemSoundTrigger.hearKeyphrase("Hey Missing"));
        assertEquals(0, heard.size());
    }
}
