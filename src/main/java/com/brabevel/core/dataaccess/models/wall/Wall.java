/*
 * Holds one wall's id, type, level, venue and facility ids and its list of corners, built through
 * the full constructor or the no-argument one. It also meets Android's Parcelable contract: the
 * CREATOR builds instances by handing the incoming parcel to ObjectFactory.newObject.
 */
package com.brabevel.core.dataaccess.models.wall;

import android.os.Parcel;
import android.os.Parcelable;

import com.brabevel.core.dataaccess.models.BaseDataModel;
import com.brabevel.core.dependencyinjection.ObjectFactory;

import java.util.List;

/**
 * Describes the wall positions
 */
public class Wall extends BaseDataModel<Wall> {
    private String id;
    private String type;
    private int level;
    private int venueId;
    private int facilityId;
    private List<Corner> corners;

    /**
     * Required for {@link ObjectFactory}
     */
    private Wall(Parcel parcel) { /* Does nothing. */ }

    /**
     * Keeps the caller's corners list reference as given, without copying it, so later changes the
     * caller makes to that list show through getCorners.
     */
    public Wall(String id, String type, int level, int venueId, int facilityId, List<Corner> corners) {
        this.id = id;
        this.type = type;
        this.level = level;
        this.venueId = venueId;
        this.facilityId = facilityId;
        this.corners = corners;
    }

    public Wall() {
    }

    /**
     * Android calls this when unparceling; newArray only allocates a null-filled array of the
     * requested size.
     */
    public static final Parcelable.Creator<Wall> CREATOR = new Parcelable.Creator<Wall>() {
        @Override
        public Wall[] newArray(int size) {
            return new Wall[size];
        }

        @Override
        public Wall createFromParcel(Parcel parcel) {
            return ObjectFactory.newObject(Wall.class, parcel);
        }
    };

    public String getId() {
        return id;
    }

    public List<Corner> getCorners() {
        return corners;
    }

    public String getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Protected, so only subclasses and classes in this package can replace the corners, while
     * other callers only read them.
     */
    protected void setCorners(List<Corner> corners) {
        this.corners = corners;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getVenueId() {
        return venueId;
    }

    public int getFacilityId() {
        return facilityId;
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int i) { /* Does nothing. */ }
}
