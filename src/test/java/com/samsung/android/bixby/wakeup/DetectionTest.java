/*
 * Follows voice wake-up detection through its setting and environment, reading progress from the
 * StateMachine log. Enabling the setting turns on the boot receiver, starts KeepAlive and reaches
 * ResumeState. A screen off or another app's media pauses detection, and a headset plug overrides
 * the media pause. A language change runs Reset, Pause and Resume and leaves only that language's
 * model on the sound trigger. Disabling ends in FinalState and turns the receiver off.
 */
package com.samsung.android.bixby.wakeup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.net.Uri;
import android.os.Process;
import android.view.Display;

import com.samsung.android.Waits;
import com.samsung.android.hardware.soundtrigger.SemSoundTrigger;
import com.samsung.android.wakeup.BootCompletedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * J5 and J6: wake-up on starts detection and its environment gating, off undoes it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DetectionTest.ShadowPlayingAudioManager.class)
public class DetectionTest {
    /** The host's players: each one another app's, started. */
    @Implements(AudioManager.class)
    public static class ShadowPlayingAudioManager extends ShadowAudioManager {
        @Override
        protected AudioPlaybackConfiguration createAudioPlaybackConfiguration(AudioAttributes attributes) {
            // Every configuration this shadow creates is marked started, so setting one in place
            // counts as active playback by another app.
            AudioPlaybackConfiguration c = super.createAudioPlaybackConfiguration(attributes);
            c.handleStateEvent(AudioPlaybackConfiguration.PLAYER_STATE_STARTED, 0);
            return c;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes one setting through the app's provider, with the key as the URI path. Only Boolean
     * and String values are handled; any other type fails the String cast.
     */
    private void update(String key, Object value) {
        ContentValues values = new ContentValues();
        if (value instanceof Boolean) values.put(key, (Boolean) value);
        else values.put(key, (String) value);
        app.getContentResolver().update(
                Uri.parse("content://com.samsung.android.voicewakeup.setting.provider/" + key), values, null, null);
    }

    /** The states the detection state machine moved to, from its log. */
    private static List<String> states() {
        // Keeps the simple class name after the last dot and before the @hash of each "... to ..."
        // line. For example, "... to a.b.ResumeState@1f2e" gives "ResumeState". A line that does
        // not match is kept whole.
        return ShadowLog.getLogsForTag("StateMachine").stream()
                .map(l -> l.msg.replaceAll(".* to .*\\.(\\w+)@\\w+$", "$1")).collect(Collectors.toList());
    }

    private static String state() {
        List<String> states = states();
        // Empty string before the state machine has logged anything, so the first wait simply
        // keeps polling.
        return states.isEmpty() ? "" : states.get(states.size() - 1);
    }

    private int receiverState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, BootCompletedReceiver.class));
    }

    @Test
    public void detectionFollowsSettingAndEnvironment() throws Exception {
        ShadowProcess.setPid(Process.myPid() + 1);
        update("isWakeUpEnabled", true);
        // Turning the setting on also enables the boot receiver.
        Waits.until(() -> receiverState() == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        Waits.until(() -> "ResumeState".equals(state()));
        // The first service the app started is expected to be KeepAlive.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("samsung.service.KeepAlive", started.getAction());

        Display display = app.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        // Screen off pauses detection and screen on resumes it.
        shadowOf(display).setState(Display.STATE_OFF);
        Waits.until(() -> "PauseState".equals(state()));
        shadowOf(display).setState(Display.STATE_ON);
        Waits.until(() -> "ResumeState".equals(state()));

        // another app's media pauses detection, unless the audio goes to an external output
        AudioManager audio = app.getSystemService(AudioManager.class);
        // Another app's media playback pauses detection.
        shadowOf(audio).setActivePlaybackConfigurationsFor(
                List.of(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build()), true);
        Waits.until(() -> "PauseState".equals(state()));
        // A plugged headset (state 1) resumes despite the media, and unplugging (state 0) pauses
        // again until the playback list is emptied.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Waits.until(() -> "ResumeState".equals(state()));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Waits.until(() -> "PauseState".equals(state()));
        shadowOf(audio).setActivePlaybackConfigurationsFor(List.of(), true);
        Waits.until(() -> "ResumeState".equals(state()));

        // a language change resets the detectors, which load that language's model on the DSP
        int moves = states().size();
        update("language", "ko-KR");
        Waits.until(() -> states().subList(moves, states().size()).equals(List.of("ResetState", "PauseState", "ResumeState")));
        // The Korean model as shipped in the assets; the sound trigger must receive exactly these
        // bytes.
        byte[] korean = app.getAssets().open("32bit/ko_kr/gear_dsp_inv_hibixby.bin").readAllBytes();
        Waits.until(() -> SemSoundTrigger.loadedModelData().stream().anyMatch(d -> Arrays.equals(korean, d)));
        // Exactly one model is loaded afterwards.
        assertEquals(1, SemSoundTrigger.loadedModelData().size());

        // Turning the setting off ends the state machine in FinalState and disables the boot
        // receiver again.
        update("isWakeUpEnabled", false);
        Waits.until(() -> "FinalState".equals(state()));
        Waits.until(() -> receiverState() == PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }
}
