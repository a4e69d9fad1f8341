/*
 * Wraps a manager and a venue so that running the task calls notifyVenueStarted on the manager.
 * create fixes newSession to true, so every task built here passes true for it.
 */
package com.brabevel;

import com.brabevel.core.management.models.Venue;

final class VenueManagerTask implements Runnable {
    private final PointrDataManager manager;
    private final Venue venue;
    private final boolean newSession;

    private VenueManagerTask(PointrDataManager manager, Venue venue, boolean newSession) {
        this.manager = manager;
        this.venue = venue;
        this.newSession = newSession;
    }

    public static Runnable create(PointrDataManager manager, Venue venue) {
        return new VenueManagerTask(manager, venue, true);
    }

    @Override
    public final void run() {
        manager.notifyVenueStarted(venue, newSession);
    }
}
