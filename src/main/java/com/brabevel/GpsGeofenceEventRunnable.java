/*
 * Pairs a GPS geofence listener with one GeofenceEvent so that
 * GpsGeofenceManagerOperations.deliverGeofenceEvent can be called later, on whichever thread runs
 * this task. Both values are fixed at creation and reach the handler unchanged on each run.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.geofence.GeofenceEvent;
import com.brabevel.core.management.GpsGeofenceManagerOperations;

public final class GpsGeofenceEventRunnable implements Runnable  {

    private final GpsGeofenceManagerOperations.Listener listener;
    private final GeofenceEvent event;

    private GpsGeofenceEventRunnable(GpsGeofenceManagerOperations.Listener listener, GeofenceEvent geofenceEvent) {
        this.listener = listener;
        this.event = geofenceEvent;
    }

    /**
     * The only way to build one, since the constructor is private; neither argument is checked
     * here.
     */
    public static Runnable create(GpsGeofenceManagerOperations.Listener listener, GeofenceEvent geofenceEvent) {
        return new GpsGeofenceEventRunnable(listener, geofenceEvent);
    }

    @Override // java.lang.Runnable
    public final void run() {
        GpsGeofenceManagerOperations.deliverGeofenceEvent(this.listener, this.event);
    }
}
