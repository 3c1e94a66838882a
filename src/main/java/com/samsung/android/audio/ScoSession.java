/*
 * Ties a caller's callback to the SCO state of one Bluetooth headset. whenConnected gets the
 * headset proxy asynchronously and starts voice recognition on the device. If that fails, it calls
 * the callback with a null device and an error. If it succeeds, the session observes
 * HeadsetProxy.proxy and calls the callback when a ScoDevice update reports SCO connected. It
 * keeps the callback's result and, on a disconnected update, completes the future created by
 * whenDisconnected with it and stops observing. close asks the proxy to stop voice recognition.
 */
package com.samsung.android.audio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;

import com.samsung.android.phoebus.util.HeadsetProxy;
import com.samsung.android.phoebus.util.ScoDevice;
import com.samsung.phoebus.utils.LogDog;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

public class ScoSession<T> implements AutoCloseable, Observer {

    private static final String TAG = "ScoSession";
    private final BluetoothDevice mDevice;
    private final BiFunction<? super ScoDevice, Throwable, ? extends T> mFunction;
    /**
     * The latest callback result, later passed to the disconnect handler.
     */
    private T mApplied;
    private CompletableFuture<T> mDisconnected;

    private ScoSession(BluetoothDevice device, BiFunction<? super ScoDevice, Throwable, ? extends T> fn) {
        LogDog.i(TAG, "ScoSession created");
        this.mDevice = device;
        this.mFunction = fn;
    }

    public static <U> ScoSession<U> whenConnected(BluetoothDevice device, BiFunction<? super ScoDevice, Throwable, ? extends U> fn) {
        ScoSession<U> session = new ScoSession<>(device, fn);
        CompletableFuture<BluetoothHeadset> proxyFuture = HeadsetProxy.getProxyFuture();
        // Starting voice recognition runs on CompletableFuture's default async executor, not on
        // the caller's thread.
        CompletableFuture<Boolean> cf = proxyFuture.thenApplyAsync(session::run);
        cf.thenAccept(session::vrResult);
        LogDog.i(TAG, "return ScoSession");
        return session;
    }

    private boolean run(BluetoothHeadset proxy) {
        LogDog.i(TAG, "startVoiceRecognition");
        return proxy.startVoiceRecognition(mDevice);
    }

    /**
     * On false, the callback gets null as the device and a RuntimeException naming the device. No
     * observer is added in that case.
     */
    private void vrResult(boolean result) {
        LogDog.i(TAG, "startVR result:", result);
        if (!result) {
            mApplied = mFunction.apply(null, new RuntimeException(mDevice + "device not available"));
        } else {
            HeadsetProxy.proxy.addObserver(this);
        }
    }

    /**
     * Each call replaces the previous future, so only the handler from the latest call is
     * completed on disconnect.
     */
    public <U> CompletableFuture<U> whenDisconnected(BiFunction<? super T, Throwable, ? extends U> fn) {
        mDisconnected = new CompletableFuture<>();
        return mDisconnected.handle(fn);
    }

    @Override
    public void close() {
        // Runs whenever the proxy future completes, without waiting for it.
        HeadsetProxy.getProxyFuture().thenApply(proxy -> proxy.stopVoiceRecognition(mDevice));
    }

    /**
     * Ignores notifications whose payload is not a ScoDevice. The session unregisters itself after
     * the first disconnected update that passes the device check.
     */
    @Override
    public void update(Observable observable, Object obj) {
        if (obj instanceof ScoDevice) {
            ScoDevice state = (ScoDevice) obj;
            if (obj.equals(mDevice)) {
                if (state.isScoConnected()) {
                    mApplied = mFunction.apply(state, null);
                } else if ((state).isScoDisconnected()) {
                    if (mDisconnected != null) {
                        mDisconnected.complete(mApplied);
                    }
                    HeadsetProxy.proxy.deleteObserver(this);
                }
            }
        }
    }
}
