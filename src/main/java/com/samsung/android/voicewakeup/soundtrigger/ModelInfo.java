/*
 * Describes one keyphrase model as a Properties map, taking the name, locale, UUIDs, model data
 * location and capture duration from its keys with fixed fallbacks. Model bytes come from a
 * supplied reader when one is given, otherwise from a dataFile key resolved against the parent
 * directory of the File passed in. The model UUID is fixed on first read and used by toString and
 * hashCode, so both stay stable for the object's life.
 */
package com.samsung.android.voicewakeup.soundtrigger;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Supplier;

public class ModelInfo extends Properties {

    private static final String TAG = "ModelInfo";
    public static final ModelInfo BASIC_MODEL = new ModelInfo();

    static {
        BASIC_MODEL.setProperty("name", "Hi Bixby");
    }

    private final String mAbsolutePath;
    private String state;
    private UUID modelUuid;
    private UUID vendorUuid = UUID.fromString("a1757552-af10-11e7-985a-a3754010baa2");
    private byte[] modelData;
    private boolean captureAudio = true;
    private int captureAudioMs;
    private Supplier<byte[]> mReader;

    public ModelInfo(File file) {
        setProperty("name", "Hi Bixby");
        mAbsolutePath = file.getParent();
    }

    public ModelInfo() {
        this(new File(""));
    }

    public ModelInfo(Supplier<byte[]> memReader) {
        this(new File(""));
        this.mReader = memReader;
    }

    public String getName() {
        return getProperty("name");
    }

    public String getLocale() {
        return getProperty("locale", "en_US");
    }

    @Deprecated
    public void setState(String state) {
        this.state = state;
    }

    @Deprecated
    public String getState() {
        return state;
    }

    public UUID getModelUuid() {
        // The lock is the static TAG string, so it is shared by all instances; without a modelUuid
        // key a random UUID is made once and kept for this object.
        if (modelUuid == null) {
            synchronized (TAG) {
                if (modelUuid != null) {
                    // another thread set it while this one waited for the lock
                } else if (containsKey("modelUuid")) {
                    modelUuid = UUID.fromString(getProperty("modelUuid"));
                } else {
                    modelUuid = UUID.randomUUID();
                }
            }
        }

        return modelUuid;
    }

    public UUID getVendorUuid() {
        // A vendorUuid key overrides the fixed fallback and is parsed again on each call.
        if (containsKey("vendorUuid")) {
            this.vendorUuid = UUID.fromString(getProperty("vendorUuid"));
        }

        return vendorUuid;
    }

    public byte[] getModelData() {
        // A reader takes precedence over any dataFile key, and its result is returned without
        // being stored in modelData.
        if (mReader != null)
            return mReader.get();

        if (containsKey("dataFile")) {
            File file = new File(mAbsolutePath + "/" + getProperty("dataFile"));
            modelData = new byte[(int) file.length()];

            try (FileInputStream in = new FileInputStream(file)) {
                in.read(modelData, 0, modelData.length);
            } catch (IOException e) {
                // read failures are ignored; the buffer keeps the file's length
            }

            Log.d(TAG, "dataFile data size : " + modelData.length);
        } else {
            // Without a reader or a dataFile key, the last loaded data, or null, is returned.
            Log.d(TAG, "DspEnrollment data size : " + (modelData == null ? 0 : modelData.length));
        }

        return modelData;
    }

    public void setCaptureAudio(boolean captureAudio) {
        this.captureAudio = captureAudio;
    }

    public boolean isCaptureAudio() {
        return captureAudio;
    }

    public int getCaptureAudioMs() {
        // Parses the captureAudioDurationMs key on each call, defaulting to 5000; a non-numeric
        // value throws NumberFormatException.
        captureAudioMs = Integer.parseInt((String) getOrDefault("captureAudioDurationMs", "5000"));
        return captureAudioMs;
    }

    @Override
    public String toString() {
        return getName() + ", UUID=" + getModelUuid();
    }

    @Override
    public synchronized int hashCode() {
        return Objects.hash(getName(), getModelUuid());
    }

}
