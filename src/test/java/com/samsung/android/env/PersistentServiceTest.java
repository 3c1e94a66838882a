/*
 * Runs the keep-alive service under Robolectric and checks its effects through the events it posts
 * to the default EventDispatcher. The restart broadcast must yield exactly one
 * AudioStreamEvent.KILLALL. A start with a null intent must then add SettingChanged.REFRESH. The
 * dump must print the stored language setting and the seamless flag. A second test sends the
 * package-replaced broadcast and looks for its log line.
 */
package com.samsung.android.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.samsung.android.audio.AudioStreamEvent;
import com.samsung.android.voicewakeup.setting.SettingChanged;
import com.samsung.phoebus.event.EventDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * J9 and J13: the keep-alive service's restart, dump and null-intent refresh, and the
 * package-replaced receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void restartKillsStreamsDumpPrintsSettingsAndNullIntentRefreshes() {
        // One list gathers both event types in arrival order, so the list equality checks below
        // also check the order of events.
        List<Object> events = new ArrayList<>();
        EventDispatcher.getDefault().registerHandler(AudioStreamEvent.class, events::add);
        EventDispatcher.getDefault().registerHandler(SettingChanged.class, events::add);
        // Stored before the service starts, so the dump below can show it as "language : en_US".
        SettingChanged.sSetting.edit().putString("language", "en_US").commit();

        // The service is created and started with startId 1 before the restart broadcast is sent.
        PersistentService service = Robolectric.buildService(PersistentService.class,
                new Intent("samsung.service.KeepAlive")).create().startCommand(0, 1).get();
        app.sendBroadcast(new Intent(PersistentService.ACTION_VOICE_WAKEUP_RESTART));
        // Broadcasts are queued on the paused main looper; idling it delivers them before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        // Only KILLALL so far: the restart must not post a SettingChanged.
        assertEquals(List.of(AudioStreamEvent.KILLALL), events);

        // A null intent with startId 2, as Android passes when it restarts a sticky service.
        service.onStartCommand(null, 0, 2);
        assertEquals(List.of(AudioStreamEvent.KILLALL, SettingChanged.REFRESH), events);

        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out), new String[0]);
        // The first check passes the whole dump as its message, so a failure shows what was
        // printed.
        assertTrue(out.toString(), out.toString().contains("language : en_US"));
        assertTrue(out.toString().contains("seamless enabled : false"));
    }

    @Test
    public void packageReplacedIsLogged() {
        // setPackage limits delivery to this app, as the system does for MY_PACKAGE_REPLACED.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("WakeUp App is updated")));
    }
}
