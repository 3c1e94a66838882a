/*
 * Injects the service's fields in onCreate from a service component that is made on first request
 * and then reused. The manager is created with double-checked locking on a volatile field and a
 * private lock. The injected flag makes inject do its work only once, even if it is called again.
 */
package com.samsung.android.env;

import android.app.Service;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * What Hilt generates for PersistentService: injects it from the service component in onCreate.
 */
public abstract class Hilt_PersistentService extends Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // The unlocked check skips the lock once the manager exists. The second check, under the lock,
    // stops two threads from each creating one.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = new ServiceComponentManager(this);
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    if (!injected) {
      injected = true;
      ((PersistentService_GeneratedInjector) generatedComponent()).injectPersistentService(UnsafeCasts.<PersistentService>unsafeCast(this));
    }
  }
}
