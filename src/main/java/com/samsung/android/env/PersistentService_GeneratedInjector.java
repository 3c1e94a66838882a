/*
 * Hilt-generated hook through which the dependency graph injects a PersistentService.
 */
package com.samsung.android.env;

public interface PersistentService_GeneratedInjector {
  void injectPersistentService(PersistentService persistentService);
}
