/*
 * Exposes AppModule.providesMainEventDispatcher as a Dagger Factory; each get calls the module
 * method again, repeating its handler registration.
 */
package com.samsung.android.bixby.wakeup;

import com.samsung.phoebus.event.EventDispatcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesMainEventDispatcherFactory implements Factory<EventDispatcher> {
  @Override
  public EventDispatcher get() {
    return providesMainEventDispatcher();
  }

  public static AppModule_ProvidesMainEventDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Throws instead of returning null if the module method yields null.
   */
  public static EventDispatcher providesMainEventDispatcher() {
    return Preconditions.checkNotNullFromProvides(AppModule.providesMainEventDispatcher());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvidesMainEventDispatcherFactory INSTANCE = new AppModule_ProvidesMainEventDispatcherFactory();
  }
}
