/*
 * Dagger module that builds an EnvMonitor from the injected Context. The provider method is
 * static, so Dagger needs no module instance.
 */
package com.samsung.android.env;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

@Module
class EnvModule {
    @Provides
    public static EnvMonitor provideEnvMonitor(Context context) {
        return new EnvMonitor(context);
    }
}
