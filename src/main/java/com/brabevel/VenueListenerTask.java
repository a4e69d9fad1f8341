/*
 * Defers a call to PointrDataManager.deliverVenueReady with a listener and venue captured at
 * creation, so the call can be made later by whatever runs the Runnable.
 */
package com.brabevel;

import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.Venue;

final class VenueListenerTask implements Runnable {
    private final DataManager.Listener listener;
    private final Venue venue;

    private VenueListenerTask(DataManager.Listener listener, Venue venue) {
        this.listener = listener;
        this.venue = venue;
    }

    public static Runnable create(DataManager.Listener listener, Venue venue) {
        return new VenueListenerTask(listener, venue);
    }

    @Override
    public final void run() {
        PointrDataManager.deliverVenueReady(listener, venue);
    }
}
