/*
 * Keeps a Storage listener and a raw list of POIs and, when run, passes both to
 * Storage.deliverPoiFailure on the executing thread.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

import java.util.List;

public final class PoiFailureTask implements Runnable {
  private final Storage.Listener listener;
  private final List pois;

  private PoiFailureTask(Storage.Listener listener, List pois) {
    this.listener = listener;
    this.pois = pois;
  }

  public static Runnable create(Storage.Listener listener, List pois) {
    return new PoiFailureTask(listener, pois);
  }

  @Override public void run() {
    Storage.deliverPoiFailure(listener, pois);
  }
}
