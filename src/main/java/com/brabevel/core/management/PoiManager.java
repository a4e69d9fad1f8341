package com.brabevel.core.management;

import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.interfaces.PointrManager;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.poi.models.PoiContainer;

import java.util.List;

/**
 * POI lookups, selection, search and trigger events. For getAllPoi(Integer, String, Integer),
 * passing null for all three means no filtering. getPoi returns null for an unknown uniqueId. The
 * Listener reports trigger enter and exit separately, one POI per call, and onPoiUpdated carries
 * no data, so listeners must query again after it. hasContentForVenue reports only whether POIs
 * were downloaded for that venue.
 */
@Singleton
public interface PoiManager extends Advertiser<PoiManager.Listener>, PointrManager {

    /**
     * Implement this interface, then use {@link #addListener(Listener)} to register
     * your listener. It will inform you when certain events occur.
     */
    interface Listener {

        /**
         * This method is called whenever a trigger point of interest is entered.
         *
         * @param entered the entered points of interest.
         */
        void onTriggerPoiEntered(Poi entered);

        /**
         * This method is called when a trigger point of interest is exited.
         *
         * @param exited the exited point of interest.
         */
        void onTriggerPoiExited(Poi exited);

        /**
         * This method is called when the list of points of interest has been updated
         */
        void onPoiUpdated();
    }

    /**
     * This method only returns a POI for given uniqueId
     *
     * @param uniqueId unique POI id
     * @return a POI, if available, null otherwise.
     */
    Poi getPoi(String uniqueId);

    /**
     * This method returns all POIs
     *
     * @return container of POIs
     */
    PoiContainer getAllPoi();

    /**
     * This method returns all POIs for selected levelIndex
     * If you don't want to filter then you must set all of the parameters null
     *
     * @param levelIndex levelIndex
     * @param poiType type of poi
     * @param limit query limit
     * @return container of POIs
     */
    PoiContainer getAllPoi(Integer levelIndex, String poiType, Integer limit);

    /**
     * This method returns all POIs for selected point of interest types
     *
     * @param poiType point of interest type. See {@link Poi}
     *                for point of interest type documentation.
     * @return container of POIs
     */
    PoiContainer getAllPoi(String ... poiType);

    /**
     * Get all point of interest types
     *
     * @return returns all point of interest types.
     */
    List<String> getAllPoiTypes();

    /**
     * Returns selected POI set.
     *
     * @return a the point of interest set.
     */
    PoiContainer getSelectedPoi();

    /**
     * Sets the selected POIs.
     */
    void setSelectedPoi(PoiContainer selectedPoi);

    /**
     * Gets a POI that has the same categoryId as the request argument
     *
     * @param categoryId category id
     * @return the matching POI
     */
    Poi getStoreLayoutPoi(int categoryId);

    /**
     * This tries to find any POIs matching the searchPhrase parameter
     *
     * @param searchPhrase searchPhrase
     * @return container of matching POIs
     */
    PoiContainer searchPoi(String searchPhrase);

    /**
     * Resets the selected POIs
     *
     */
    void resetSelectedPoi();

    /**
     * Checks if any POI downloaded for a Venue
     *
     * @param venue the venue to check
     * @return true if there is content, false otherwise
     */
    boolean hasContentForVenue(Venue venue);

}
