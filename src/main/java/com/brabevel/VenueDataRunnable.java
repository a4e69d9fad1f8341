/*
 * Captures an OfflineWallListener, a wall data payload, a venue and two VenueConfiguration2 values
 * so that OfflineWallListener.persistWallData can be called later, on whichever thread runs this
 * task. All five are fixed at creation and passed on unchanged on each run.
 */
package com.brabevel;

import com.brabevel.core.management.models.Venue;

final class VenueDataRunnable implements Runnable  {

    private final OfflineWallListener wallListener;
    private final Object payload;
    private final Venue venue;
    /**
     * firstVersion and secondVersion keep the order in which they were given to create, and are
     * handed to persistWallData in that same order, so swapping the arguments at the call site
     * swaps them there too.
     */
    private final VenueConfiguration2 firstVersion;
    private final VenueConfiguration2 secondVersion;

    private VenueDataRunnable(OfflineWallListener offlineWallListener, Object obj, Venue venue, VenueConfiguration2 venueVersion, VenueConfiguration2 venueVersion2) {
        this.wallListener = offlineWallListener;
        this.payload = obj;
        this.venue = venue;
        this.firstVersion = venueVersion;
        this.secondVersion = venueVersion2;
    }

    public static Runnable create(OfflineWallListener offlineWallListener, Object obj, Venue venue, VenueConfiguration2 venueVersion, VenueConfiguration2 venueVersion2) {
        return new VenueDataRunnable(offlineWallListener, obj, venue, venueVersion, venueVersion2);
    }

    @Override // java.lang.Runnable
    public final void run() {
        OfflineWallListener.persistWallData(this.wallListener, this.payload, this.venue, this.firstVersion, this.secondVersion);
    }
}
