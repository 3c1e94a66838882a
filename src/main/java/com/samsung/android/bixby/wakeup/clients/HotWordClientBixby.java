/*
 * Handles a detected wake word for one client. Unless a lock or call edge case applies, it
 * notifies the agent's service early, runs MDW verification alongside on the audio executor, and
 * waits for the detector to complete. When the payload is true, it builds an Order whose
 * destination is the write end of a socket pair and dispatches it as an AudioStreamEvent.
 * generateOrder also starts the agent service with a LocalBinder, through which the agent reads
 * the socket's other end and subscribes to control-track cues. getHWModel caches the chosen model
 * in mReturnedModel, which generateOrder reads for the wake text.
 */
package com.samsung.android.bixby.wakeup.clients;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.Trace;

import com.samsung.android.audio.AudioStreamEvent;
import com.samsung.android.audio.BOSSwitcher;
import com.samsung.android.audio.CCTrack;
import com.samsung.android.audio.Order;
import com.samsung.android.audio.VADSwitcher;
import com.samsung.android.audio.WuWSwitcher;
import com.samsung.android.env.HotWordDetector;
import com.samsung.android.models.ModelManager;
import com.samsung.android.voicewakeup.setting.SettingChanged;
import com.samsung.android.wakeup.BootCompletedReceiver;
import com.samsung.android.wakeup.DspModel;
import com.samsung.android.wakeup.verifier.MdwManager;
import com.samsung.android.wakeup.verifier.MdwVerifier;
import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.track.Cue;
import com.samsung.phoebus.track.ICueChangedListener;
import com.samsung.phoebus.track.IMultiTrackProvider;
import com.samsung.phoebus.utils.GlobalConstant;
import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.PhLog;
import com.samsung.phoebus.utils.concurrent.ThreadFactory;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

public class HotWordClientBixby implements HotWordClient {
    private static final String TAG = "HotWordClientBixby";

    public static final String ACTION_LAUNCH_WITH_PRE_WAKEUP
            = "com.samsung.android.bixby.action.PRE_WAKEUP_LAUNCH_BIXBY";
    public static final String BIXBY_LANGUAGE_PROVIDER_KEY = "bixby_locale";

    public static final String CONTENT_BIXBY_LANGUAGE =
            "content://com.samsung.android.bixby.agent.common.settings/bixby_locale";
    public static final String PACKAGE_NAME_BIXBY = "com.samsung.android.bixby.agent";
    public static final String EXTRA_BINDER = "DataStreamBinder";
    public static final String EXTRA_BUNDLE = "DETAILS_META_DATA";


    @Override
    public void execute(HotWordDetector searchResult) {
        Trace.beginSection("Wakeup processing");
        final HotWordClientBixby client = this;
        // Edge cases drop the result at once, so no pre-intent, verification or order is produced.
        if (!HotWordClientBixbyEdgeCase.isEdgeCase()) {
            // Posted to the audio executor so execute returns without waiting on startService; it
            // is sent before verification finishes.
            runAsync(client::forClientLatencyPreIntent);
            Trace.endSection();
            // The verification runs concurrently; if it throws, the future handed to addVerifying
            // completes exceptionally.
            searchResult.addVerifying(
                    CompletableFuture.runAsync(() -> verifyMDW(searchResult), ThreadFactory.mainAudioStreamExecutor));
            searchResult.whenCompleteAsync((payload, error) -> {
                // Only a true payload starts streaming; a false one does nothing here.
                if (payload) {
                    // The tag is the package name, File.pathSeparator and TAG, e.g.
                    // "pkg:HotWordClientBixby" on Android, where the separator is ":".
                    final PowerManager.WakeLock wakeLock = ((PowerManager) GlobalConstant.getGlobalContext()
                            .getSystemService(Context.POWER_SERVICE))
                            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, GlobalConstant.getGlobalContext().getPackageName() +
                                    File.pathSeparator + TAG);
                    final Order order = generateOrder(
                            new Order.Builder().setSrc(searchResult.getAudioTrack()), searchResult.getExtra());

                    if (order.isOpen()) {
                        // Taken only for an open order, with a 60 * 1000 = 60000 ms timeout, so
                        // the lock ends even if the order never completes.
                        wakeLock.acquire(60 * 1000L);
                    }
                    order.whenCompleteAsync((completed, failure) -> {
                        // The lock may never have been taken (order not open) or may have timed
                        // out; releasing an unheld reference-counted lock throws.
                        if (wakeLock.isHeld()) {
                            wakeLock.release();
                        }
                    });

                    // Dispatched after the completion handler is attached, so the release is in
                    // place before the order can finish.
                    EventDispatcher.getDefault().dispatchEvent(AudioStreamEvent.class, order);
                }
            });
        } else {
            LogDog.e(TAG, "Edge case. So skip.");
            searchResult.drop();
            Trace.endSection();
        }
    }

    private void runAsync(Runnable p) {
        ThreadFactory.mainAudioStreamExecutor.execute(p);
    }

    /* send message immediately to bixby agent for client latency */
    private void forClientLatencyPreIntent() {
        Intent intent = new Intent(ACTION_LAUNCH_WITH_PRE_WAKEUP);
        intent.setComponent(ComponentName.createRelative(
                PACKAGE_NAME_BIXBY, "com.samsung.android.bixby.WinkService"));
        GlobalConstant.getGlobalContext().startService(intent);
        LogDog.i(TAG,"send ACTION_LAUNCH_WITH_PRE_WAKEUP");
    }

    private void verifyMDW(HotWordDetector searchResult) {
        Trace.beginSection("verifyMDW processing");
        final long sinceBoot = BootCompletedReceiver.sinceBoot();
        // Within 2 * 60 * 1000 = 120000 ms of boot, verification is skipped; a value of -1 never
        // triggers the skip.
        if (sinceBoot != -1 && sinceBoot <= 2 * 60 * 1000 /* 2min */) {
            LogDog.i(TAG, "Time after booting is less than 2 min, so MDW skip", sinceBoot);
            Trace.endSection();
            return;
        }

        // External sources are not verified locally; the detector id is cast to BluetoothDevice
        // and passed to MdwVerifier.notify.
        if (searchResult.isExternal()) {
            MdwVerifier.notify((BluetoothDevice) searchResult.getId(), true, true);
        } else {
            if(MdwManager.getInstance().getAvailable()) {
                final MdwVerifier verifier = new MdwVerifier().setExternal(searchResult.isExternal());
                verifier.prepare();
                if (verifier.verify()) {
                    LogDog.i(TAG, "mdw verified ");
                } else {
                    LogDog.e(TAG, "mdw lost, so cancel feeding client");
                    Trace.endSection();
                    // Throwing is what fails the verifying future from execute; a normal return
                    // counts as verified.
                    throw new RuntimeException("MDW VERIFY FAIL");
                }
            } else {
                LogDog.i(TAG, "MDW is not available. So skip.");
            }
        }
        Trace.endSection();
    }

    @Override
    public boolean contains(HotWordDetector searchResult) {
        // Exact, case-sensitive match on the detected hot word.
        return "Hi Bixby".equals(searchResult.getHotWord());
    }

    /**
     * Last model returned by getHWModel; null until it first runs.
     */
    private DspModel mReturnedModel;
    @Override
    public DspModel getHWModel() {
        // An empty or missing stored tag yields a Locale with an empty language, which triggers
        // the content-provider lookup.
        Locale currentLang = Locale.forLanguageTag(Settings.mPref.getString("language", ""));
        if (currentLang.getLanguage().isEmpty()) {
            currentLang = getBixbyLanguage();
        }
        // Cached because generateOrder reads the model tag from it; generateOrder calls getHWModel
        // itself when no model has been read yet.
        mReturnedModel = getHWModelFromLocale(currentLang);
        return mReturnedModel;
    }

    private DspModel getHWModelFromLocale(final Locale locale) {
        // The model bytes are supplied through a lambda; the locale's language tag is passed
        // alongside.
        return DspModel.from(
                () -> ModelManager.getModelBytes(getLocaleBixbyModel(locale)),
                locale.toLanguageTag());
    }

    private String getLocaleBixbyModel(final Locale locale) {
        // Locale.toString lowercased, e.g. ko-KR gives "ko_kr" and is kept, while en-GB gives
        // "en_gb" and falls to "en_us". An empty locale gives "" and also maps to "en_us".
        final String lang = locale.toString().toLowerCase();
        switch (lang) {
            case "ko_kr":
            case "zh_cn":
            case "pt_br":
                return lang;
            default:
                return "en_us";
        }

    }

    static class Settings {
        /**
         * The same preferences that getBixbyLanguage writes the "language" key into.
         */
        private static final SharedPreferences mPref = SettingChanged.sSetting;
    }

    private Order generateOrder(Order.Builder builder, @Nullable Bundle extra) {
        LogDog.i(TAG,"completeOrder");
        // The VAD and WuW control tracks are always added; BOS is added only when not seamless.
        builder.addCCTrack("VADTrack", VADSwitcher::of)
                .addCCTrack("WuWTrack", WuWSwitcher::of);

        final boolean isSeamless;
        // A non-null extra decides seamless mode and also sets isAOMWakeup to true below;
        // otherwise the stored setting decides.
        if (extra != null) {
            isSeamless = extra.getBoolean("isSeamless", false);
        } else {
            isSeamless = Settings.mPref.getBoolean("isSeamlessEnabled", false);
        }

        if (!isSeamless) {
            builder.addCCTrack("BOSTrack", BOSSwitcher::of);
        }

        // The binder must exist before build so its write end becomes the order's destination.
        LocalBinder binder = new LocalBinder();
        builder.setDestFrom(binder.mPfd);
        Order order = builder.build();

        // Copied after build because the extra tracks only exist once the order is built;
        // registerListener looks them up by name.
        binder.setExtra(order.getExtraTracks());

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        Bundle wakeupParams = new Bundle();
        wakeupParams.putBoolean("wakeupword", isSeamless);
        // Ensures the tag read on the next line comes from a resolved model when getHWModel has
        // not run yet.
        if (mReturnedModel == null) {
            getHWModel();
        }
        // A model whose "tag" property starts with "ko" gets the Korean wake text; every other
        // model gets "Hi Bixby".
        wakeupParams.putString("wuwtext", mReturnedModel.getModel().getProperty("tag").startsWith("ko") ? "하이 빅스비" : "Hi Bixby");
        wakeupParams.putBoolean("isAEC", false);
        intent.putExtra("wakeup_params", wakeupParams);

        Bundle details = new Bundle();
        details.putBinder(EXTRA_BINDER, binder);
        details.putBoolean("wakeupword", isSeamless);
        intent.putExtra(EXTRA_BUNDLE, details);

        intent.putExtra("isMusicActive", false);
        intent.putExtra("isMediaControlActive", false);
        intent.putExtra("isAOMWakeup", extra != null);
        intent.setComponent(ComponentName.createRelative(PACKAGE_NAME_BIXBY, "com.samsung.android.bixby.WinkService"));
        intent.setAction("com.samsung.android.bixby.action.WAKEUP_LAUNCH_BIXBY");

        // The service start is posted to the audio executor, so the order is returned before the
        // intent goes out.
        runAsync(() -> GlobalConstant.getGlobalContext().startService(intent));

        return order;
    }

    /**
     * Reads the first row's bixby_locale column from the agent's provider and stores it under
     * "language", so later getHWModel calls read it from preferences. On any exception or empty
     * cursor the result is the empty-language locale, which maps to "en_us".
     */
    private Locale getBixbyLanguage() {
        final Uri uri = Uri.parse(CONTENT_BIXBY_LANGUAGE);
        String language = "";
        try {
            try (Cursor cursor = GlobalConstant.getGlobalContext().getContentResolver()
                    .query(uri, null, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    language = cursor.getString(cursor.getColumnIndex(BIXBY_LANGUAGE_PROVIDER_KEY));
                }
                SettingChanged.sSetting.edit()
                        .putString("language", language).apply();
            }
        } catch (Exception e) {
            LogDog.e(TAG, e);
        }

        // A null column value becomes "" here.
        return Locale.forLanguageTag(language == null ? "" : language);
    }

    /**
     * Handed to the agent inside the intent; the remote side calls getFd for the read end and
     * registerListener for cue updates of the order's extra tracks.
     */
    private static class LocalBinder extends IMultiTrackProvider.Stub {
        private static final String TAG = "LocalBinder";
        private final Map<String, CCTrack> mCCTracks = new HashMap<>();
        ParcelFileDescriptor[] pfd;
        final int INDEX_READ = 0;
        final int INDEX_WRITE = 1;
        private ParcelFileDescriptor mPfd;

        LocalBinder() {
            try {
                // Index 1 (write) goes to the order and index 0 (read) to the agent; if creation
                // fails, mPfd stays null and getFd returns null.
                pfd = ParcelFileDescriptor.createReliableSocketPair();
                if (pfd != null) {
                    mPfd = pfd[INDEX_WRITE];
                    PhLog.i(TAG, "got pipe for write");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public ParcelFileDescriptor getFd() throws RemoteException {
            if (pfd != null) {
                PhLog.i(TAG, "got pipe for read");
                return pfd[INDEX_READ];
            }
            return null;
        }

        @Override
        public void registerListener(String name, final ICueChangedListener listener) {
            LogDog.i(TAG, "registerListener ", name, " listener ", listener);
            // Names with no matching extra track are ignored; cues are forwarded across the
            // binder, and a RemoteException is only printed.
            Optional.ofNullable(mCCTracks.get(name)).ifPresent(track -> {
                track.setCueChangeListener(new Cue.ICueChangeListener() {
                    @Override
                    public void onReceived(Cue cue) {
                        try {
                            listener.onReceived(cue);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            });
        }

        private void setExtra(Map<String, CCTrack> extraTracks) {
            mCCTracks.putAll(extraTracks);
        }
    }
}
