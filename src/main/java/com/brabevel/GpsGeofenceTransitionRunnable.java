package com.brabevel;

import com.brabevel.core.receiver.GpsGeofenceBroadcastReceiver;

import java.util.List;

/**
 * Runnable that passes a list of geofences and an event type to a GeofenceListener.
 */
public final class GpsGeofenceTransitionRunnable implements Runnable {
    /**
     * The geofence event listener.
     */
    private final GpsGeofenceBroadcastReceiver.GeofenceListener listener;

    /**
     * The geofences.
     */
    private final List geofences;

    /**
     * The event type.
     */
    private final int eventType;

    /**
     * Runnable.
     * @param listener The geofence event listener.
     * @param geofences The geofences.
     * @param eventType The event type.
     */
    private GpsGeofenceTransitionRunnable(final GpsGeofenceBroadcastReceiver.GeofenceListener listener, final List geofences, final int eventType) {
        this.listener = listener;
        // The list is stored by reference, so changes made before run executes reach the listener.
        this.geofences = geofences;
        this.eventType = eventType;
    }
    /**
     * Creates a runnable that passes a geofence event to a GeofenceListener.
     *
     * @param listener The geofence event listener.
     * @param geofences The geofences.
     * @param eventType The event type.
     * @return Return the generated Runnable
     */
    public static Runnable create(final GpsGeofenceBroadcastReceiver.GeofenceListener listener, final List geofences, final int eventType) {
        return new GpsGeofenceTransitionRunnable(listener, geofences, eventType);
    }

    /**
     * Dispatch the geofence event to listener
     */
    @Override
    public final void run() {
        // Delivery goes through notifyListenerSafely rather than a direct listener call.
        GpsGeofenceBroadcastReceiver.notifyListenerSafely(listener, geofences, eventType);
    }
}
