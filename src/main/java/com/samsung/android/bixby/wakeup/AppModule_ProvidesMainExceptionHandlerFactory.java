/*
 * Exposes AppModule.providesMainExceptionHandler as a Dagger Factory shared through a lazily
 * created holder instance.
 */
package com.samsung.android.bixby.wakeup;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class AppModule_ProvidesMainExceptionHandlerFactory implements Factory<Thread.UncaughtExceptionHandler> {
  @Override
  public Thread.UncaughtExceptionHandler get() {
    return providesMainExceptionHandler();
  }

  public static AppModule_ProvidesMainExceptionHandlerFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * checkNotNullFromProvides rejects a null from the module, so get never hands out null.
   */
  public static Thread.UncaughtExceptionHandler providesMainExceptionHandler() {
    return Preconditions.checkNotNullFromProvides(AppModule.providesMainExceptionHandler());
  }

  private static final class InstanceHolder {
    private static final AppModule_ProvidesMainExceptionHandlerFactory INSTANCE = new AppModule_ProvidesMainExceptionHandlerFactory();
  }
}
