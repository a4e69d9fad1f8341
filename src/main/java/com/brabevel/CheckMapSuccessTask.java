/*
 * Captures a Storage listener and a map id in final fields. When run, it passes them to
 * Storage.deliverCheckMapSuccess on the thread that executes the task.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

public final class CheckMapSuccessTask implements Runnable {
  private final Storage.Listener listener;
  private final int mapId;

  private CheckMapSuccessTask(Storage.Listener listener, int mapId) {
    this.listener = listener;
    this.mapId = mapId;
  }

  public static Runnable create(Storage.Listener listener, int mapId) {
    return new CheckMapSuccessTask(listener, mapId);
  }

  @Override public void run() {
    Storage.deliverCheckMapSuccess(listener, mapId);
  }
}
