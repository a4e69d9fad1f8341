/*
 * Bundles an error message, listener, venue, facility, an int code, a data type and an error flag
 * for a later call to PointrDataManager.deliverEndProcessingMapUpdate, which run makes with the
 * stored values.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;

final class FacilityErrorIntTask implements Runnable {
    private final ErrorMessage message;
    private final DataManager.Listener listener;
    private final Venue venue;
    private final Facility facility;
    /**
     * Passed through untouched; this class gives the number no meaning of its own.
     */
    private final int code;
    private final DataType dataType;
    private final boolean success;
    private final boolean hasError;

    private FacilityErrorIntTask(ErrorMessage message, DataManager.Listener listener, Venue venue, Facility facility, int code, DataType dataType, boolean success, boolean hasError) {
        this.message = message;
        this.listener = listener;
        this.venue = venue;
        this.facility = facility;
        this.code = code;
        this.dataType = dataType;
        this.success = success;
        this.hasError = hasError;
    }

    /**
     * There is no success parameter and success is fixed to true, so every task built here
     * delivers success as true, even when hasError is true; the two flags travel separately.
     */
    public static Runnable create(ErrorMessage message, DataManager.Listener listener, Venue venue, Facility facility, int code, DataType dataType, boolean hasError) {
        return new FacilityErrorIntTask(message, listener, venue, facility, code, dataType, true, hasError);
    }

    @Override
    public final void run() {
        PointrDataManager.deliverEndProcessingMapUpdate(message, listener, venue, facility, code, dataType, success, hasError);
    }
}
