/*
 * Receives broadcasts and hands each non-null intent, unchanged, to the listener given at
 * construction. It checks no action itself, so the intent filter used at registration decides what
 * reaches wifiStateChanged.
 */
package com.samsung.android.mdw.network.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

public class WifiBroadcastReceiver extends BroadcastReceiver {
    private final static String TAG = WifiBroadcastReceiver.class.getSimpleName();

    public interface Listener {
        void wifiStateChanged(Intent intent);
    }

    private Listener mListener;

    public WifiBroadcastReceiver(@NonNull Listener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && mListener != null) {
            mListener.wifiStateChanged(intent);
        }
    }
}
