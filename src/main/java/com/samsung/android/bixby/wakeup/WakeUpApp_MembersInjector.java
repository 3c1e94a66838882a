/*
 * Fills WakeUpApp's three injected fields from providers. The constructor, or create, captures one
 * provider per field. injectMembers calls each provider once and passes the value to a static
 * setter, and each static setter can also be called on its own to set a single field.
 */
package com.samsung.android.bixby.wakeup;

import android.content.ComponentCallbacks2;

import com.samsung.phoebus.event.EventDispatcher;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class WakeUpApp_MembersInjector implements MembersInjector<WakeUpApp> {
  private final Provider<EventDispatcher> mainEventDispatcherProvider;

  private final Provider<ComponentCallbacks2> mainComponentObProvider;

  private final Provider<Thread.UncaughtExceptionHandler> mainExceptionHandlerProvider;

  public WakeUpApp_MembersInjector(Provider<EventDispatcher> mainEventDispatcherProvider,
      Provider<ComponentCallbacks2> mainComponentObProvider,
      Provider<Thread.UncaughtExceptionHandler> mainExceptionHandlerProvider) {
    this.mainEventDispatcherProvider = mainEventDispatcherProvider;
    this.mainComponentObProvider = mainComponentObProvider;
    this.mainExceptionHandlerProvider = mainExceptionHandlerProvider;
  }

  public static MembersInjector<WakeUpApp> create(
      Provider<EventDispatcher> mainEventDispatcherProvider,
      Provider<ComponentCallbacks2> mainComponentObProvider,
      Provider<Thread.UncaughtExceptionHandler> mainExceptionHandlerProvider) {
    return new WakeUpApp_MembersInjector(mainEventDispatcherProvider, mainComponentObProvider, mainExceptionHandlerProvider);
  }

  /**
   * Fields are set in the order event dispatcher, component callbacks, exception handler; if a
   * provider throws, the fields after it stay unset.
   */
  @Override
  public void injectMembers(WakeUpApp instance) {
    injectMainEventDispatcher(instance, mainEventDispatcherProvider.get());
    injectMainComponentOb(instance, mainComponentObProvider.get());
    injectMainExceptionHandler(instance, mainExceptionHandlerProvider.get());
  }

  public static void injectMainEventDispatcher(WakeUpApp instance, EventDispatcher mainEventDispatcher) {
    instance.mainEventDispatcher = mainEventDispatcher;
  }

  public static void injectMainComponentOb(WakeUpApp instance,
      ComponentCallbacks2 mainComponentOb) {
    instance.mainComponentOb = mainComponentOb;
  }

  public static void injectMainExceptionHandler(WakeUpApp instance,
      Thread.UncaughtExceptionHandler mainExceptionHandler) {
    instance.mainExceptionHandler = mainExceptionHandler;
  }
}
