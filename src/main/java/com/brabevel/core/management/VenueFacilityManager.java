package com.brabevel.core.management;

import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.interfaces.PointrManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;

import java.util.Map;
import java.util.Set;

/**
 * Translates venue and facility identifiers between their internal integer form and external
 * strings, and looks up the levels and facilities of each. Listener is the callback type this
 * manager advertises to. The level and facility maps may be empty until the manager is prepared,
 * so callers should check isReady or wait for onVenueFacilityManagerReady before relying on them.
 */
public interface VenueFacilityManager extends Advertiser<VenueFacilityManager.Listener>, PointrManager {

    /**
     * Resolve external venue identifiers
     *
     * @param internalIdentifier
     * @return Null if external package has no venues or if not found identifier in environment
     */
    String resolveVenueInternalIdentifier(Integer internalIdentifier);

    /**
     * Resolve external facility identifier
     *
     * @param internalIdentifier
     * @return Null if external package has no facilities or if not found identifier in environment
     */
    String resolveFacilityInternalIdentifier(Integer internalIdentifier);

    /**
     * Resolves a Pointr venue to an external identifier. Will always return a venue
     *
     * @param externalIdentifier
     * @return Never null
     */
    Venue resolveVenueExternalIdentifier(String externalIdentifier);

    /**
     * Resolves a Pointr facility to an external identifier. Will always return a facility
     *
     * @param externalIdentifier
     * @return Never null
     */
    Facility resolveFacilityExternalIdentifier(String externalIdentifier);

    /**
     * Resolves a {@link Venue} model to a {@link Facility} model.
     * If more than facility is resolved, a random one will be chosen and returned
     *
     * @param externalVenueIdentifier
     * @return A Facility object from {@link Venue}. Null if not found any
     */
    @Deprecated
    Facility resolveFacilityFromVenue(Venue externalVenueIdentifier);

    /**
     * Resolves a {@link Venue} model to a set of {@link Facility} models.
     *
     * @param externalVenueIdentifier
     * @return Never null. An empty set if not resolved
     */
    Set<Facility> resolveFacilitiesFromVenue(Venue externalVenueIdentifier);

    /**
     * Resolves a {@link Facility} model to a {@link Venue} model.
     *
     * @param pointrVenue
     * @return A Venue object from {@link Facility}. Will always return a venue
     */
    Venue resolveVenueFromFacility(Facility pointrVenue);

    /**
     * Get a map of levels from pointr {@link Facility} object. This data reflects an ordered map of levels set by customer
     *
     * @param pointrFacility
     * @return A map of levels for facility. May be empty if not prepared
     */
    Map<Integer, String> levelsForFacility(Facility pointrFacility);

    /**
     * Get a map of Facilities from pointr {@link Venue} object.
     *
     * @param pointrVenue
     * @return A map of facilities for venue. May be empty if not prepared
     */
    Map<Integer, String> facilitiesForVenue(Venue pointrVenue);

    /**
     * Get the venue title
     *
     * @param venue
     * @return Never null
     */
    String titleForVenue(Venue venue);

    /**
     * Check if manager is ready
     */
    boolean isReady();


    /**
     * Ready fires when the manager can be used. Updated fires each time the venue structure is
     * refreshed, and passes the venue that changed.
     */
    interface Listener {
        /**
         * Called when manager is ready for use
         */
        void onVenueFacilityManagerReady();

        /**
         * Called when the venue structure is updated and internal datastructure is refreshed
         */
        void onVenueFacilityManagerUpdated(Venue venue);
    }

}
