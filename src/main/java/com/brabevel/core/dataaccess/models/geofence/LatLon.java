/*
 * Immutable coordinate pair compared by value. equals uses Double.compare, so NaN equals NaN and
 * 0.0 differs from -0.0; hashCode follows the same rule through Double.hashCode.
 */
package com.brabevel.core.dataaccess.models.geofence;

import java.io.Serializable;

/**
 * A latitude/longitude pair of a geofence vertex or enclosing-circle center.
 */
public class LatLon implements Serializable
{
    private final double latitude;
    private final double longitude;

    public LatLon(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LatLon)) {
            return false;
        }
        LatLon other = (LatLon) obj;
        return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
    }

    @Override
    public int hashCode()
    {
        // The factor 31 makes swapped latitude and longitude usually hash differently.
        return 31 * Double.hashCode(latitude) + Double.hashCode(longitude);
    }

    @Override
    public String toString()
    {
        // For example, this prints LatLon(51.5, -0.12).
        return "LatLon(" + latitude + ", " + longitude + ")";
    }
}
