/*
 * Mutable map-drawable record holding a position, the zoom range it applies to, rotatable and
 * interactive flags, and a string identifier. equals and hashCode rest only on the identifier, so
 * two instances at different positions with the same identifier count as equal, for example in a
 * HashSet. copy produces an independent instance that the caller can move or reconfigure without
 * touching the original.
 */
package com.brabevel.core.map.ui;

import com.brabevel.core.dataaccess.datamanager.models.Point;
import com.brabevel.core.dataaccess.models.poi.ZoomLevel;

import java.util.List;

public class SimpleDrawable implements MapDrawable {

    private float x;
    private float y;
    private ZoomLevel minimumZoomLevel;
    private ZoomLevel maximumZoomLevel;
    private boolean isRotatable;
    private boolean isInteractive;
    private String identifier;

    public SimpleDrawable(float x, float y, ZoomLevel minimumZoomLevel, ZoomLevel maximumZoomLevel,
                          boolean isRotatable, boolean isInteractive, List<Point> pointsArray, String
                                  identifier) {
        this.x = x;
        this.y = y;
        this.minimumZoomLevel = minimumZoomLevel;
        this.maximumZoomLevel = maximumZoomLevel;
        this.isRotatable = isRotatable;
        this.isInteractive = isInteractive;
        this.identifier = identifier;
    }

    /**
     * Leaves every field at its default (0, false, null); copy uses it and then fills the fields
     * directly.
     */
    public SimpleDrawable() {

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

    /**
     * Shallow copy: the ZoomLevel and identifier references are shared with the original, so the
     * two only diverge when a setter reassigns a field on one of them.
     */
    public MapDrawable copy() {

        SimpleDrawable copyDrawable = new SimpleDrawable();

        copyDrawable.x = x;
        copyDrawable.y = y;
        copyDrawable.minimumZoomLevel = minimumZoomLevel;
        copyDrawable.maximumZoomLevel = maximumZoomLevel;
        copyDrawable.isRotatable = isRotatable;
        copyDrawable.isInteractive = isInteractive;
        copyDrawable.identifier = identifier;

        return copyDrawable;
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

    @Override
    public boolean equals(Object o) {

        if (o instanceof SimpleDrawable) {

            SimpleDrawable drawableToCompare = (SimpleDrawable) o;
            // Equal only when the other object is a SimpleDrawable (or subclass) and this
            // identifier is non-null and matches; with a null identifier, equals returns false for
            // every argument, this object included.
            if (getIdentifier() != null && getIdentifier().equals(drawableToCompare
                    .getIdentifier()))
                return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // A null identifier hashes to 0; equal instances always share a non-null identifier, so
        // they always get the same hash.
        return identifier != null ? identifier.hashCode() : 0;
    }
}
