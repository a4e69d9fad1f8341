/*
 * Lists geofence event kinds with the integer codes used to store them. The static block fills the
 * code-to-constant map once the constants exist. valueOf(int) looks a code up there and returns
 * null for any code no constant carries, such as 5.
 */
package com.brabevel.core.dataaccess.models.geofence;

import java.util.HashMap;
import java.util.Map;

public enum GeofenceEventType
{
    Unknown(-1),
    Enter(0),
    Exit(1),
    Dwell(2),
    Other(3);

    private final int value;
    private GeofenceEventType(int value) {
        this.value = value;
    }

    public final int getValue()
    {
        return value;
    }

    private static Map<Integer, GeofenceEventType> map = new HashMap<>();

    static
    {
        for (GeofenceEventType type : GeofenceEventType.values())
        {
            map.put(type.value, type);
        }
    }

    public static GeofenceEventType valueOf(int type)
    {
        return map.get(type);
    }
}
