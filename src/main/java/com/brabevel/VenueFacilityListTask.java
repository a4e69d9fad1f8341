/*
 * Carries a listener, venue, success and error flags and a list to
 * PointrDataManager.deliverCompleteAll when run. The facility field exists, but create always
 * fills it with null.
 */
package com.brabevel;

import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;

import java.util.List;

final class VenueFacilityListTask implements Runnable {
    private final DataManager.Listener listener;
    private final Venue venue;
    private final Facility facility;
    private final boolean success;
    private final boolean hasError;
    /**
     * A raw List held by reference; its elements are neither typed nor inspected here.
     */
    private final List list;

    private VenueFacilityListTask(DataManager.Listener listener, Venue venue, Facility facility, boolean success, boolean hasError, List list) {
        this.listener = listener;
        this.venue = venue;
        this.facility = facility;
        this.success = success;
        this.hasError = hasError;
        this.list = list;
    }

    /**
     * No facility parameter is taken, so every task built here delivers a null facility.
     */
    public static Runnable create(DataManager.Listener listener, Venue venue, boolean success, boolean hasError, List list) {
        return new VenueFacilityListTask(listener, venue, null, success, hasError, list);
    }

    @Override
    public final void run() {
        PointrDataManager.deliverCompleteAll(listener, venue, facility, success, hasError, list);
    }
}
