package com.brabevel;

import android.location.Location;

import com.brabevel.core.dataaccess.models.geofence.PointrGeofence;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The type Geofence utils.
 */
public final class GeofenceUtils {


    /**
     * Method to get nearest geofences from a geofence list that is in the input type of HashMap<Long,PointrGeofence>
     * @param returnCount How many items the user wants to get from the list of geofences.
     * @param location A location object that has lat and lon info with it.
     * @param geofences list of geofences in HashMap<Long, PointrGeofence> type
     * @return A List of geofences ordered by closest distance. (List size equals to returnCount or geofences list size if it is smaller)
     */
    public static List<PointrGeofence> getNearestGeofences(int returnCount, Location location, Map<Long, PointrGeofence> geofences) {
        // A null location returns null, not an empty list. The geofences map must not be null.
        if(location == null) {
            Plog.w("Cannot find most relevant regions to null location, please provide a valid location");
            return null;
        }

        List<PointrGeofence> geofencesToReturnSwimToFar = new ArrayList<>();
        Map<PointrGeofence, Float> distances = new HashMap<>();

        List<PointrGeofence> geofencesCopy = new ArrayList<>(geofences.values());
        for (PointrGeofence entry : geofencesCopy) {

            // Distance in metres is measured to the centre of each geofence's enclosing circle,
            // not to its edge.
            Location geofenceLocation = new Location("");
            geofenceLocation.setLatitude(entry.getEnclosingCircleCenter().getLatitude());
            geofenceLocation.setLongitude(entry.getEnclosingCircleCenter().getLongitude());

            float distanceTo = geofenceLocation.distanceTo(location);
            distances.put(entry, distanceTo);
        }

        // Sorted by ascending distance. Collections.sort is stable, but equal distances keep
        // HashMap order, which is unspecified.
        Map<PointrGeofence, Float> sortedDistances = sortByDistance(distances);

        int index = 0;

        // Takes at most returnCount entries, so zero or a negative count gives an empty list.
        // Example: 5 geofences and returnCount 3 give the 3 nearest, closest first.
        for (Map.Entry<PointrGeofence, Float> entry : sortedDistances.entrySet()) {
            if (index < returnCount) {
                geofencesToReturnSwimToFar.add(entry.getKey());
                index++;
            } else {
                break;
            }
        }

        return geofencesToReturnSwimToFar;
    }

    /**
     * Get first x geofences from the list
     * @param geofences List of geofences.
     * @param count Number of geofences that will be returned from the list.
     * @return List of geofences that's size is equal to "count".
     */
    public static List<PointrGeofence> getFirstGeofences(Map<Long, PointrGeofence> geofences, int count) {
        // "First" means the iteration order of the map passed in. A count of zero or less gives an
        // empty list.
        List<PointrGeofence> geofenceList = new ArrayList<>();

        int index = 0;
        for (Map.Entry<Long, PointrGeofence> entry : geofences.entrySet()) {
            if (index < count) {
                geofenceList.add(entry.getValue());
                index++;
            } else {
                break;
            }
        }
        return geofenceList;
    }

    private static HashMap<PointrGeofence, Float> sortByDistance(Map<PointrGeofence, Float> unsortMap) {
        List<Map.Entry<PointrGeofence, Float>> list = new LinkedList<>(unsortMap.entrySet());

        Collections.sort(list, FloatEntryComparator.getInstance());

        // A LinkedHashMap keeps insertion order, which is ascending distance, even though the
        // declared type is HashMap.
        HashMap<PointrGeofence, Float> sortedMap = new LinkedHashMap<>();
        for (Map.Entry<PointrGeofence, Float> entry : list) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        return sortedMap;
    }
}
