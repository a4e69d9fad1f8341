/*
 * Describes a map region as an id, label, ordering and version data, category, text and tags, plus
 * two corner Coordinates that bound it. One constructor builds both corners from raw x/y and
 * latitude/longitude values, and the other takes ready-made corners. The static CREATOR rebuilds
 * instances from an Android Parcel by handing the parcel to ObjectFactory.
 */
package com.brabevel;

import android.os.Parcel;
import android.os.Parcelable;

import com.brabevel.core.dataaccess.models.BaseDataModel;
import com.brabevel.core.dependencyinjection.ObjectFactory;

import java.util.List;

/**
 * It is a region within a map.
 * It holds two corner coordinates, a category, a description, tags and sort order.
 * 
 */
public class MapRegion extends BaseDataModel<MapRegion> {
    /**
     * count is unboxed into an int field, so passing a null count throws NullPointerException;
     * priority and category stay nullable.
     */
    public MapRegion(String id, String label, int sortOrder, int version, String code, Integer category, String language, String description, List<String> tags, Integer count, Integer priority, float minX, float minY, double latMin, double lonMin, float maxX, float maxY, double latMax, double lonMax) {
        this.id = id;
        this.label = label;
        this.sortOrder = sortOrder;
        this.version = version;
        this.code = code;
        this.category = category;
        this.language = language;
        this.description = description;
        this.tags = tags;
        this.count = count;
        this.priority = priority;
        this.minCorner = new Coordinates(minX, minY, latMin, lonMin);
        this.maxCorner = new Coordinates(maxX, maxY, latMax, lonMax);
    }

    /**
     * Unlike the other constructor, this one takes no label, so label stays null, and it keeps the
     * passed corner objects themselves rather than building new ones.
     */
    public MapRegion(String id, int sortOrder, int version, String code, Integer category, String language, String description, List<String> tags, Integer count, Integer priority, Coordinates minCorner, Coordinates maxCorner) {
        this.id = id;
        this.sortOrder = sortOrder;
        this.version = version;
        this.code = code;
        this.category = category;
        this.language = language;
        this.description = description;
        this.tags = tags;
        this.count = count;
        this.priority = priority;
        this.minCorner = minCorner;
        this.maxCorner = maxCorner;
    }

    public String label;

    public String id;
    
    public int sortOrder;
    public int version;
    
    public Coordinates minCorner;
    private Coordinates maxCorner;
    public Integer category;
    
    private String language;
    private String code;
    public String description;
    public List<String> tags;

    public int count;
    private Integer priority;
    
    private MapRegion(Parcel in) {
    }

    public static final Parcelable.Creator<MapRegion> CREATOR = new Parcelable.Creator<MapRegion>() {
        @Override
        public MapRegion createFromParcel(Parcel in) {
            // The cast expects ObjectFactory to return a MapRegion built from the parcel.
            return (MapRegion) ObjectFactory.newObject(MapRegion.class, in);
        }

        @Override
        public MapRegion[] newArray(int size) {
            return new MapRegion[size];
        }
    };
}
