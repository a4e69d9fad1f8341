/*
 * Kind of location sharing peer keyed by integer codes 0 to 3; valueOf(int) reads a map filled at
 * class load and yields null for any code it does not hold.
 */
package com.brabevel.core.locationsharing.models;

import java.util.HashMap;
import java.util.Map;

public enum LocationSharingPeerType
{
    Unknown(0),
    Group(1),
    Geofence(2),
    All(3);


    private static Map<Integer, LocationSharingPeerType> map = new HashMap<>();

    static
    {
        for (LocationSharingPeerType locationSharingPeerType : LocationSharingPeerType.values())
        {
            map.put(locationSharingPeerType.value, locationSharingPeerType);
        }
    }

    public static LocationSharingPeerType valueOf(int locationSharingPeerType)
    {
        return map.get(locationSharingPeerType);
    }

    private final int value;

    private LocationSharingPeerType (int value) {
        this.value = value;
    }

    public final int getValue()
    {
        return value;
    }
}
