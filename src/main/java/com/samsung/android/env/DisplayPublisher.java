/*
 * Publishes the default display as an EnvChanged event on the default EventDispatcher when its
 * state changes. The constructor registers this object as a display listener and queues a first
 * publish on the default message chain, so the current state is reported without waiting for a
 * change. Only changes to the default display publish anything; added and removed displays are
 * just printed. close unregisters the listener.
 */
package com.samsung.android.env;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.samsung.phoebus.event.EventDispatcher;
import com.samsung.phoebus.utils.PhLog;
import com.samsung.phoebus.utils.concurrent.MessageChain;

class DisplayPublisher implements DisplayManager.DisplayListener, AutoCloseable  {
    private static final String TAG = "DisplayPublisher";
    private final DisplayManager mDisplayService;
    private final Display mDisplay;

    public DisplayPublisher(Context context) {
        mDisplayService = context.getSystemService(DisplayManager.class);
        mDisplay = mDisplayService.getDisplay(Display.DEFAULT_DISPLAY);

        // A null handler makes the display callbacks run on the looper of the thread that
        // constructs this publisher.
        mDisplayService.registerDisplayListener(this, null);
        MessageChain.defaultChain.thenRunInChain(() -> publish());
    }

    @Override
    public void onDisplayAdded(int displayId) {
        System.out.println("onDisplayAdded " + displayId);
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        System.out.println("onDisplayRemoved " + displayId);
    }

    @Override
    public void onDisplayChanged(int displayId) {
        if (displayId == Display.DEFAULT_DISPLAY) {
            PhLog.i(TAG, "onDisplayChanged() - display id : " + displayId + ", state : " + mDisplay.getState());
            publish();
        } else {
            PhLog.d(TAG, "onDisplayChanged :: Can't get display of " + displayId);
        }
    }

    private void publish() {
        int state = mDisplay.getState();
        // Only off, on, doze and doze-suspend are published. Any other state, such as unknown, is
        // dropped.
        if (state == Display.STATE_OFF || state == Display.STATE_ON || state == Display.STATE_DOZE || state == Display.STATE_DOZE_SUSPEND) {
            // The event carries the Display object itself, so a listener that calls getState later
            // reads the state at that later time.
            EventDispatcher.getDefault().dispatchEvent(EnvChanged.class, new EnvChanged(Display.class, mDisplay));
        }
    }

    @Override
    public void close() {
        mDisplayService.unregisterDisplayListener(this);
    }
}
