package com.samsung.android.bixby.wakeup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.samsung.android.Waits;
import com.samsung.android.voicewakeup.setting.SettingChanged;
import com.samsung.android.wakeup.BootCompletedReceiver;
import com.samsung.phoebus.event.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * J1 and J2: the app starts through its Hilt component, and BOOT_COMPLETED refreshes detection.
 * Each test class runs in a JVM of its own (see the pom), so the app's static state is new here.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static int receiverState(Context app) {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootCompletedReceiver.class));
    }

    @Test
    public void appStartsThroughHiltAndRefreshesThenBootStartsDetection() {
        WakeUpApp app = (WakeUpApp) RuntimeEnvironment.getApplication();
        // J1: injected from the component; REFRESH with wake-up off stops detection
        assertSame(EventDispatcher.getDefault(), app.mainEventDispatcher);
        assertSame(app.mainExceptionHandler, Thread.getDefaultUncaughtExceptionHandler());
        Waits.until(() -> receiverState(app) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        assertEquals(-1L, BootCompletedReceiver.sinceBoot());

        // J2: with wake-up on, BOOT_COMPLETED refreshes and detection starts
        SettingChanged.sSetting.edit().putBoolean("isWakeUpEnabled", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Waits.until(() -> receiverState(app) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("samsung.service.KeepAlive", started.getAction());
        long since = BootCompletedReceiver.sinceBoot();
        assertTrue(since >= 0 && since < 10_000);
    }
}
