/*
 * Holds a Storage listener and a VenueConfiguration2 venue list. When run, it passes both to
 * Storage.deliverVenueListSuccess on the thread that executes the task.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

public final class VenueListSuccessTask implements Runnable {
  private final Storage.Listener listener;
  private final VenueConfiguration2 venueList;

  private VenueListSuccessTask(Storage.Listener listener, VenueConfiguration2 venueList) {
    this.listener = listener;
    this.venueList = venueList;
  }

  public static Runnable create(Storage.Listener listener, VenueConfiguration2 venueList) {
    return new VenueListSuccessTask(listener, venueList);
  }

  @Override public void run() {
    Storage.deliverVenueListSuccess(listener, venueList);
  }
}
