/*
 * Wraps one DspModel with a keyphrase recognizer that is created lazily on start and then driven
 * by start, stop and close. All access to the recognizer is synchronized on the detector, and stop
 * or close before the first start do nothing because the recognizer is still null. On a successful
 * detection the callback turns the recognition's audio into an AudioTrack, dispatches a
 * HotWordDetector event carrying the detector's name, and pauses recognition until it is resumed.
 * Equality and hash delegate to the model, so a detector can equal its own model.
 */
package com.samsung.android.wakeup;

import com.samsung.android.audio.AudioSourceManager;
import com.samsung.android.audio.AudioTrack;
import com.samsung.android.env.HotWordDetector;
import com.samsung.android.hardware.soundtrigger.SemSoundTrigger;
import com.samsung.android.voicewakeup.soundtrigger.IRecognitionCallback;
import com.samsung.android.voicewakeup.soundtrigger.ModelInfo;
import com.samsung.android.voicewakeup.soundtrigger.SemKeyPhraseRecognizer;
import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.utils.LogDog;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Consumer;

public class DspDetector implements Closeable, DspModel {

    private static final String TAG = "RepeatableHWDetector";

    private final DspModel mModel;
    private final String mName;
    private SemKeyPhraseRecognizer mDetector;

    public DspDetector(DspModel dspModel) {
        mModel = dspModel;
        // The name is read from the model once, at construction.
        mName = dspModel.getModel().getName();
    }

    @Override
    public void close() {
        // Releases the recognizer only if one was created.
        doIfPresent(SemKeyPhraseRecognizer::release);
    }

    public void start() {
        createIfAbsent(mModel);
        doIfPresent(SemKeyPhraseRecognizer::start);
    }

    /**
     * The check and the creation happen under the same lock, so concurrent starts create only one
     * recognizer.
     */
    private SemKeyPhraseRecognizer createIfAbsent(DspModel dspModel) {
        synchronized (this) {
            if (mDetector == null) {
                mDetector = new SemKeyPhraseRecognizer(dspModel.getModel(),
                        new ContinuousDelegate(this));
            }
            return mDetector;
        }
    }

    public void stop() {
        doIfPresent(SemKeyPhraseRecognizer::stop);
    }

    private void doIfPresent(Consumer<SemKeyPhraseRecognizer> consumer) {
        synchronized (this) {
            Optional.ofNullable(mDetector).ifPresent(consumer);
        }
    }

    public String getName() {
        return mName;
    }

    @Override
    public int hashCode() {
        return mModel.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        // Compares the wrapped model with any other DspModel, whether a ConcreteDspModel or
        // another DspDetector.
        if (obj instanceof DspModel) {
            return mModel.equals(obj);
        }

        return super.equals(obj);
    }

    @Override
    public ModelInfo getModel() {
        return mModel.getModel();
    }

    @Override
    public String toString() {
        // Uses the identity hash via super, because hashCode here is the model's hash.
        return "DspDetector(" + mModel + ")@"+ Integer.toHexString(super.hashCode());
    }

    @Override
    public DspDetector create() {
        return this;
    }

    /**
     * Keeps the owning detector so callbacks reach its recognizer under the same lock.
     */
    private static class ContinuousDelegate implements IRecognitionCallback {

        private final DspDetector mDetector;

        public ContinuousDelegate(DspDetector hwDetector) {
            mDetector = hwDetector;
        }

        @Override
        public void onKeyphraseDetected(SemSoundTrigger.KeyphraseRecognitionEvent keyphraseRecognitionEvent) {
            LogDog.i(TAG, "onKeyphraseDetected::", keyphraseRecognitionEvent);
            // Null events and any nonzero status are ignored.
            if (keyphraseRecognitionEvent == null) {
                return;
            }

            if (keyphraseRecognitionEvent.status == 0) {
                Arrays.stream(keyphraseRecognitionEvent.keyphraseExtras).forEach(System.out::println);
                System.out.println(keyphraseRecognitionEvent.captureFormat);

                // The channel passed to the global audio handler starts recording as soon as it is
                // constructed here.
                AudioTrack audioTrack =
                        AudioSourceManager.getHandler()
                                          .apply(new DspAudioSourceEvent(keyphraseRecognitionEvent));

                HotWordDetector event =
                        HotWordDetector.of(mDetector.getName(), mDetector)
                                       .setAudioTrack(audioTrack);

                EventDispatcher.getDefault()
                               .dispatchEvent(HotWordDetector.class, event);

                // Pauses after dispatching the event; onRecognitionResumed starts recognition
                // again.
                mDetector.doIfPresent(SemKeyPhraseRecognizer::pause);
            }
        }

        @Override
        public void onError(int errorCode) {
        }

        @Override
        public void onRecognitionPaused() {
            mDetector.doIfPresent(SemKeyPhraseRecognizer::pause);
        }

        @Override
        public void onRecognitionResumed() {
            mDetector.doIfPresent(SemKeyPhraseRecognizer::start);
        }
    }
}
