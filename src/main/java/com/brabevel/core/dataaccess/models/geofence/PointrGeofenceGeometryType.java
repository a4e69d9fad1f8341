/*
 * Lists geometry kinds with their integer codes. The static block builds a code-to-constant map
 * once the constants exist, and valueOf(int) reads that map. A code that no constant carries, such
 * as 2, returns null instead of Unknown.
 */
package com.brabevel.core.dataaccess.models.geofence;

import java.util.HashMap;
import java.util.Map;

public enum PointrGeofenceGeometryType
{
    Unknown(-1),
    Point(0),
    Polygon(1);

    private final int value;
    private PointrGeofenceGeometryType(int value)
    {
        this.value = value;
    }

    public final int getValue()
    {
        return value;
    }

    private static Map<Integer, PointrGeofenceGeometryType> map = new HashMap<>();

    static
    {
        for (PointrGeofenceGeometryType type : PointrGeofenceGeometryType.values())
        {
            map.put(type.value, type);
        }
    }

    public static PointrGeofenceGeometryType valueOf(int type)
    {
        return (PointrGeofenceGeometryType) map.get(type);
    }
}
