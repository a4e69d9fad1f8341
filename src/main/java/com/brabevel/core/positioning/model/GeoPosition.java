/*
 * Wraps an Android platform Location with indoor values: local x and y, level, orientation, its
 * own accuracy and a timestamp. Instances start from a provider name or a platform Location,
 * optionally with all six values, and appendPosition later overwrites those values from a
 * Position.
 */
package com.brabevel.core.positioning.model;

public class GeoPosition extends android.location.Location {

    private float x;
    private float y;
    private float accuracy;
    private int level;
    private int orientation;
    private long timeStamp;

    /**
     * The six indoor fields stay at their Java defaults of 0 until set.
     */
    public GeoPosition(String provider) {
        //Constructor from base class
        super(provider);
    }

    public GeoPosition(android.location.Location location) {
        //Copy constructor from base class
        super(location);
    }

    public GeoPosition(String provider, float x, float y, float accuracy, int level, int orientation, long timeStamp) {
        super(provider);
        this.x = x;
        this.y = y;
        this.accuracy = accuracy;
        this.level = level;
        this.orientation = orientation;
        this.timeStamp = timeStamp;
    }

    public GeoPosition(android.location.Location locationObject, float x, float y, float accuracy, int level, int orientation, long timeStamp) {
        super(locationObject);
        this.x = x;
        this.y = y;
        this.accuracy = accuracy;
        this.level = level;
        this.orientation = orientation;
        this.timeStamp = timeStamp;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    /**
     * Overrides the platform accuracy accessor to read this class's own field, so getAccuracy and
     * setAccuracy here bypass the platform's stored accuracy.
     */
    @Override
    public float getAccuracy() {
        return accuracy;
    }

    public int getLevel() {
        return level;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Separate from the platform's getTime; nothing here keeps the two in step.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    @Override
    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Copies the six indoor values from position; the platform part, such as latitude, longitude
     * and provider, is left unchanged.
     */
    public void appendPosition(Position position) {
        this.x = position.getX();
        this.y = position.getY();
        this.level = position.getLevel();
        this.timeStamp = position.getTimeStamp();
        this.accuracy = position.getAccuracy();
        this.orientation = position.getOrientation();
    }
}
