/*
 * Pairs a Storage listener with a raw list of beacons as a Runnable. Running it passes both to
 * Storage.deliverBeaconSuccess, on whichever thread executes the task.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

import java.util.List;

public final class BeaconSuccessTask implements Runnable {
  private final Storage.Listener listener;
  private final List beacons;

  private BeaconSuccessTask(Storage.Listener listener, List beacons) {
    this.listener = listener;
    this.beacons = beacons;
  }

  public static Runnable create(Storage.Listener listener, List beacons) {
    return new BeaconSuccessTask(listener, beacons);
  }

  @Override public void run() {
    Storage.deliverBeaconSuccess(listener, beacons);
  }
}
