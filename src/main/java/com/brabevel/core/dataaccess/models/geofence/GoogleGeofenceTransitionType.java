/*
 * Names transition kinds with integer codes. Dwell is 4 here but 2 in GeofenceEventType, so a code
 * cannot be passed between the two enums unchanged.
 */
package com.brabevel.core.dataaccess.models.geofence;

public enum GoogleGeofenceTransitionType
{
    Unknown(-1),
    Enter(0),
    Exit(1),
    Dwell(4);

    private final int value;

    GoogleGeofenceTransitionType(int value)
    {
        this.value = value;
    }

    public final int getValue()
    {
        return this.value;
    }

}
