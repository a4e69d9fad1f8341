/*
 * Handles the online venue versions, then the online venue configuration in a nested listener. On
 * versions success it saves the metadata, reports VenueMetaData and requests the configuration.
 * The nested listener merges each returned facility configuration into the base configuration and
 * saves it per facility. It then updates and saves the venue version record and puts it in
 * manager.mergedVersions.
 */
package com.brabevel;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.VenueConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

import java.util.Map;

/**
 * Online counterpart of the version chain. Unlike the offline chain, it never calls
 * loadOnlineVersionsForFacility. The VenueDataVersions result is reported only once the configuration
 * request has returned.
 */
final class OnlineVersionListener implements DataRetriever.Listener {
    final PointrDataManager manager;
    final Venue venue;
    final Facility facility;

    OnlineVersionListener(PointrDataManager manager, Venue venue, Facility facility) {
        this.manager = manager;
        this.venue = venue;
        this.facility = facility;
    }

    @Override
    public final void onError(String err) {
        Plog.e("Failed to retrieve online facility versions - " + err);
        // Failure here reports both metadata and versions as failed with the same text, and no
        // configuration request is made.
        manager.notifyDataProcessingEnded(venue, facility, DataType.VenueMetaData, true, false, new ErrorMessage(err));
        manager.notifyDataProcessingEnded(venue, facility, DataType.VenueDataVersions, true, false, new ErrorMessage(err));
    }

    @Override
    public final void onDataRetrieved(Object data) {
        Plog.i("Success - retrieved online versions for venue (" + venue.getVenueId() + ")");

        // Final so that the anonymous listener below can use it when it updates the version
        // record.
        final VenueConfiguration2 fetchedVersion = (VenueConfiguration2)data;

        manager.storage.saveVenueMetaData(fetchedVersion, venue);
        manager.notifyDataProcessingEnded(venue, facility, DataType.VenueMetaData, true, true, null);

        manager.notifyDataProcessingStarted(venue, facility, DataType.VenueConfiguration, true);
        // The configuration result decides the VenueDataVersions outcome: every branch of the
        // nested listener reports it together with VenueConfiguration.
        manager.dataRetriever.retrieveConfiguration(true, venue, new DataRetriever.Listener() {
            @Override
            public final void onError(String err) {
                Plog.e("Failed to retrieve online venue configuration - " + err);
                manager.notifyDataProcessingEnded(venue, facility, DataType.VenueConfiguration, true, false, new ErrorMessage(err));
                manager.notifyDataProcessingEnded(venue, facility, DataType.VenueDataVersions, true, false, new ErrorMessage(err));
            }

            @SuppressWarnings("unchecked")
            @Override
            public final void onDataRetrieved(Object data) {
                Plog.i("Success - retrieved online configuration for facility (" + facility.getFacilityId() + ")");

                Map<Integer, CoreConfiguration> configMap = (Map<Integer, CoreConfiguration>)data;
                // A map without the requested facility id fails both steps and saves nothing, not
                // even for the facilities the map does contain.
                if (!configMap.containsKey(facility.getFacilityId())) {
                    Plog.w("online venue configuration does not contain the facility");
                    manager.notifyDataProcessingEnded(venue, facility, DataType.VenueConfiguration, true, false, new ErrorMessage("online venue configuration does not contain the facility"));
                    manager.notifyDataProcessingEnded(venue, facility, DataType.VenueDataVersions, true, false, new ErrorMessage("online venue configuration does not contain the facility"));
                    return;
                } else {
                    CoreConfiguration baseConfig = manager.storage.getBaseConfiguration();
                    // Checked only when assertions are enabled; otherwise a null base
                    // configuration throws at its first use in the loop.
                    assert baseConfig != null;
                    for (Integer facId : configMap.keySet()) {
                        CoreConfiguration mergedConfig = configMap.get(facId);
                        if (mergedConfig.getVenueConfiguration() == null) {
                            // Fill in a missing venue configuration from the base configuration
                            VenueConfiguration baseVenueConfig = baseConfig.getVenueConfiguration();
                            // The arguments are the venue id, an empty string, then the base venue
                            // configuration's name, beacon type and uuid list. When the base has
                            // no venue configuration, name and beacon type become empty strings
                            // and the uuid list is null.
                            VenueConfiguration newVenueConfig = new VenueConfiguration(
                                    venue.getVenueId(), "",
                                    baseVenueConfig != null ? baseVenueConfig.getName() : "",
                                    baseVenueConfig != null ? baseVenueConfig.getBeaconType() : "",
                                    baseVenueConfig != null ? baseVenueConfig.getUuidList() : null
                            );
                            mergedConfig.setVenueConfiguration(newVenueConfig);
                        }
                        // baseConfig is the same object in every iteration; it is merged with each
                        // entry and saved under a Facility made from that entry's key.
                        baseConfig.merge(mergedConfig);
                        manager.storage.saveConfiguration(baseConfig, new Facility(facId));
                        Plog.v("Saving merged configuration which is - " + baseConfig + "for facility " + facId);
                    }

                    // When an entry exists, the object from manager.localVersions is updated in
                    // place and then put in manager.mergedVersions as well, so both maps refer to
                    // it. A new record is made only when the venue has none.
                    VenueConfiguration2 venueVersion = manager.localVersions.get(venue.getVenueId());
                    if (venueVersion == null) {
                        venueVersion = new VenueConfiguration2(venue.getVenueId());
                    }
                    venueVersion.updateConfiguration(fetchedVersion);
                    manager.storage.saveDataVersion(venueVersion, venue);
                    // Keyed by the record's own venueId field, which for a record created above is
                    // venue.getVenueId().
                    manager.mergedVersions.put(venueVersion.venueId, venueVersion);
                }

                // On success VenueDataVersions is reported before VenueConfiguration, the reverse
                // of the order in the failure branches.
                manager.notifyDataProcessingEnded(venue, facility, DataType.VenueDataVersions, true, true, null);
                manager.notifyDataProcessingEnded(venue, facility, DataType.VenueConfiguration, true, true, null);
            }
        });
    }
}
