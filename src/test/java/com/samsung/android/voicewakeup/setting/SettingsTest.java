package com.samsung.android.voicewakeup.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.samsung.android.wakeup.BootCompletedReceiver;
import com.samsung.phoebus.event.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * J3, J4, J5: the settings provider, the soft reset and detection on/off, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private static Uri uri(String path) {
        return Uri.parse("content://" + SettingConstants.AUTHORITY + "/" + path);
    }

    private String query(String path) {
        try (Cursor c = resolver.query(uri(path), null, null, null, null)) {
            c.moveToFirst();
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.append(i == 0 ? "" : ",").append(c.getColumnName(i)).append('=').append(c.getString(i));
            }
            return row.toString();
        }
    }

    private void update(String path, String key, Object value) {
        ContentValues values = new ContentValues();
        if (value instanceof Boolean) values.put(key, (Boolean) value);
        else values.put(key, (String) value);
        resolver.update(uri(path), values, null, null);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootCompletedReceiver.class));
    }

    @Test
    public void providerAnswersQueriesAndDispatchesUpdates() {
        List<String> changed = new ArrayList<>();
        EventDispatcher.getDefault().registerHandler(SettingChanged.class, c -> changed.add(c.getKey()));

        assertEquals("isWakeUpEnabled=false,isMyVoiceEnrolled=true,isSeamlessEnabled=false", query("all"));
        assertEquals("isMyVoiceEnrolled=true", query("isMyVoiceEnrolled"));
        assertEquals("language=", query("language"));
        assertNull(resolver.query(uri("unknown"), null, null, null, null));

        update("isSeamlessEnabled", "isSeamlessEnabled", true);
        update("language", "language", "ko_KR");
        update("all", "isSeamlessEnabled", false);
        assertEquals("isSeamlessEnabled=true", query("isSeamlessEnabled"));
        assertEquals("language=ko_KR", query("language"));
        assertEquals(List.of("isSeamlessEnabled", "language"), changed);
        assertNull(resolver.call(uri(""), "deleteWakeupData()", null, null));
    }

    @Test
    public void wakeUpOnStartsDetectionOffStopsItAndSoftResetClears() throws InterruptedException {
        update("isWakeUpEnabled", "isWakeUpEnabled", true);
        update("isSeamlessEnabled", "isSeamlessEnabled", true);
        await(() -> receiverState() == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !"samsung.service.KeepAlive".equals(started.getAction())) {
        }
        assertEquals(app.getPackageName(), started.getPackage());
        assertEquals("isWakeUpEnabled=true", query("isWakeUpEnabled"));

        update("isWakeUpEnabled", "isWakeUpEnabled", false);
        await(() -> receiverState() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        assertEquals("samsung.service.KeepAlive", shadowOf(app).getNextStoppedService().getAction());

        update("isWakeUpEnabled", "isWakeUpEnabled", true);
        app.sendBroadcast(new Intent(SettingConstants.ACTION_SET_SOFT_RESET));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("isWakeUpEnabled=false,isMyVoiceEnrolled=true,isSeamlessEnabled=false", query("all"));
    }
}
