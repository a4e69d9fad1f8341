package com.brabevel.core.management.interfaces;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;

import java.util.List;

/**
 * Listener callbacks come in begin/end pairs for each data type, for venue data, for global data
 * and for map updates. onDataManagerCompleteAllForVenue follows once every data type has been
 * processed, and onVenueReady marks the payload as usable. The errors lists can be null, so check
 * them before iterating, even when isSuccessful is false. isSuccessful and hasChanges are
 * independent: a successful pass may change nothing. loadConfigurationForFacility also removes an
 * existing payload. isVenueContentReady answers differently depending on needsUpToDateData, so
 * online and offline callers must pass the flag that matches their use.
 */
public interface DataManager extends Advertiser<DataManager.Listener>, PointrManager {

    /**
     * Check if venue payload is ready
     * @param venue
     * @param needsUpToDateData Set to true if you intend to use it in an ONLINE context. Set to false if you intend to use it in an OFFLINE context.
     */
    public boolean isVenueContentReady(Venue venue, boolean needsUpToDateData);

    /**
     * Notify manager of map external view controller level change
     */
    public void handleMapViewLevelChange(Integer level);

    /**
     * Load the base configuration for the library. This should contain base venue, facility and levels given by configuration
     */
    public void loadBaseConfiguration();

    /**
     * Configure facility data and load new payload. Also used to remove existing payload
     */
    public void loadConfigurationForFacility(Facility facility);

    /**
     * Called by data manager signaling facility data has been updated
     */
    interface Listener{
        /**
         * Called by data manager as payload data is processed
         * @param venue
         * @param facility
         * @param type the data type
         * @param isDeletion if true it's a deletion event else it's an update/new event
         */
        void onDataManagerBeginProcessingDataForVenue(Venue venue, Facility facility, DataType type, boolean isDeletion);


        /**
         * Called when data manager has finished processing data
         * @param venue
         * @param facility
         * @param type the data type
         * @param isSuccessful status true if operation was successfully
         * @param hasChanges true if any data has been changed
         * @param errors is a list of errors if any occurred. Can be null
         */
        void onDataManagerEndProcessingDataForVenue(Venue venue, Facility facility, DataType type,
                                                    boolean isSuccessful, boolean hasChanges,
                                                    List<ErrorMessage> errors);


        /**
         * Called by data manager as payload data is processed
         * @param type the data type
         * @param isDeletion if true it's a deletion event else it's an update/new event
         */
        void onDataManagerBeginProcessingGlobalData(DataType type, boolean isDeletion);

        /**
         * Called when data manager has finished processing global data
         * @param type the data type
         * @param isSuccessful status true if operation was successfully
         * @param hasChanges true if any data has been changed
         */
        void onDataManagerEndProcessingGlobalData(DataType type,
                                                  boolean isSuccessful, boolean hasChanges);

        /**
         * Called when data manager will fetch data for the first time after launch
         * @param venue
         * @param facility
         * @param isInitialLoad true if this is initial loading onboarding configuration. Else is subsequent config update
         */
        void onDataManagerStartDataManagementForVenue(Venue venue, Facility facility,
                                                      boolean isInitialLoad);

        /**
         * Called when processing of a map update begins
         * @param venue
         * @param facility
         * @param mapIdentifier Identifies the map that is processed
         * @param type the data type
         */
        void onDataManagerBeginProcessingMapUpdateForVenue(Venue venue, Facility facility,
                                                           int mapIdentifier, DataType type,
                                                           boolean isSuccessful);


        /**
         * Called when processing of a map update has finished
         * @param venue
         * @param facility
         * @param mapIdentifier Identifies the map that has ben processed
         * @param type the data type
         * @param isSuccessful status true if operation was successfully
         * @param hasChanges true if any data has been changed
         * @param errors is a list of errors if any occurred. Can be null
         */
        void onDataManagerEndProcessingMapUpdateForVenue(Venue venue, Facility facility,
                                                                int mapIdentifier, DataType type,
                                                                boolean isSuccessful, boolean hasChanges,
                                                                List<ErrorMessage> errors);


        /**
         * Called when all available data types have been processed
         * @param venue
         * @param facility
         * @param isSuccessful
         * @param hasChanges
         * @param errors is a list of errors if any occurred. Can be null
         */
        void onDataManagerCompleteAllForVenue(Venue venue, Facility facility,
                                              boolean isSuccessful, boolean hasChanges,
                                              List<ErrorMessage> errors);

        /**
         * Called when venue payload is ready for use
         * @param venue
         */
        void onVenueReady(Venue venue);
    }
}
