/*
 * Holds one timed geofence event: its id, start and end times, dwell time, notifications, event
 * type and an optional link to its geofence. The constructor that takes an int turns a numeric
 * code into a GeofenceEventType through that enum's lookup table. isValidDate tests the start and
 * end against the current clock. equals decides a match from the id, the three time values and the
 * notifications only.
 */
package com.brabevel.core.dataaccess.models.geofence;

import java.io.Serializable;
import java.util.List;

public class GeofenceEvent implements Serializable
{
    private long id;
    private long startDate;
    private long endDate;
    private long dwellTime;
    private List<GeofenceEventNotification> notifications;
    private GeofenceEventType type;
    /**
     * Neither constructor sets this, so it stays null until setGeofence is called.
     */
    private PointrGeofence geofence;

    public GeofenceEvent(long id, long startDate, long endDate, long dwellTime, List<GeofenceEventNotification> notifications, GeofenceEventType type)
    {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.dwellTime = dwellTime;
        this.notifications = notifications;
        this.type = type;
    }

    public GeofenceEvent(long id, long startDate, long endDate, long dwellTime, List<GeofenceEventNotification> notifications, int type)
    {
        this.id = id;
        this.startDate = startDate;
        this.endDate = endDate;
        this.dwellTime = dwellTime;
        this.notifications = notifications;
        // Codes missing from the lookup table give null rather than Unknown; for example, 7 yields
        // a null type.
        this.type = GeofenceEventType.valueOf(type);
    }

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getStartDate()
    {
        return startDate;
    }

    public void setStartDate(long startDate)
    {
        this.startDate = startDate;
    }

    public long getEndDate()
    {
        return endDate;
    }

    public void setEndDate(long endDate)
    {
        this.endDate = endDate;
    }

    public long getDwellTime()
    {
        return dwellTime;
    }

    public void setDwellTime(long dwellTime)
    {
        this.dwellTime = dwellTime;
    }

    public List<GeofenceEventNotification> getNotifications()
    {
        return notifications;
    }

    public void setNotifications(List<GeofenceEventNotification> notifications)
    {
        this.notifications = notifications;
    }

    public GeofenceEventType getType()
    {
        return type;
    }

    public void setType(GeofenceEventType type)
    {
        this.type = type;
    }

    public PointrGeofence getGeofence()
    {
        return geofence;
    }

    public void setGeofence(PointrGeofence geofence)
    {
        this.geofence = geofence;
    }

    @Override
    public String toString()
    {
        // The geofence is left out. PointrGeofence.toString prints its events, so printing the
        // geofence here would recurse for an event that sits in its own geofence's list.
        return "GeofenceEvent [id=" + id + ", startDate=" + startDate + ", endDate=" + endDate + ", dwellTime="
                + dwellTime + ", notifications=" + notifications + ", type=" + type + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof GeofenceEvent)) {
            return false;
        }

        GeofenceEvent event = (GeofenceEvent) obj;

        boolean idEquals = event.getId() == getId();
        boolean startDate = event.getStartDate() == getStartDate();
        boolean endDate = event.getEndDate() == getEndDate();
        boolean dwellTime = event.getDwellTime() == getDwellTime();
        // This calls equals on the other event's list, so that list must not be null; List.equals
        // matches element by element, in order.
        boolean notifications = event.getNotifications().equals(getNotifications());

        return idEquals && startDate && endDate && dwellTime && notifications;
    }

    public boolean isValidDate()
    {
        long currentTime = System.currentTimeMillis();

        // The clock is in epoch milliseconds, so the dates must be too, and an endDate of 0 means
        // there is no end. With startDate 1000, endDate 0 and now 5000 the result is true. A
        // startDate equal to now gives false because the test is strict.
        if (this.startDate < currentTime && (this.endDate == 0 || this.endDate > currentTime))
        {
            return true;
        }

        return false;
    }
}
