/*
 * Holds the values the navigation header shows on first display: a destination drawable, a
 * direction message, the distance to the destination and a time to destination.
 * NavigationHeaderPresenter.showNavigationHeader reads each of them and hands them to the view.
 */
package com.brabevel.cordova.pointr.core;

import android.graphics.drawable.Drawable;

/**
 * A model class for the navigation header. Contains all the
 * attributes that will be displayed in the navigation header
 */
public class NavigationHeaderModel {

    private Drawable destinationPoiDrawable;

    private String directionMessage;

    /**
     * The view feeds this distance into its progress-bar calculation.
     */
    private float distanceToDestination;

    /**
     * A whole number; the header view formats the matching argument through its mins-away string.
     */
    private int timeToDestination;

    public NavigationHeaderModel(Drawable destinationImageRes, String directionMessage, float distanceToDestination, int timeToDestination) {
        this.destinationPoiDrawable = destinationImageRes;
        this.directionMessage = directionMessage;
        this.distanceToDestination = distanceToDestination;
        this.timeToDestination = timeToDestination;
    }

    /**
     * The getter and setter read and write the drawable field directly.
     */
    public Drawable getDestinationImageRes() {
        return destinationPoiDrawable;
    }

    public void setDestinationImageRes(Drawable destinationImageRes) {
        this.destinationPoiDrawable = destinationImageRes;
    }

    public String getDirectionMessage() {
        return directionMessage;
    }

    public void setDirectionMessage(String directionMessage) {
        this.directionMessage = directionMessage;
    }

    public float getDistanceToDestination() {
        return distanceToDestination;
    }

    public void setDistanceToDestination(float distanceToDestination) {
        this.distanceToDestination = distanceToDestination;
    }

    public int getTimeToDestination() {
        return timeToDestination;
    }

    public void setTimeToDestination(int timeToDestination) {
        this.timeToDestination = timeToDestination;
    }
}
