package com.brabevel.core.positioning.model;

import java.io.Serializable;

/**
 * A position on the map (normalised x/y and a level) or on the earth (latitude/longitude), with
 * accuracy, orientation in degrees, orientation accuracy and the time it was taken.
 */
public class Position extends Location implements Serializable {

    /**
     * LOW and HIGH in the order of their codes: ordinal 1 is HIGH, as CalculatedLocation reads it.
     */
    public enum OrientationAccuracy {
        LOW, HIGH
    }

    private float accuracy = -1.0f;
    private int orientation = -999;
    private OrientationAccuracy orientationAccuracy = OrientationAccuracy.LOW;
    private long timeStamp;

    public Position() {
        super();
    }

    public Position(float x, float y, int level) {
        super(x, y, level, PositioningTypes.INVALID_VENUE, PositioningTypes.INVALID_FACILITY);
    }

    public Position(float x, float y, float accuracy, int level) {
        this(x, y, level);
        this.accuracy = accuracy;
    }

    /**
     * An orientation accuracy code of 1 is HIGH; any other value is LOW.
     */
    public Position(float x, float y, float accuracy, int level, int orientation, int orientationAccuracy) {
        this(x, y, accuracy, level);
        this.orientation = orientation;
        this.orientationAccuracy = orientationAccuracy == 1 ? OrientationAccuracy.HIGH : OrientationAccuracy.LOW;
    }

    /**
     * A geographic position, as a GPS fix gives it.
     */
    public Position(double latitude, double longitude, float accuracy) {
        super();
        setLatitude(latitude);
        setLongitude(longitude);
        this.accuracy = accuracy;
    }

    public Position(Position position) {
        super(position);
        this.accuracy = position.accuracy;
        this.orientation = position.orientation;
        this.orientationAccuracy = position.orientationAccuracy;
        this.timeStamp = position.timeStamp;
    }

    @Override
    public Position copy() {
        return new Position(this);
    }

    /**
     * x and y within 0..1 on a valid level.
     */
    public boolean isValidNormalisedPosition() {
        float x = getX();
        float y = getY();
        return x >= 0 && x <= 1 && y >= 0 && y <= 1 && getLevel() != PositioningTypes.INVALID_LEVEL;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public OrientationAccuracy getOrientationAccuracy() {
        return orientationAccuracy;
    }

    public void setOrientationAccuracy(OrientationAccuracy orientationAccuracy) {
        this.orientationAccuracy = orientationAccuracy;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    @Override
    public String toString() {
        return super.toString() + " acc " + accuracy + " orientation " + orientation + " lat " + getLatitude() + " lon " + getLongitude();
    }
}
