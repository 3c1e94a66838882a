/*
 * Gives the application one singleton component, built with this application as its context, and
 * injects the application's fields from it in onCreate. Subclasses that override onCreate must
 * call super so that injection happens.
 */
package com.samsung.android.bixby.wakeup;

import android.app.Application;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * What Hilt generates for WakeUpApp: builds the singleton component and injects the app.
 */
public abstract class Hilt_WakeUpApp extends Application implements GeneratedComponentManagerHolder {
  /**
   * The component is built from this supplier, with the application itself passed to the context
   * module.
   */
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(
      () -> DaggerWakeUpApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_WakeUpApp.this))
          .build());

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    ((WakeUpApp_GeneratedInjector) generatedComponent()).injectWakeUpApp(UnsafeCasts.<WakeUpApp>unsafeCast(this));
    // Injection runs first, so the fields are already set when the platform's onCreate runs and
    // when subclass code after super.onCreate() runs.
    super.onCreate();
  }
}
