/*
 * Immutable holder for a route preview. The constructor stores the five values and the getters
 * return them unchanged, with no checks on nulls, negative distances or an empty step list.
 */
package com.brabevel.cordova.pointr.core;

import java.util.List;

/**
 * Route preview shown in the bottom sheet: destination, distance, arrival time and steps.
 */
public class NavigationInformationModel {
    private final String poiName;
    private final String poiId;
    private final int distanceInMeters;
    private final long arrivalTime;
    private final List<NavigationStepModel> navigationDetails;

    /**
     * @param arrivalTime wall-clock arrival time in epoch milliseconds
     */
    public NavigationInformationModel(String poiName, String poiId, int distanceInMeters, long arrivalTime,
                                      List<NavigationStepModel> navigationDetails) {
        this.poiName = poiName;
        this.poiId = poiId;
        this.distanceInMeters = distanceInMeters;
        this.arrivalTime = arrivalTime;
        // The step list is kept by reference, so getNavigationDetails returns the caller's own
        // list, and later changes to that list show through.
        this.navigationDetails = navigationDetails;
    }

    public String getPoiName() {
        return poiName;
    }

    public String getPoiId() {
        return poiId;
    }

    public int getDistanceInMeters() {
        return distanceInMeters;
    }

    public long getArrivalTime() {
        return arrivalTime;
    }

    public List<NavigationStepModel> getNavigationDetails() {
        return navigationDetails;
    }
}
