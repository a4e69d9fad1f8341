/*
 * Holds a Storage listener and a FacilityRecord until run, then passes them to
 * Storage.deliverFacilityVersionSuccess. Create is the only way to build one, and it hides the
 * concrete class behind Runnable.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

public final class FacilityVersionSuccessTask implements Runnable {
  private final Storage.Listener listener;
  private final FacilityRecord facilityVersion;

  private FacilityVersionSuccessTask(Storage.Listener listener, FacilityRecord facilityVersion) {
    this.listener = listener;
    this.facilityVersion = facilityVersion;
  }

  public static Runnable create(
      Storage.Listener listener, FacilityRecord facilityVersion) {
    return new FacilityVersionSuccessTask(listener, facilityVersion);
  }

  @Override public void run() {
    Storage.deliverFacilityVersionSuccess(listener, facilityVersion);
  }
}
