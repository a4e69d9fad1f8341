/*
 * Keeps an in-memory index of venues and facilities read from Storage, and uses it to answer
 * lookups and title queries. resetCache reads the venue list and sets the ready flag from it. When
 * ready, it fills four lookup maps that link external identifiers, venue ids and facility ids.
 * Lookups copy a map under the object lock and search the copy outside it. Once start registers
 * the manager with the data manager, finished venue or global metadata processing resets the cache
 * and then notifies listeners on new threads.
 */
package com.brabevel.core.management;

import android.util.ArrayMap;

import com.brabevel.FacilityRecord;
import com.brabevel.VenueConfiguration2;
import com.brabevel.NotifyReadyRunnable;
import com.brabevel.NotifyUpdateRunnable;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.MapMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

@Singleton
public class DefaultVenueFacilityManager implements VenueFacilityManager, DataManager.Listener {
    @Dependency
    private Storage storage;

    /**
     * Set only by resetCache: true when storage returned a non-empty venue list; read under the
     * lock through isReady.
     */
    private boolean isReady = false;
    /**
     * Venue external identifier to internal venue id; a venue with no external id gets no entry.
     */
    private Map<String, Integer> mapVenues;
    /**
     * Facility external identifier to facility id, across all venues.
     */
    private Map<String, Integer> mapFacilities;
    /**
     * Facility id to the id of the venue whose metadata lists it; used by resolveVenueFromFacility
     * and so by levelsForFacility.
     */
    private Map<Integer, Integer> mapFacilityVenues;
    /**
     * Venue id to the key set of that venue's facility map, as stored by
     * populateLookupDictionaries.
     */
    private Map<Integer, Set<Integer>> mapVenueFacilities;
    /**
     * Latest venue list from storage; compared with a previous copy to detect global metadata
     * changes.
     */
    private List<Integer> venues;
    /**
     * Volatile so the notify methods can read the current set without the lock; null when no
     * listener is registered, because removeListener drops an emptied set and addListener creates
     * a new one.
     */
    private volatile CopyOnWriteArraySet<Listener> listeners;

    @Override
    public synchronized boolean isReady() {
        return this.isReady;
    }

    /**
     * Dependencies are injected first because initVariables ends in resetCache, which reads
     * storage.
     */
    public DefaultVenueFacilityManager() {
        Injector.satisfyDependencies(this);
        this.initVariables();
    }

    private void initVariables() {
        // Maps start empty with room for 32 entries; resetCache below fills them only if storage
        // already has venues.
        this.mapVenues = new ArrayMap<>(32);
        this.mapFacilities = new ArrayMap<>(32);
        this.mapFacilityVenues = new ArrayMap<>(32);
        this.mapVenueFacilities = new ArrayMap<>(32);
        this.venues = new ArrayList<>(32);

        this.resetCache();
    }

    @Override
    public String titleForVenue(Venue venue) {
        VenueConfiguration2 metaData = this.storage.getVenueMetaData(venue);
        if (metaData == null) {
            Plog.w("Failed to get meta data for venue (" + venue + ")");
            return null;
        }

        return metaData.title;
    }

    @Override
    public Map<Integer, String> facilitiesForVenue(Venue venue) {
        VenueConfiguration2 metaData = this.storage.getVenueMetaData(venue);
        if (metaData == null) {
            Plog.w("Failed to get meta data for venue (" + venue + ")");
            return null;
        }

        Map<Integer, String> localMap = new ArrayMap<>();
        Map<Integer, FacilityRecord> cFacilityMap = metaData.facilityVersions;
        for (Integer facilityId : cFacilityMap.keySet()) {
            localMap.put(facilityId, cFacilityMap.get(facilityId).facilityTitle);
        }
        return localMap;
    }

    @Override
    public Map<Integer, String> levelsForFacility(Facility facility) {
        // The venue comes from the cached facility-to-venue map, so this returns null until the
        // cache holds the facility.
        Venue venue = this.resolveVenueFromFacility(facility);
        if (venue == null) {
            Plog.w("Failed to resolve venue from facility (" + facility + ") - cannot get levels for facility");
            return null;
        }

        VenueConfiguration2 metaData = this.storage.getVenueMetaData(venue);
        if (metaData == null) {
            Plog.w("Failed to get meta data for venue (" + venue + ") - cannot get levels for facility");
            return null;
        }

        Map<Integer, FacilityRecord> cFacilityMap = metaData.facilityVersions;
        if (cFacilityMap == null) {
            Plog.w("Failed to get facility map for venue (" + venue + ") - cannot get levels for facility");
            return null;
        }

        FacilityRecord cFacility = cFacilityMap.get(facility.getFacilityId());
        if (cFacility == null) {
            Plog.w("Failed to get facility versions for (" + facility + ") - cannot get levels");
            return null;
        }

        Map<Integer, MapMetadata> cMapVersionMap = cFacility.mapVersions;
        if (cMapVersionMap == null) {
            Plog.w("Failed to get map versions for facility (" + facility + ") - cannot get levels");
            return null;
        }

        // Each map id in the facility's map versions is paired with that map's level title, giving
        // map id to level title.
        Map<Integer, String> levelMap = new ArrayMap<>();
        for (Integer mapId : cMapVersionMap.keySet()) {
            levelMap.put(mapId, cMapVersionMap.get(mapId).levelTitle);
        }

        return levelMap;
    }

    @Override
    public void start() {
        // Registering lets the callbacks below refresh the cache when venue or global metadata
        // finishes processing; with no data manager nothing is registered and the cache stays as
        // built.
        DataManager dataManager = Pointr.getPointr().getDataManager();
        if (dataManager == null) {
            Plog.w("Data manager is null - cannot listen to callbacks");
            return;
        }

        dataManager.addListener(this);
    }

    @Override
    public void stop() {
        DataManager dataManager = Pointr.getPointr().getDataManager();
        if (dataManager == null) {
            Plog.w("Data manager is null - might not be able to remove listener");
        } else {
            dataManager.removeListener(this);
        }

        // After unregistering, the cache is re-read from storage so isReady and the maps reflect
        // what storage now holds.
        this.resetCache();
    }

    /**
     * Readiness is derived from the list: null or empty gives false, while for example [7] gives
     * true; the lookup maps are filled only when ready.
     */
    private synchronized void resetCache() {
        this.venues = this.storage.getVenueList();

        this.isReady = this.venues != null && this.venues.size() > 0;
        if (this.isReady) {
            this.populateLookupDictionaries();
        }
    }

    private synchronized void populateLookupDictionaries() {
        // Fetches the list from storage and reads each venue's metadata; a venue without metadata
        // is skipped with a warning, which leaves it out of every map.
        List<Integer> allVenues = this.storage.getVenueList();
        for (Integer venueId : allVenues) {
            VenueConfiguration2 metaData = this.storage.getVenueMetaData(new Venue(venueId));
            if (metaData == null) {
                // This should never happen
                Plog.w("Failed to find versions for venue (" + venueId + ") - odd");
                continue;
            }

            String externalId = metaData.externalId;
            if (externalId != null) {
                this.mapVenues.put(externalId, new Integer(venueId));
            } else {
                Plog.v("Venue (" + venueId + ") does not have an external identifier");
            }

            Map<Integer, FacilityRecord> cFacilityMap = metaData.facilityVersions;
            // Every facility is mapped to its venue whether or not it has an external identifier;
            // only the external-id map depends on that.
            for (Integer facilityId : cFacilityMap.keySet()) {
                externalId = cFacilityMap.get(facilityId).facilityExternalId;
                if (externalId != null) {
                    this.mapFacilities.put(externalId, new Integer(facilityId));
                } else {
                    Plog.v("Facility (" + facilityId + ") does not have an external identifier");
                }

                this.mapFacilityVenues.put(new Integer(facilityId), new Integer(venueId));
            }

            // Stores the metadata map's key set itself as that venue's facility ids.
            this.mapVenueFacilities.put(new Integer(venueId), cFacilityMap.keySet());
        }
    }

    @Override
    public Facility resolveFacilityFromVenue(Venue venue) {
        // Picks whatever facility the HashSet iterator yields first, so with several facilities
        // the choice follows hash order, not any ranking.
        Plog.w("Accessing deprecated method - will return an arbitrary result");
        Set<Facility> facilities = this.resolveFacilitiesFromVenue(venue);
        if (facilities == null || facilities.size() == 0) {
            return null;
        }

        Plog.w(facilities.size() + " facilities found for venue (" + venue + ") - returning an arbitrary one");
        Iterator<Facility> iterator = facilities.iterator();
        return iterator.next();
    }

    @Override
    public Set<Facility> resolveFacilitiesFromVenue(Venue venue) {
        Map<Integer, Set<Integer>> externalCopy;
        // The map is copied under the lock so a concurrent resetCache cannot change it while it is
        // searched; the search itself runs on the copy without holding the lock.
        synchronized (this) {
            externalCopy = new HashMap<>(this.mapVenueFacilities);
        }

        Set<Integer> facilityIds = externalCopy.get(new Integer(venue.getVenueId()));
        // Null is returned both for an unknown venue and for one whose facility set is empty; an
        // empty set is never returned.
        if (facilityIds == null || facilityIds.size() == 0) {
            Plog.w("Couldn't resolve facilities for venue (" + venue + " among " + externalCopy);
            return null;
        }

        Set<Facility> result = new HashSet<>(facilityIds.size());
        for (Integer facilityId : facilityIds) {
            result.add(new Facility(facilityId));
        }

        return result;
    }

    @Override
    public Venue resolveVenueFromFacility(Facility facility) {
        Map<Integer, Integer> externalCopy;
        synchronized (this) {
            externalCopy = new HashMap<>(this.mapFacilityVenues);
        }

        // An unknown facility id gives null, and the whole copied map is logged.
        Integer venueId = externalCopy.get(new Integer(facility.getFacilityId()));
        if (venueId == null) {
            Plog.w("Couldn't resolve venue from facility (" + facility + ") among " + externalCopy);
            return null;
        }

        return new Venue(venueId);
    }

    @Override
    public Venue resolveVenueExternalIdentifier(String externalIdentifier) {
        Map<String, Integer> externalCopy;
        synchronized (this) {
            externalCopy = new HashMap<>(this.mapVenues);
        }

        // A null external identifier finds nothing, since populateLookupDictionaries never stores
        // a null key, so the method returns null.
        Integer venueId = externalCopy.get(externalIdentifier);
        if (venueId == null) {
            Plog.w("Couldn't resolve venue from external identifier (" + externalIdentifier + ") among " + externalCopy);
            return null;
        }

        return new Venue(venueId);
    }

    @Override
    public String resolveVenueInternalIdentifier(Integer internalIdentifier) {
        Map<String, Integer> externalCopy;
        synchronized (this) {
            externalCopy = new HashMap<>(this.mapVenues);
        }
        // Reverse lookup by scanning values: returns the first external id, in the copy's
        // iteration order, whose venue id equals the argument; a null argument matches nothing
        // because equals(null) is false.
        for (Map.Entry<String, Integer> entry : externalCopy.entrySet()) {
            if (entry.getValue().equals(internalIdentifier)) {
                return entry.getKey();
            }
        }
        Plog.w("Could not find the venue with the given internal identifier (" + internalIdentifier + ")" + "Returning null.");
        return null;
    }

    @Override
    public Facility resolveFacilityExternalIdentifier(String externalIdentifier) {
        Map<String, Integer> externalCopy;
        synchronized (this) {
            externalCopy = new HashMap<>(this.mapFacilities);
        }

        Integer facilityId = externalCopy.get(externalIdentifier);
        if (facilityId == null) {
            Plog.w("Couldn't resolve facility from external identifier (" + externalIdentifier + ") among " + externalCopy);
            return null;
        }

        return new Facility(facilityId);
    }

    @Override
    public String resolveFacilityInternalIdentifier(Integer internalIdentifier) {
        Map<String, Integer> externalCopy;
        synchronized (this) {
            externalCopy = new HashMap<>(this.mapFacilities);
        }
        // Same reverse scan as for venues, over facility external ids.
        for (Map.Entry<String, Integer> entry : externalCopy.entrySet()) {
            if (entry.getValue().equals(internalIdentifier)) {
                return entry.getKey();
            }
        }
        Plog.w("Could not find the facility with the given internal identifier (" + internalIdentifier + ")" + "Returning null.");
        return null;
    }


    @Override
    public synchronized void addListener(Listener listener) {
        // The set is created lazily and dropped again when emptied, so null means no listeners;
        // both changes happen under the lock.
        if (this.listeners == null) {
            this.listeners = new CopyOnWriteArraySet<>();
        }

        this.listeners.add(listener);
    }

    @Override
    public synchronized void removeListener(Listener listener) {
        if (this.listeners == null) {
            return;
        }

        this.listeners.remove(listener);
        // Nulling the emptied set lets the notify methods return early without iterating.
        if (this.listeners.size() == 0) {
            this.listeners = null;
        }
    }

    @Override
    public void onVenueReady(Venue venue) {}

    @Override
    public void onDataManagerCompleteAllForVenue(Venue venue, Facility facility, boolean isPartial, boolean isComplete, List<ErrorMessage> errors) {}

    @Override
    public void onDataManagerBeginProcessingDataForVenue(Venue venue, Facility facility, DataType dataType, boolean isManual) {}

    @Override
    public void onDataManagerEndProcessingDataForVenue(Venue venue, Facility facility, DataType dataType, boolean isManual, boolean isPartial, List<ErrorMessage> errors) {
        Plog.v("onDataManagerEndProcessingDataForVenue (" + dataType + ")");
        // Only a partial end of VenueMetaData processing rebuilds the cache and tells listeners
        // the venue changed; other data types and non-partial ends are ignored.
        if (isPartial && dataType.equals(DataType.VenueMetaData)) {
            Plog.v("Venue meta data updated, resetting cache and notifying");

            this.resetCache();
            this.notifyUpdate(venue);
        }
    }

    @Override
    public void onDataManagerBeginProcessingGlobalData(DataType dataType, boolean isManual) {}

    @Override
    public void onDataManagerEndProcessingGlobalData(DataType dataType, boolean isManual, boolean isPartial) {
        // Only a partial end of GlobalMetaData processing is acted on; the venue list and
        // readiness may change here.
        if (isPartial && dataType.equals(DataType.GlobalMetaData)) {
            Plog.v("Global meta data updated");

            // The snapshot, reset and comparison run under one lock, so no lookup copies the maps
            // between those steps.
            synchronized (this) {
                // Cache the previous state of the manager
                boolean wasReady = this.isReady;

                // Cache the previous values for venues
                List<Integer> oldVenues = this.venues == null ? new ArrayList<Integer>() : new ArrayList<>(this.venues);
                // Copied because resetCache writes into this same map object, which would
                // otherwise make the comparison always equal.
                Map<Integer, Integer> oldFacilityVenues = new HashMap<>(this.mapFacilityVenues);

                // Reset the cache to get the new values
                this.resetCache();

                // For example, old venues [1,2] against new [1,2,3] gives true, while identical
                // lists and maps give false.
                boolean wasUpdated = this.checkIfGlobalMetaDataHasBeenUpdated(oldVenues, oldFacilityVenues);

                // If the state of the manager updated from not ready -> ready or
                // if we updated, notify listeners of being ready
                if ((!wasReady || wasUpdated) && this.isReady) {
                    // Ready is announced when the manager becomes ready (wasReady false and a
                    // non-empty list now) or stays ready with changed data; nothing is sent if it
                    // ends not ready.
                    this.notifyReady();
                }
            }
        }
    }

    private boolean checkIfGlobalMetaDataHasBeenUpdated(List<Integer> oldVenues, Map<Integer, Integer> oldFacilityVenues) {
        // List.equals is order-sensitive, so [1,2] followed by [2,1] counts as an update, while
        // map equality compares entries regardless of map class. An old empty list against a null
        // new list also counts, though isReady is then false.
        return !oldVenues.equals(this.venues) || !oldFacilityVenues.equals(this.mapFacilityVenues);
    }

    @Override
    public void onDataManagerStartDataManagementForVenue(Venue venue, Facility facility, boolean isManual) {}

    @Override
    public void onDataManagerBeginProcessingMapUpdateForVenue(Venue venue, Facility facility, int mapId, DataType dataType, boolean isManual) {}

    @Override
    public void onDataManagerEndProcessingMapUpdateForVenue(Venue venue, Facility facility, int mapId, DataType dataType, boolean isManual, boolean isPartial, List<ErrorMessage> errors) {}

    private void notifyReady() {
        // Reads the volatile field once so the loop uses one set even if removeListener nulls the
        // field meanwhile; the copy-on-write set allows iteration while listeners are added.
        CopyOnWriteArraySet<Listener> current = this.listeners;
        if (current == null) {
            return;
        }

        for (Listener listener : current) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            // Each listener gets its own new thread, so a slow listener does not delay others or
            // the caller, and delivery order across listeners is not fixed.
            new Thread(NotifyReadyRunnable.create(listener)).start();
        }
    }

    /**
     * Delivers the ready callback on the calling thread and logs completion; being public and
     * static, it needs no manager instance.
     */
    public static void notifyReadyListener(Listener listener) {
        listener.onVenueFacilityManagerReady();

        Plog.v("Done notifying" + listener.getClass().getSimpleName());
    }

    private void notifyUpdate(Venue venue) {
        CopyOnWriteArraySet<Listener> current = this.listeners;
        if (current == null) {
            return;
        }

        for (Listener listener : current) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            // Same per-listener thread scheme as notifyReady, carrying the venue whose metadata
            // changed.
            new Thread(NotifyUpdateRunnable.create(listener, venue)).start();
        }
    }

    /**
     * Delivers the update callback for the given venue on the calling thread, then logs.
     */
    public static void notifyUpdatedListener(Listener listener, Venue venue) {
        listener.onVenueFacilityManagerUpdated(venue);

        Plog.v("Done notifying" + listener.getClass().getSimpleName());
    }
}
