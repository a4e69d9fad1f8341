/*
 * Holds one geofence listener so that GeofenceManagerImpl.deliverRegionsUpdated can be called for
 * it later, on whichever thread runs this task. The listener is fixed at creation and passed
 * unchanged on each run.
 */
package com.brabevel;

import com.brabevel.core.management.GeofenceManager;
import com.brabevel.core.management.GeofenceManagerImpl;

public final class GeofenceListenerRunnable implements Runnable  {

    private final GeofenceManager.Listener listener;

    private GeofenceListenerRunnable(GeofenceManager.Listener listener) {
        this.listener = listener;
    }

    public static Runnable create(GeofenceManager.Listener listener) {
        return new GeofenceListenerRunnable(listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        GeofenceManagerImpl.deliverRegionsUpdated(this.listener);
    }
}
