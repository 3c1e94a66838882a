/*
 * Keeps one process-wide attachment to the first sound trigger module and offers static calls to
 * load, start, stop and unload keyphrase models on it. The singleton is built when the class
 * loads: it lists the modules, attaches with a status listener, and throws if the attach fails.
 * The listener links each loaded model's handle to a callback and passes recognition events, pause
 * and resume notices and service death to those callbacks. A caller registers a model, starts and
 * stops recognition with the returned RegisteredSoundModel, and unregisters it to unload and
 * unlink.
 */
package com.samsung.android.voicewakeup.soundtrigger;

import android.util.Log;
import android.util.SparseArray;

import com.samsung.android.hardware.soundtrigger.SemSoundTrigger;
import com.samsung.android.hardware.soundtrigger.SemSoundTriggerModule;

import java.util.ArrayList;
import java.util.UUID;
import java.util.function.Consumer;

public class SemSoundTriggerWrapper {
    private static final String TAG = "SemSoundTriggerWrapper";

    private static final SemSoundTriggerWrapper wrapper = new SemSoundTriggerWrapper();

    private final SemSoundTrigger.ModuleProperties mModuleProperties;
    private final SoundTriggerStatusListener mReceiver;
    private SemSoundTriggerModule mModule;

    private SemSoundTriggerWrapper() {
        mReceiver = new SoundTriggerStatusListener();

        ArrayList<SemSoundTrigger.ModuleProperties> properties = new ArrayList<>();
        // A non-zero status is only logged; at least one module must be listed, or get(0) throws
        // and the class fails to initialise.
        int status = SemSoundTrigger.listModules(properties);
        if (status != 0)
            Log.e(TAG, "listModules ret error : " + status);

        mModuleProperties = properties.get(0);
        properties.forEach(p -> Log.d(TAG, "ModuleProperties : " + p));

        init();
    }

    private SemSoundTriggerModule init() {
        // Also called after the service dies, replacing mModule with a fresh attachment that uses
        // the same listener.
        mModule = SemSoundTrigger.attachModule(mModuleProperties.id, mReceiver, null);

        Log.d(TAG, "attached : " + mModuleProperties);

        if (mModule == null) {
            Log.e(TAG, "startRecognition cannot attach to sound trigger module");
            throw new RuntimeException("IT's NOt MY FAULT........by wakeup sound trigger");
        }

        return mModule;
    }

    private void deinit() {
        mModule.detach();
    }

    static UUID getUuid() {
        return wrapper.mModuleProperties.uuid;
    }

    private boolean isAttached() {
        return mModule != null;
    }

    private RegisteredSoundModel registerSoundModel(
            SemSoundTrigger.KeyphraseSoundModel model, Object owner, IRecognitionCallback cb
    ) {
        if (!isAttached()) {
            Log.e(TAG, "SoundTriggerManager is not attached");
            return new RegisteredSoundModel(null, -1);
        }

        // loadSoundModel writes the new handle into this one-element array. -1 stays as the marker
        // that no handle was given, and that marker, not the status, decides success.
        int[] handle = {-1};
        int status =
                mModule.loadSoundModel(model, handle);
        // A load that writes no handle gives null and links nothing, so the recognizer keeps no
        // registration and registers again on its next start.
        if (status != 0) {
            Log.e(TAG, "loadSoundModel call failed with " + status);
        }
        if (handle[0] == -1) {
            Log.e(TAG, "Invalid model handle");
            return null;
        }

        Log.e(TAG, "Success to registerModel :" + getUuid());

        RegisteredSoundModel rsm = new RegisteredSoundModel(model, handle[0]);
        // Linking the handle lets the listener route events for it to cb.
        mReceiver.link(handle[0], cb);

        return rsm;
    }

    public static RegisteredSoundModel registerModel(
            SemSoundTrigger.KeyphraseSoundModel model, Object owner, IRecognitionCallback cb
    ) {
        return wrapper.registerSoundModel(model, owner, cb);
    }

    public static int startRecognition(RegisteredSoundModel registeredSoundModel) {
        // Tries once; on a non-zero status it stops and tries a second time, returning that second
        // status. For example, a failure then a success returns 0, and a null model returns -1
        // both times.
        int status = wrapper.startAndGetStatus(registeredSoundModel);

        if (status != 0) {
            Log.e(TAG, "Failed to start recognition " + status + ":" + getUuid() + " so restart one time.");

            return wrapper.restartRecognition(registeredSoundModel);
        }

        Log.e(TAG, "Success to start recognition " + status + ":" + getUuid());

        return 0;
    }

    private int startAndGetStatus(RegisteredSoundModel registeredSoundModel) {
        if (registeredSoundModel == null) {
            Log.d(TAG, "registeredSoundModel is null!");
            return -1;
        }

        int modelHandle = registeredSoundModel.getHandle();
        return mModule.startRecognition(modelHandle, registeredSoundModel.getConfig());
    }

    private int restartRecognition(RegisteredSoundModel registeredSoundModel) {
        Log.d(TAG, "restart");

        stopRecognition(registeredSoundModel);

        int status = startAndGetStatus(registeredSoundModel);
        Log.e(TAG, "restartRecognition : " + status + ":" + getUuid());

        return status;
    }

    public static void stopRecognition(RegisteredSoundModel registeredSoundModel) {
        if (registeredSoundModel == null) {
            Log.d(TAG, "registeredSoundModel is null!");
            return;
        }

        int modelHandle = registeredSoundModel.getHandle();
        int status = wrapper.mModule.stopRecognition(modelHandle);
        if (status != 0) {
            Log.e(TAG, "Failed to stop recognition " + status + ":" + getUuid());
        } else {
            Log.e(TAG, "Success to stop recognition " + status + ":" + getUuid());
        }
    }

    public static void unregisterModel(RegisteredSoundModel registeredSoundModel) {
        // A null argument does nothing; otherwise the model is unloaded and its callback unlinked,
        // so later events for that handle are dropped.
        if (registeredSoundModel != null) {
            Log.e(TAG, "Success to unregisterModel :" + getUuid());
            int modelHandle = registeredSoundModel.getHandle();
            wrapper.mModule.unloadSoundModel(modelHandle);
            wrapper.mReceiver.unlink(modelHandle);
        }
    }

    private static class SoundTriggerStatusListener implements SemSoundTrigger.StatusListener {
        /**
         * Maps each loaded model handle to its callback; entries are added on registration and
         * removed on unregistration.
         */
        private final SparseArray<IRecognitionCallback> mMap = new SparseArray<>();

        @Override
        public void onRecognition(SemSoundTrigger.RecognitionEvent event) {
            Log.i(TAG, "GOT RecognitionEvent! ::: " + event);

            if (event == null) {
                Log.w(TAG, "Null recognition event!");
                return;
            }

            IRecognitionCallback cb = mMap.get(event.soundModelHandle);
            Log.i(TAG, "CB RecognitionEvent! ::: " + cb);
            // Events with a non-zero status, or for a handle with no linked callback, are dropped;
            // linked events are treated as keyphrase events.
            if (cb != null && event.status == 0) {
                cb.onKeyphraseDetected((SemSoundTrigger.KeyphraseRecognitionEvent) event);
            }
        }

        @Override
        public void onServiceStateChange(int state) {
            Log.i(TAG, "onServiceStateChange! ::: " + (state == 0 ?
                    " Resumed " :
                    " Paused "));

            // State 0 means resumed and any other value means paused, and the notice goes to every
            // linked callback.
            if (state == 0) {
                iteration(IRecognitionCallback::onRecognitionResumed);
            } else {
                iteration(IRecognitionCallback::onRecognitionPaused);
            }
        }

        @Override
        public void onServiceDied() {
            Log.e(TAG, "onServiceDied! ::: ");
            // Reattaching comes before the error callbacks, so a callback that unregisters its
            // model, as SemKeyPhraseRecognizer does, unloads it through the new module.
            wrapper.init();

            iteration(cb -> cb.onError(Integer.MIN_VALUE));
        }

        private void iteration(Consumer<IRecognitionCallback> consumer) {
            // Callbacks are copied out first because a callback may unregister its model and
            // delete from mMap while the loop would still be indexing it.
            ArrayList<IRecognitionCallback> callbacks = new ArrayList<>();
            for (int i = 0; i < mMap.size(); i++) {
                callbacks.add(mMap.valueAt(i));
            }
            callbacks.forEach(consumer);
        }

        void link(int handle, IRecognitionCallback cb) {
            mMap.put(handle, cb);
        }

        void unlink(int handle) {
            mMap.delete(handle);
        }
    }

    static class RegisteredSoundModel {
        private final int mHandle;
        private final SemSoundTrigger.RecognitionConfig mConfig;
        private final SemSoundTrigger.KeyphraseSoundModel mModel;

        /**
         * Every registration gets the same recognition config: one keyphrase entry with fixed
         * values and a fixed key=value data string.
         */
        RegisteredSoundModel(SemSoundTrigger.KeyphraseSoundModel model, int handle) {
            mModel = model;
            mHandle = handle;

            SemSoundTrigger.KeyphraseRecognitionExtra[] phrases = new SemSoundTrigger.KeyphraseRecognitionExtra[1];
            phrases[0] = new SemSoundTrigger.KeyphraseRecognitionExtra(
                    0,
                    1,
                    60,
                    new SemSoundTrigger.ConfidenceLevel[0]);

            byte[] data = "voice_trig=1300;wakeup_mode=3;".getBytes();

            mConfig = new SemSoundTrigger.RecognitionConfig(true, true,
                    phrases, data);
        }

        int getHandle() {
            return mHandle;
        }

        SemSoundTrigger.RecognitionConfig getConfig() {
            return mConfig;
        }
    }
}
