/*
 * Holds a position both as local x, y on a level and as latitude, longitude, tagged with venue and
 * facility ids. Fields not supplied by a constructor start at the PositioningTypes invalid
 * sentinels, and isValid accepts the location if either the local or the geographic pair is
 * usable. Copy and Parcel constructors rebuild all seven fields, and equals compares all seven
 * exactly.
 */
package com.brabevel.core.positioning.model;

import android.os.Parcel;

import java.io.Serializable;

/**
 * A class to wrap Pointr's internal location representation
 *
 */

public class Location implements Serializable, Cloneable {

    private float x;
    private float y;
    private double latitude;
    private double longitude;
    private int level;
    private int venueId;
    private int facilityId;

    public Location() {
        this.x = PositioningTypes.INVALID_POSITION;
        this.y = PositioningTypes.INVALID_POSITION;
        this.latitude = PositioningTypes.INVALID_GEO_POSITION;
        this.longitude = PositioningTypes.INVALID_GEO_POSITION;
        this.level = PositioningTypes.INVALID_LEVEL;
        this.venueId = PositioningTypes.INVALID_VENUE;
        this.facilityId = PositioningTypes.INVALID_FACILITY;
    }

    /**
     * Local-only form: latitude and longitude are set to -999, which fails the range checks, so
     * validity rests on x, y and level alone.
     */
    public Location(float x, float y, int level, int venueId, int facilityId) {
        this.x = x;
        this.y = y;
        this.latitude = PositioningTypes.INVALID_GEO_POSITION;
        this.longitude = PositioningTypes.INVALID_GEO_POSITION;
        this.level = level;
        this.venueId = venueId;
        this.facilityId = facilityId;
    }

    public Location(float x, float y, double latitude, double longitude, int level, int venueId, int facilityId) {
        this.x = x;
        this.y = y;
        this.latitude = latitude;
        this.longitude = longitude;
        this.level = level;
        this.venueId = venueId;
        this.facilityId = facilityId;
    }

    public Location(Location location) {
        this.x = location.x;
        this.y = location.y;
        this.latitude = location.latitude;
        this.longitude = location.longitude;
        this.level = location.level;
        this.venueId = location.venueId;
        this.facilityId = location.facilityId;
    }

    /**
     * Reads x, y as floats, latitude, longitude as doubles, then level, venueId, facilityId as
     * ints; the parcel must have been written in exactly this order and these types or every later
     * field is misread.
     */
    public Location(Parcel parcel) {
        this.x = parcel.readFloat();
        this.y = parcel.readFloat();
        this.latitude = parcel.readDouble();
        this.longitude = parcel.readDouble();
        this.level = parcel.readInt();
        this.venueId = parcel.readInt();
        this.facilityId = parcel.readInt();
    }

    public Location copy() {
        return new Location(this);
    }

    /**
     * Example: the default instance fails both tests (-1 coordinates, -999 level, -999 geo), while
     * Location(10, 5, 2, v, f) passes the local test despite its invalid geo pair.
     */
    public boolean isValid() {
        return isBleLocationValid() || isGpsLocationValid();
    }

    /**
     * Only the exact sentinels fail here: x of -1 is rejected but -2 or 0 pass; these literals
     * must match PositioningTypes.INVALID_POSITION and INVALID_LEVEL.
     */
    private boolean isBleLocationValid() {
        return (x != -1 && y != -1 && level != -999);
    }

    private boolean isGpsLocationValid() {
        return isValidLatitude(latitude) && isValidLongitude(longitude);
    }

    /**
     * Bounds are inclusive, so 90.0 and -180.0 count as valid, while the -999.0 sentinel falls
     * outside.
     */
    private boolean isValidLatitude(double latitude) {
        return (latitude >= -90.0) && (latitude <= 90.0);
    }

    private boolean isValidLongitude(double longitude) {
        return (longitude >= -180.0) && (longitude <= 180.0);
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getVenueId() {
        return this.venueId;
    }

    public void setVenueId(int venueId) {
        this.venueId = venueId;
    }

    public int getFacilityId() {
        return this.facilityId;
    }

    public void setFacilityId(int facilityId) {
        this.facilityId = facilityId;
    }

    /**
     * Prints local coordinates, level and ids only; latitude and longitude are omitted.
     */
    @Override
    public String toString() {
        return "(" + x + ", " + y + ") R =  @" + level +
                " venue id " + venueId + " facility id " + facilityId;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Location)) {
            return false;
        }

        Location location = (Location)obj;
        return x == location.getX() &&
                y == location.getY() &&
                latitude == location.getLatitude() &&
                longitude == location.getLongitude() &&
                level == location.getLevel() &&
                venueId == location.getVenueId() &&
                facilityId == location.getFacilityId();
    }

}
