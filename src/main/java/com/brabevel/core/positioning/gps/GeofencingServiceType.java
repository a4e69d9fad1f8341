/*
 * Maps geofencing service types to integer codes, with a lookup from code back to constant. The
 * static block fills the map once all constants exist. valueOf(int) returns null for any code not
 * listed, such as 5, while -1 gives unknown.
 */
package com.brabevel.core.positioning.gps;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public enum GeofencingServiceType
{
    unknown(-1),

    @SerializedName("pointr")
    pointr(0),

    @SerializedName("google")
    google(1),
    ;

    private static Map<Integer, GeofencingServiceType> map = new HashMap<>();

    private final int value;

    GeofencingServiceType(final int service) {
        this.value = service;
    }

    static {
        for (GeofencingServiceType serviceType : GeofencingServiceType.values())
        {
            map.put(serviceType.value, serviceType);
        }
    }

    /**
     * Overloads the built-in valueOf(String) and looks the constant up by its integer code instead
     * of its name.
     */
    public static GeofencingServiceType valueOf(int serviceType)
    {
        return map.get(serviceType);
    }

    public final int getValue() { return value; }
}
