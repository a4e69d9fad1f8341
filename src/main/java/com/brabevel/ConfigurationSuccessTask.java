/*
 * Wraps a Storage listener and a CoreConfiguration in a Runnable whose run method calls
 * Storage.deliverConfigurationSuccess with both. The constructor is private, so instances come
 * only from create, which returns the plain Runnable type.
 */
package com.brabevel;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.management.Storage;

public final class ConfigurationSuccessTask implements Runnable {
  private final Storage.Listener listener;
  private final CoreConfiguration configuration;

  private ConfigurationSuccessTask(
      Storage.Listener listener, CoreConfiguration configuration) {
      this.listener = listener;
      this.configuration = configuration;
    }

  public static Runnable create(
      Storage.Listener listener, CoreConfiguration configuration) {
    return new ConfigurationSuccessTask(listener, configuration);
  }

  @Override public void run() {
    Storage.deliverConfigurationSuccess(listener, configuration);
  }
}
