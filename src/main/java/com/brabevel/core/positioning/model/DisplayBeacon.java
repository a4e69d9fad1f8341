package com.brabevel.core.positioning.model;

import com.brabevel.core.map.ui.SimpleDrawable;

/**
 * A beacon the position engine chose for a fix, drawn on the map by the debug tools. x and y are
 * normalised map coordinates; the distance is estimated from the RSSI.
 */
public class DisplayBeacon extends SimpleDrawable {

    /** RSSI at one metre and path-loss exponent of the distance estimate. */
    private static final double RSSI_AT_ONE_METRE = -59.0;
    private static final double PATH_LOSS_EXPONENT = 2.0;

    private final int rssi;
    private final float sigma;
    private final float nonSigma;
    private int floor = PositioningTypes.INVALID_LEVEL;

    public DisplayBeacon(float x, float y, int rssi, float sigma, float nonSigma) {
        super();
        setX(x);
        setY(y);
        this.rssi = rssi;
        this.sigma = sigma;
        this.nonSigma = nonSigma;
    }

    /**
     * Distance in metres from the log-distance path-loss model.
     */
    public float getDistance() {
        return (float) Math.pow(10.0, (RSSI_AT_ONE_METRE - rssi) / (10.0 * PATH_LOSS_EXPONENT));
    }

    public String key() {
        return getX() + "_" + getY() + "_" + floor;
    }

    public int getRssi() {
        return rssi;
    }

    public float getSigma() {
        return sigma;
    }

    public float getNonSigma() {
        return nonSigma;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }
}
