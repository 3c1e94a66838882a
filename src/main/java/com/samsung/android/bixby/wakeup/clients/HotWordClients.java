/*
 * Routes a detector result to a registered client whose contains accepts it; when none does, a
 * fallback logs the result and drops it. Clients come from BuildConfig.CLIENT_MAP in a HashSet, so
 * if several match, which one runs is not fixed.
 */
package com.samsung.android.bixby.wakeup.clients;

import com.samsung.android.bixby.wakeup.BuildConfig;
import com.samsung.android.env.HotWordDetector;
import com.samsung.phoebus.utils.LogDog;

import java.util.HashSet;
import java.util.Set;

public class HotWordClients {
    private static final String TAG = "HotWordClients";

    public static final Set<HotWordClient> mClients = new HashSet<>(BuildConfig.CLIENT_MAP);
    /**
     * Implements only execute; it is used through orElse, never through the filter.
     */
    private static final HotWordClient MissingClient = (v) -> {
        LogDog.e(TAG, "There are no owner of ", v);
        v.drop();
    };

    public static void handler(HotWordDetector searchResult) {
        // Only detected results are dispatched to a client.
        if (searchResult.isDetected()) {
            LogDog.i(TAG, "find and do it");
            mClients.stream()
                    .filter(client -> client.contains(searchResult))
                    .findFirst()
                    .orElse(MissingClient)
                    .execute(searchResult);
        } else if (searchResult.isActive()) {
            searchResult.isExternal();
        }
    }
}
