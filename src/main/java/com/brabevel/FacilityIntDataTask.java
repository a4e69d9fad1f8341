/*
 * Holds a listener, venue, facility, an int progress value, a data type and a success flag. Its
 * run passes them to PointrDataManager.deliverBeginProcessingMapUpdate.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;

final class FacilityIntDataTask implements Runnable {
    private final DataManager.Listener listener;
    private final Venue venue;
    private final Facility facility;
    /**
     * Stored and forwarded as is; no range check is made here, so whatever int the caller gives
     * reaches the delivery method.
     */
    private final int progress;
    private final DataType dataType;
    private final boolean success;

    private FacilityIntDataTask(DataManager.Listener listener, Venue venue, Facility facility, int progress, DataType dataType, boolean success) {
        this.listener = listener;
        this.venue = venue;
        this.facility = facility;
        this.progress = progress;
        this.dataType = dataType;
        this.success = success;
    }

    /**
     * Every argument, success included, is kept exactly as given.
     */
    public static Runnable create(DataManager.Listener listener, Venue venue, Facility facility, int progress, DataType dataType, boolean success) {
        return new FacilityIntDataTask(listener, venue, facility, progress, dataType, success);
    }

    @Override
    public final void run() {
        PointrDataManager.deliverBeginProcessingMapUpdate(listener, venue, facility, progress, dataType, success);
    }
}
