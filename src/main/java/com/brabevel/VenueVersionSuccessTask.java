/*
 * Captures a Storage listener and a VenueConfiguration2 holding the venue version. Running the
 * task passes both to Storage.deliverVenueVersionSuccess on the thread that executes it.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

public final class VenueVersionSuccessTask implements Runnable {
  private final Storage.Listener listener;
  private final VenueConfiguration2 venueVersion;

  private VenueVersionSuccessTask(Storage.Listener listener, VenueConfiguration2 venueVersion) {
    this.listener = listener;
    this.venueVersion = venueVersion;
  }

  public static Runnable create(
      Storage.Listener listener, VenueConfiguration2 venueVersion) {
    return new VenueVersionSuccessTask(listener, venueVersion);
  }

  @Override public void run() {
    Storage.deliverVenueVersionSuccess(listener, venueVersion);
  }
}
