/*
 * Holds one GPS geofence listener so that GpsGeofenceManagerOperations.deliverRegionsUpdated can
 * be called for it later, on whichever thread runs this task. The listener is fixed at creation
 * and passed unchanged on each run.
 */
package com.brabevel;

import com.brabevel.core.management.GpsGeofenceManagerOperations;

public final class GpsGeofenceListenerRunnable implements Runnable  {

    private final GpsGeofenceManagerOperations.Listener listener;

    private GpsGeofenceListenerRunnable(GpsGeofenceManagerOperations.Listener listener) {
        this.listener = listener;
    }

    public static Runnable create(GpsGeofenceManagerOperations.Listener listener) {
        return new GpsGeofenceListenerRunnable(listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        GpsGeofenceManagerOperations.deliverRegionsUpdated(this.listener);
    }
}
