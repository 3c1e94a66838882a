/*
 * Gives every state context default access to the global Application.
 */
package com.samsung.android.wakeup;

import android.app.Application;

import com.samsung.phoebus.utils.GlobalConstant;

public interface StateContext {
    default Application getApplication() {
        return GlobalConstant.getGlobalContext();
    }
}
