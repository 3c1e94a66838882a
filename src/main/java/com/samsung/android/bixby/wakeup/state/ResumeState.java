/*
 * Active detection state. On entry it gathers the models of all registered hot word clients into a
 * set. If the context holds no detectors, it creates one per model; if the held detectors differ
 * from that set, it returns ResetState. Otherwise it calls MdwManager.getInstance in the
 * background and starts every detector. While the state is active, an EnvChanged event returns
 * PauseState when detecting becomes unavailable, or ResetState when the event carries a
 * HotWordClient. exit stops every detector.
 */
package com.samsung.android.bixby.wakeup.state;

import com.samsung.android.bixby.wakeup.clients.HotWordClient;
import com.samsung.android.bixby.wakeup.clients.HotWordClients;
import com.samsung.android.env.EnvChanged;
import com.samsung.android.wakeup.DetectionState;
import com.samsung.android.wakeup.DetectionStateContext;
import com.samsung.android.wakeup.DspDetector;
import com.samsung.android.wakeup.DspModel;
import com.samsung.android.wakeup.verifier.MdwManager;
import com.samsung.phoebus.utils.LogDog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

class ResumeState extends DetectionState {
    private static final String TAG = "HWResumeState";
    private DetectionStateContext mStateContext;

    @SuppressWarnings("unchecked")
    @Override
    public DetectionState enter(DetectionStateContext context) {
        mStateContext = context;
        // Collecting into a set merges clients whose models are equal, so they share a single
        // detector.
        Set<DspModel> allDetector = HotWordClients.mClients.stream()
                .map(HotWordClient::getHWModel)
                .collect(Collectors.toSet());
        List<DspDetector> currentDetectors = context.getHWDetectors();
        if (currentDetectors.isEmpty()) {
            allDetector.stream().
                    map(DspModel::create).
                    forEach(currentDetectors::add);
        } else if (allDetector.size() != currentDetectors.size() ||
                !allDetector.containsAll(currentDetectors)) {
            return new ResetState();
        }

        // runAsync with no executor runs on the common pool. enter does not wait for getInstance
        // to finish before it starts the detectors.
        CompletableFuture.runAsync(() -> {
            LogDog.i(TAG, "MdwManager getInstance start");
            MdwManager.getInstance();
            LogDog.i(TAG, "MdwManager getInstance stop");
        });

        currentDetectors.forEach(DspDetector::start);
        return null;
    }

    private boolean isPaused(DetectionStateContext context) {
        return !context.availableDetecting();
    }

    @Override
    public DetectionState event(EnvChanged envChanged) {
        // Availability is checked first, so a change that both pauses detecting and carries a
        // client leads to PauseState.
        if (isPaused(mStateContext)) {
            return new PauseState();
        }
        // get returns null unless the event's value is a HotWordClient, so other environment
        // changes leave the state as it is.
        HotWordClient hwClient = envChanged.get(HotWordClient.class);
        if (hwClient != null) {
            // if some client created or removed, reset to update the client.
            LogDog.i(TAG, "Some HotWordClient changed so reset ");
            return new ResetState();
        }
        return null;
    }

    @Override
    public void exit(DetectionStateContext context) {
        context.getHWDetectors().forEach(DspDetector::stop);
    }
}
