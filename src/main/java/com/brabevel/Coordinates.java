package com.brabevel;

import com.brabevel.core.dataaccess.models.BaseDataModel;

/**
 * This class represents a coordinates information. Holds the x and y values of a point in the map coordinate system
 * and the corresponding latitude and longitude values of this point.
 *
 */
public final class Coordinates extends BaseDataModel<Coordinates> {
    /**
     * Primitive arguments are boxed into the fields, so an object built here never holds null
     * coordinates.
     */
    public Coordinates(float x, float y, double latitude, double longitude) {
        this.x = x;
        this.y = y;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public Float x;
    public Float y;
    private Double latitude;
    private Double longitude;
}
