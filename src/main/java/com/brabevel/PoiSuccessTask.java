/*
 * Keeps a Storage listener and a raw list of POIs and, when run, hands both to
 * Storage.deliverPoiSuccess on the executing thread.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

import java.util.List;

public final class PoiSuccessTask implements Runnable {
  private final Storage.Listener listener;
  private final List pois;

  private PoiSuccessTask(Storage.Listener listener, List pois) {
    this.listener = listener;
    this.pois = pois;
  }

  public static Runnable create(Storage.Listener listener, List pois) {
    return new PoiSuccessTask(listener, pois);
  }

  @Override public void run() {
    Storage.deliverPoiSuccess(listener, pois);
  }
}
