package com.brabevel;

import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.GeofenceListener;

/**
 * Defers GeofenceListener.parseGeofences to whichever thread runs this. The payload and listener
 * are captured at creation and passed on unchanged.
 */
public final class GeofenceParseRunnable implements Runnable  {

    private final Object payload;
    private final DataRetriever.Listener listener;

    private GeofenceParseRunnable(Object obj, DataRetriever.Listener listener) {
        this.payload = obj;
        this.listener = listener;
    }

    public static Runnable create(Object obj, DataRetriever.Listener listener) {
        return new GeofenceParseRunnable(obj, listener);
    }

    @Override // java.lang.Runnable
    public final void run() {
        GeofenceListener.parseGeofences(this.payload, this.listener);
    }
}
