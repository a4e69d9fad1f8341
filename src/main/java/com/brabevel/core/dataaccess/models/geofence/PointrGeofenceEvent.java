/*
 * Carries one reported geofence transition: the geofence id as a string, the transition kind and a
 * timestamp, all in public mutable fields.
 */
package com.brabevel.core.dataaccess.models.geofence;

import java.io.Serializable;

public class PointrGeofenceEvent implements Serializable
{
    public String geofenceId;
    public GoogleGeofenceTransitionType transitionType;
    public long timestamp;

    public PointrGeofenceEvent()
    {
        // The no-argument form marks an unset event with an empty id, the Unknown kind and a
        // timestamp of -1.
        this.geofenceId = "";
        this.transitionType = GoogleGeofenceTransitionType.Unknown;
        this.timestamp = -1;
    }

    public PointrGeofenceEvent(String geofenceId, GoogleGeofenceTransitionType transitionType, long timestamp) {
        this.geofenceId = geofenceId;
        this.transitionType = transitionType;
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "PointrGeofenceEvent [geofenceId=" + geofenceId + ", transitionType=" + transitionType + ", timestamp="
                + timestamp + "]";
    }
}
