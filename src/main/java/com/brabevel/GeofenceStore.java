package com.brabevel;

import com.brabevel.core.dataaccess.models.geofence.GeofenceRecord;
import com.brabevel.core.dataaccess.models.geofence.PointrGeofence;
import com.brabevel.core.dataaccess.models.geofence.PointrGeofenceEvent;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.positioning.gps.GeofencingServiceType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class GeofenceStore.
 */

public class GeofenceStore extends ObjectFileStore {

    /**
     * Instantiates a new geofence store.
     *
     * @param root
     *            the root
     */
    public GeofenceStore(String root) {
        super(root);
    }

    /**
     * Sets the geofence type.
     *
     * @param geofenceRegionType
     *            the new geofence type
     */
    public final void setGeofenceType(GeofencingServiceType geofenceRegionType) {
        // The enum's ordinal is stored, so reordering the GeofencingServiceType constants changes
        // the meaning of values already saved.
        writeInt("geofenceTypeKey", geofenceRegionType.ordinal());

    }

    /**
     * Gets the geofence type.
     *
     * @return the geofence type
     */
    public final GeofencingServiceType getGeofenceType() {
        // A missing file reads as 0, so valueOf receives 0.
        return GeofencingServiceType.valueOf(readInt("geofenceTypeKey"));
    }

    /**
     * Gets the list of Pointr geofences.
     *
     * @return the list of PointrGeofence
     */
    public final List<PointrGeofence> getGeofences() {
        List<PointrGeofence> list = new ArrayList<PointrGeofence>();

        // A missing file gives an empty list. Any element that is not a PointrGeofence throws
        // ClassCastException at the cast below.
        List<java.io.Serializable> tempList = readList("listOfPointrGeofences");

        for (Object tempGeofenceRegion : tempList) {
            list.add((PointrGeofence) tempGeofenceRegion);
        }

        return list;
    }

    /**
     * Sets the list of ignored Pointr geofence events.
     *
     * @param listOfIgnoredEvents
     *            the list of ignored pointr geofence events to set
     */
    public synchronized final void setIgnoredEvents(Map<String, PointrGeofenceEvent> listOfIgnoredEvents) {
        Map<Serializable, Serializable> map = new HashMap<>();
        // The entries are copied into a plain HashMap to fit writeMap's signature. Every value
        // must be Serializable at runtime.
        map.putAll(listOfIgnoredEvents);
        writeMap("listOfIgnoredEventsKey", map);
    }

    /**
     * Gets the list of ignored Pointr geofence events.
     *
     * @return a list of ignored Pointr geofence events
     */
    public synchronized final Map<String, PointrGeofenceEvent> getIgnoredEvents() {
        final Map<Serializable, Serializable> savedIgnoredEvents = readMap("listOfIgnoredEventsKey");
        final Map<String, PointrGeofenceEvent> returnedIgnoredEvents = new HashMap<>();

        for (Map.Entry<Serializable, Serializable> entry : savedIgnoredEvents.entrySet()) {
            // The casts throw if the file was written with other key or value types.
            returnedIgnoredEvents.put((String) entry.getKey(), (PointrGeofenceEvent) entry.getValue());
        }

        return returnedIgnoredEvents;
    }

    /**
     * Sets the map of geofence records.
     *
     * @param geofenceRecords
     *            the map of geofence records to set
     */
    public synchronized final void setGeofenceRecords(Map<String, GeofenceRecord> geofenceRecords) {
        Map<Serializable, Serializable> map = new HashMap<>();
        // The entries are copied into a HashMap for writeMap. The records must be Serializable at
        // runtime.
        map.putAll(geofenceRecords);
        writeMap("mapOfGeofenceRegionRecordsKey", map);
    }

    /**
     * Gets the map of geofence records.
     *
     * @return the list of geofence records
     */
    public synchronized final Map<String, GeofenceRecord> getGeofenceRecords() {
        final Map<Serializable, Serializable> savedGeofenceRecords = readMap("mapOfGeofenceRegionRecordsKey");
        final Map<String, GeofenceRecord> returnedGeofenceRecords = new HashMap<>();

        for (Map.Entry<Serializable, Serializable> entry : savedGeofenceRecords.entrySet()) {
            returnedGeofenceRecords.put((String) entry.getKey(), (GeofenceRecord) entry.getValue());
        }

        return returnedGeofenceRecords;
    }

    /**
     * Sets the Pointr state.
     */
    public synchronized final void setPointrState(PointrBase.State state) {
        // The ordinal is stored, so the PointrBase.State constants must keep their order.
        writeInt("POINTR_STATE", state.ordinal());
    }

    /**
     * Gets the Pointr state.
     */
    public synchronized final PointrBase.State getPointrState() {
        int readData = readInt("POINTR_STATE");
        // A missing file reads as 0, giving the first constant. A stored value outside the range
        // throws ArrayIndexOutOfBoundsException.
        return PointrBase.State.values()[readData];
    }

}
