package com.brabevel;

import com.brabevel.core.management.models.Venue;

/**
 * Holds a wall listener, payload, venue and two versions so the online venue update can run later
 * on whichever thread executes it. Fields are set once and never change.
 */
final class VenueDataAltRunnable implements Runnable  {

    private final OnlineWallListener wallListener;
    private final Object payload;
    private final Venue venue;
    private final VenueVersion firstVersion;
    private final VenueVersion secondVersion;

    private VenueDataAltRunnable(OnlineWallListener onlineWallListener, Object obj, Venue venue, VenueVersion venueVersion, VenueVersion venueVersion2) {
        this.wallListener = onlineWallListener;
        this.payload = obj;
        this.venue = venue;
        this.firstVersion = venueVersion;
        this.secondVersion = venueVersion2;
    }

    public static Runnable create(OnlineWallListener onlineWallListener, Object obj, Venue venue, VenueVersion venueVersion, VenueVersion venueVersion2) {
        return new VenueDataAltRunnable(onlineWallListener, obj, venue, venueVersion, venueVersion2);
    }

    @Override // java.lang.Runnable
    public final void run() {
        OnlineWallListener.notifyVenueUpdated(this.wallListener, this.payload, this.venue, this.firstVersion, this.secondVersion);
    }
}
