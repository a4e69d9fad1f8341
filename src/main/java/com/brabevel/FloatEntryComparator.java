/*
 * Singleton Comparator that orders Map.Entry objects by their Float values, smallest first; a
 * non-entry argument or a null value throws.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.geofence.PointrGeofence;

import java.util.Comparator;
import java.util.Map;

final class FloatEntryComparator implements Comparator {
    private static final FloatEntryComparator INSTANCE = new FloatEntryComparator();

    @Override
    public final int compare(Object o1, Object o2) {
        return ((Map.Entry<PointrGeofence,Float>)o1).getValue().compareTo(
                ((Map.Entry<PointrGeofence,Float>)o2).getValue()
        );
    }

    private FloatEntryComparator() {
    }

    public static Comparator getInstance() {
        return INSTANCE;
    }
}
