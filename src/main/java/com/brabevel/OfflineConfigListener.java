/*
 * Handles the offline venue-configuration result. On success it merges each returned per-facility
 * configuration into the stored base configuration, saves the result for each facility, and
 * reports VenueConfiguration as ended. It reads manager, venue and facility through the
 * OfflineVersionListener that created it, so it shares that object's state instead of holding its
 * own.
 */
package com.brabevel;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.Map;

/**
 * Last step of the offline chain started by OfflineVersionListener. Every path through this class
 * ends with one loadOnlineVersionsForFacility call for the owner's facility and venue.
 */
final class OfflineConfigListener implements DataRetriever.Listener {
    final OfflineVersionListener owner;

    OfflineConfigListener(OfflineVersionListener owner) {
        this.owner = owner;
    }

    @Override
    public final void onError(String err) {
        Plog.w("Failed to retrieve offline venue configuration - " + err);
        // Reports the configuration step as failed, with the retriever's error text, before the
        // load call below.
        owner.manager.notifyDataProcessingEnded(owner.venue, owner.facility, DataType.VenueConfiguration, false, false, new ErrorMessage(err));
        owner.manager.loadOnlineVersionsForFacility(owner.facility, owner.venue);
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onDataRetrieved(Object data) {
        Plog.i("Success - retrieved offline configuration for venue (" + owner.venue.getVenueId() + ")");

        Map<Integer, CoreConfiguration> configMap = (Map<Integer, CoreConfiguration>) data;
        // A map without the owner's facility id counts as a failure, and nothing from it is saved,
        // not even the entries for other facilities.
        if (!configMap.containsKey(owner.facility.getFacilityId())) {
            Plog.w("offline venue configuration does not contain the facility");
            owner.manager.notifyDataProcessingEnded(owner.venue, owner.facility, DataType.VenueConfiguration, false, false, new ErrorMessage("offline venue configuration does not contain the facility"));
            owner.manager.loadOnlineVersionsForFacility(owner.facility, owner.venue);
            return;
        }

        CoreConfiguration baseConfig = owner.manager.storage.getBaseConfiguration();
        // The assert runs only when assertions are enabled; otherwise a null base configuration
        // throws at the first merge call.
        assert baseConfig != null;
        // The same baseConfig object is merged with each entry in turn and saved under a new
        // Facility built from that entry's key.
        for (Integer facId : configMap.keySet()) {
            baseConfig.merge(configMap.get(facId));
            owner.manager.storage.saveConfiguration(baseConfig, new Facility(facId));
            Plog.v("Saving merged configuration which is - " + baseConfig + "for facility " + facId);

        }

        owner.manager.notifyDataProcessingEnded(owner.venue, owner.facility, DataType.VenueConfiguration, false, true, null);
        owner.manager.loadOnlineVersionsForFacility(owner.facility, owner.venue);
    }
}
