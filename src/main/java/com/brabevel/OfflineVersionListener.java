/*
 * Receives the offline venue versions and drives the first offline steps. It saves the fetched
 * metadata, folds the fetched facility versions into the stored version record, saves that record,
 * and reports VenueMetaData and then VenueDataVersions as ended. It then starts the offline
 * configuration request with an OfflineConfigListener that reads this object's package-private
 * fields, so those fields are the state the chain shares.
 */
package com.brabevel;

import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;

final class OfflineVersionListener implements DataRetriever.Listener {
    final PointrDataManager manager;
    final Venue venue;
    final Facility facility;

    OfflineVersionListener(PointrDataManager manager, Venue venue, Facility facility) {
        this.manager = manager;
        this.venue = venue;
        this.facility = facility;
    }

    @Override
    public final void onError(String err) {
        Plog.w("Failed to retrieve offline venue versions - " + err);
        // Both steps this listener covers are reported as failed with the same message, metadata
        // first.
        manager.notifyDataProcessingEnded(venue, facility, DataType.VenueMetaData, false, false, new ErrorMessage(err));
        manager.notifyDataProcessingEnded(venue, facility, DataType.VenueDataVersions, false, false, new ErrorMessage(err));
        manager.loadOnlineVersionsForFacility(facility, venue);
    }

    @Override
    public final void onDataRetrieved(Object data) {
        Plog.i("Success - retrieved offline versions for venue (" + venue.getVenueId() + ")");

        VenueConfiguration2 fetchedVersion = (VenueConfiguration2)data;
        manager.storage.saveVenueMetaData(fetchedVersion, venue);
        manager.notifyDataProcessingEnded(venue, facility, DataType.VenueMetaData, false, true, null);

        VenueConfiguration2 persistedVersion = manager.storage.getVersion(venue);
        // Starts from persistedVersion.copy() when a version is stored, otherwise from a new
        // record keyed by the venue id.
        VenueConfiguration2 newVersion = (persistedVersion != null) ? persistedVersion.copy() : new VenueConfiguration2(venue.getVenueId());
        // With a null facilityVersions map, the starting record is saved without an update and
        // VenueDataVersions is still reported as succeeded.
        if (fetchedVersion.facilityVersions != null) {
            newVersion.updateConfiguration(fetchedVersion);
        } else {
            Plog.e("No version map for facilities. Cannot continue offline configuration retrieval.");
        }

        manager.storage.saveDataVersion(newVersion, venue);
        manager.notifyDataProcessingEnded(venue, facility, DataType.VenueDataVersions, false, true, null);

        manager.notifyDataProcessingStarted(venue, facility, DataType.VenueConfiguration, false);
        // loadOnlineVersionsForFacility is not called here on success. OfflineConfigListener calls it on
        // every outcome.
        manager.dataRetriever.retrieveConfiguration(false, venue, new OfflineConfigListener(this));
    }
}
