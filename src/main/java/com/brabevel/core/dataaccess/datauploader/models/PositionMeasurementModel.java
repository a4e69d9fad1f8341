/*
 * Mutable record of one position measurement: a pinned location and a real location, each with x,
 * y and floor level, plus facility, rotation, device timestamp and geographic coordinates. Every
 * field starts at a sentinel or zero, so callers can tell unset values from set ones. copy
 * produces an independent duplicate, and equals decides which measurements count as the same.
 */
package com.brabevel.core.dataaccess.datauploader.models;

public class PositionMeasurementModel {

    /**
     * Sentinel for latitude and longitude until they are set; it lies outside the valid range of
     * both.
     */
    private final static double INVALID_COORDINATE = -999.0d;
    /**
     * Integer.MIN_VALUE marks an unset floor, so floor 0 stays a real value.
     */
    public final static int INVALID_FLOOR = Integer.MIN_VALUE;
    public final static int INVALID_POSITION = -1;

    /**
     * Point reads the pin values back; in this class realX, realY and realLevel have setters only.
     */
    private int pinX = INVALID_POSITION;
    private int pinY = INVALID_POSITION;
    private int pinLevel = INVALID_FLOOR;

    private int realX = INVALID_POSITION;
    private int realY = INVALID_POSITION;
    private int realLevel = INVALID_FLOOR;

    private int facilityId = 0;
    private int rotationDegrees = 0;
    private long deviceTimestamp = 0;
    private double latitude = INVALID_COORDINATE;
    private double longitude = INVALID_COORDINATE;

    public int getPinY() {
        return pinY;
    }

    public void setPinY(int pinY) {
        this.pinY = pinY;
    }

    public int getPinX() {
        return pinX;
    }

    public void setPinX(int pinX) {
        this.pinX = pinX;
    }

    public int getPinLevel() {
        return pinLevel;
    }

    public void setPinLevel(int pinLevel) {
        this.pinLevel = pinLevel;
    }

    public void setRealX(int realX) {
        this.realX = realX;
    }

    public void setRealY(int realY) {
        this.realY = realY;
    }

    public void setRealLevel(int realLevel) {
        this.realLevel = realLevel;
    }

    public int getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(int facilityId) {
        this.facilityId = facilityId;
    }

    public long getDeviceTimestamp() {
        return deviceTimestamp;
    }

    public void setDeviceTimestamp(long deviceTimestamp) {
        this.deviceTimestamp = deviceTimestamp;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }

    public void setRotationDegrees(int rotationDegrees) {
        this.rotationDegrees = rotationDegrees;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Copies all eleven fields one by one; every field is a primitive, so the duplicate shares
     * nothing with the original.
     */
    public PositionMeasurementModel copy() {
        PositionMeasurementModel result = new PositionMeasurementModel();
        result.pinX = this.pinX;
        result.pinY = this.pinY;
        result.pinLevel = this.pinLevel;
        result.realX = this.realX;
        result.realY = this.realY;
        result.realLevel = this.realLevel;
        result.facilityId = this.facilityId;
        result.rotationDegrees = this.rotationDegrees;
        result.deviceTimestamp = this.deviceTimestamp;
        result.longitude = this.longitude;
        result.latitude = this.latitude;
        return result;
    }

    /**
     * Compares the pin and real coordinates and levels, the facility, and latitude and longitude
     * with ==. rotationDegrees and deviceTimestamp are not compared, so two readings that differ
     * only in those are equal.
     */
    @Override
    public boolean equals(Object object){
        if(this == object ){
            return true;
        }

        if(!(object instanceof PositionMeasurementModel)){
            return false;
        }

        PositionMeasurementModel model = (PositionMeasurementModel)object;

        return  this.pinX == model.pinX &&
                this.pinY == model.pinY &&
                this.pinY == model.pinY &&
                this.pinLevel == model.pinLevel &&
                this.realX == model.realX &&
                this.realY == model.realY &&
                this.realLevel == model.realLevel &&
                this.facilityId == model.facilityId &&
                this.latitude == model.latitude &&
                this.longitude == model.longitude;
    }
}
