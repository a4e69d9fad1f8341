/*
 * Keeps a Storage listener and a raw Map of global beacons captured at create time. When the
 * Runnable runs, it passes both to Storage.deliverGlobalBeaconSuccess on the thread that runs it.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

import java.util.Map;

public final class GlobalBeaconSuccessTask implements Runnable {
  private final Storage.Listener listener;
  private final Map globalBeacons;

  private GlobalBeaconSuccessTask(Storage.Listener listener, Map globalBeacons) {
    this.listener = listener;
    this.globalBeacons = globalBeacons;
  }

  public static Runnable create(Storage.Listener listener, Map globalBeacons) {
    return new GlobalBeaconSuccessTask(listener, globalBeacons);
  }

  @Override public void run() {
    Storage.deliverGlobalBeaconSuccess(listener, globalBeacons);
  }
}
