/*
 * Serves indoor map images, tiles, level lists, level names and per-level map metadata, reading
 * all of it through Storage. start registers this object with the data and configuration managers,
 * and their callbacks clear the cached levels and metadata and then notify MapManager listeners,
 * each on a new thread through the two notifier Runnables. The working facility is the forced
 * facility when one is set, otherwise the one the core configuration resolves, and the image, tile
 * and level-list lookups all go through getCurrentFacility. The caches availableLevels,
 * forcedFacilityLevels and mapVersionCache are filled lazily on first request. clearCache resets
 * the first and last of these at construction, on stop, on configuration updates and after
 * successful map downloads.
 */
package com.brabevel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.Storage;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.qozix.tileview.tiles.Tile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The map manager provides the interface to retrieve maps.
 */
@Singleton
public class MapManagerImpl implements ConfigurationManagerBase.Listener, MapManager, DataManager.Listener {

    private static final String TAG = MapManagerImpl.class.getSimpleName();

    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        // RGB_565 stores each pixel in two bytes and has no alpha channel, which is half the
        // memory of the default ARGB_8888 configuration.
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    @Dependency private Storage storage;
    /**
     * Resolves the facility that getCurrentFacility uses when no forced facility is set.
     */
    @Dependency private CoreConfiguration coreConfiguration;

    /**
     * Registered MapManager listeners. The CopyOnWriteArraySet is created on the first add and set
     * back to null when the last listener is removed, so null means there are no listeners.
     */
    Set<MapManager.Listener> collection;
    /**
     * Level list of the configured facility; null means not loaded yet. getLevelList fills it and
     * clearCache resets it.
     */
    private List<Integer> availableLevels;
    /**
     * Level list of the forced facility. clearCache does not reset it; only a facility change seen
     * by setForcedFacility does.
     */
    private List<Integer> forcedFacilityLevels;
    /**
     * When non-null, overrides the configured facility in getCurrentFacility and getLevelList.
     */
    private Facility forcedFacility;

    /**
     * Nested cache mapping venueId to facilityId to level to MapMetadata. getMapVersionForFacility
     * fills it one whole venue at a time, and clearCache empties it.
     */
    private final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, Map<Integer, MapMetadata>>> mapVersionCache = new ConcurrentHashMap<>();


    @Override
    public void addListener(MapManager.Listener listener) {
        // Delegates to the synchronized addMapListener so the lazily created set is never created
        // twice by racing callers.
        this.addMapListener((MapManager.Listener) listener);
    }

    @Override
    public void removeListener(MapManager.Listener listener) {
        this.removeMapListener((MapManager.Listener) listener);
    }

    /**
     * Instantiates a new Map manager.
     */
    public MapManagerImpl() {
        // Starts from the same empty cache state that stop and configuration updates reset to.
        clearCache();
    }

    /**
     * Synchronized on this like getLevelList and getMapVersionForFacility, so a reset cannot
     * interleave with a lookup that is filling the same caches.
     */
    private synchronized void clearCache() {
        availableLevels = null;
        mapVersionCache.clear();
    }

    @Override
    public void start() {
        // Without the Pointr instance there are no managers to register with, so this object stays
        // unbound and gets no update callbacks until start is called again.
        if (Pointr.getPointr() == null) {
            Plog.w("Pointr instance is not ready yet. You should give context to pointr.");

            return;
        }

        DataManager dataManager = Pointr.getPointr().getDataManager();
        if (dataManager != null) {
            // Successful map downloads reported here reset the caches and notify listeners.
            dataManager.addListener(this);
        } else {
            Plog.w("Cannot bind to Data Manager, because it was null");
        }

        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager != null) {
            // Configuration callbacks reset the caches because the venue or facility may have
            // changed.
            configurationManager.addListener(this);
        } else {
            Plog.w("Cannot bind to Configuration Manager, because it was null");
        }
    }

    @Override
    public void stop() {
        if (Pointr.getPointr() == null) {
            Plog.w("Pointr instance is not ready yet. You should give context to pointr.");
            // The caches are cleared even when unbinding is impossible, so every path through stop
            // ends with empty caches.
            clearCache();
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

        clearCache();
    }

    /**
     * Adds a map manager listener.
     *
     * @param listener The listener
     */
    private synchronized void addMapListener(MapManager.Listener listener) {
        // Created lazily; copy-on-write lets the notify loops iterate while listeners are added or
        // removed.
        if (collection == null) {
            collection = new CopyOnWriteArraySet<>();
        }

        collection.add(listener);
    }

    /**
     * Removes a map manager listener.
     *
     * @param listener The listener
     */
    private synchronized void removeMapListener(MapManager.Listener listener) {
        if (collection != null) {
            collection.remove(listener);

            // Returning the empty set to null keeps the null check in the notify methods as the
            // only test for no listeners.
            if (collection.size() == 0) {
                collection = null;
            }
        }

    }

    /**
     * Notifies listeners that map collection changed.
     */
    private void notifyMapsUpdated() {
        // The field is read once, so a concurrent removeMapListener that sets it to null cannot
        // break the loop, and the loop iterates a snapshot of the copy-on-write set.
        Set<MapManager.Listener> listeners = this.collection;
        if (listeners == null) {
            return;
        }

        for (MapManager.Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            // Each listener gets its own new thread, so listeners run concurrently and in no fixed
            // order, and a slow or throwing listener blocks neither the caller nor the other
            // listeners.
            new Thread(MapsUpdatedNotifier.create(listener)).start();
        }
    }

    private void notifyMapUpdated(final Venue indVenue, final Facility indFacility, final int level, final DataType dt) {
        Set<MapManager.Listener> listeners = this.collection;
        if (listeners == null) {
            return;
        }

        for (MapManager.Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            // As in notifyMapsUpdated there is one new thread per listener, but this notifier
            // carries the details of a single updated map.
            new Thread(MapUpdatedNotifier.create(listener, indVenue, indFacility, level, dt)).start();
        }
    }

    /*******************************/
    /*******  Map Availbility *****/
    /*****************************/

    /**
     * Checks if local storage contains map content for every facility of the venue.
     *
     * @param indoorVenue  The wanted venue
     * @param expectBackup whether a raster image may stand in for missing tiles
     * @return true if local storage contains content, false otherwise.
     */
    @Override
    public boolean hasContentForVenue(Venue indoorVenue, boolean expectBackup) {
        // Facility ids come from the stored version record. An empty facilityVersions map skips
        // the loop and returns true.
        VenueConfiguration2 version = this.storage.getVersion(indoorVenue);

        if (version == null || version.facilityVersions == null
                   ) {
            Plog.w("No version or data version map in storage, cannot check for content");
            return false;
        }

        // Stops at the first facility whose levels do not all have content. The Facility is built
        // from its id alone.
        for (Integer facId : version.facilityVersions.keySet()) {
            if (!this.hasContentForFacility(new Facility(facId), expectBackup)) {
                Plog.w("Map for facility : " + facId + " not available yet.");
                return false;
            }
        }

        return true;
    }

    /**
     * Checks if local storage contains map content for every level of the facility.
     *
     * @param facility     The wanted facility
     * @param expectBackup whether a raster image may stand in for missing tiles
     * @return true if local storage contains content, false otherwise.
     */
    @Override
    public boolean hasContentForFacility(Facility facility, boolean expectBackup) {
        if (facility == null) {
            Plog.w("Cannot check for map - specified facility is invalid. ");
            return false;
        }

        // Needs the Pointr instance. Here the venue is resolved from the facility itself, unlike
        // hasTilesForFacility, which uses the configured venue.
        Venue indoorVenue = Pointr.getPointr().getVenueFacilityManager().resolveVenueFromFacility(facility);
        if (indoorVenue == null) {
            Plog.w("Cannot check content - cannot resolve venue from facility (" + facility + ")");
            return false;
        }

        // Read with getVenueMetaData, while hasContentForVenue and hasTilesForFacility read
        // getVersion.
        VenueConfiguration2 venueConfiguration2 = this.storage.getVenueMetaData(indoorVenue);
        if (venueConfiguration2 == null) {
            Plog.w("Cannot check content - versions for venue (" + indoorVenue + ") are null");
            return false;
        }

        Map<Integer, FacilityRecord> facilityRecords = venueConfiguration2.facilityVersions;
        if (facilityRecords == null) {
            Plog.w("Cannot check content - venue facilities are null");
            return false;
        }

        FacilityRecord versions = facilityRecords.get(facility.getFacilityId());
        if (versions == null) {
            Plog.w("Cannot check content - versions for facility are null");
            return false;
        }

        // The level keys of this map decide which levels must have content; an empty map returns
        // true.
        Map<Integer, MapMetadata> levels = versions.mapVersions;
        if (levels == null) {
            Plog.w("Cannot check content - levels map is null");
            return false;
        }

        for (Integer level : levels.keySet()) {
            // With expectBackup a level passes if it has either a raster image or tiles; without
            // it only tiles count. Example: a level with only a stored raster image passes when
            // expectBackup is true, but it fails the whole facility when expectBackup is false.
            if (expectBackup) {
                if (!this.hasRasterImageForFacility(facility, level) && !this.hasTilesForFacility(facility, level)) {
                    return false;
                }
            } else {
                if (!this.hasTilesForFacility(facility, level)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Checks whether there is a raster image cached for specified map level or not.
     *
     * @param facility indoor map facility.
     * @param level    the level.
     * @return the boolean
     */
    @Override
    public boolean hasRasterImageForFacility(Facility facility, int level) {
        if (facility == null) {
            Plog.w("Cannot check for raster map - specified facility is invalid. ");
            return false;
        }

        // Width and height of zero are passed because only presence is checked. The String-keyed
        // bitmap is tried first, then the int-keyed overload.
        Bitmap bitmap = storage.loadBitmap(String.valueOf(level), 0, 0, facility);

        if (bitmap == null) {
            bitmap = storage.loadBitmap(level, 0, 0, facility);
        }

        return bitmap != null;
    }

    /**
     * Checks whether the stored map version for specified map level is a tiled map.
     *
     * @param facility indoor map facility.
     * @param level    the level.
     * @return the boolean
     */
    @Override
    public boolean hasTilesForFacility(Facility facility, int level) {
        if (facility == null) {
            Plog.w("Cannot check for map tiles - specified facility is invalid. ");
            return false;
        }

        // The venue comes from the current configuration, not from the facility, so the facility
        // id is looked up in the configured venue's records.
        Venue indoorVenue = resolveCurrentVenue();
        if (indoorVenue == null) {
            Plog.w("Cannot resolve venue");

            return false;
        }

        VenueConfiguration2 versionConfig = this.storage.getVersion(indoorVenue);

        if (versionConfig == null) {
            Plog.v("Venue versions are null.");
            return false;
        }

        FacilityRecord facilityRecord = versionConfig.facilityVersions.get(facility.getFacilityId());
        if (facilityRecord == null) {
            Plog.v("Facility versions are null");
            return false;
        }

        MapMetadata versionData = facilityRecord.mapVersions.get(level);
        if (versionData == null) {
            Plog.v("Map version is null, don't have tiles then");
            return false;
        }

        // Tiles count as present when the stored metadata marks the level as TiledMap; no tile is
        // loaded to check.
        return versionData.dataType == DataType.TiledMap;
    }


    /**
     * Gets whole map image.
     *
     * @param level       current level
     * @param mapWidth    width
     * @param mapHeight   height
     * @param fromCloud   whether the tile image is preferred; if it is not available,
     *                    the raster image is returned
     * @return the map  image or null
     */
    @Override
    public Bitmap getMapImage(int level, int mapWidth, int mapHeight, boolean fromCloud) {
        // Uses the same two-step lookup as hasRasterImageForFacility, String key first and then
        // int key, for the current facility at the requested size.
        Bitmap image = storage.loadBitmap(String.valueOf(level), mapWidth, mapHeight, getCurrentFacility());

        if (image == null) {
            image = storage.loadBitmap(level, mapWidth, mapHeight, getCurrentFacility());
        }

        Bitmap cloudImage = null;
        if (fromCloud) {
            // getMapTileImage is called with no extra data values.
            cloudImage = getMapTileImage(level);

            if (cloudImage != null && image != null) {
                // When the tile image replaces the raster image, the raster bitmap is recycled at
                // once to free its pixel memory.
                image.recycle();
                image = null;
            }
        }

        // Returns the tile image when fromCloud is set and a tile image was found, otherwise the
        // raster image, which may be null. Example: fromCloud true with no tile image returns the
        // raster image untouched.
        if(fromCloud && cloudImage != null){
            return cloudImage;
        }

        return image;
    }

    /**
     * Gets map tile image.
     *
     * @param level the level
     * @param data  the data
     * @return the map tile image
     */
    @Override
    public Bitmap getMapTileImage(int level, Integer... data) {
        // The varargs data is passed straight to storage; getBitmap uses it for the cuPixels
        // value, row and column.
        return storage.loadBitmap(Integer.valueOf(level), getCurrentFacility(), data);
    }

    /**
     * Sets forced facility.
     *
     * @param forcedFacility the forced facility
     */
    @Override
    public void setForcedFacility(Facility forcedFacility) {

        // Evaluated before the assignment, so getCurrentFacility still reports the old facility.
        // Example: forcing the facility that is already current gives false and notifies no one;
        // clearing an existing forced facility gives true; passing null when none is forced gives
        // false.
        boolean facilityChanged =
                (forcedFacility == null && this.forcedFacility != null) ||
                        (forcedFacility != null && !forcedFacility.equals(getCurrentFacility()));

        this.forcedFacility = forcedFacility;

        if (facilityChanged) {
            // The cached forced level list belongs to the previous facility, so it is dropped and
            // the next getLevelList reloads it.
            this.forcedFacilityLevels = null;
            notifyMapsUpdated();
        }
    }

    /**
     * Gets bitmap.
     *
     * @param tile    the tile
     * @param context the context
     * @return the bitmap
     */
    @Override
    public Bitmap getBitmap(Tile tile, Context context) {

        // Tile data must be a List whose index 0 is the map level and index 1 the cuPixels value,
        // both Integers; any other shape fails in the casts.
        List data = (List) tile.getData();

        int mapLevel = (Integer) data.get(0);

        int cuPixels = (Integer) data.get(1);
        int row = tile.getRow();
        int col = tile.getColumn();

        // Loads one tile of the current facility, keyed by level, cuPixels, row and column.
        return storage
                .loadBitmap(Integer.valueOf(mapLevel), getCurrentFacility(), Integer.valueOf(cuPixels),
                        Integer.valueOf(row), Integer.valueOf(col));
    }

    /**
     * Gets the available map levels for using facility configuration.
     *
     * @return the levels
     */
    @Override
    public synchronized List<Integer> getLevelList() {

        // A forced facility uses its own cached list and never touches availableLevels.
        if (this.forcedFacility != null) {
            if (this.forcedFacilityLevels == null) {
                this.forcedFacilityLevels = this.storage.getAvailableMapLevels(this.forcedFacility);
            }

            return this.forcedFacilityLevels;
        }

        if (this.availableLevels == null) {
            Facility facility = getCurrentFacility();
            Plog.v("Facility - " + (facility == null ? "none" : facility.getFacilityId()));
            // The facility may be null here and is passed to storage as it is. A null result is
            // not cached, so the next call queries storage again.
            this.availableLevels = this.storage.getAvailableMapLevels(facility);
            Plog.v("Retrieved levels - " + availableLevels);
        }

        return this.availableLevels;
    }

    /**
     * On the first request for a venue, builds that venue's whole facility-to-level metadata
     * table, then answers from the cache until clearCache empties it.
     */
    @Override
    public synchronized MapMetadata getMapVersionForFacility(Facility facility, int level) {
        Plog.v("Map versions for facility " + facility + " and level " + level);

        if (facility == null) {
            Plog.e("Facility is null, cannot show map.");
            return null;
        }

        //Find the venue that wanted Facility belongs to.
        Venue indoorVenue = Pointr.getPointr().getVenueFacilityManager().resolveVenueFromFacility(facility);
        if (indoorVenue == null) {
            Plog.w("Cannot associate facility (" + facility.getFacilityId() + ") with any venue. Cannot show map");
            return null;
        }

        //Add the wanted venue to All Map Versions for All Venues cache if it is not present.
        if (!mapVersionCache.containsKey(indoorVenue.getVenueId())) {
            // A facility whose record or mapVersions is missing gets an empty map, so later
            // lookups return null for every level instead of failing.
            ConcurrentHashMap<Integer, Map<Integer, MapMetadata>> allMapVersionsForVenue = new ConcurrentHashMap<>();

            VenueConfiguration2 facilityRecords = this.storage.getVersion(indoorVenue);

            if (facilityRecords != null) {
                for (int facilityId : facilityRecords.facilityVersions.keySet()) {
                    FacilityRecord facilityRecord = facilityRecords.facilityVersions.get(facilityId);

                    if (facilityRecord != null && facilityRecord.mapVersions != null) {
                        allMapVersionsForVenue.put(facilityId, facilityRecord.mapVersions);
                    } else {
                        allMapVersionsForVenue.put(facilityId, new HashMap<Integer, MapMetadata>());
                    }
                }
            }

            // The venue is cached even when storage had no version record, as an empty table, so
            // it keeps answering null until clearCache runs.
            mapVersionCache.put(indoorVenue.getVenueId(), allMapVersionsForVenue);
        }

        Plog.v("All map versions are " + mapVersionCache);

        ConcurrentHashMap<Integer, Map<Integer, MapMetadata>> allMapVersionsForVenue = mapVersionCache.get(indoorVenue.getVenueId());

        if (allMapVersionsForVenue == null) {
            //Should not occur, just in case.
            Plog.v(" Wanted venue is not in the all map versions for all venues. The facility version may not be downloaded yet.");
            return null;
        }

        Map<Integer, MapMetadata> allMapVersionsForVenuesFacility = allMapVersionsForVenue.get(facility.getFacilityId());
        if (allMapVersionsForVenuesFacility == null) {
            Plog.v("Wanted facility is not in the map versions for venue. The facility version may not be downloaded yet.");
            return null;
        }

        Plog.v("So our result is " + allMapVersionsForVenuesFacility.get(level));

        // Null when the level has no metadata in the facility's table.
        return allMapVersionsForVenuesFacility.get(level);
    }

    /**
     * Gets the current venue from configuration.
     *
     * @return the current venue, or null if it cannot be resolved.
     */
    private static Venue resolveCurrentVenue() {
        // Needs the Pointr instance. A missing configuration manager, configuration, venue
        // configuration or internal identifier each yields null.
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager == null) {
            return null;
        }

        CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();
        if (coreConfiguration == null) {
            return null;
        }

        Integer internalIdentifier = coreConfiguration.getVenueConfiguration() != null
                                             ? coreConfiguration.getVenueConfiguration().getInternalIdentifier()
                                             : null;

        // The Venue is built from the internal identifier alone.
        return internalIdentifier != null ? new Venue(internalIdentifier) : null;
    }

    @Override
    public void onConfigurationUpdate() {
        Plog.i("Configuration updated, worth resetting cache in case facility / venue has changed");
        // Cached levels and metadata are dropped before listeners are told, so listeners that
        // query during notification read fresh data.
        clearCache();
        notifyMapsUpdated();
    }

    @Override public void onConfigurationUpdateFail() {

    }

    /*******************************/
    /******* Data Manager *********/
    /*****************************/

    @Override
    public void onVenueReady(Venue venue) {
        // we do not have to react here
    }

    @Override
    public void onDataManagerStartDataManagementForVenue(Venue indoorVenue, Facility indoorFacility, boolean initial) {
        // we do not have to react to this
    }

    @Override
    public void onDataManagerBeginProcessingDataForVenue(Venue indoorVenue,
                                                         Facility indoorFacility,
                                                         DataType dataType,
                                                         boolean initial) {
        // we do not have to react to this
    }

    @Override
    public void onDataManagerBeginProcessingMapUpdateForVenue(Venue indoorVenue,
                                                              Facility indoorFacility,
                                                              int level,
                                                              DataType dt,
                                                              boolean online) {
        // we do not have to react to this
    }

    @Override
    public void onDataManagerEndProcessingMapUpdateForVenue(Venue indoorVenue,
                                                            Facility indoorFacility,
                                                            int level,
                                                            DataType dt,
                                                            boolean online,
                                                            boolean successful,
                                                            List<ErrorMessage> errors) {
        // Only successful RasterMap or TiledMap updates reset the caches; other data types and
        // failures are only logged.
        if ((dt.equals(DataType.RasterMap) || dt.equals(DataType.TiledMap)) && successful) {
            // we only have to react if the dt is map and the download was successful
            Plog.v("Update map manager");
            clearCache();

            // Listeners receive the venue, facility, level and data type of this one update.
            notifyMapUpdated(indoorVenue, indoorFacility, level, dt);
        }

        StringBuilder sb = new StringBuilder();
        sb.append(
                "+ onEndProcessing  for facility " + (indoorFacility != null ?
                        indoorFacility.getFacilityId() :
                        " none")
        );
        sb.append(
                " in venue " + (indoorVenue != null ? indoorVenue.getVenueId() : "none")
        );

        sb.append(" - " + dt.toString());

        sb.append(" - online " + online);
        sb.append(" - successful " + successful);

        // Each error message is appended to the same single verbose log line.
        for (ErrorMessage err : errors) {
            sb.append(" , " + err.getMessage());
        }

        Plog.v(sb.toString());

    }

    @Override
    public void onDataManagerEndProcessingDataForVenue(Venue indoorVenue,
                                                       Facility indoorFacility,
                                                       DataType dataType,
                                                       boolean online,
                                                       boolean successful,
                                                       List<ErrorMessage> errors) {

        StringBuilder sb = new StringBuilder();
        sb.append(
                "+ onEndProcessing  for facility " + (indoorFacility != null ?
                        indoorFacility.getFacilityId() :
                        " none")
        );
        sb.append(
                " in venue " + (indoorVenue != null ? indoorVenue.getVenueId() : "none")
        );
        sb.append(dataType.toString());
        sb.append(" - online " + online);
        sb.append(" - successful " + successful);

        for (ErrorMessage err : errors) {
            sb.append(" , " + err.getMessage());
        }

        Plog.v(sb.toString());

        // Same filter as the per-level callback, but here listeners receive the fixed level -9999
        // and a null data type.
        if ((dataType.equals(DataType.RasterMap) || dataType.equals(DataType.TiledMap)) && successful) {
            // we only have to react if the dt is map and the download was successful
            Plog.v("Update map manager");
            clearCache();

            notifyMapUpdated(indoorVenue, indoorFacility, -9999, null);
        }
    }

    @Override
    public void onDataManagerBeginProcessingGlobalData(DataType dataType, boolean online) {
        // we do not have to react here
    }

    @Override
    public void onDataManagerEndProcessingGlobalData(DataType dataType, boolean online, boolean success) {
        // we do not have to react here
    }

    @Override public void onDataManagerCompleteAllForVenue(Venue venue, Facility finalFacilityToDownload, boolean initial, boolean success, List<ErrorMessage> errors) {

    }

    @Override
    public String getLevelName(int level, int facilityId) {
        // Uses the configured venue, not the facility's venue. Every missing step below falls back
        // to the name generated by getFloorName.
        Venue currentVenue = resolveCurrentVenue();
        if(currentVenue == null) {
            Plog.w("Cannot get venue from configuration, cannot return cloud appointed level names.");
            return getFloorName(level);
        }

        int currentVenueId = currentVenue.getVenueId();

        //Get current venue's data versions.
        VenueConfiguration2 currentVenuesDataVersions = storage.getVersion(new Venue(currentVenueId));

        if(currentVenuesDataVersions == null) {
            Plog.w("Cannot get venue data versions for current venue in local storage, cannot return cloud appointed level names.");
            return getFloorName(level);
        }

        //Get current venue's facility versions
        Map<Integer, FacilityRecord> currentVenuesFacilityVersions = currentVenuesDataVersions.facilityVersions;

        if(currentVenuesFacilityVersions.isEmpty()) {
            Plog.w("Facility data versions map is empty, cannot return cloud appointed level names.");
            return getFloorName(level);
        }

        //Get current venue's facility version
        if(currentVenuesFacilityVersions.get(facilityId) == null || currentVenuesFacilityVersions.get(facilityId).mapVersions == null) {
            Plog.w("Map version map for given facility is not available, cannot return cloud appointed level names.");
            return getFloorName(level);
        }
        Map<Integer, MapMetadata> currentFacilityMapVersions = currentVenuesFacilityVersions.get(facilityId).mapVersions;


        //Get current map versions
        if(currentFacilityMapVersions.get(level) == null) {
            Plog.w("Map version for selected level is not available, cannot return cloud appointed level names.");
            return getFloorName(level);
        }

        MapMetadata currentLevelMapVersion = currentFacilityMapVersions.get(level);

        //Get level title.
        String levelTitle = currentLevelMapVersion.levelTitle;
        // A stored title is used only when it is non-empty; an empty string falls back the same
        // way null does.
        if(levelTitle != null && !levelTitle.isEmpty()) {
            return levelTitle;
        } else {
            Plog.w("Level title is not present for given level, will return static level title.");
            return getFloorName(level);
        }
    }

    // returns level identifier based on the floor
    private static String getFloorName(int floor) {
        // Examples: -1 gives Lower Ground Floor, 0 gives Ground Floor, 2 gives 2nd floor, 23 gives
        // 23rd floor, 13 gives 13th floor, 11 gives 11th Floor, and -3 gives -3rd floor.
        if (floor == -1) {
            return "Lower Ground Floor";
        }

        if (floor == 0) {
            return "Ground Floor";
        }

        // Suffixes are chosen from the absolute value, so negative numbers other than -1 keep
        // their minus sign. Only exactly 11, 12 and 13 are exempt from the st, nd and rd endings.
        if (Math.abs(floor) % 10 == 3 && Math.abs(floor) != 13) {
            return floor + "rd floor";
        } else if (Math.abs(floor) % 10 == 1) {
            if (Math.abs(floor) == 11) {
                return floor + "th Floor";
            } else {
                return floor + "st floor";
            }
        } else if (Math.abs(floor) % 10 == 2) {
            if (Math.abs(floor) == 12) {
                return floor + "th Floor";
            } else {
                return floor + "nd floor";
            }
        } else {
            return floor + "th floor";
        }
    }

    private Facility getCurrentFacility() {
        // The forced facility wins; otherwise the core configuration resolves the facility.
        Facility facility = this.forcedFacility;
        if(facility != null) {
            return facility;
        }

        return this.coreConfiguration.resolveFacility();
    }
}
