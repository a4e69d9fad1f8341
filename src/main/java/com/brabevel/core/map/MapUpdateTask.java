/*
 * Holds one map update request for a venue, facility and level: the data type, map metadata built
 * from the given version, and an online flag. url() picks the address from that metadata according
 * to the type. isEqual compares two tasks field by field, including the metadata URLs and version.
 */
package com.brabevel.core.map;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.MapMetadata;

public class MapUpdateTask {
    /**
     * The venue id
     */
    int venueId;
    /**
     * The facility id
     */
    int facilityId;
    /**
     * The level belongs to this task
     */
    int level;
    /**
     * {@link com.brabevel.core.dataaccess.models.DataType}
     */
    DataType type;
    /**
     * {@link com.brabevel.MapMetadata}
     */
    MapMetadata mapVersion;

    boolean isOnline;

    String url;

    public MapUpdateTask(int venueId, int facilityId, int level, DataType dataType, MapMetadata version, boolean isOnline) {
        this.venueId = venueId;
        this.facilityId = facilityId;
        this.level = level;
        this.type = dataType;
        this.mapVersion = new MapMetadata(version);
        // The task's data type is written onto the metadata, so both report the same type after
        // construction.
        this.mapVersion.dataType = dataType;
        this.isOnline = isOnline;
    }

    public int getVenueId() {
        return venueId;
    }

    public void setVenueId(int venueId) {
        this.venueId = venueId;
    }

    public int getFacilityId() {
        return facilityId;
    }

    public void setFacilityId(int facilityId) {
        this.facilityId = facilityId;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public MapMetadata getMapVersion() {
        return mapVersion;
    }

    /**
     * Stores the object as given, without the data type assignment done in the constructor.
     */
    public void setMapVersion(MapMetadata mapVersion) {
        this.mapVersion = mapVersion;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean online) {
        isOnline = online;
    }

    public String url() {
        // Raster maps prefer the low-resolution URL when it is non-null, tiled maps use the tiled
        // URL, and every other type gives null.
        if (type == DataType.RasterMap) {
            if (mapVersion.urlRasterLow != null) {
                return mapVersion.urlRasterLow;
            } else {
                return mapVersion.urlRaster;
            }
        } else if (type == DataType.TiledMap) {
            return mapVersion.urlTiled;
        }

        return null;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isEqual(MapUpdateTask task) {
        // Task fields are checked first; the metadata is then compared by ids, level, the three
        // URLs (null-safe), data type and version, and the online flag is checked last.
        if (!(this.venueId == task.getVenueId() &&
                this.facilityId == task.getFacilityId() &&
                this.level == task.getLevel() &&
                this.type == task.getType())) {
            return false;
        }
        MapMetadata otherVersion = task.getMapVersion();
        return this.mapVersion.venueId == otherVersion.venueId &&
                this.mapVersion.facilityId == otherVersion.facilityId &&
                this.mapVersion.level == otherVersion.level &&
                java.util.Objects.equals(this.mapVersion.urlRasterLow, otherVersion.urlRasterLow) &&
                java.util.Objects.equals(this.mapVersion.urlRaster, otherVersion.urlRaster) &&
                java.util.Objects.equals(this.mapVersion.urlTiled, otherVersion.urlTiled) &&
                this.mapVersion.dataType.equals(otherVersion.dataType) &&
                this.mapVersion.version.equals(otherVersion.version) &&
                this.isOnline == task.isOnline();
    }

    @Override
    public String toString() {
        // Output starts with a header line and ends with a newline.
        return "Task : \n" +
                "Venue Id " + venueId +
                ", Facility Id " + facilityId +
                ", level " + level +
                ", type " + type.toString() +
                ", map version " + mapVersion.toString() + "\n";
    }
}
