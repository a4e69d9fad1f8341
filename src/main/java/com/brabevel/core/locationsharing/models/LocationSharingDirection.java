/*
 * Direction of location sharing, each constant carrying a fixed integer code. A static map built
 * once at class load turns a code back into its constant through valueOf(int), which returns null
 * for any code outside 0 to 3, for example 4; getValue gives the code back for the reverse
 * direction.
 */
package com.brabevel.core.locationsharing.models;

import java.util.HashMap;
import java.util.Map;

public enum LocationSharingDirection
{

    /**
     * unknown
     */
    Unknown(0),
    /**
     * share
     */
    Share(1),
    /**
     * receive
     */
    Receive(2),
    /**
     * share and receive
     */
    ShareReceive(3);

    private static Map<Integer, LocationSharingDirection> map = new HashMap<>();

    static
    {
        for (LocationSharingDirection locationSharingDirection : LocationSharingDirection.values())
        {
            map.put(locationSharingDirection.value, locationSharingDirection);
        }
    }

    public static LocationSharingDirection valueOf(int locationSharingDirection)
    {
        return map.get(locationSharingDirection);
    }

    private final int value;

    private LocationSharingDirection(int value) {
        this.value = value;
    }

    public final int getValue()
    {
        return value;
    }
}
