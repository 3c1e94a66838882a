package com.samsung.android.sepunion;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's custom dump service ("semcustomdump"), which adds a registered file
 * to the device's dump reports. There is no such service here: it only keeps which file is
 * registered under which label.
 */
public class SemCustomDumpManager {

    private final Map<String, String> mDumpStates = new ConcurrentHashMap<>();

    /**
     * Registers path under label; a later call with the same label replaces the path.
     */
    public void setDumpState(String label, String path) {
        mDumpStates.put(label, path);
    }
}
