/*
 * Captures a Storage listener and the venue metadata as a VenueConfiguration2. Its run method
 * forwards both to Storage.deliverVenueMetaDataSuccess, so delivery happens on whichever thread
 * runs it.
 */
package com.brabevel;

import com.brabevel.core.management.Storage;

public final class VenueMetaDataSuccessTask implements Runnable {
  private final Storage.Listener listener;
  private final VenueConfiguration2 venueMetaData;

  private VenueMetaDataSuccessTask(Storage.Listener listener, VenueConfiguration2 venueMetaData) {
    this.listener = listener;
    this.venueMetaData = venueMetaData;
  }

  public static Runnable create(
      Storage.Listener listener, VenueConfiguration2 venueMetaData) {
    return new VenueMetaDataSuccessTask(listener, venueMetaData);
  }

  @Override public void run() {
    Storage.deliverVenueMetaDataSuccess(listener, venueMetaData);
  }
}
