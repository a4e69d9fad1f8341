package com.brabevel;

/**
 * Represents beacon location.
 */
public final class BeaconLocation {
    /**
     * X position of this beacon.
     */
    public double posX;

    /**
     * Y position of this beacon.
     */
    public double posY;

    /**
     * Floor the beacon is at.
     */
    public short floor;

    /**
     * Whether the encoded information represents a valid beacon location.
     */
    public boolean valid;

    /**
     * Extra information contained in the beacon.
     */
    private int extra;

    /**
     * Create an empty beacon location object.
     */
    public BeaconLocation() {
    }

    /**
     * Create a beacon location object.
     * @param x X position.
     * @param y Y position.
     * @param floor Floor.
     * @param valid Whether the location is valid.
     */
    public BeaconLocation(int x, int y, short floor, boolean valid) {
        // This constructor sets extra to -1, while the empty constructor leaves every field at
        // zero or false.
        this.posX = x;
        this.posY = y;
        this.floor = floor;
        this.valid = valid;
        this.extra = -1;
    }

    /**
     * Create a beacon location object.
     * @param x X position.
     * @param y Y position.
     * @param floor Floor.
     * @param valid Whether the location is valid.
     * @param extra Extra codec-specific information.
     */
    public BeaconLocation(double x, double y, short floor, boolean valid, int extra) {
        // Only this constructor sets extra, which is private and never read by the code in this
        // class.
        this.posX = x;
        this.posY = y;
        this.floor = floor;
        this.valid = valid;
        this.extra = extra;
    }
}
