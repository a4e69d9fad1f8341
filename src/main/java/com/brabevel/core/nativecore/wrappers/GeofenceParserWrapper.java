/*
 * Adds a geofence to a list on each populateGeofenceObject call, without checking for duplicate
 * ids. parseGeofenceJson empties the list before running the native parser.
 */
package com.brabevel.core.nativecore.wrappers;

import com.brabevel.core.dataaccess.models.geofence.GeofenceEvent;
import com.brabevel.core.dataaccess.models.geofence.LatLon;
import com.brabevel.core.dataaccess.models.geofence.PointrGeofence;
import com.brabevel.core.dataaccess.models.geofence.PointrGeofenceGeometryType;

import java.util.ArrayList;
import java.util.List;

public class GeofenceParserWrapper {
    private List<PointrGeofence> geofenceArrayList = new ArrayList<>();

    public void populateGeofenceObject(
            long id,
            String name,
            int geofenceGeometryType,
            List<LatLon> vertices,
            double radius,
            List<GeofenceEvent> events,
            LatLon location,
            double height){
        PointrGeofenceGeometryType geometryType = PointrGeofenceGeometryType.valueOf(geofenceGeometryType);
        // The constructor takes height before location, which is the reverse of this method's
        // parameter order.
        PointrGeofence geofence = new PointrGeofence(id, name, geometryType, vertices, radius, events, height, location);

        // Links each event back to its geofence. The events list must not be null, or this loop
        // throws.
        for (GeofenceEvent event : events) {
            event.setGeofence(geofence);
        }

        geofenceArrayList.add(geofence);
    }

    public void parseGeofenceJson(String json){
        if(geofenceArrayList != null)
        {
            geofenceArrayList.clear();
        }
        parseGeofenceJson0(json);
    }

    /**
     * Returns the live list, which the next parse clears in place.
     */
    public List<PointrGeofence> getGeofenceArrayList() {
        return geofenceArrayList;
    }

    private native void parseGeofenceJson0(String json);
}
