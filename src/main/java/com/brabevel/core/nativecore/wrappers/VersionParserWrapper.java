/*
 * Builds a tree of venue, facility and map version records from values passed in during
 * parseVersionJson. Map entries collect in mapVersions. populateFacilityVersions copies them into
 * a FacilityRecord and stores it by facility ID, and populateVenueVersions copies all facilities
 * into the venue record. Maps must therefore be added before their facility, and facilities before
 * the venue. Between facilities, newMapVersionsList starts an empty map set, so the next facility
 * does not also receive the previous facility's maps.
 */
package com.brabevel.core.nativecore.wrappers;

import com.brabevel.FacilityRecord;
import com.brabevel.MapMetadata;
import com.brabevel.VenueConfiguration2;
import com.brabevel.core.dataaccess.models.DataType;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VersionParserWrapper {
    private Map<Integer, FacilityRecord> facilityDataVersions = new HashMap<>();
    private Map<Integer, MapMetadata> mapVersions = new HashMap<>();
    private VenueConfiguration2 venueDataVersions;

    public void populateVenueVersions(int venueId, String configurationFacilityId, String title) {
        // Copies facilityDataVersions, so facilities added or changed after this call do not
        // appear in this venue.
        venueDataVersions = new VenueConfiguration2(
                venueId,
                configurationFacilityId,
                title,
                new HashMap<>(facilityDataVersions)
        );
    }

    public void populateFacilityVersions(int facilityId,
                                         String facilityExternalId,
                                         String title,
                                         int mapsVersionNumber,
                                         int graphVersionNumber,
                                         int wallsVersionNumber,
                                         int configurationsVersionNumber,
                                         int timestamp,
                                         int poiVersionNumber) {

        FacilityRecord facilityRecord = new FacilityRecord(
                facilityId,
                facilityExternalId,
                title,
                new HashMap<>(mapVersions),
                timestamp,
                configurationsVersionNumber,
                wallsVersionNumber,
                graphVersionNumber,
                mapsVersionNumber,
                poiVersionNumber);
        // A repeated facilityId replaces the earlier record for that ID.
        facilityDataVersions.put(facilityId, facilityRecord );
    }

    public void populateMapVersions(int mapId,
                                    String title,
                                    int versionNumber,
                                    String rasterImage,
                                    int zoomOut,
                                    int zoomIn,
                                    String tilePackage) {
        // The low-resolution URL is derived from rasterImage, and the full raster URL is kept
        // beside it. The data type is always DataType.None here.
        mapVersions.put(mapId, new MapMetadata(versionNumber,
                title,
                zoomIn,
                zoomOut,
                lowResolutionUrlFromRasterUrl(rasterImage),
                rasterImage,
                tilePackage,
                DataType.None));
    }

    /**
     * Example: "h/maps/floor1.png" becomes "h/maps/low_floor1.png". With no slash, lastIndexOf
     * returns -1, so "floor1.png" becomes "low_floor1.png". A URL containing "low" in any case,
     * such as "Yellow.png", is returned unchanged. A null or empty URL gives null.
     */
    private String lowResolutionUrlFromRasterUrl(final String url) {
        if (url != null && url.length() != 0) {
            final String lowerCaseUrl = url.toLowerCase(Locale.ENGLISH);
            if (lowerCaseUrl.contains("low")) return url;
            else {
                final int lastSlash = url.lastIndexOf('/');
                return url.substring(0, lastSlash + 1) + "low_" + url.substring(lastSlash + 1);
            }
        }
        return null;
    }

    public void newMapVersionsList() {
        mapVersions = new HashMap<>();
    }

    /**
     * Clears only the facility and map collections. venueDataVersions is kept, so getVenueVersions
     * returns the previous venue if a new parse never calls populateVenueVersions.
     */
    public void reset() {
        final Map<?,?> facilityDataVersionsp = facilityDataVersions;
        if(facilityDataVersionsp != null) {
            facilityDataVersions.clear();
        }

        final Map<?,?> mapVersionsp = mapVersions;
        if(mapVersionsp != null) {
            mapVersions.clear();
        }
    }

    public void parseVersionJson(String json) {
        reset();
        parseVersionJson0(json);
    }

    private native void parseVersionJson0(String json);

    static {
        System.loadLibrary("multiplatform");
    }

    /**
     * Returns a copy, so callers cannot change the stored venue. Before any venue has been built,
     * it returns null.
     */
    public VenueConfiguration2 getVenueVersions() {
        if (venueDataVersions != null) {
            return venueDataVersions.copy();
        }
        return null;
    }
}
