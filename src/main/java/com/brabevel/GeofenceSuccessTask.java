/*
 * Defers a geofence delivery. The listener and raw geofence list given to create are kept in final
 * fields and handed to Storage.deliverGeofenceSuccess when run executes.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

import java.util.List;

public final class GeofenceSuccessTask implements Runnable {
  private final Storage.Listener listener;
  private final List geofences;

  private GeofenceSuccessTask(Storage.Listener listener, List geofences) {
    this.listener = listener;
    this.geofences = geofences;
  }

  public static Runnable create(Storage.Listener listener, List geofences) {
    return new GeofenceSuccessTask(listener, geofences);
  }

  @Override public void run() {
    Storage.deliverGeofenceSuccess(listener, geofences);
  }
}
