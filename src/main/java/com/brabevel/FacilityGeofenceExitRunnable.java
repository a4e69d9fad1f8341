/*
 * Holds a geofence listener and a facility so that GeofenceManagerImpl.deliverExit can be called
 * later, on whichever thread runs this task. Both references are final and are handed on unchanged
 * each time run is called.
 */
package com.brabevel;

import com.brabevel.core.management.GeofenceManager;
import com.brabevel.core.management.GeofenceManagerImpl;
import com.brabevel.core.management.models.Facility;

public final class FacilityGeofenceExitRunnable implements Runnable  {

    private final GeofenceManager.Listener listener;
    private final Facility facility;

    private FacilityGeofenceExitRunnable(GeofenceManager.Listener listener, Facility facility) {
        this.listener = listener;
        this.facility = facility;
    }

    /**
     * The only way to build one, since the constructor is private; nothing is checked or copied
     * here.
     */
    public static Runnable create(GeofenceManager.Listener listener, Facility facility) {
        return new FacilityGeofenceExitRunnable(listener, facility);
    }

    @Override // java.lang.Runnable
    public final void run() {
        GeofenceManagerImpl.deliverExit(this.listener, this.facility);
    }
}
