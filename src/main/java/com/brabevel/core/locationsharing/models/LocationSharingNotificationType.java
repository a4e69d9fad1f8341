/*
 * Notification channel type with integer codes 0 to 3, mapped both ways: getValue gives the code,
 * and valueOf(int) looks it up in a map filled at class load, returning null for an unknown code
 * such as 7.
 */
package com.brabevel.core.locationsharing.models;

import java.util.HashMap;
import java.util.Map;

public enum LocationSharingNotificationType
{
    Manual(0),
    Email(1),
    SMS(2),
    Push(3);

    private static Map<Integer, LocationSharingNotificationType> map = new HashMap<>();

    static
    {
        for (LocationSharingNotificationType locationSharingNotificationType : LocationSharingNotificationType.values())
        {
            map.put(locationSharingNotificationType.value, locationSharingNotificationType);
        }
    }

    public static LocationSharingNotificationType valueOf(int locationSharingNotificationType)
    {
        return map.get(locationSharingNotificationType);
    }

    private final int value;

    private LocationSharingNotificationType(int value) {
        this.value = value;
    }

    public final int getValue()
    {
        return value;
    }
}
