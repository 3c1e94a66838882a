package com.samsung.android.voicewakeup.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.samsung.phoebus.event.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * J3 and J4: the settings provider and the soft reset, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private static Uri uri(String path) {
        return Uri.parse("content://" + SettingConstants.AUTHORITY + "/" + path);
    }

    /**
     * Reads the first row only and flattens it to name=value pairs joined by commas, e.g. an empty
     * language gives language=; it expects a cursor, so the unknown path is queried directly
     * instead.
     */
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
        // Any value that is not a Boolean is cast to String.
        if (value instanceof Boolean) values.put(key, (Boolean) value);
        else values.put(key, (String) value);
        resolver.update(uri(path), values, null, null);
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
        update("language", "language", "ko-KR");
        // Through all, this update leaves isSeamlessEnabled true and dispatches no event.
        update("all", "isSeamlessEnabled", false);
        // an update without its path's key changes nothing
        update("isSeamlessEnabled", "language", "en-US");
        assertEquals("isSeamlessEnabled=true", query("isSeamlessEnabled"));
        assertEquals("language=ko-KR", query("language"));
        // last: detection starting may store the agent's language
        update("isWakeUpEnabled", "isWakeUpEnabled", true);
        assertEquals("isWakeUpEnabled=true", query("isWakeUpEnabled"));
        // Exactly one event per changed key, in order; the updates through all and with a
        // mismatched key add none.
        assertEquals(List.of("isSeamlessEnabled", "language", "isWakeUpEnabled"), changed);
        // The provider answers this method name with a null result.
        assertNull(resolver.call(uri(""), "deleteWakeupData()", null, null));

        // J4: the soft reset clears both flags
        app.sendBroadcast(new Intent(SettingConstants.ACTION_SET_SOFT_RESET));
        // Runs the broadcast's receiver before the flags are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Both switchable flags are back to false while enrollment stays true.
        assertEquals("isWakeUpEnabled=false,isMyVoiceEnrolled=true,isSeamlessEnabled=false", query("all"));
    }
}
