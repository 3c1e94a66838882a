/*
 * A sticky Android service that reacts to being started and to one broadcast action by dispatching
 * events through the default event dispatcher. A start with a null intent dispatches a settings
 * refresh. The first start also registers a receiver for the restart action, and each such
 * broadcast dispatches a kill-all audio stream event. onDestroy unregisters that receiver. Binding
 * is not supported, and dump prints the service's manifest info plus two stored settings.
 */
package com.samsung.android.env;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.util.PrintWriterPrinter;

import com.samsung.android.audio.AudioStreamEvent;
import com.samsung.android.voicewakeup.setting.SettingChanged;
import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.utils.LogDog;

import dagger.hilt.android.AndroidEntryPoint;

import java.io.FileDescriptor;
import java.io.PrintWriter;

@AndroidEntryPoint
public class PersistentService extends Hilt_PersistentService {

    public static final String ACTION_VOICE_WAKEUP_RESTART =
            "com.samsung.android.voicewakeup.action.VOICE_WAKEUP_RESTART";
    private static final String TAG = "PersistentService";
    private BixbyEventReceiver mBixbyEventReceiver;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogDog.i(TAG, "onStartCommand ", intent);
        // Android passes a null intent when it recreates a START_STICKY service after its process
        // was killed, so that restart path re-reads settings.
        if (intent == null) {
            EventDispatcher.getDefault().dispatchEvent(SettingChanged.class, SettingChanged.REFRESH);
        }

        // register only once, even when the service is started again
        if (mBixbyEventReceiver == null) {
            mBixbyEventReceiver = new BixbyEventReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_VOICE_WAKEUP_RESTART);
            registerReceiver(mBixbyEventReceiver, intentFilter);
        }
        // Asks the system to recreate the service if its process is killed, which leads back to
        // the null-intent branch above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        LogDog.i(TAG, "onDestroy");
        // The receiver exists only if onStartCommand ran, and unregistering a receiver that was
        // never registered throws IllegalArgumentException.
        if (mBixbyEventReceiver != null) {
            unregisterReceiver(mBixbyEventReceiver);
        }

        super.onDestroy();
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("DUMP OF SERVICE: " + getClass().getSimpleName());
        pw.println("ServiceInfo :");
        try {
            ServiceInfo info = getPackageManager().getServiceInfo(
                    new ComponentName(this, getClass().getName()), PackageManager.GET_META_DATA);
            info.dump(new PrintWriterPrinter(pw), "    ");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        SharedPreferences sp = SettingChanged.sSetting;
        // Missing keys print the defaults unknown and false.
        pw.println("language : " + sp.getString("language", "unknown"));
        pw.println("seamless enabled : " + sp.getBoolean("isSeamlessEnabled", false));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Static, so it holds no reference to the service; any action other than the restart one is
     * only logged.
     */
    private static class BixbyEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogDog.i(TAG, "Intent action : ", action);
            if (ACTION_VOICE_WAKEUP_RESTART.equals(action)) {
                EventDispatcher.getDefault().dispatchEvent(AudioStreamEvent.class, AudioStreamEvent.KILLALL);
            }
        }
    }
}
