/*
 * Loads a wake-up model file from the app's assets for a language code, building the asset path
 * from a bit width and that code. The Locale overload turns a locale into such a code, and the
 * deprecated getModel hands a supplier of the "en_us" bytes to DspModel.
 */
package com.samsung.android.models;

import com.samsung.android.voicewakeup.soundtrigger.DspModelAssetLoader;
import com.samsung.android.wakeup.DspModel;
import com.samsung.phoebus.utils.GlobalConstant;
import com.samsung.phoebus.utils.LogDog;

import java.io.IOException;
import java.util.Locale;

public class ModelManager {
    private static final java.lang.String TAG = "ModelManager";

    @Deprecated
    public static DspModel getModel() {
        return DspModel.from(() -> getModelBytes("en_us"));
    }

    public static byte[] getModelBytes(java.util.Locale locale) {
        // Example: language "en" with country "US" gives "en_us".
        return getModelBytes(locale.getLanguage() + "_" + locale.getCountry().toLowerCase());
    }

    public static byte[] getModelBytes(String locale) {
        // Stays null if loading throws IOException; the end log is written either way.
        byte[] ret = null;
        try {
            LogDog.d(TAG, "loading start ", locale);
            // The bit width is fixed at 32 here.
            ret = DspModelAssetLoader.load(GlobalConstant.getGlobalContext().getAssets(), getModelPath(32, locale));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            LogDog.d(TAG, "loading end ");
        }
        return ret;
    }

    static String getModelPath(int dim, String langCode) {
        LogDog.d(TAG, "model : " , String.format(java.util.Locale.ENGLISH, "%dbit/%2$s/gear_dsp_inv_hibixby.bin", dim, langCode));
        // Example: dim 32 with "en_us" gives "32bit/en_us/gear_dsp_inv_hibixby.bin".
        return String.format(java.util.Locale.ENGLISH, "%dbit/%2$s/gear_dsp_inv_hibixby.bin", dim, langCode);
    }
}
