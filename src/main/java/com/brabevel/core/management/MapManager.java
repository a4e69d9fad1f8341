package com.brabevel.core.management;

import android.graphics.Bitmap;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.interfaces.PointrManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.MapMetadata;
import com.qozix.tileview.graphics.BitmapProvider;

import java.util.List;

/**
 * This is your interface to manage building/floor specific information, for example:
 * <br>. Map resources - necessary to draw a map for the given floor</br>
 * <br>. Other building specific content</br>
 */
@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "unused"})
@Singleton
public interface MapManager extends Advertiser<MapManager.Listener>, PointrManager, BitmapProvider {

    /**
     * Implement this interface, then use {@link #addListener(Listener)} to register
     * your listener. It will inform you when certain events occur.
     */
    interface Listener {

        /**
         * This method is called when new content for the given item was updated
         *
         * @param venue        The venue which was updated
         * @param facility     The facility which was updated
         * @param levelIndex   The level which was updated
         * @param contentTypes The type of content which was updated
         */
        void onMapsUpdated(Venue venue, Facility facility, int levelIndex, DataType contentTypes);

        /**
         * Called when the maps were updated
         */
        void onMapsUpdated();
    }

    /**
     * Forces a specific floor.
     * @param facility forced facility, or null if you want to restore the default behavior
     */
    void setForcedFacility(Facility facility);

    /**
     * Checks if any map data are downloaded for a Venue
     *
     * @param venue the venue to check
     * @param checkDeepForUnsupportedPlans if this is true, than it will check deep for unsupported levels on the plan
     * @return true if there is content, false otherwise
     */
    boolean hasContentForVenue(Venue venue, boolean checkDeepForUnsupportedPlans);

    /**
     * Checks if any map data is downloaded for a Facility
     *
     * @param facility    the facility to check
     * @param hasAllLevelChildEntries if this is true, than it will check that all child levels have been downloaded and not empty.
     * @return true if there is content, false otherwise
     */
    boolean hasContentForFacility(Facility facility, boolean hasAllLevelChildEntries);

    /**
     * Returns the version of the map image for the given facility and level.
     *
     * @param facility the facility of the map image
     * @param levelIndex   level which map image will belong
     * @return the MapMetadata of the MapImage, null if there is none
     */
    MapMetadata getMapVersionForFacility(Facility facility, int levelIndex);

    /**
     * Get original map image for a given floor if it exists.
     *
     * @param levelIndex     Index of level
     * @param maxImageWidth  Max width of the bitmap
     * @param maxImageHeight Max height of the bitmap
     * @param isFilledWorldMapEnabled If it's true, we try to resize image to contain into the specified Width and specified Height
     * @return Map image only if it downloaded for the given floor
     */
    Bitmap getMapImage(int levelIndex, int maxImageWidth, int maxImageHeight, boolean isFilledWorldMapEnabled);

    /**
     * Get map tile sized image by tile index for given floor if it exists.
     *
     * @param levelIndex Index of level
     * @param tileIndexXY tile XY index
     * @return Map image only if it downloaded for the given floor
     */
    Bitmap getMapTileImage(int levelIndex, Integer... tileIndexXY);

    /**
     * Checks if map tiles are downloaded for a Floor
     *
     * @param facility the facility to check
     * @param levelIndex   index number of the level
     * @return true if there is content, false otherwise
     */
    boolean hasTilesForFacility(Facility facility, int levelIndex);

    /**
     * Checks if map rasterImage is downloaded for a Floor
     *
     * @param facility the facility to check
     * @param levelIndex   index number of the level
     * @return true if there is content, false otherwise
     */
    boolean hasRasterImageForFacility(Facility facility, int levelIndex);



    /**
     * Returns the list of all known levelIndexes
     * @return valid levelIndexes
     */
    List<Integer> getLevelList();

    /**
     * Returns the levelname for the given levelId and levelIndex combination
     * @param levelId the level identifier number
     * @param levelIndex the level index number
     * @return the label of the level
     */
    String getLevelName(int levelId, int levelIndex);
}
