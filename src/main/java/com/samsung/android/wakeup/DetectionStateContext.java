/*
 * Keeps the most recent display, playback, external-device and audio-device values taken from
 * EnvChanged events, and answers detection questions from them. The machine calls save on each
 * event before the current state handles it, so states read up-to-date values. Each of the four
 * queries returns false when no value of its type has been seen.
 */
package com.samsung.android.wakeup;

import android.view.Display;

import com.samsung.android.env.AudioDeviceInfo;
import com.samsung.android.env.EnvChanged;
import com.samsung.android.env.ExternalDevice;
import com.samsung.android.env.PlaybackConfiguration;
import com.samsung.phoebus.utils.LogDog;

import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DetectionStateContext implements StateContext {
    private static final String TAG = "DetectionContext";

    /**
     * Holds the latest non-null value per filtered type. A type that is absent from an event keeps
     * its previous value.
     */
    final HashMap<Class<?>, Object> map = new HashMap<>();

    /**
     * Only these four types are pulled from each EnvChanged event.
     */
    final Set<Class<?>> filter = Stream.<Class<?>>of(Display.class, PlaybackConfiguration.class,
                                           ExternalDevice.class, AudioDeviceInfo.class)
                                       .collect(Collectors.toSet());
    /**
     * A copy-on-write list, so it can be iterated while another thread changes it.
     */
    private final List<DspDetector> mHWDetectors = new CopyOnWriteArrayList<>();

    public List<DspDetector> getHWDetectors() {
        return mHWDetectors;
    }

    void save(Object event) {
        if (event instanceof EnvChanged) {
            for (Class<?> clzz : filter) {
                saveLast(clzz, ((EnvChanged) event).get(clzz));
            }
        }
    }

    private void saveLast(Class<?> clzz, Object event) {
        if (event != null) {
            map.put(clzz, event);
        }
    }

    /**
     * Empty if nothing is stored. The ClassCastException guard returns empty instead of throwing
     * when the stored object is not of the requested type.
     */
    private <T> Optional<T> getLast(Class<T> clzz) {
        Object t = map.get(clzz);
        try {
            return Optional.ofNullable(t).map(clzz::cast);
        } catch (ClassCastException e) {
            return Optional.empty();
        }
    }

    /**
     * False unless the last display seen is valid and reports STATE_ON.
     */
    public boolean isDisplayOn() {
        return getLast(Display.class)
                .filter(Display::isValid)
                .map(Display::getState)
                .map(i -> i == Display.STATE_ON)
                .orElse(false);
    }

    public boolean isMediaPlaying() {
        return getLast(PlaybackConfiguration.class)
                .map(PlaybackConfiguration::isMediaPlaying)
                .orElse(false);
    }

    public boolean isExternalConnected() {
        return getLast(ExternalDevice.class)
                .map(ExternalDevice::isConnected)
                .orElse(false);
    }

    public boolean isExternalOutputUsed() {
        return getLast(AudioDeviceInfo.class)
                .map(AudioDeviceInfo::isConnected)
                .orElse(false);
    }

    /**
     * True only when the display is on, no external device is connected, and either no media is
     * playing or external output is in use. For example, with the display on, media playing,
     * external output connected and no external device, the result is true.
     */
    public boolean availableDetecting() {
        LogDog.d(TAG, "availableDetecting external ", isExternalConnected(),
                " display ", isDisplayOn(), " media ", isMediaPlaying(),
                "externalOutput", isExternalOutputUsed());
        return isDisplayOn()
                && (isExternalOutputUsed() || !isMediaPlaying())
                && !isExternalConnected();
    }
}
