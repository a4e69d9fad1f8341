/*
 * Captures a listener, venue, facility, data type and success flag, and run forwards them in that
 * order to PointrDataManager.deliverBeginProcessingData.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;

final class FacilityDataTypeTask implements Runnable {
    private final DataManager.Listener listener;
    private final Venue venue;
    private final Facility facility;
    private final DataType dataType;
    private final boolean success;

    private FacilityDataTypeTask(DataManager.Listener listener, Venue venue, Facility facility, DataType dataType, boolean success) {
        this.listener = listener;
        this.venue = venue;
        this.facility = facility;
        this.dataType = dataType;
        this.success = success;
    }

    /**
     * All five values, success included, are stored as passed, so both true and false success
     * values reach the delivery call.
     */
    public static Runnable create(DataManager.Listener listener, Venue venue, Facility facility, DataType dataType, boolean success) {
        return new FacilityDataTypeTask(listener, venue, facility, dataType, success);
    }

    @Override
    public final void run() {
        // Reads only final fields, so running the same task twice delivers identical arguments.
        PointrDataManager.deliverBeginProcessingData(listener, venue, facility, dataType, success);
    }
}
