/*
 * A two-dimensional point stored as doubles, built from floats, from a measurement's pin
 * coordinates or from a Position. It can be written out through Java serialization and through
 * Gson, under the keys x and y.
 */
package com.brabevel.core.dataaccess.datamanager.models;

import com.google.gson.annotations.SerializedName;
import com.brabevel.core.dataaccess.datauploader.models.PositionMeasurementModel;
import com.brabevel.core.positioning.model.Position;

import java.io.Serializable;

public class Point implements Serializable {
    @SerializedName("x")
    private double x;
    @SerializedName("y")
    private double y;

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Point() { }

    /**
     * Copies the integer pin coordinates, so an unset measurement gives the point (-1, -1).
     */
    public Point(PositionMeasurementModel positionMeasurementModel) {
        x = positionMeasurementModel.getPinX();
        y = positionMeasurementModel.getPinY();
    }

    public Point(Position position) {
        x = position.getX();
        y = position.getY();
    }

    public double getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }
}
