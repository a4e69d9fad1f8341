/*
 * Tracks whether the current state for a geofence is inside or outside, along with the times of
 * the last enter and exit, all as public mutable fields.
 */
package com.brabevel.core.dataaccess.models.geofence;

import java.io.Serializable;

public class GeofenceRecord implements Serializable
{
    public GeofenceState currentState;
    public long lastEnter;
    public long lastExit;

    public GeofenceRecord()
    {
        this.currentState = GeofenceState.Unknown;
        // -1 marks that no enter or exit has been recorded yet.
        this.lastEnter = -1;
        this.lastExit = -1;
    }

    public enum GeofenceState
    {
        Unknown,
        Inside,
        Outside
    }

    @Override
    public String toString()
    {
        return "GeofenceRecord [currentState=" + currentState + ", lastEnter=" + lastEnter + ", lastExit=" + lastExit + "]";
    }
}
