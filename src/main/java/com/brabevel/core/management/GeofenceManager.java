package com.brabevel.core.management;

import com.brabevel.core.dataaccess.models.geofence.GeofenceEvent;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.interfaces.PointrManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.BeaconCodec;

/**
 * Singleton manager that reports facility entry, facility exit and geofence events to listeners
 * registered through Advertiser. It also exposes the current facility and the beacon codec in use.
 */
@Singleton
public interface GeofenceManager extends Advertiser<GeofenceManager.Listener>, PointrManager {

    /**
     * Interface used to get notified when a facility is entered/exited and of geofence events.
     */
    interface Listener {

        /**
         * A callback called when the facility of interest is entered.
         *
         * @param facility the facility that the user entered.
         */
        void onEnterFacility(Facility facility);

        /**
         * A callback called when the facility of interest is exited.
         *
         * @param facility the facility that the user exited.
         */
        void onExitFacility(Facility facility);

        /**
         * A callback called when any geofence event occurred.
         *
         * @param geofenceEvent the event that occurred.
         */
        void onEvent(GeofenceEvent geofenceEvent);

        /**
         * A callback called when the geofence regions are updated.
         */
        void onGeofenceRegionsUpdated();
    }

    /**
     * Gets the current facility.
     *
     * @return the current facility.
     */
    Facility getCurrentFacility();

    /**
     * Gets the beacon codec.
     *
     * @return the beacon codec.
     */
    BeaconCodec getBeaconCodec();
}
