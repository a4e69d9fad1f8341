/*
 * Binds a Storage listener to a map id as a Runnable. Its run method forwards both to
 * Storage.deliverCheckMapFailure, so delivery happens on the thread that runs the task.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

public final class CheckMapFailureTask implements Runnable {
  private final Storage.Listener listener;
  private final int mapId;

  private CheckMapFailureTask(Storage.Listener listener, int mapId) {
    this.listener = listener;
    this.mapId = mapId;
  }

  public static Runnable create(Storage.Listener listener, int mapId) {
    return new CheckMapFailureTask(listener, mapId);
  }

  @Override public void run() {
    Storage.deliverCheckMapFailure(listener, mapId);
  }
}
