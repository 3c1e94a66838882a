/*
 * Entry point that SingletonC implements to inject WakeUpApp's fields.
 */
package com.samsung.android.bixby.wakeup;

public interface WakeUpApp_GeneratedInjector {
  void injectWakeUpApp(WakeUpApp wakeUpApp);
}
