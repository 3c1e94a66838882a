/*
 * Starts or stops detection when the wake-up setting changes, and turns language changes into
 * environment events for certain hot-word clients. start() and stop() pass one flag to two actions
 * over a parallel stream, so they may run on different threads in no fixed order. One action
 * creates or releases the single shared DetectionService. The other sets the persistent-service
 * flag.
 */
package com.samsung.android.bixby.wakeup;

import com.samsung.android.bixby.wakeup.clients.HotWordClient;
import com.samsung.android.bixby.wakeup.clients.HotWordClientBixby;
import com.samsung.android.bixby.wakeup.clients.HotWordClients;
import com.samsung.android.env.EnvChanged;
import com.samsung.android.voicewakeup.setting.PersistServiceManager;
import com.samsung.android.voicewakeup.setting.SettingChanged;
import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.utils.LogDog;
import com.samsung.phoebus.utils.PhLog;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * DetectionStarter starts or stops detection in response to setting changes.
 */
class DetectionStarter {
    private static final String TAG = "DetectionStarter";

    /**
     * Keys other than the three listed are ignored. Any exception in here, including one from
     * start() or stop(), is logged and then ends the whole process through System.exit(1).
     */
    public static Consumer<SettingChanged> handler = change -> {
        try {
            System.out.println("DetectionStarter got Changed::: " + change.getKey());
            switch (change.getKey()) {
                case "isWakeUpEnabled":
                    boolean value = change.getPreferences().getBoolean("isWakeUpEnabled", false);
                    System.out.println("DetectionStarter got value::: " + value);
                    if (value) {
                        start();
                    } else {
                        stop();
                    }
                    break;
                case "language":
                    // Only clients of the one subclass tested below get an EnvChanged dispatch,
                    // tagged with HotWordClient.class; while detection runs, DetectionService's
                    // handler receives it.
                    for(HotWordClient client: HotWordClients.mClients) {
                        if(client instanceof HotWordClientBixby) {
                            EventDispatcher.getDefault().dispatchEvent(EnvChanged.class, new EnvChanged(HotWordClient.class, client));
                        }
                    }
                    break;
                // An empty key reads the same preference and starts or stops exactly like the
                // isWakeUpEnabled case.
                case "":
                    boolean bootValue = change.getPreferences().getBoolean("isWakeUpEnabled", false);
                    System.out.println("DetectionStarter got value::: " + bootValue);
                    if (bootValue) {
                        start();
                    } else {
                        stop();
                    }
                    break;
                default:
                    break;
            }
            LogDog.i(TAG, "complete SettingChanged");
        } catch (Exception e) {
            e.printStackTrace();
            LogDog.e(TAG, e);
            System.exit(1);
        }
    };

    /**
     * Locking on the TAG constant serializes every create and release. A repeated start leaves the
     * running instance untouched, and a repeated stop finds null and does nothing.
     */
    private static void toggleService(Boolean which) {
        synchronized (TAG) {
            if (which) {
                if (sDetectionService.get() == null && sDetectionService.compareAndSet(null, new DetectionService())) {
                    sDetectionService.get().init(EventDispatcher.getDefault());
                }
            } else {
                DetectionService ds = sDetectionService.getAndSet(null);
                if (ds != null) {
                    ds.release(EventDispatcher.getDefault());
                }
            }
        }
    }

    static List<Consumer<Boolean>> starterPack = Arrays.asList(
            wich -> toggleService(wich),
            wich -> PersistServiceManager.setPersistent(wich)
    );

    static void start() {
        PhLog.i(TAG, "start Detection");
        starterPack.parallelStream().forEach(starter -> starter.accept(true));
    }

    static void stop() {
        PhLog.i(TAG, "stop Detection");
        starterPack.parallelStream().forEach(starter -> starter.accept(false));
    }

    private final static AtomicReference<DetectionService> sDetectionService = new AtomicReference<>();

}
