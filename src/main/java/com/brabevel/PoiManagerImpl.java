/*
 * Keeps an in-memory cache of the current venue's Poi's, answers lookups, type filters and name
 * searches from it, and raises trigger enter and exit events from position updates. start()
 * subscribes to the data, configuration and position managers, then resetCache and loadPois fill
 * allPois, the search-name groups, the type groups and the per-level store layouts under
 * cacheLock; configuration updates and new Poi data repeat that reset, load and notify cycle. The
 * getters, searches and hasContentForVenue return null or false while isLoaded is false, and
 * return copies of cached Poi's. Trigger regions are indexed lazily on the first valid location
 * and checked by checkTriggers, which throttles events per Poi by a configured number of seconds.
 * Listeners are each called on their own new thread.
 */
package com.brabevel;

import android.os.Looper;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.PoiManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.Storage;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.GeoPosition;
import com.brabevel.core.utils.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

/**
 * PoiManager implementation that loads PoI data from storage, serves lookups and searches on it,
 * and notifies listeners when the user enters or exits trigger PoI's.
 *
 * Loading should not be done on the main thread, as it may slow down the UI for large PoI datasets.
 */
@Singleton
public class PoiManagerImpl implements ConfigurationManagerBase.Listener, PoiManager, PositionManager.Listener, DataManager.Listener {

    /** all Poi, not grouped by type. */
    private List<Poi> allPois;

    /** Poi's that have a possible name for searching, grouped by their names + types (eg combine pois with the same name and types only. Tabs are used because they will never appear in names */
    private LinkedHashMap<String, List<Poi>> poisBySearchName;

    /** Same groups as poisBySearchName, without display area, trigger, external trigger, self serve and self serve aisle Poi's */
    private LinkedHashMap<String, List<Poi>> poisByType;

    /** store layout for each level */
    private Map<Integer, Poi> storeLayoutPois;

    /**
     * Set once loadPois has read allPois from storage, even when storage returned null; resetCache
     * clears it. Together with groupedPoisLoaded and storeLayoutLoaded it makes up isLoaded, and
     * loadPois only rebuilds a part whose flag is clear (or, for the first two parts, whose data
     * is empty).
     */
    private AtomicBoolean allPoisLoaded = new AtomicBoolean(false);

    /**
     * Set after both poisBySearchName and poisByType have been filled.
     */
    private AtomicBoolean groupedPoisLoaded = new AtomicBoolean(false);

    /**
     * Set by onLocationCalculated once facilityTriggerPois is built; it is not part of isLoaded,
     * and resetCache clears it so the next valid location rebuilds the trigger index from the new
     * allPois.
     */
    private AtomicBoolean triggersLoaded = new AtomicBoolean(false);

    /**
     * Set after storeLayoutPois has been built.
     */
    private AtomicBoolean storeLayoutLoaded = new AtomicBoolean(false);

    /**
     * True while loadPois runs, so isLoaded reports false and queries return null instead of
     * reading half-built maps.
     */
    private AtomicBoolean loading = new AtomicBoolean(false);

    /**
     * Held while the cache fields are replaced, filled or copied out. resetCache takes triggerLock
     * inside it, so code that needs both locks keeps that order.
     */
    private final Object cacheLock = new Object();

    /**
     * Guards building and replacing facilityTriggerPois; onLocationCalculated holds only this lock
     * while it reads allPois.
     */
    private final Object triggerLock = new Object();

    /** Trigger Poi's grouped by facility and level */
    protected Map<Integer, Map<Integer, List<Poi>>> facilityTriggerPois;

    /**
     * Copy stored by setSelectedPoi; cleared by resetSelectedPoi and by stop() through resetAll,
     * but not by resetCache.
     */
    private PoiContainer selectedPoi;

    /**
     * Read once from the configuration on the first valid location that finds one; resetCache does
     * not clear it, and while it is null no trigger checks run.
     */
    private Integer triggerCheckThresholdSeconds;

    /** Set of all trigger Poi's that the user is inside of. For checking whether the user enters or exits from any region. */
    private final CopyOnWriteArraySet<Poi> insideTriggerPois = new CopyOnWriteArraySet<>();

    /** Each model has own last trigger timestamp. Used to throttle enter / exit events */
    private final ConcurrentMap<Poi, Long> triggerTimestamps = new ConcurrentHashMap<>();

    /**
     * Injected; the source of every Poi list read by loadPois and groupPoisByName.
     */
    @Dependency
    protected Storage storage;

    /**
     * Injected; getCurrentVenue reads the venue identifier from its venue configuration.
     */
    @Dependency
    protected CoreConfiguration coreConfiguration;

    /**
     * Created lazily by registerListener and set back to null when the last listener is removed,
     * so readers must check for null.
     */
    Set<PoiManager.Listener> listeners;

    /**
     * Delegates to registerListener, which synchronizes on this instance.
     */
    @Override
    public void addListener(PoiManager.Listener listener) {
        registerListener((PoiManager.Listener) listener);
    }

    /**
     * Delegates to unregisterListener; removing a listener that was never added changes nothing.
     */
    @Override
    public void removeListener(PoiManager.Listener listener) {
        unregisterListener((PoiManager.Listener) listener);
    }

    /**
     * Publishes this instance as the PoiManager in ObjectFactory, then leaves every flag clear and
     * no selection, so queries return null until start() or another reload fills the cache.
     */
    public PoiManagerImpl() {
        ObjectFactory.mapClassToObject(PoiManager.class, this);
        resetAll();
    }

    /**
     * Clears both the Poi cache and the selection; resetCache alone keeps the selection.
     */
    private void resetAll() {
        resetCache();
        resetSelectedPoi();
    }

    /**
     * Replaces every cache field with a new empty collection instead of clearing the old one. Runs
     * with this monitor, cacheLock and then triggerLock held, which keeps out synchronized
     * queries, a running load and a trigger index rebuild while the fields change.
     */
    private synchronized void resetCache() {
        Plog.v("+ resetCache");
        synchronized (cacheLock) {
            Plog.v("+ resetCache (sync block)");
            allPois = new ArrayList<>();
            allPoisLoaded.set(false);

            poisBySearchName = new LinkedHashMap<>();
            poisByType = new LinkedHashMap<>();
            groupedPoisLoaded.set(false);

            storeLayoutPois = new HashMap<>();
            storeLayoutLoaded.set(false);

            loading.set(false);

            synchronized (triggerLock) {
                facilityTriggerPois = new HashMap<>();
                triggersLoaded.set(false);
            }
            Plog.v("- resetCache (sync block)");
        }
        Plog.v("- resetCache");
    }

    /**
     * Without the global core instance it returns before subscribing or loading. Otherwise it
     * subscribes to the three managers, clears the cache, loads it on the calling thread, then
     * notifies listeners; a null manager is only logged, so loading still happens without it.
     */
    @Override
    public void start() {
        if (Pointr.getPointr() == null) {
            Plog.w("Pointr instance is not ready yet. You should give context to pointr.");
            return;
        }

        DataManager dataManager = Pointr.getPointr().getDataManager();
        if (dataManager != null) {
            dataManager.addListener(this);
        } else {
            Plog.w("Cannot bind to Data Manager, because it was null");
        }

        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager != null) {
            configurationManager.addListener(this);
        } else {
            Plog.w("Cannot bind to Configuration Manager, because it was null");
        }

        PositionManager positionManager = Pointr.getPointr().getPositionManager();
        if (positionManager != null) {
            positionManager.addListener(this);
        } else {
            Plog.w("Cannot bind to Position Manager, because it was null");
        }

        resetCache();
        loadPois();
        this.notifyPoiUpdated();
    }

    /**
     * Mirror of start(); whether or not the global instance exists it ends with resetAll, so after
     * stopping queries return null and the selection is gone. Registered PoiManager listeners are
     * kept.
     */
    @Override
    public void stop() {
        if (Pointr.getPointr() == null) {
            Plog.w("Pointr instance is not ready yet, nothing to detach from.");
            resetAll();
            return;
        }

        DataManager dataManager = Pointr.getPointr().getDataManager();
        if (dataManager != null) {
            dataManager.removeListener(this);
        } else {
            Plog.w("Couldn't remove listener from Data Manager, because it was null");
        }

        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager != null) {
            configurationManager.removeListener(this);
        } else {
            Plog.w("Couldn't remove listener from Configuration Manager, because it was null");
        }

        PositionManager positionManager = Pointr.getPointr().getPositionManager();
        if (positionManager != null) {
            positionManager.removeListener(this);
        } else {
            Plog.w("Couldn't remove listener from Position Manager, because it was null");
        }

        resetAll();
    }

    /**
     * Returns all Poi with expected type.
     *
     * @param level Level of the expected Poi.
     * @param type Type of the expected Poi.
     * @param facilityId Facility id of the expected Poi.
     *
     * @return Poi with expected type.
     */
    @Override
    public synchronized PoiContainer getAllPoi(final Integer level, final String type, final Integer facilityId) {
        if (!isLoaded()) {
            Plog.w("Poi's not loaded yet - wait for `onPoiUpdated` callback and try again");
            return null;
        }

        // Walks poisByType, so Poi's of the five excluded types and those without a search name
        // are never returned; groups with no matching Poi are left out and the rest keep their
        // sorted order.
        LinkedHashMap<String, List<Poi>> map = new LinkedHashMap<>();

        for (Map.Entry<String, List<Poi>> p: poisByType.entrySet()) {
            String key = p.getKey();
            List<Poi> pois = p.getValue();
            List<Poi> newPoiList = new ArrayList<>();

            for (Poi poi: pois) {
                String poiType = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(poi.getType());
                String cleanedType = null;
                if (type != null) {
                    cleanedType = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(type);
                }
                // A null argument means no filter on that field, and the type is compared after
                // both sides pass through the same normalizer. Example: level 2 with null type and
                // facility returns a copy of every grouped Poi on level 2 of any facility.
                if ((level == null || poi.getLevel().equals(level)) &&
                        (cleanedType == null || poiType.equals(cleanedType)) &&
                        (facilityId == null || poi.getFacilityId().equals(facilityId))) {
                    newPoiList.add(poi.copy());
                }
            }

            if (newPoiList.size() > 0) {
                map.put(key, newPoiList);
            }
        }
        return new PoiContainer(map);
    }

    /**
     * Returns all Poi's data to you as encapsulating data transfer objects.
     *
     * @return All PoI data.
     */
    @Override
    public synchronized PoiContainer getAllPoi() {
        if (!isLoaded()) {
            Plog.w("Poi's not loaded yet - wait for `onPoiUpdated` callback and try again");
            return null;
        }

        LinkedHashMap<String, List<Poi>> map = new LinkedHashMap<>();
        synchronized (cacheLock) {
            // Each Poi is copied so callers can change the results without touching the cache;
            // groups come out in poisByType order, the sorted key order set by loadPois.
            for (String key: poisByType.keySet()) {
                List<Poi> pois = poisByType.get(key);
                List<Poi> collected = new LinkedList<>();
                for (Poi poi: pois) {
                    collected.add(poi.copy());
                }
                map.put(key, collected);
            }
        }
        return new PoiContainer(map);
    }

    /**
     * Returns all Poi's matching given types.
     *
     * @param types Types of the searched Poi's.
     * @return All Poi's matching given types.
     */
    @Override
    public synchronized PoiContainer getAllPoi(String... types) {
        if (!isLoaded()) {
            Plog.w("Poi's not loaded yet - wait for `onPoiUpdated` callback and try again");
            return null;
        }
        // A null array gives an empty container; an empty array gives the same because the loop
        // below never runs.
        if (types == null) {
            return new PoiContainer(new LinkedHashMap<String, List<Poi>>());
        }

        LinkedHashMap<String, List<Poi>> map = new LinkedHashMap<>();
        LinkedHashMap<String, List<Poi>> grouped = poisByType;

        // Types are the outer loop, so groups appear in the order of the requested types, then in
        // poisByType order. Every Poi in a group shares its normalized type through the key, so a
        // group matches fully or not at all, and a type named twice only rewrites the same entry,
        // which keeps its first position.
        for (String t: types) {
            String cleaned = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(t);
            for (Map.Entry<String, List<Poi>> p: grouped.entrySet()) {

                String key = p.getKey();
                List<Poi> pois = p.getValue();
                List<Poi> newPoiList = new ArrayList<>();
                for (Poi poi: pois) {
                    if (StringUtil.removeSpaceDashUnderScoreAndUncapitalize(poi.getType()).equals(cleaned)) {
                        newPoiList.add(poi.copy());
                    }
                }
                if (newPoiList.size() > 0) {
                    map.put(key, newPoiList);
                }
            }
        }
        return new PoiContainer(map);
    }

    /**
     * Called when searching for Pois using a name/keyword term.
     * Returns a {@link PoiContainer} containing search results, where keys are search strings and values are sets of matching results (some results may yield to the same Poi's).
     *
     * @param name Name of the expected Poi.
     * @return Search results, or {@code null} if Poi's are not loaded yet.
     */
    @Override
    public synchronized PoiContainer searchPoi(String name) {
        if (!isLoaded()) {
            Plog.w("Poi's not loaded yet - wait for `onPoiUpdated` callback and try again");
            return null;
        }

        LinkedHashMap<String, List<Poi>> searchResults = new LinkedHashMap<>();
        // splitSearchTerms puts the whole query first when it has several words, followed by the
        // remaining words longest first.
        String[] names = splitSearchTerms(name);

        List<Poi> firstTermSearchResult = new ArrayList<>();
        LinkedHashMap<String, List<Poi>> temp = new LinkedHashMap<>();

        int groupPoisSize = poisBySearchName.size();
        if (groupPoisSize == 0) {
            Plog.w("Pois are empty - search will not work");
        } else {
            Plog.v("Searching for '" + name + "' among " + groupPoisSize + " pois");
        }

        // First pass ranks the Poi's inside each search-name group against the terms and keeps
        // each non-empty ranked group in temp, with its best Poi as the group's representative.
        for (Map.Entry<String, List<Poi>> p: poisBySearchName.entrySet()) {
            String key = p.getKey();
            List<Poi> pois = p.getValue();
            List<Poi> r = rankPois(pois, names);
            if (r == null || r.isEmpty()) {
                continue;
            }
            temp.put(key, r);
            firstTermSearchResult.add(r.get(0));
        }

        // Second pass ranks the representatives, and that order becomes the order of groups in the
        // result. Example: for "tea", a group whose best Poi is named "Tea House" (prefix match)
        // comes before one whose best is "Green Tea" (word-start match).
        firstTermSearchResult = rankPois(firstTermSearchResult, names);

        for (Poi i : firstTermSearchResult) {
            if(i.getSearchName() != null) {
                // Rebuilds the group key the same way loadPois did, so it finds the
                // representative's own ranked list in temp.
                String key = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(i.getSearchName()) + "\t" + StringUtil.removeSpaceDashUnderScoreAndUncapitalize(i.getType());
                searchResults.put(key, temp.get(key));
            }
        }

        LinkedHashMap<String, List<Poi>> result = new LinkedHashMap<>();
        // Deep-copies the ranked lists so callers never hold cached Poi's.
        synchronized (cacheLock) {
            for (String key: searchResults.keySet()) {
                List<Poi> pois = searchResults.get(key);
                List<Poi> collected = new LinkedList<>();
                for (Poi poi: pois) {
                    collected.add(poi.copy());
                }
                result.put(key, collected);
            }
        }
        return new PoiContainer(result);
    }

    /**
     * Returns a Poi with the expected identifier.
     * You should use it like this:
     *
     * Poi poi = pointr.getPoiManager().getPoi(identifier);
     *
     * @param id Identifier of the expected Poi.
     * @return Poi object with the identifier.
     */
    @Override
    public synchronized Poi getPoi(String id) {
        if (!isLoaded()) {
            Plog.w("Poi's not loaded yet - wait for `onPoiUpdated` callback and try again");
            return null;
        }

        // getAllPoi() already returns copies, so a match is copied a second time before it is
        // returned. Only Poi's in poisByType are searched, so the id of a trigger, display area,
        // self serve, self serve aisle or unnamed Poi gives null, as does an id with no match.
        PoiContainer pois = getAllPoi();
        if (pois == null) {
            Plog.w("No pois found - cannot get Poi with identifier (" + id + ")");
            return null;
        }

        for (Poi p: pois.getPoiList()) {
            if (p.getId().equals(id)) {

                return p.copy();
            }
        }
        return null;
    }

    /**
     * A convenience method to retrieve all available Poi types for a current venue.
     *
     * @return List of available Poi types
     */
    @Override
    public synchronized List<String> getAllPoiTypes() {
        if (!isLoaded()) {
            Plog.w("Poi's not loaded yet - wait for `onPoiUpdated` callback and try again");
            return null;
        }

        // Types come from a fresh storage read rather than the cache, so they include the types
        // that poisByType leaves out.
        return collectPoiTypes();
    }

    @Override
    public synchronized Poi getStoreLayoutPoi(final int level) {
        if (!isLoaded()) {
            Plog.w("Poi's not loaded yet - wait for `onPoiUpdated` callback and try again");
            return null;
        }

        // A level with no store layout gives null; a hit is returned as a copy.
        if (storeLayoutPois != null && storeLayoutPois.containsKey(level)) {
            return storeLayoutPois.get(level).copy();
        }
        return null;
    }

    /**
     * Use it for selecting PoI
     * @param poiContainer container of the selected PoI, stored as a copy
     */
    @Override
    public void setSelectedPoi(final PoiContainer poiContainer) {
        // A null or invalid container is ignored and the previous selection stays.
        if (poiContainer == null || !poiContainer.isContainerValid()) {
            Plog.w("Selected poi is not valid");
            return;
        }
        this.selectedPoi = poiContainer.copy();
    }

    /**
     * Returns selected PoI
     *
     * @return PoI data is stored as {@link PoiContainer}
     */
    @Override
    public PoiContainer getSelectedPoi() {
        // Returns the stored copy itself, not a new copy.
        return selectedPoi;
    }

    /** Load local variables with Poi's */
    private void loadPois() {
        Plog.v("+ load");
        // check if this is running on background thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Plog.w("Poi loading is called on main thread - not advised for performance. May slow down the UI performance");
        }

        // Set before waiting for cacheLock, so isLoaded turns false at once even while this thread
        // is blocked on the lock.
        loading.set(true);

        synchronized (cacheLock) {
            Plog.v("+ load (sync block)");

            // Storage is read again only when the flag is clear or the list is empty, which both
            // hold after resetCache.
            if (!allPoisLoaded.get() || allPois.isEmpty()) {
                Plog.v("Loading all pois from storage");
                allPois = storage.getPoiList(getCurrentVenue());
                allPoisLoaded.set(true);
                Plog.v("Loaded " + (allPois != null ? allPois.size() : 0) + " pois from storage");
            }

            // With no list, the grouped and store layout flags stay clear, so isLoaded remains
            // false and every query keeps returning null until a later reload.
            if (allPois == null) {
                Plog.w("No pois loaded");
                loading.set(false);
                return;
            }

            if (!groupedPoisLoaded.get() || poisBySearchName.isEmpty() || poisByType.isEmpty()) { // create hashmap of pois for searching
                Plog.v("Need to populate local variables");

                // TreeMap sorts groups by key, and putAll into the LinkedHashMap keeps that sorted
                // order for search and type results. Poi's without a search name join no group.
                // The key is the normalized search name and the normalized type joined by a tab,
                // so two Poi's with the same name but different types form two groups.
                TreeMap<String, List<Poi>> list = new TreeMap<>();

                for (Poi p: allPois) {
                    if (p.getSearchName() != null) {
                        String poi_search_key = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(p.getSearchName()) + "\t" + StringUtil.removeSpaceDashUnderScoreAndUncapitalize(p.getType());

                        List<Poi> pwsd_list;
                        // The put below only matters for a new key; an existing group list is
                        // extended in place.
                        if(!list.containsKey(poi_search_key)) {
                            pwsd_list = new ArrayList<>();
                        } else {
                            pwsd_list = list.get(poi_search_key);
                        }

                        pwsd_list.add(p);
                        list.put(poi_search_key, pwsd_list);
                    }
                }

                poisBySearchName.putAll(list);
                Plog.v("Grouped pois now have " + poisBySearchName.size() + " items");

                LinkedHashMap<String, List<Poi>> updated = new LinkedHashMap<>();
                // Builds poisByType from the search groups, dropping the five excluded types and
                // any group left empty after that.
                for (Map.Entry<String, List<Poi>> p: poisBySearchName.entrySet()) {
                    String key = p.getKey();
                    List<Poi> pois = p.getValue();
                    List<Poi> newPoiList = new ArrayList<>();

                    for (Poi poi : pois) {
                        String type = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(poi.getType());
                        if (!type.equalsIgnoreCase("displayarea") &&
                                !type.equalsIgnoreCase("trigger") &&
                                !type.equalsIgnoreCase("externaltrigger") &&
                                !type.equalsIgnoreCase("selfserve") &&
                                !type.equalsIgnoreCase("selfserveaisle")) {
                            newPoiList.add(poi);
                        }
                    }
                    if (newPoiList.size() > 0) {
                        updated.put(key, newPoiList);
                    }
                }
                poisByType.putAll(updated);

                Plog.v("Grouped pois (with type) now have " + poisByType.size() + " items");
                groupedPoisLoaded.set(true);
            }

            // Only display area Poi's with a non-empty region become store layouts, keyed by
            // level, so a later one in allPois on the same level replaces an earlier one.
            if (!storeLayoutLoaded.get()) {
                storeLayoutPois = new HashMap<>();

                for (Poi p: allPois) {
                    String poiType = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(p.getType());
                    if (poiType.equalsIgnoreCase("displayarea") && p.getRegion() != null && !p.getRegion().isEmpty()) {
                        storeLayoutPois.put(p.getLevel(), p);
                    }
                }

                storeLayoutLoaded.set(true);
            }

            Plog.v("Loading summary:");
            Plog.v(allPois.size() + " all pois");
            Plog.v(poisBySearchName.size() + " grouped pois (" + poisBySearchName.hashCode() + ")");
            Plog.v(poisByType.size() + " grouped type pois (" + poisByType.hashCode() + ")");

            Plog.v("- load (sync block)");
        }

        // Cleared after leaving cacheLock; the early return above clears it too, so a failed load
        // never leaves this flag set.
        loading.set(false);
        Plog.v("- load");
    }

    /**
     * Returns {@code true} if all necessary data has been loaded into the application cache
     */
    private boolean isLoaded() {
        // The trigger index is not part of this check; triggers are built separately on the first
        // valid location.
        if (loading.get())
            return false;
        return allPoisLoaded.get() && groupedPoisLoaded.get() && storeLayoutLoaded.get();
    }

    /**
     * Reads storage directly for the given venue, outside cacheLock, and groups by the same
     * tab-joined key as loadPois but in storage order instead of sorted order. Used by
     * collectPoiTypes and hasContentForVenue.
     */
    private synchronized LinkedHashMap<String, List<Poi>> groupPoisByName(Venue venue) {
        LinkedHashMap<String, List<Poi>> list = new LinkedHashMap<>();

        for (Poi p: storage.getPoiList(venue)) {
            if (p.getSearchName() != null) {
                String poi_search_key = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(p.getSearchName()) + "\t" + StringUtil.removeSpaceDashUnderScoreAndUncapitalize(p.getType());

                List<Poi> pwsd_list;
                if(!list.containsKey(poi_search_key)) {
                    pwsd_list = new ArrayList<>();
                } else {
                    pwsd_list = list.get(poi_search_key);
                }

                pwsd_list.add(p);
                list.put(poi_search_key, pwsd_list);
            }
        }

        return list;
    }

    /**
     * Returns the raw, not normalized, type of the first Poi in each group, each distinct string
     * once, in order of first appearance.
     */
    private List<String> collectPoiTypes() {
        LinkedHashMap<String, List<Poi>> list = groupPoisByName(getCurrentVenue());

        List<String> poiTypes = new ArrayList<>();
        for(Map.Entry<String, List<Poi>> p : list.entrySet()) {
            String key;
            try {
                key = p.getKey();
            } catch (Exception e) {
                Plog.e("There was a problem casting this pair key");
                key = "";
            }
            // Example: a key "cafe\t" splits to ["cafe"], length 1, and is skipped, while "\tcafe"
            // splits to ["", "cafe"] and counts.
            if(!key.equals("") && key.split("\t").length > 1) {
                try {
                    String type = p.getValue().get(0).getType();
                    if (!poiTypes.contains(type)) {
                        poiTypes.add(type);
                    }
                } catch (IndexOutOfBoundsException e) {
                    continue;
                }
            }
        }

        return poiTypes;
    }

    /** Return if Poi manager has content for given venue. Checks whether there are loaded any Poi's for the Venue. To make things simple - does not check types of Poi's / does not filter into any
     * specific category.
     * @param venue Venue object for Poi content check
     * @return Whether Poi manager has content for given Venue
     */
    @Override
    public synchronized boolean hasContentForVenue(Venue venue) {
        if (!isLoaded()) {
            Plog.w("Poi's not loaded yet - wait for `onPoiUpdated` callback and try again");
            return false;
        }
        // Requires the current venue's cache to be loaded, yet answers by reading storage for the
        // given venue; true when at least one Poi there has a search name.
        return !groupPoisByName(venue).isEmpty();
    }

    /**
     * Orders Poi's by how well they match the terms, dropping the five excluded types and any Poi
     * matching nothing. For each term, name matches fall in three tiers, prefix, start of a later
     * word, then anywhere, appended in that order; a Poi already in result that matches a later
     * term moves to the front, so Poi's matching more terms rise. Description, type and keyword
     * matches gather over all terms and are appended last, in that order.
     */
    private static List<Poi> rankPois(List<Poi> list, String[] names) {

        // create helpers for search ranking
        List<Poi> start = new ArrayList<>(list.size() / 5);
        // Sizes are capacity hints only; a list shorter than five gets zero and grows as needed.
        List<Poi> space_start = new ArrayList<>(list.size() / 5);
        List<Poi> in = new ArrayList<>(list.size() / 5);
        List<Poi> description_in = new ArrayList<>(list.size() / 5);
        List<Poi> keyword_in = new ArrayList<>(list.size() / 5);
        List<Poi> type_in = new ArrayList<>(list.size() / 5);

        // filtered result
        List<Poi> result = new ArrayList<>(list.size());

        //Remove all poi's with a type named displayArea and those that are already added to the set.
        for (Poi item : list) {
            String type = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(item.getType());
            if (type.equalsIgnoreCase("displayarea") ||
                    type.equalsIgnoreCase("trigger") ||
                    type.equalsIgnoreCase("externaltrigger") ||
                    type.equalsIgnoreCase("selfserve") ||
                    type.equalsIgnoreCase("selfserveaisle")) {
                if (result.contains(item)) {
                    result.remove(item);
                }
            }
        }

        for (int i = 0; i < names.length; i++) {
            String n = names[i];

            // Only the three name tiers are cleared per term; description_in, type_in and
            // keyword_in keep growing. Example for ["green tea", "green", "tea"]: "Green Tea Bar"
            // is a prefix match for the first term, then "green" and "tea" each match it again and
            // move it to the front.
            start.clear();
            space_start.clear();
            in.clear();

            for (Poi p: list) {
                String type = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(p.getType());
                if (type.equalsIgnoreCase("displayarea") ||
                        type.equalsIgnoreCase("trigger") ||
                        type.equalsIgnoreCase("externaltrigger") ||
                        type.equalsIgnoreCase("selfserve") ||
                        type.equalsIgnoreCase("selfserveaisle")) {
                    continue;
                }
                if (p.getSearchName() != null && p.getSearchName().length() > 0) {
                    String psn = p.getSearchName().toLowerCase(Locale.ENGLISH);
                    // Apostrophes, dots and ampersands are stripped from the name only when the
                    // term has none, so "M&S" in a name matches the term "ms"; a term containing
                    // one of them is compared with the raw lower-cased name.
                    if (!StringUtils.containsAny(n, '\'', '.', '&')) {
                        psn = StringUtils.replaceChars(psn, "'.&", "");
                    }

                    if (psn.startsWith(n)) {
                        if (result.contains(p)) {
                            result.remove(p);
                            result.add(0, p);
                        } else {
                            start.add(p);
                        }
                        continue;
                    } else if (psn.contains(" " + n)) {
                        if (result.contains(p)) {
                            result.remove(p);
                            result.add(0, p);
                        } else {
                            space_start.add(p);
                        }
                        continue;

                    } else if (psn.contains(n)) {
                        if (result.contains(p)) {
                            result.remove(p);
                            result.add(0, p);
                        } else {
                            in.add(p);
                        }
                        continue;
                    }
                }
                // With several terms the first is the whole query, which is matched against names
                // only, so description, type and keyword matches come from the single words.
                if (i == 0 && names.length > 1) {
                    continue;
                }
                if (p.getSearchDescription() != null && p.getSearchDescription().length() > 0
                        && p.getSearchDescription().toLowerCase(Locale.ENGLISH).contains(n)) {
                    description_in.add(p);
                    continue;
                }
                // This check is case-sensitive on the raw search type. With several terms it also
                // tries the first term with whitespace, dashes and apostrophes removed against the
                // lower-cased search type, so "green tea" is tried as "greentea".
                if (p.getSearchType() != null && p.getSearchType().length() > 0) {
                    if (p.getSearchType().contains(n)) {
                        type_in.add(p);
                        continue;
                    } else if (names.length > 1) {
                        String firstName = names[0].replaceAll("[\\s\\-']", "");
                        if (p.getSearchType().toLowerCase(Locale.ENGLISH).contains(firstName)) {
                            type_in.add(p);
                            continue;
                        }
                    }
                }
                // Any non-empty keyword containing the term is enough; the break keeps one term
                // from adding the Poi twice.
                if (p.getSearchKeywords() != null) {
                    for (String k: p.getSearchKeywords()) {
                        if (k.length() > 0 && k.contains(n)) {
                            keyword_in.add(p);
                            break;
                        }
                    }
                }
            }

            // After the existing result come prefix matches, then word-start matches, then
            // anywhere matches, each skipping Poi's already present.
            result = appendUnique(space_start, appendUnique(start, result));
            result = appendUnique(in, result);
        }

        result = appendUnique(description_in, result);
        result = appendUnique(type_in, result);
        result = appendUnique(keyword_in, result);

        return result;
    }

    /**
     * Appends the items of s not yet in to, in the order of s, and returns the same list after
     * changing it; membership uses Poi equality through contains.
     */
    private static List<Poi> appendUnique(List<Poi> s, List<Poi> to) {
        for (Poi i: s) {
            if (!to.contains(i)) {
                to.add(i);
            }
        }
        return to;
    }

    /**
     * Splits a query into ranked terms. Spaces, dashes, dots and commas separate words,
     * apostrophes are dropped, and empty pieces are removed. With more than one word, words after
     * the first that are shorter than 3 characters are dropped, the rest are sorted longest first,
     * and the whole query goes in front. Every term is then cut down to ASCII letters, digits and
     * single spaces and lower-cased, so the whole query keeps its word breaks for name matching.
     * Example: "green tea" gives ["green tea", "green", "tea"], and "M&S" gives ["ms"].
     */
    private String[] splitSearchTerms(String terms) {
        // convert to list
        String[] termArr = StringUtil.stripAccents(terms).replaceAll(" ", ",").replaceAll("'", "").split("-|\\.|,");
        List<String> list = new ArrayList<>(Arrays.asList(termArr));

        // remove empty strings
        list.removeAll(Collections.singleton(""));

        // A single word skips the filtering, sorting and whole-query steps, so "tea" stays
        // ["tea"].
        if (list.size() > 1) {
            // ignore when len(word) < 3
            for (int i = 1; i < list.size(); i++) {
                // Starts at index 1 so the first word survives even when short, and steps back
                // after a removal so the word that shifted into place is checked: "to go" becomes
                // ["to"], then ["to go", "to"].
                if (list.get(i).length() < 3) {
                    list.remove(i);
                    i--;
                }
            }

            // sort by the longest string
            Collections.sort(list, new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // Longest first; the sort is stable, so words of equal length keep their query
                    // order.
                    return rhs.length() - lhs.length();
                }
            });

            // add the start with everything which is complete one big string
            // e.g. "green tea" will be : ["green tea", "green", "tea"]
            list.add(0, StringUtil.stripAccents(terms));
        }

        // more string manipulation - make sure that you have no symbols or spaces before search
        for (int i = 0; i < list.size(); i++) {
            // Terms come out of here with letters, digits and spaces only, so rankPois never sees
            // an apostrophe, dot or ampersand in a term from this path.
            String cleaned = list.get(i).replaceAll("[^a-zA-Z0-9 ]", "").trim().replaceAll(" +", " ").toLowerCase(Locale.ENGLISH);
            // Replacing in place keeps each term's position; a term that cleans down to an empty
            // string still stays in the array.
            list.remove(i);
            list.add(i, cleaned);
        }

        // convert back to string array
        return list.toArray(new String[list.size()]);
    }

    /**
     * Returns null when there is no venue configuration or no internal identifier, and loadPois
     * then passes that null to storage.
     */
    private Venue getCurrentVenue() {
        Integer mLocalVenueIdentifier = null;
        if (coreConfiguration.getVenueConfiguration() != null) {
            mLocalVenueIdentifier = coreConfiguration.getVenueConfiguration().getInternalIdentifier();
        }

        return mLocalVenueIdentifier != null ? new Venue(mLocalVenueIdentifier.intValue()) : null;
    }

    @Override
    public void resetSelectedPoi() {
        this.selectedPoi = null;
    }

    /**
     * CopyOnWriteArraySet lets the notify methods iterate without locking while listeners change,
     * and adding the same listener twice keeps one entry.
     */
    private synchronized void registerListener(PoiManager.Listener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add(listener);
    }

    private synchronized void unregisterListener(PoiManager.Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.size() == 0) {
                listeners = null;
            }
        }
    }

    /**
     * Reads the field once into a local because unregisterListener may set it to null meanwhile.
     * Each listener gets its own new thread, so calls may run in any order and after the caller
     * returns; exceptions are logged and not passed on.
     */
    private void notifyPoiUpdated() {
        Set<PoiManager.Listener> listeners = this.listeners;
        if (listeners != null) {
            for (PoiManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(() -> {
                    try {
                        listener.onPoiUpdated();
                        Plog.v("Done notifying" + listener.getClass().getSimpleName());
                    } catch (Exception e) {
                        Plog.w("Exception while notifying - " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    /**
     * Same delivery as notifyPoiUpdated, one thread per listener for each entered Poi; listeners
     * receive the cached instance, not a copy.
     */
    private void notifyTriggerEntered(Poi p) {
        Set<PoiManager.Listener> listeners = this.listeners;
        if (listeners != null) {
            for (PoiManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(() -> {
                    try {
                        listener.onTriggerPoiEntered(p);
                        Plog.v("Done notifying" + listener.getClass().getSimpleName());
                    } catch (Exception e) {
                        Plog.w("Exception while notifying - " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    /**
     * Same delivery as notifyTriggerEntered, for exits.
     */
    private void notifyTriggerExited(Poi p) {
        Set<PoiManager.Listener> listeners = this.listeners;
        if (listeners != null) {
            for (PoiManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(() -> {
                    try {
                        listener.onTriggerPoiExited(p);
                        Plog.v("Done notifying" + listener.getClass().getSimpleName());
                    } catch (Exception e) {
                        Plog.w("Exception while notifying - " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    /**
     * Runs on every configuration update without comparing the venue, so the cache is rebuilt and
     * listeners are notified even when nothing changed; the trigger threshold is not read again.
     */
    @Override
    public void onConfigurationUpdate() {
        Plog.i("Configuration updated, worth resetting cache in case facility / venue has changed");
        this.resetCache();
        this.loadPois();
        this.notifyPoiUpdated();
    }

    @Override
    public void onDataManagerEndProcessingDataForVenue(Venue forVenue, Facility onFacility, DataType type, boolean didDataManagementSucceed, boolean isNewContentReceived, List<ErrorMessage> errors) {
        // Only Poi data types with new content cause a reload; other data types and updates
        // without new content leave the cache as it is.
        if ((type.equals(DataType.FacilityPoi) || type.equals(DataType.VenuePoi))) {
            if (isNewContentReceived) {
                resetCache();
                loadPois();
                notifyPoiUpdated();
            }
        }
    }

    @Override
    public void onLocationCalculated(CalculatedLocation location) {
        // Invalid locations are ignored entirely, including the lazy setup below.
        if (!location.isValid()) {
            return;
        }

        // The configuration is looked up only while the threshold is null; once read, the value is
        // kept.
        if (this.triggerCheckThresholdSeconds == null) {
            ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
            if (configurationManager != null) {
                CoreConfiguration configuration = configurationManager.getCurrentConfiguration();
                if(configuration != null) {
                    triggerCheckThresholdSeconds = configuration.getPoiManagerConfiguration().getTimeThresholdForTriggerCheckInSeconds();
                }
            }
        }

        // The flag is checked without the lock, then again under triggerLock, so only one thread
        // builds the index. A null or empty allPois leaves the flag clear, so a later location
        // tries again.
        if (!triggersLoaded.get()) {
            if (allPois == null || allPois.isEmpty()) {
                Plog.v("There are no pois, or poi data is not saved yet");
                return;
            }

            synchronized (triggerLock) {
                if (triggersLoaded.get()) {
                    return;
                }

                facilityTriggerPois = new HashMap<>();

                // add trigger event zones
                for (Poi p: allPois) {
                    String poiType = StringUtil.removeSpaceDashUnderScoreAndUncapitalize(p.getType());

                    if (!poiType.equalsIgnoreCase("externaltrigger") && !poiType.equalsIgnoreCase("trigger")) {
                        continue;
                    }

                    if (p.getRegion() == null || p.getRegion().isEmpty()) {
                        continue;
                    }

                    Map<Integer, List<Poi>> facilityMap;

                    if (facilityTriggerPois.containsKey(p.getFacilityId())) { // Poi has same facility
                        facilityMap = facilityTriggerPois.get(p.getFacilityId());

                        List<Poi> levelList;
                        if(facilityMap.containsKey(p.getLevel())) { // Poi has the same level
                            levelList = facilityMap.get(p.getLevel());
                            levelList.add(p);

                        } else { // Poi has a different level
                            levelList = new ArrayList<>();
                            levelList.add(p);
                        }
                        facilityMap.put(p.getLevel(), levelList);

                    } else { // Poi belongs to a different facility
                        facilityMap = new HashMap<>();
                        List<Poi> levelList = new ArrayList<>();
                        levelList.add(p);
                        facilityMap.put(p.getLevel(), levelList);
                    }
                    facilityTriggerPois.put(p.getFacilityId(), facilityMap);
                    // reset event last timestamp
                    triggerTimestamps.put(p, 0L);
                }

                triggersLoaded.set(true);
            }
        }

        // Local snapshot, since resetCache may replace the field while this runs.
        Map<Integer, Map<Integer, List<Poi>>> facilityTriggerPois = this.facilityTriggerPois;
        if (facilityTriggerPois == null || facilityTriggerPois.isEmpty()) {
            Plog.v("No trigger Poi's found, wont check for entry");
            return;
        }

        if (triggerCheckThresholdSeconds == null) {
            Plog.v("Trigger check threshold is not available yet, wont check for entry");
            return;
        }

        // event trigger enter / exit
        Map<String, List<Poi>> res = checkTriggers(location, triggerCheckThresholdSeconds);
        if (res.containsKey("entered")) {
            for (Poi p: res.get("entered")) {
                notifyTriggerEntered(p);
            }
        }

        if (res.containsKey("exited")) {
            for (Poi p: res.get("exited")) {
                notifyTriggerExited(p);
            }
        }
    }

    /**
     * Works in two phases: exits among the Poi's in insideTriggerPois, then entries among the
     * triggers on the location's facility and level. A location counts as inside only when
     * facility, level and polygon all match. Each Poi's timestamp gates both directions: an event
     * fires only when more than thresholdCheckSeconds have passed since that timestamp was last
     * set.
     */
    private Map<String, List<Poi>> checkTriggers(CalculatedLocation location, int thresholdCheckSeconds) {
        Map<String, List<Poi>> result = new HashMap<>();
        List<Poi> entered = new ArrayList<>();
        List<Poi> exited = new ArrayList<>();

        // A facility id of -999 ends the check with an empty map, before any exits are computed.
        if (location.getFacilityId() == -999) {
            Plog.w("Calculated location do not have a current facility. Cannot check for triggers");
            return result;
        }

        for (Poi t : insideTriggerPois) {
            boolean isInside = t.getFacilityId().intValue() == location.getFacilityId()
                    && t.getLevel().intValue() == location.getLevel()
                    && PolygonUtils.isInsidePolygon(location.convertToPosition(), t.getRegion());

            // While still inside, the timestamp is refreshed on every fix, so an exit has to wait
            // the threshold after the last inside fix. Example with 10 s: last inside at 100 s,
            // outside at 105 s gives 5 s and no exit; outside at 111 s gives 11 s, an exit, and a
            // timestamp of 111 s.
            Long now = System.currentTimeMillis();
            if (!isInside) {
                Long last = triggerTimestamps.get(t);
                if (now - last > (thresholdCheckSeconds * 1000)) {
                    exited.add(t);
                    triggerTimestamps.put(t, now);
                } else {
                    Plog.v("Its only been " + ((now - last) / 1000) + " seconds since last update. Won't exit from trigger.");
                }
            } else {
                triggerTimestamps.put(t, now);
            }
        }

        synchronized (insideTriggerPois) {
            insideTriggerPois.removeAll(exited);
        }
        result.put("exited", exited);

        // Exits are already in result, so they are reported even when the current facility or
        // level has no triggers.
        if (!this.facilityTriggerPois.containsKey(location.getFacilityId())) {
            Plog.v("Current facility does not have any trigger pois.");
            return result;
        }

        Map<Integer, List<Poi>> facilityTriggerPois = this.facilityTriggerPois.get(location.getFacilityId());
        if (!facilityTriggerPois.containsKey(location.getLevel())) {
            Plog.v("Current level does not have any trigger pois.");
            return result;
        }

        List<Poi> levelTriggers = facilityTriggerPois.get(location.getLevel());
        // The exit timestamp also throttles re-entry: with a 10 s threshold, a Poi exited at 111 s
        // is only entered again by a fix later than 121 s.
        for (Poi t: levelTriggers) {
            boolean isInside = PolygonUtils.isInsidePolygon(location.convertToPosition(), t.getRegion());

            if (!insideTriggerPois.contains(t) && isInside) {
                Long last = triggerTimestamps.get(t);
                Long now = System.currentTimeMillis();
                if (now - last > (thresholdCheckSeconds * 1000)) {
                    entered.add(t);
                    triggerTimestamps.put(t, now);

                    synchronized (insideTriggerPois) {
                        insideTriggerPois.add(t);
                    }
                } else {
                    Plog.v("Its only been " + ((now - last) / 1000) + " seconds since last update. Won't enter to trigger.");
                }
            }
        }
        result.put("entered", entered);
        result.put("exited", exited);
        return result;
    }

    /**
     * The remaining data, position and configuration callbacks are not used here and do nothing.
     */
    @Override
    public void onDataManagerBeginProcessingGlobalData(DataType type, boolean includesMapUpdate) {

    }

    @Override
    public void onDataManagerEndProcessingGlobalData(DataType type, boolean didDataManagementSucceed, boolean isNewContentReceived) {

    }

    @Override
    public void onDataManagerBeginProcessingDataForVenue(Venue forVenue, Facility onFacility, DataType type, boolean includesMapUpdate) {

    }

    @Override
    public void onDataManagerBeginProcessingMapUpdateForVenue(Venue forVenue, Facility onFacility, int destinationLevel, DataType type, boolean didMapUpdateSucceed) {
    }

    @Override
    public void onDataManagerEndProcessingMapUpdateForVenue(Venue forVenue, Facility onFacility, int destinationLevel, DataType type, boolean didMapUpdateSucceed, boolean didDataManagementSucceed, List<ErrorMessage> errors) {

    }

    @Override
    public void onDataManagerStartDataManagementForVenue(Venue forVenue, Facility onFacility, boolean considerEngineVersion) {

    }

    @Override
    public void onDataManagerCompleteAllForVenue(Venue forVenue, Facility onFacility, boolean didDataManagementSucceed, boolean isNewContentReceived, List<ErrorMessage> errors) {

    }

    @Override
    public void onStateChanged(EnumSet<PositionManager.State> state) {

    }

    @Override
    public void onPositionIsLost() {

    }

    @Override
    public void onPositionIsFading() {

    }

    @Override
    public void onGeolocationCalculated(GeoPosition location) {

    }

    @Override
    public void onLevelChanged(int facility) {

    }

    @Override
    public void onConfigurationUpdateFail() {

    }

    @Override
    public void onVenueReady(Venue venue) {
    }
}
