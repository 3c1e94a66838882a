/*
 * Dagger factory for the EnvMonitor binding. get pulls a Context from the provider and passes it
 * to EnvModule.provideEnvMonitor. checkNotNullFromProvides throws if that method returns null.
 * Nothing is cached here, so each get builds a new EnvMonitor, which queues its own set of
 * publishers.
 */
package com.samsung.android.env;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class EnvModule_ProvideEnvMonitorFactory implements Factory<EnvMonitor> {
  private final Provider<Context> contextProvider;

  public EnvModule_ProvideEnvMonitorFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public EnvMonitor get() {
    return provideEnvMonitor(contextProvider.get());
  }

  public static EnvModule_ProvideEnvMonitorFactory create(Provider<Context> contextProvider) {
    return new EnvModule_ProvideEnvMonitorFactory(contextProvider);
  }

  public static EnvMonitor provideEnvMonitor(Context context) {
    return Preconditions.checkNotNullFromProvides(EnvModule.provideEnvMonitor(context));
  }
}
