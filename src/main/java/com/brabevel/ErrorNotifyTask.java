/*
 * Holds the arguments of an end-of-processing report: error message, listener, venue, facility,
 * data type and two flags. When run, it passes them unchanged to
 * PointrDataManager.deliverEndProcessingData. All fields are final and set only through create, so
 * the values fixed at creation are the ones delivered, however long the task waits before running.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;

final class ErrorNotifyTask implements Runnable {
    private final ErrorMessage message;
    private final DataManager.Listener listener;
    private final Venue venue;
    private final Facility facility;
    private final DataType dataType;
    private final boolean success;
    private final boolean hasError;

    private ErrorNotifyTask(ErrorMessage message, DataManager.Listener listener, Venue venue, Facility facility, DataType dataType, boolean success, boolean hasError) {
        this.message = message;
        this.listener = listener;
        this.venue = venue;
        this.facility = facility;
        this.dataType = dataType;
        this.success = success;
        this.hasError = hasError;
    }

    /**
     * Every argument is forwarded as given, and none is fixed to a constant, unlike create in
     * several sibling tasks.
     */
    public static Runnable create(ErrorMessage message, DataManager.Listener listener, Venue venue, Facility facility, DataType dataType, boolean success, boolean hasError) {
        return new ErrorNotifyTask(message, listener, venue, facility, dataType, success, hasError);
    }

    @Override
    public final void run() {
        PointrDataManager.deliverEndProcessingData(message, listener, venue, facility, dataType, success, hasError);
    }
}
