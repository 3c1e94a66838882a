package com.samsung.android.hardware.soundtrigger;

import android.media.AudioFormat;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the device's sound trigger framework (the keyphrase DSP). It offers one module,
 * which keeps the models loaded on each attachment and their started state, and refuses what a
 * module refuses: a model without data, an unknown handle, starting a started model or stopping a
 * stopped one. Statuses follow the sound trigger convention: STATUS_OK (0), errors negative.
 *
 * Its additions are what it holds and how the keyphrase reaches it: loadedModelData() gives the
 * data of the models loaded now, and hearKeyphrase(text) stands for the DSP hearing the spoken
 * text. Every started model, on every attached module, with a keyphrase of that text (case
 * ignored) is reported to the module's StatusListener as a KeyphraseRecognitionEvent, on the
 * calling thread, before hearKeyphrase returns. A model whose config forbids multiple triggers is
 * stopped by its trigger.
 */
public class SemSoundTrigger {
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_INIT = -19;
    public static final int STATUS_BAD_VALUE = -22;
    public static final int STATUS_INVALID_OPERATION = -38;

    public static final int RECOGNITION_STATUS_SUCCESS = 0;

    private static final ModuleProperties MODULE =
            new ModuleProperties(1, UUID.fromString("a1757552-af10-11e7-985a-a3754010baa2"));
    private static final List<SemSoundTriggerModule> sAttached = new ArrayList<>();

    public static int listModules(ArrayList<ModuleProperties> modules) {
        modules.add(MODULE);
        return STATUS_OK;
    }

    /**
     * Returns null for an unknown module id. The handler is ignored: events come on the thread
     * that hears the keyphrase.
     */
    public static SemSoundTriggerModule attachModule(int moduleId, StatusListener listener, Handler handler) {
        if (moduleId != MODULE.id || listener == null) {
            return null;
        }
        SemSoundTriggerModule module = new SemSoundTriggerModule(listener);
        synchronized (sAttached) {
            sAttached.add(module);
        }
        return module;
    }

    static void detached(SemSoundTriggerModule module) {
        synchronized (sAttached) {
            sAttached.remove(module);
        }
    }

    /**
     * The data of every model loaded now, on every attached module.
     */
    public static List<byte[]> loadedModelData() {
        List<SemSoundTriggerModule> modules;
        synchronized (sAttached) {
            modules = new ArrayList<>(sAttached);
        }
        List<byte[]> data = new ArrayList<>();
        for (SemSoundTriggerModule module : modules) {
            data.addAll(module.loadedData());
        }
        return data;
    }

    /**
     * The DSP hears text. Returns the number of recognition events reported.
     */
    public static int hearKeyphrase(String text) {
        List<SemSoundTriggerModule> modules;
        synchronized (sAttached) {
            modules = new ArrayList<>(sAttached);
        }
        int reported = 0;
        for (SemSoundTriggerModule module : modules) {
            reported += module.hear(text);
        }
        return reported;
    }

    public interface StatusListener {
        void onRecognition(RecognitionEvent event);

        /**
         * 0 when recognition is enabled again, any other value when it is disabled.
         */
        void onServiceStateChange(int state);

        void onServiceDied();
    }

    public static class ModuleProperties {
        public final int id;
        public final UUID uuid;

        ModuleProperties(int id, UUID uuid) {
            this.id = id;
            this.uuid = uuid;
        }

        @Override
        public String toString() {
            return "ModuleProperties [id=" + id + ", uuid=" + uuid + "]";
        }
    }

    public static class Keyphrase {
        public final int id;
        public final int recognitionModes;
        public final String locale;
        public final String text;
        public final int[] users;

        public Keyphrase(int id, int recognitionModes, String locale, String text, int[] users) {
            this.id = id;
            this.recognitionModes = recognitionModes;
            this.locale = locale;
            this.text = text;
            this.users = users;
        }
    }

    public static class KeyphraseSoundModel {
        public final UUID uuid;
        public final UUID vendorUuid;
        public final byte[] data;
        public final Keyphrase[] keyphrases;

        public KeyphraseSoundModel(UUID uuid, UUID vendorUuid, byte[] data, Keyphrase[] keyphrases) {
            this.uuid = uuid;
            this.vendorUuid = vendorUuid;
            this.data = data;
            this.keyphrases = keyphrases;
        }
    }

    /**
     * A user's confidence level for a keyphrase; the callers pass none.
     */
    public static class ConfidenceLevel {
    }

    public static class KeyphraseRecognitionExtra {
        public final int id;
        public final int recognitionModes;
        public final int coarseConfidenceLevel;
        public final ConfidenceLevel[] confidenceLevels;

        public KeyphraseRecognitionExtra(int id, int recognitionModes, int coarseConfidenceLevel,
                ConfidenceLevel[] confidenceLevels) {
            this.id = id;
            this.recognitionModes = recognitionModes;
            this.coarseConfidenceLevel = coarseConfidenceLevel;
            this.confidenceLevels = confidenceLevels;
        }

        @Override
        public String toString() {
            return "KeyphraseRecognitionExtra [id=" + id + ", recognitionModes=" + recognitionModes
                    + ", coarseConfidenceLevel=" + coarseConfidenceLevel + "]";
        }
    }

    public static class RecognitionConfig {
        public final boolean captureRequested;
        public final boolean allowMultipleTriggers;
        public final KeyphraseRecognitionExtra[] keyphrases;
        public final byte[] data;

        public RecognitionConfig(boolean captureRequested, boolean allowMultipleTriggers,
                KeyphraseRecognitionExtra[] keyphrases, byte[] data) {
            this.captureRequested = captureRequested;
            this.allowMultipleTriggers = allowMultipleTriggers;
            this.keyphrases = keyphrases;
            this.data = data;
        }
    }

    public static class RecognitionEvent {
        public final int status;
        public final int soundModelHandle;
        /**
         * The format of the audio that follows the keyphrase: 16 kHz mono 16-bit PCM.
         */
        public final AudioFormat captureFormat;

        RecognitionEvent(int status, int soundModelHandle, AudioFormat captureFormat) {
            this.status = status;
            this.soundModelHandle = soundModelHandle;
            this.captureFormat = captureFormat;
        }
    }

    public static class KeyphraseRecognitionEvent extends RecognitionEvent {
        public final KeyphraseRecognitionExtra[] keyphraseExtras;

        KeyphraseRecognitionEvent(int status, int soundModelHandle, AudioFormat captureFormat,
                KeyphraseRecognitionExtra[] keyphraseExtras) {
            super(status, soundModelHandle, captureFormat);
            this.keyphraseExtras = keyphraseExtras;
        }

        @Override
        public String toString() {
            return "KeyphraseRecognitionEvent [status=" + status + ", soundModelHandle=" + soundModelHandle
                    + ", keyphraseExtras=" + Arrays.toString(keyphraseExtras) + "]";
        }
    }
}
