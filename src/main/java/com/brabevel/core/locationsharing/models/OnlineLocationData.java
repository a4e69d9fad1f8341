/*
 * Snapshot of one device's reported location as seen by the server, with planar coordinates, a
 * rotation and a floor. Fields have getters only, so values are fixed once built; the no-argument
 * constructor leaves the strings null and every number zero.
 */
package com.brabevel.core.locationsharing.models;

public class OnlineLocationData
{
    private String deviceidentifier;
    private String username;
    private long servertimestamp;
    private float x;
    private float y;
    private int rotation;
    private int floor;

    public OnlineLocationData()
    {

    }

    public OnlineLocationData(String deviceidentifier, String username, long servertimestamp, float x, float y, int rotation, int floor) {
        this.deviceidentifier = deviceidentifier;
        this.username = username;
        this.servertimestamp = servertimestamp;
        this.x = x;
        this.y = y;
        this.rotation = rotation;
        this.floor = floor;
    }

    public String getDeviceidentifier() {
        return deviceidentifier;
    }

    public String getUsername() {
        return username;
    }

    public long getServertimestamp() {
        return servertimestamp;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getRotation() {
        return rotation;
    }

    public int getFloor() {
        return floor;
    }
}
