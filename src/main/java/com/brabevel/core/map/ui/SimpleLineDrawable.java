/*
 * Mutable line drawable with the same position, zoom range, flags and identifier as a point
 * drawable, plus an ordered list of Location points. The constructor and copy each take their own
 * ArrayList of the points, while getPointsArray and setPointsArray hand the live list in and out
 * without copying. No equals or hashCode is defined here, so instances compare by reference.
 */
package com.brabevel.core.map.ui;

import com.brabevel.core.dataaccess.models.poi.ZoomLevel;
import com.brabevel.core.positioning.model.Location;

import java.util.ArrayList;
import java.util.List;

public class SimpleLineDrawable implements LineDrawable {

    private float x;
    private float y;
    private ZoomLevel minimumZoomLevel;
    private ZoomLevel maximumZoomLevel;
    private boolean isRotatable;
    private boolean isInteractive;
    private String identifier;
    private List<Location> pointsArray;

    public SimpleLineDrawable(float x, float y, ZoomLevel minimumZoomLevel, ZoomLevel maximumZoomLevel,
                          boolean isRotatable, boolean isInteractive, List<Location> pointsArray, String identifier) {
        this.x = x;
        this.y = y;
        this.minimumZoomLevel = minimumZoomLevel;
        this.maximumZoomLevel = maximumZoomLevel;
        this.isRotatable = isRotatable;
        this.isInteractive = isInteractive;
        this.identifier = identifier;
        // Copying the caller's list means later edits to it do not change this line; a null list
        // throws NullPointerException here.
        this.pointsArray = new ArrayList<>(pointsArray);
    }

    /**
     * Leaves pointsArray null, so calling copy() on an instance built this way throws unless
     * setPointsArray was called first.
     */
    public SimpleLineDrawable() {

    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public ZoomLevel getMinZoomLevel() {
        return minimumZoomLevel;
    }

    @Override
    public ZoomLevel getMaxZoomLevel() {
        return maximumZoomLevel;
    }

    @Override
    public boolean isRotatable() {
        return isRotatable;
    }

    @Override
    public boolean isInteractive() {
        return isInteractive;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public SimpleLineDrawable copy() {

        SimpleLineDrawable copyDrawable = new SimpleLineDrawable();

        copyDrawable.x = x;
        copyDrawable.y = y;
        copyDrawable.minimumZoomLevel = minimumZoomLevel;
        copyDrawable.maximumZoomLevel = maximumZoomLevel;
        copyDrawable.isRotatable = isRotatable;
        copyDrawable.isInteractive = isInteractive;
        copyDrawable.identifier = identifier;
        // The list is new, but the Location elements are shared with the original.
        copyDrawable.pointsArray = new ArrayList<>(pointsArray);

        return copyDrawable;
    }

    @Override
    public List<Location> getPointsArray() {
        return pointsArray;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setMinimumZoomLevel(ZoomLevel minimumZoomLevel) {
        this.minimumZoomLevel = minimumZoomLevel;
    }

    public void setMaximumZoomLevel(ZoomLevel maximumZoomLevel) {
        this.maximumZoomLevel = maximumZoomLevel;
    }

    public void setRotatable(boolean isRotatable) {
        this.isRotatable = isRotatable;
    }

    public void setInteractive(boolean isInteractive) {
        this.isInteractive = isInteractive;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Stores the given list itself, so the caller's later edits show through.
     */
    public void setPointsArray(List<Location> points) {
        this.pointsArray = points;
    }
}
