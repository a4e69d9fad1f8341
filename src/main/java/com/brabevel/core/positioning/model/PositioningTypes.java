/*
 * Shared sentinel and default values for positioning models; several ids and the orientation share
 * -999 as their invalid marker.
 */
package com.brabevel.core.positioning.model;

/**
 * Common positioning types and constants.
 *
 */

public class PositioningTypes {

    public static final int INVALID_LEVEL = -999;

    public static final int INVALID_FACILITY = -999;

    public static final int INVALID_VENUE = -999;

    /**
     * Location.isBleLocationValid compares against the literals -1 and -999, so changing this or
     * INVALID_LEVEL would not change that check.
     */
    public static final float INVALID_POSITION = -1;

    public static final double INVALID_GEO_POSITION = -999.0;

    public static final float INVALID_ACCURACY = -1;

    public static final float DEFAULT_ACCURACY = 5;

    public static final int INVALID_ORIENTATION = -999;

    public static final int DEFAULT_ORIENTATION = 0;

    public static final int DEFAULT_ORIENTATION_ACCURACY = 180;

    public static final int INVALID_BEACON_POWER_LEVEL = -999999;

}
