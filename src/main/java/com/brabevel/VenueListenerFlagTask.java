/*
 * Packs a listener, venue and boolean flag so that running the task calls
 * PointrDataManager.deliverStartDataManagement; create fixes the facility argument to null.
 */
package com.brabevel;

import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;

final class VenueListenerFlagTask implements Runnable {
    private final DataManager.Listener listener;
    private final Venue venue;
    private final Facility facility;
    /**
     * Forwarded unchanged; this class gives it no meaning of its own.
     */
    private final boolean flag;

    private VenueListenerFlagTask(DataManager.Listener listener, Venue venue, Facility facility, boolean flag) {
        this.listener = listener;
        this.venue = venue;
        this.facility = facility;
        this.flag = flag;
    }

    public static Runnable create(DataManager.Listener listener, Venue venue, boolean flag) {
        return new VenueListenerFlagTask(listener, venue, null, flag);
    }

    @Override
    public final void run() {
        PointrDataManager.deliverStartDataManagement(listener, venue, facility, flag);
    }
}
