/*
 * Exposes AppModule.providesMainComponentCallbacks as a Dagger Factory through one shared
 * instance.
 */
package com.samsung.android.bixby.wakeup;

import android.content.ComponentCallbacks2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesMainComponentCallbacksFactory implements Factory<ComponentCallbacks2> {
  @Override
  public ComponentCallbacks2 get() {
    return providesMainComponentCallbacks();
  }

  public static AppModule_ProvidesMainComponentCallbacksFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ComponentCallbacks2 providesMainComponentCallbacks() {
    // checkNotNullFromProvides throws if the module returns null, so get never yields null.
    return Preconditions.checkNotNullFromProvides(AppModule.providesMainComponentCallbacks());
  }

  /**
   * The holder defers creating the instance until create first runs, and the JVM's class
   * initialisation makes that creation happen once.
   */
  private static final class InstanceHolder {
    private static final AppModule_ProvidesMainComponentCallbacksFactory INSTANCE = new AppModule_ProvidesMainComponentCallbacksFactory();
  }
}
