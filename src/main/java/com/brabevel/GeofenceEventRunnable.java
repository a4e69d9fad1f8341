/*
 * Pairs a geofence listener with one GeofenceEvent so that GeofenceManagerImpl.deliverEvent can be
 * called later, on whichever thread runs this task. The listener and the event are fixed at
 * creation and reach the handler unchanged on each run.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.geofence.GeofenceEvent;
import com.brabevel.core.management.GeofenceManager;
import com.brabevel.core.management.GeofenceManagerImpl;

public final class GeofenceEventRunnable implements Runnable  {

    private final GeofenceManager.Listener listener;
    private final GeofenceEvent event;

    private GeofenceEventRunnable(GeofenceManager.Listener listener, GeofenceEvent geofenceEvent) {
        this.listener = listener;
        this.event = geofenceEvent;
    }

    /**
     * The only way to build one, since the constructor is private; no argument is checked.
     */
    public static Runnable create(GeofenceManager.Listener listener, GeofenceEvent geofenceEvent) {
        return new GeofenceEventRunnable(listener, geofenceEvent);
    }

    @Override // java.lang.Runnable
    public final void run() {
        GeofenceManagerImpl.deliverEvent(this.listener, this.event);
    }
}
