/*
 * Immutable value that pairs a notification title with its message. Equality and hashing cover
 * both fields and tolerate nulls through Objects.equals and Objects.hash.
 */
package com.brabevel.core.dataaccess.models.geofence;

import java.io.Serializable;
import java.util.Objects;

/**
 * A notification (title and message) shown when a geofence event fires.
 */
public class GeofenceEventNotification implements Serializable
{
    private final String title;
    private final String message;

    public GeofenceEventNotification(String title, String message)
    {
        this.title = title;
        this.message = message;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GeofenceEventNotification)) {
            return false;
        }
        GeofenceEventNotification other = (GeofenceEventNotification) obj;
        // Two notifications with null titles and the same message compare equal.
        return Objects.equals(title, other.title) && Objects.equals(message, other.message);
    }

    @Override
    public int hashCode()
    {
        // Matches equals, so equal notifications hash alike as map keys or set members.
        return Objects.hash(title, message);
    }
}
