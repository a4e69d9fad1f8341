package com.brabevel.core.management;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.interfaces.PointrManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;

/**
 * Configuration manager takes care of listening to events that would trigger switching configuration
 * for its piece of logic.
 *
 * It also provides an interface for updating configuration, registering listeners, accessing current configuration.
 *
 * It will save configuration to Storage when update happens.
 */
public interface ConfigurationManagerBase
        extends Advertiser<ConfigurationManagerBase.Listener>, PointrManager
{
    /**
     * Public interface for switching configutarion manually
     * @param facility Facility to switch configurations to
     */
    void switchConfigurationToFacility(Facility facility);

    /**
     * Public interface for switching configutarion manually
     * @param venue Venue to switch configurations to
     */
    void switchConfigurationToVenue(Venue venue);

    /**
     * Access to the current configuration being used
     * @return The current configuration
     */
    CoreConfiguration getCurrentConfiguration();

    /**
     * Specify if the selected configuration corresponds to the physical facility user is in.
     * This can occur if overriden facility does not exist in the same place as physical facility or even if automatic switch is turned off.
     * If user is outside any geofence, this will be true.
     * @return true if the configured facility matches the facility detected by geofence
     */
    boolean isConfiguredToPhysicalFacility();

    /**
     * Returns the stored configuration for the given facility
     * @param facility facility to look up
     * @return configuration describing the switchable tree for given facility
     */
    CoreConfiguration getConfigurationForFacility(Facility facility);

    /**
     * Simple, consumer-only interface encapsulating the callbacks required for getting configuration updates
     */
    interface Listener
    {
        /**
         * Going to be called when a new configuration is set
         */
        void onConfigurationUpdate();

        /**
         * Going to be called when a configuration is failed to set
         */
        void onConfigurationUpdateFail();
    }
}
