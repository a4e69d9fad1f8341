/*
 * Carries two raw lists, the POIs and the POI errors, together with a Storage listener. Run passes
 * all three, in that order, to Storage.deliverPoiSuccessWithErrors, so both lists reach the
 * listener in one call.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

import java.util.List;

public final class PoiSuccessWithErrorsTask implements Runnable {
  private final Storage.Listener listener;
  private final List pois;
  private final List poiErrors;

  private PoiSuccessWithErrorsTask(
      Storage.Listener listener, List pois, List poiErrors) {
    this.listener = listener;
    this.pois = pois;
    this.poiErrors = poiErrors;
  }

  public static Runnable create(
      Storage.Listener listener, List pois, List poiErrors) {
    return new PoiSuccessWithErrorsTask(listener, pois, poiErrors);
  }

  @Override public void run() {
    Storage.deliverPoiSuccessWithErrors(listener, pois, poiErrors);
  }
}
