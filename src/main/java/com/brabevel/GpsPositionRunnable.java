package com.brabevel;

import com.brabevel.core.positioning.gps.GpsTrackingService;
import com.brabevel.core.positioning.model.Position;

/**
 * Passes a position to a GPS tracking listener.
 */
public final class GpsPositionRunnable implements Runnable {
    /**
     * The listener to notify
     */
    private final GpsTrackingService.GpsTrackedListener callback;

    /**
     * The position to send to the listener
     */
    private final Position position;

    /**
     * Instances come only from create, so callers see just a Runnable.
     */
    private GpsPositionRunnable(final GpsTrackingService.GpsTrackedListener callback, final Position position) {
        this.callback = callback;
        this.position = position;
    }

    /**
     * Creates a GpsPositionRunnable
     * @param callback A callback object
     * @param position a location object representing the position
     * @return the newly formed runnable
     */
    public static Runnable create(final GpsTrackingService.GpsTrackedListener callback, final Position position) {
        return new GpsPositionRunnable(callback, position);
    }

    /**
     * Dispatch the position to the listener
     */
    @Override
    public final void run() {
        // The callback and position captured at creation are used when run executes, which may be
        // later. Delivery goes through GpsTrackingService.notifyListener.
        GpsTrackingService.notifyListener(callback, position);
    }
}
