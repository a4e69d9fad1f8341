/*
 * Persists the SDK's local state on an Android device and tells registered listeners when some of
 * it changes. Small values, such as configurations, venue metadata and versions, GPS settings,
 * license flags and selected ids, live in one SharedPreferences file. Objects are stored either as
 * Base64 text of their own serialized bytes or as Gson JSON, and per-facility or per-venue keys
 * are prefixed with the numeric id. Larger data is kept elsewhere: POIs, graphs, geofences and
 * beacons go to Java-serialized files through the helper storage classes, walls and upload
 * packages go to SQLite tables, and map images go to per-facility private directories. Many save
 * methods notify listeners by starting one thread per listener with a task object, and that task
 * calls the matching static deliver method.
 */
package com.brabevel.core.management;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.brabevel.FacilityRecord;
import com.brabevel.VenueConfiguration2;
import com.brabevel.BeaconStorage;
import com.brabevel.GeofenceStorage;
import com.brabevel.GraphStorage;
import com.brabevel.UploadQueue;
import com.brabevel.PoiStorage;
import com.brabevel.WallStorage;
import com.brabevel.core.api.NetworkPackage;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dataaccess.models.geofence.PointrGeofence;
import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.map.model.MapDetails;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.gps.GpsPriority;
import com.brabevel.core.positioning.model.Position;
import com.brabevel.ConfigurationSuccessTask;
import com.brabevel.BeaconSuccessTask;
import com.brabevel.GlobalBeaconSuccessTask;
import com.brabevel.WallSuccessTask;
import com.brabevel.WallSuccessWithErrorsTask;
import com.brabevel.WallFailureTask;
import com.brabevel.CheckMapSuccessTask;
import com.brabevel.CheckMapFailureTask;
import com.brabevel.VenueListSuccessTask;
import com.brabevel.VenueMetaDataSuccessTask;
import com.brabevel.VenueVersionSuccessTask;
import com.brabevel.FacilityVersionSuccessTask;
import com.brabevel.PoiSuccessTask;
import com.brabevel.PoiSuccessWithErrorsTask;
import com.brabevel.PoiFailureTask;
import com.brabevel.GeofenceSuccessTask;
import com.brabevel.Beacon2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Registered as a singleton, and its constructor also maps the class to this instance in
 * ObjectFactory, so there is meant to be one shared store per process.
 */
@Singleton
public class Storage {

    /**
     * Name of the one preferences file that holds every key below, so clearing this file removes
     * all of them at once.
     */
    private static final String NAME_PREF = "PointrLocalData";

    /**
     * Prefixed with a facility id to form a per-facility key, for example facility 12 gives
     * "12DataConfiguration" and a null facility gives just "DataConfiguration".
     */
    private static final String DATA_CONFIGURATION = "DataConfiguration";
    private static final String DATA_BASE_CONFIGURATION = "DataBaseConfiguration";
    private static final String DATA_FORCED_FACILITY = "DataForcedFacility";
    private static final String DATA_FORCED_VENUE = "DataForcedVenue";
    private static final String ASKED_FOR_WHITELISTING_AND_DENIED = "AskedForWhitelistingAndDenied";
    private static final String DATA_USER_SESSION = "DataUserSession";
    private static final String DATA_VENUE_LIST = "DataVenueList";
    /**
     * Prefixed with a venue id, so venue 4 reads and writes "4DataVenueMetaData".
     */
    private static final String DATA_VENUE_METADATA = "DataVenueMetaData";
    /**
     * Prefixed with a venue id and holds the serialized VenueConfiguration2 that clear(All, venue)
     * reads to find the facilities whose maps it deletes.
     */
    private static final String DATA_VERSION = "DataVersion";
    /**
     * Stores only the facility id as an int, with Integer.MIN_VALUE meaning that none is selected.
     */
    private static final String DATA_LAST_FACILITY = "DataFacility";
    /**
     * Stores only the venue id as an int, with Integer.MIN_VALUE meaning that none is selected.
     */
    private static final String DATA_LAST_VENUE = "DataVenue";
    private static final String DATA_LAST_CONFIGURATION = "DataLastConfiguration";
    /**
     * Prefixed with a facility id and holds a JSON list of integers that also serve as map
     * directory names when map data is deleted.
     */
    private static final String DATA_LEVEL_LIST = "DataLevelList";
    /**
     * Prefixed with the facility id and then the map id, so facility 12 with map 3 gives
     * "123DataMapZoomLevels".
     */
    private static final String DATA_MAP_ZOOMLEVELS = "DataMapZoomLevels";
    /**
     * Prefixed with a venue id and holds a JSON object of arbitrary values.
     */
    private static final String DATA_MAINTENANCE_MAP = "DataMaintenanceMap";
    private static final String DATA_LOOKUP_UUIDS = "DataLookupUuids";
    private static final String DATA_MAP_PROPERTIES = "DataMapProperties";
    private static final String LAST_GPS_LOCATION_TIMESTAMP = "lastGpsPositionTimestamp";
    private static final String CURRENT_GPS_UPDATE_INTERVAL = "currentGpsUpdateInterval";
    private static final String CURRENT_GPS_PRIORITY = "currentGpsPriority";
    /**
     * Holds a JSON array of Position objects that grows with each save until it is cleared by
     * passing null.
     */
    private static final String LOCATION_KEY = "CachedLocations";

    private static final String LAST_GLOBAL_META_DATA_SAVE_TIMESTAMP = "LAST_GLOBAL_META_DATA_SAVE_TIMESTAMP";
    private static final String LAST_GLOBAL_BEACON_DATA_SAVE_TIMESTAMP = "LAST_GLOBAL_BEACON_DATA_SAVE_TIMESTAMP";
    private static final String LAST_GLOBAL_GEOFENCE_DATA_SAVE_TIMESTAMP = "LAST_GLOBAL_GEOFENCE_DATA_SAVE_TIMESTAMP";

    private static final String IS_LICENSE_VALID = "IsLicenseValid";
    private static final String LICENSE_LAST_CHECK_DATE = "LicenseLastCheckDate";
    /**
     * Marks that a license result has been written at least once, so isLicenseValid can tell
     * "never checked" apart from a stored false.
     */
    private static final String HAS_SAVED_VALUE_FOR_IS_LICENSE_VALID = "HasSavedValueForIsLicenseValid";
    private static final String DAYS_SINCE_LAST_VALIDATION = "DaysSinceLastValidation";

    /**
     * Prefixed with a facility id and holds a millisecond time value.
     */
    private static final String LAST_TIME_INSIDE_FACILITY = "LastTimeInsideFacility";

    static final String TAG = Storage.class.getSimpleName();
    /**
     * 0 is the value of Context.MODE_PRIVATE, so the preferences file is readable only by this
     * app.
     */
    private static final int MODE_PREF = 0;

    /**
     * A copy-on-write set, so the notify methods iterate over a snapshot even while listeners are
     * added or removed, and adding the same listener twice keeps one entry.
     */
    CopyOnWriteArraySet<Listener> listeners;
    private SharedPreferences sharedPreferences;
    /**
     * One editor shared by the methods that use commit; the other setters open a fresh editor for
     * each write.
     */
    private SharedPreferences.Editor editor;
    @Dependency
    Context context;
    /**
     * Shared decode options that ask for RGB_565, which takes 2 bytes per pixel instead of the 4
     * that ARGB_8888 takes.
     */
    private static final BitmapFactory.Options OPTIONS = new BitmapFactory.Options();

    static {
        OPTIONS.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * The instance is registered before dependencies are injected, and context must be injected
     * before the preferences are fetched, otherwise getSharedPreferences would be called on null.
     */
    public Storage() {
        ObjectFactory.mapClassToObject(Storage.class, this);
        Injector.satisfyDependencies(this);
        listeners = new CopyOnWriteArraySet<>();
        SharedPreferences preferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        sharedPreferences = preferences;
        editor = preferences.edit();
    }

    /**
     * Callback contract for data changes; T depends on the DataType, for example a
     * CoreConfiguration for FacilityConfiguration, a List for VenuePoi and a Map for
     * GlobalBeacons.
     */
    public interface Listener<T> {
        void onSuccess(DataType dataType, T updatedObject);
        void onSuccessWithWarnings(DataType dataType, T updatableObject, List<String> warnings);
        void onFailure(DataType dataType, List<String> errors);
    }

    /**
     * Returns this so calls can be chained; adding a listener that is already present changes
     * nothing.
     */
    public synchronized Storage addListener(Listener listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * Removal is seen by later notifications only, because a notification that is already running
     * works on its own snapshot of the set.
     */
    public synchronized Storage removeListener(Listener listener) {
        listeners.remove(listener);
        return this;
    }

    /**
     * Load the last saved configuration or null if one has not been saved
     * @return the last saved configuration used in initialization
     */
    public CoreConfiguration getLastSavedConfiguration() {
        // Preferences are looked up again on each read; Android hands back the same instance for
        // the same file name within a process.
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);

        String encodedConfigurationString = sharedPreferences.getString(DATA_LAST_CONFIGURATION, null);

        if (encodedConfigurationString == null) {
            return null;
        } else {
            // Decodes with the same Base64 flags the setter used, and then rebuilds the object
            // from its own serialized bytes through the builder.
            byte [] decodedConfigurationString = Base64.decode(encodedConfigurationString, Base64.DEFAULT);
            return (CoreConfiguration) new CoreConfiguration.Builder().deserializeObject(decodedConfigurationString).build();
        }

    }

    /**
     * Save the last configuration used to initialize pointr and notify the listeners.
     * @param coreConfiguration a Core Configuration
     */
    public void setLastSavedConfiguration(CoreConfiguration coreConfiguration) {
        // Gets the preferences again if the field is null; the constructor normally sets it
        // already.
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the listeners notified next can already read the new value.
        sharedPreferences
                .edit()
                .putString(DATA_LAST_CONFIGURATION, Base64.encodeToString(coreConfiguration.serializeObject(), Base64.DEFAULT))
                .apply();

        notifyConfigurationSuccess(coreConfiguration);
    }

    /**
     * Get a saved configuration.
     * @param selectedFacility the facility whose configuration is loaded
     * @return a core configuration or null if there is none
     */
    public CoreConfiguration getConfiguration(Facility selectedFacility) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);

        // Reads the key built from the facility id, so each facility's configuration is stored
        // apart from the others and from the base configuration.
        String encodedConfigurationString = sharedPreferences.getString(facilityToString(selectedFacility) + DATA_CONFIGURATION, null);

        if (encodedConfigurationString == null) {
            return null;
        } else {
            byte [] decodedConfigurationString = Base64.decode(encodedConfigurationString, Base64.DEFAULT);
            return (CoreConfiguration) new CoreConfiguration.Builder().deserializeObject(decodedConfigurationString).build();
        }

    }

    /**
     * Reads the configuration stored by saveBaseConfiguration and returns null when none has been
     * saved.
     */
    public CoreConfiguration getBaseConfiguration() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);

        String encodedConfigurationString = sharedPreferences.getString(DATA_BASE_CONFIGURATION, null);

        if (encodedConfigurationString == null) {
            return null;
        } else {
            byte [] decodedConfigurationString = Base64.decode(encodedConfigurationString, Base64.DEFAULT);
            return (CoreConfiguration) new CoreConfiguration.Builder().deserializeObject(decodedConfigurationString).build();
        }
    }

    /**
     * Returns a new, mutable empty list when nothing is cached, so callers can append to the
     * result either way.
     */
    public ArrayList<Position> getCachedLocations(){
        SharedPreferences sharedPreferences;
        sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        Gson gson = new Gson();

        String savedString = sharedPreferences.getString(LOCATION_KEY,null);
        Type type = new TypeToken<ArrayList<Position>>(){}.getType();
        if (savedString != null) {
            return gson.fromJson(savedString, type);
        }else{
            return new ArrayList<>();
        }
    }

    /**
     * The cached positions are appended after the new ones, so the new entries come first in the
     * stored list, and the caller's list is changed in place; null clears the cache, because
     * putString with null removes the key, and commit writes it at once.
     */
    public void saveLocations(ArrayList<Position> locations){
        if (locations != null) {
            Gson gson = new Gson();
            locations.addAll(getCachedLocations());
            Type type = new TypeToken<List<Position>>() {
            }.getType();
            editor.putString(LOCATION_KEY, gson.toJson(locations, type)).apply();
        }else{
            editor.putString(LOCATION_KEY,null);
            editor.commit();
        }
    }

    /**
     * Unlike saveLocations, this adds the single position at the end of the cached list; null
     * clears the cache in the same way.
     */
    public void savePosition(Position position){
        if (position != null) {
            Gson gson = new Gson();
            ArrayList<Position> cachedPositions = getCachedLocations();
            cachedPositions.add(position);
            Type type = new TypeToken<List<Position>>() {
            }.getType();
            editor.putString(LOCATION_KEY, gson.toJson(cachedPositions, type)).apply();
        }else{
            editor.putString(LOCATION_KEY,null);
            editor.commit();
        }
    }

    /**
     * Save the base configuration and notify the listeners.
     * @param coreConfiguration the complete configuration
     */
    public void saveBaseConfiguration(CoreConfiguration coreConfiguration) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        sharedPreferences
                .edit()
                .putString(DATA_BASE_CONFIGURATION, Base64.encodeToString(coreConfiguration.serializeObject(), Base64.DEFAULT))
                .apply();

        notifyConfigurationSuccess(coreConfiguration);
    }

    /**
     * Save the configuration of a facility and trigger Listener.onSuccess.
     * @param coreConfiguration the complete configuration
     */
    public void saveConfiguration(CoreConfiguration coreConfiguration, Facility selectedFacility) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        // The same configuration bytes are written under the facility-specific key, and listeners
        // are then told about it as a FacilityConfiguration update.
        sharedPreferences
                .edit()
                .putString(facilityToString(selectedFacility) + DATA_CONFIGURATION, Base64.encodeToString(coreConfiguration.serializeObject(), Base64.DEFAULT))
                .apply();

        notifyConfigurationSuccess(coreConfiguration);
    }

    /**
     * Starts one new thread per listener, so the callbacks run off the caller's thread and their
     * order between listeners is not fixed.
     */
    private synchronized void notifyConfigurationSuccess(CoreConfiguration configuration) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(ConfigurationSuccessTask.create(listener, configuration)).start();
        }
    }

    /**
     * Called from the task's thread; an exception thrown by one listener is logged here and does
     * not affect the others.
     */
    public static void deliverConfigurationSuccess(Listener listener, CoreConfiguration configuration) {
        try {
            listener.onSuccess(DataType.FacilityConfiguration, configuration);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Passing null removes the stored venue instead of writing an empty value, so the getter then
     * returns null.
     */
    public void saveForcedVenueForConfiguration(Venue venue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        if (venue == null) {
            sharedPreferences
                    .edit()
                    .remove(DATA_FORCED_VENUE)
                    .apply();
        } else {
            sharedPreferences
                    .edit()
                    .putString(DATA_FORCED_VENUE, Base64.encodeToString(venue.serializeObject(), Base64.DEFAULT))
                    .apply();
        }
    }

    public Venue getForcedVenueForConfiguration() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        String encodedVenueString = sharedPreferences.getString(DATA_FORCED_VENUE, null);
        if (encodedVenueString == null) {
            return null;
        } else {
            byte [] decodedFacilityString = Base64.decode(encodedVenueString, Base64.DEFAULT);
            return (Venue) new Venue.Builder().deserializeObject(decodedFacilityString).build();
        }
    }

    /**
     * Passing null removes the stored facility, so getForcedConfigurationFacility returns null
     * afterwards.
     */
    public void saveForcedConfigurationsFacility(Facility selectedFacility) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        if (selectedFacility == null) {
            sharedPreferences
                    .edit()
                    .remove(DATA_FORCED_FACILITY)
                    .apply();
        } else {
            sharedPreferences
                    .edit()
                    .putString(DATA_FORCED_FACILITY, Base64.encodeToString(selectedFacility.serializeObject(), Base64.DEFAULT))
                    .apply();
        }
    }

    public Facility getForcedConfigurationFacility() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        String encodedFacilityString = sharedPreferences.getString(DATA_FORCED_FACILITY, null);
        if (encodedFacilityString == null) {
            return null;
        } else {
            byte [] decodedFacilityString = Base64.decode(encodedFacilityString, Base64.DEFAULT);
            return (Facility) new Facility.Builder().deserializeObject(decodedFacilityString).build();
        }
    }

    /**
     * Returns an empty list when nothing has been saved; otherwise Gson rebuilds the integer list
     * from the stored JSON.
     */
    public List<Integer> getVenueList() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        String venueList = sharedPreferences.getString(DATA_VENUE_LIST, null);
        Type venueListType = new TypeToken<List<Integer>>() {}.getType();

        if (venueList == null) {
            return new ArrayList<>();
        } else {
            return new Gson().fromJson(venueList, venueListType);
        }
    }

    /**
     * The list is written asynchronously, but the metadata timestamp written after it uses commit
     * and blocks until it is on disk.
     */
    public void saveVenueList(List<Integer> venueList) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        sharedPreferences
                .edit()
                .putString(DATA_VENUE_LIST, new Gson().toJson(venueList))
                .apply();

        // Also update last save timestamp
        long timestamp = System.currentTimeMillis();
        saveLastGlobalMetaDataSaveTimestamp(timestamp);
        Plog.v("Meta data timestamp " + timestamp);
    }

    /**
     * Delivers a VenueConfiguration2 to every listener on its own thread, reported as
     * DataType.VenueMetaData.
     */
    private void notifyVenueListSuccess(VenueConfiguration2 venueConfig) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(VenueListSuccessTask.create(listener, venueConfig)).start();
        }
    }

    public static void deliverVenueListSuccess(Listener listener, VenueConfiguration2 venueConfig) {
        try {
            listener.onSuccess(DataType.VenueMetaData, venueConfig);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Synchronized together with saveVenueMetaData, so a read does not run while this instance is
     * writing the same key.
     */
    public synchronized VenueConfiguration2 getVenueMetaData(Venue venue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        String dataString = sharedPreferences.getString(venueToString(venue) + DATA_VENUE_METADATA, null);

        if (dataString == null) {
            return null;
        } else {
            byte [] data = Base64.decode(dataString, Base64.DEFAULT);
            return new VenueConfiguration2().deserializeObject(data);
        }
    }

    /**
     * Writes the metadata under the venue-specific key and then notifies listeners with
     * DataType.VenueMetaData.
     */
    public synchronized void saveVenueMetaData(VenueConfiguration2 venueConfiguration2, Venue venue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        Plog.v("Saving VenueDataVersions " + venueConfiguration2.toString());
        sharedPreferences
                .edit()
                .putString(venueToString(venue) + DATA_VENUE_METADATA, Base64.encodeToString(venueConfiguration2.serializeObject(), Base64.DEFAULT))
                .apply();

        notifyVenueMetaDataSuccess(venueConfiguration2);
    }

    /**
     * Returns -1 when no venue list has ever been saved.
     */
    public long getLastGlobalMetaDataSaveTimestamp() {
        return sharedPreferences.getLong(LAST_GLOBAL_META_DATA_SAVE_TIMESTAMP, -1L);
    }

    /**
     * Uses the shared editor and commit, so the value is written to disk before the method
     * returns.
     */
    void saveLastGlobalMetaDataSaveTimestamp(long timestamp) {
        editor.putLong(LAST_GLOBAL_META_DATA_SAVE_TIMESTAMP, timestamp);
        editor.commit();
    }

    private void notifyVenueMetaDataSuccess(VenueConfiguration2 config) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(VenueMetaDataSuccessTask.create(listener, config)).start();
        }
    }

    public static void deliverVenueMetaDataSuccess(Listener listener, VenueConfiguration2 venueConfig) {
        try {
            listener.onSuccess(DataType.VenueMetaData, venueConfig);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Returns null when the venue has no stored version; clear(All, venue) relies on this to skip
     * deleting map data.
     */
    public synchronized VenueConfiguration2 getVersion(Venue venue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        String dataString = sharedPreferences.getString(venueToString(venue) + DATA_VERSION, null);

        if (dataString == null) {
            return null;
        } else {
            byte [] data = Base64.decode(dataString, Base64.DEFAULT);
            return new VenueConfiguration2().deserializeObject(data);
        }
    }

    /**
     * Writes under the venue-version key, which is also the key removed by clear for
     * VenueDataVersions and FacilityDataVersions.
     */
    public synchronized void saveDataVersion(VenueConfiguration2 venueConfiguration2, Venue venue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        Plog.v("Saving VenueDataVersions " + venueConfiguration2.toString());
        sharedPreferences
                .edit()
                .putString(venueToString(venue) + DATA_VERSION, Base64.encodeToString(venueConfiguration2.serializeObject(), Base64.DEFAULT))
                .apply();

        notifyVenueVersionSuccess(venueConfiguration2);
    }

    private void notifyVenueVersionSuccess(VenueConfiguration2 config) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(VenueVersionSuccessTask.create(listener, config)).start();
        }
    }

    /**
     * Uses DataType.VenueDataVersions, unlike the metadata and list deliveries, which both use
     * VenueMetaData.
     */
    public static void deliverVenueVersionSuccess(Listener listener, VenueConfiguration2 venueConfig) {
        try {
            listener.onSuccess(DataType.VenueDataVersions, venueConfig);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    public synchronized void saveGpsLocationTimestamp(long timestamp) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        sharedPreferences
                .edit()
                .putLong(LAST_GPS_LOCATION_TIMESTAMP, timestamp)
                .apply();
    }

    /**
     * Returns -1 when no GPS timestamp has been stored.
     */
    public synchronized long getLastGpsLocationTimestamp() {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        return sharedPreferences.getLong(LAST_GPS_LOCATION_TIMESTAMP,-1);
    }

    public synchronized void saveCurrentGpsUpdateInterval(int intervalTime) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        sharedPreferences
                .edit()
                .putInt(CURRENT_GPS_UPDATE_INTERVAL, intervalTime)
                .apply();
    }

    /**
     * Returns 0 when no interval has been stored.
     */
    public synchronized int getCurrentGpsUpdateInterval(){
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        return sharedPreferences.getInt(CURRENT_GPS_UPDATE_INTERVAL,0);
    }

    /**
     * Only balancedPower and noPower are stored, as their names; any other value, including null,
     * is logged and returns early, leaving the earlier stored priority in place.
     */
    public synchronized void saveCurrentGpsPowerAccuracy(GpsPriority gpsPriority){
        String priorityString = "";

        if(gpsPriority == GpsPriority.balancedPower){
            priorityString = "balancedPower";
        } else if (gpsPriority == GpsPriority.noPower){
            priorityString = "noPower";
        }
        else{
            Plog.w("Please enter a valid enum for priority");
            return;
        }

        if (!priorityString.equals("")){
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
            }
            sharedPreferences.edit().putString(CURRENT_GPS_PRIORITY, priorityString).apply();
        }
    }

    /**
     * Matching ignores case; stored text that matches neither name gives null without a log, while
     * a missing or empty value gives null and logs an error.
     */
    public synchronized GpsPriority getCurrentGpsPriority() {

        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }

        String priorityString = sharedPreferences.getString(CURRENT_GPS_PRIORITY, null);

        if (priorityString != null && !priorityString.equals("")) {
            if (priorityString.equalsIgnoreCase("noPower")) {
                return GpsPriority.noPower;
            } else if (priorityString.equalsIgnoreCase("balancedPower")) {
                return GpsPriority.balancedPower;
            } else {
                return null;
            }
        } else {
            Plog.e("Could not find any saved gps priority for app on background");
            return null;
        }
    }

    /**
     * Delivers a FacilityRecord to each listener on its own thread, reported as
     * DataType.FacilityDataVersions.
     */
    private synchronized void notifyFacilityVersionSuccess(FacilityRecord facilityVersions) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(FacilityVersionSuccessTask.create(listener, facilityVersions)).start();
	    }
    }

    public static void deliverFacilityVersionSuccess(Listener listener, FacilityRecord facilityVersions) {
        try {
            listener.onSuccess(DataType.FacilityDataVersions, facilityVersions);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Stored per facility, so facility 12 uses the key "12LastTimeInsideFacility".
     */
    public void saveLastDetectedInsideTime(Facility facility, long time) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        sharedPreferences
                .edit()
                .putLong(facilityToString(facility) + LAST_TIME_INSIDE_FACILITY, time)
                .apply();
    }

    /**
     * Returns -1 when no time has been stored for this facility.
     */
    public long getLastDetectedInsideTime(Facility facility) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        return sharedPreferences.getLong(facilityToString(facility) + LAST_TIME_INSIDE_FACILITY, -1);
    }

    /**
     * Serialized with an explicit Map<String, Object> type so Gson writes the runtime values of
     * the map.
     */
    public void saveMaintenanceData(Venue venue, Map<String, Object> maintenanceMap) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
        sharedPreferences.edit().putString(venueToString(venue) + DATA_MAINTENANCE_MAP, new Gson().toJson(maintenanceMap, mapType)).apply();
    }

    /**
     * Stores an empty JSON object instead of removing the key, so the getter afterwards parses
     * "{}" into an empty map built by Gson.
     */
    public void resetMaintenanceData(Venue venue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        Type mapType = new TypeToken<Map<String, Object>>() {}.getType();
        sharedPreferences.edit().putString(venueToString(venue) + DATA_MAINTENANCE_MAP, new Gson().toJson(new ConcurrentHashMap<>(), mapType)).apply();
    }

    /**
     * A missing key gives a new ConcurrentHashMap; otherwise Gson builds the map, and numbers held
     * as Object come back as Double.
     */
    public Map<String, Object> getMaintenanceData(Venue venue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        String maintenanceMapString = sharedPreferences.getString(venueToString(venue) + DATA_MAINTENANCE_MAP, null);
        Type mapType = new TypeToken<Map<String, Object>>() {}.getType();

        if (maintenanceMapString == null) {
            return new ConcurrentHashMap<>();
        } else {
            return new Gson().fromJson(maintenanceMapString, mapType);
        }
    }

    /**
     * Defaults to false until a value has been saved.
     */
    public boolean getAskedWhitelistingPermissionBeforeAndDenied(){
        SharedPreferences prefs = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        return prefs.getBoolean(ASKED_FOR_WHITELISTING_AND_DENIED, false);
    }

    public void saveAskedWhitelistingPermissionBeforeAndDenied(boolean value){
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        sharedPreferences
                .edit()
                .putBoolean(ASKED_FOR_WHITELISTING_AND_DENIED, value)
                .apply();
    }

    public List<Poi> getPoiList(Venue venue) {
        return new PoiStorage(context, venue).loadPois();
    }

    /**
     * The old file is deleted first, then the list is written with Java serialization to the
     * helper's file name in private mode; a write failure is only logged, and listeners are told
     * about success in either case.
     */
    public void savePoiData(List<Poi> poiList, Venue venue) {
        PoiStorage poiStorage = new PoiStorage(context, venue);
        poiStorage.deletePois();
        try (FileOutputStream fos = poiStorage.context.openFileOutput(poiStorage.fileName, Context.MODE_PRIVATE)) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(poiList);
            os.close();
            fos.close();
        } catch (Exception e) {
            Plog.w("addData: " + e);
        }
        notifyPoiSuccess(poiList);
    }

    /**
     * Delivers the POI list to each listener on its own thread as a VenuePoi success.
     */
    private synchronized void notifyPoiSuccess(List<Poi> poiList) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(PoiSuccessTask.create(listener, poiList)).start();
        }
    }

    public static void deliverPoiSuccess(Listener listener, List poiList) {
        try {
            listener.onSuccess(DataType.VenuePoi, poiList);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }
    /**
     * The first check only logs; the loop below then does nothing when there are no listeners.
     */
    private synchronized void notifyPoiSuccessWithErrors(List<String> errors, List<Poi> poiList) {
        if (listeners == null)
            Plog.w("No registered listeners. Notification will be unsuccessful. You'll have no idea i");
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(PoiSuccessWithErrorsTask.create(listener, poiList, errors)).start();
        }
    }

    /**
     * Uses onSuccessWithWarnings, so listeners receive the POI list together with the error
     * strings.
     */
    public static void deliverPoiSuccessWithErrors(Listener listener, List poiList, List errors) {
        try {
            listener.onSuccessWithWarnings(DataType.VenuePoi, poiList, errors);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    private synchronized void notifyPoiFailure(List<String> errors) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(PoiFailureTask.create(listener, errors)).start();
        }
    }

    /**
     * Reports only the error strings, through onFailure with DataType.VenuePoi.
     */
    public static void deliverPoiFailure(Listener listener, List errors) {
        try {
            listener.onFailure(DataType.VenuePoi, errors);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Geofences are global, so the storage helper is built without a venue.
     */
    public List<PointrGeofence> getGeofences() {
        return new GeofenceStorage(context).loadGeofences();
    }

    /**
     * Deleting the old file and writing the new one are done separately; a failed delete is
     * logged, a failed write is ignored, and the listeners and the save timestamp are updated
     * either way.
     */
    public void saveGeofenceData(List<PointrGeofence> geofences) {
        GeofenceStorage geofenceStorage = new GeofenceStorage(context);
        try {
            geofenceStorage.context.deleteFile(geofenceStorage.fileName);
        } catch (SecurityException e) {
            Plog.w("Security Exception while trying to remove geofence data. Reason:" + e.getMessage());
        } catch (Exception e) {
            Plog.w("Exception while trying to remove geofence data. Reason:" + e.getMessage());
        }
        try (FileOutputStream fos = geofenceStorage.context.openFileOutput(geofenceStorage.fileName, Context.MODE_PRIVATE)) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(geofences);
            os.close();
            fos.close();
        } catch (Exception e) {
        }
        notifyGeofenceSuccess(geofences);
        // Also update last save timestamp
        long timestamp = System.currentTimeMillis();
        saveLastGlobalGeofenceDataSaveTimestamp(timestamp);
        Plog.v("Geofence data timestamp " + timestamp);
    }

    /**
     * Returns -1 when geofences have never been saved.
     */
    public long getLastGlobalGeofenceDataSaveTimestamp() {
        return sharedPreferences.getLong(LAST_GLOBAL_GEOFENCE_DATA_SAVE_TIMESTAMP, -1L);
    }

    /**
     * Written with commit through the shared editor, so the value is on disk when this returns.
     */
    void saveLastGlobalGeofenceDataSaveTimestamp(long timestamp) {
        editor.putLong(LAST_GLOBAL_GEOFENCE_DATA_SAVE_TIMESTAMP, timestamp);
        editor.commit();
    }

    private synchronized void notifyGeofenceSuccess(List<PointrGeofence> geofences) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(GeofenceSuccessTask.create(listener, geofences)).start();
        }
    }

    public static void deliverGeofenceSuccess(Listener listener, List geofences) {
        try {
            listener.onSuccess(DataType.GlobalGeofences, geofences);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    @Deprecated
    public List<Beacon2> getBeaconData(Venue venue) {
        return new BeaconStorage(context, venue).loadBeacons();
    }

    /**
     * A null venue selects the global beacon file, which holds a map rather than a list.
     */
    public Map<String, Beacon2> getGlobalBeaconData() {
        return new BeaconStorage(context, null).loadBeaconMap();
    }

    /**
     * When nothing is stored this returns Collections.emptyList(), which is immutable, so callers
     * must not add to that result.
     */
    public List<String> getLookupUuids() {
        final SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        String lookupUuidsString = sharedPreferences.getString(DATA_LOOKUP_UUIDS, null);
        final Type listType = new TypeToken<List<String>>() {}.getType();
        if (lookupUuidsString == null) {
            return Collections.emptyList();
        } else {
            return new Gson().fromJson(lookupUuidsString, listType);
        }
    }

    /**
     * Stored as a JSON array of strings under one global key.
     */
    public void saveLookupUuids(List<String> uuids) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        sharedPreferences.edit().putString(DATA_LOOKUP_UUIDS, new Gson().toJson(uuids)).apply();
    }

    @Deprecated
    void saveBeaconData(List<Beacon2> beaconList, Venue venue) {
        BeaconStorage beaconStorage = new BeaconStorage(context, venue);
        beaconStorage.deleteBeacons();
        try (FileOutputStream fos = beaconStorage.context.openFileOutput(beaconStorage.fileName, Context.MODE_PRIVATE)) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(beaconList);
            os.close();
            fos.close();
        } catch (Exception e) {
        }
        notifyBeaconSuccess(beaconList);
    }

    /**
     * Replaces the global beacon file with the whole map, logs write failures, notifies listeners,
     * and then records the save time with commit.
     */
    public void saveGlobalBeaconData(Map<String, Beacon2> beaconMap) {
        BeaconStorage beaconStorage = new BeaconStorage(context, null);
        beaconStorage.deleteBeacons();
        try (FileOutputStream fos = beaconStorage.context.openFileOutput(beaconStorage.fileName, Context.MODE_PRIVATE)) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(beaconMap);
            os.close();
            fos.close();
        } catch (Exception e) {
            Plog.w("addGlobalData: " + e);
        }
        notifyGlobalBeaconSuccess(beaconMap);
        // Also update last save timestamp
        long timestamp = System.currentTimeMillis();
        saveLastGlobalBeaconDataSaveTimestamp(timestamp);
        Plog.v("Beacon data timestamp " + timestamp);
    }

    /**
     * Returns -1 when the global beacon map has never been saved.
     */
    public long getLastGlobalBeaconDataSaveTimestamp() {
        return sharedPreferences.getLong(LAST_GLOBAL_BEACON_DATA_SAVE_TIMESTAMP, -1L);
    }

    void saveLastGlobalBeaconDataSaveTimestamp(long timestamp) {
        editor.putLong(LAST_GLOBAL_BEACON_DATA_SAVE_TIMESTAMP, timestamp);
        editor.commit();
    }

    /**
     * Delivers the per-venue beacon list as a VenueBeacons success.
     */
    private synchronized void notifyBeaconSuccess(List<Beacon2> beaconList) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(BeaconSuccessTask.create(listener, beaconList)).start();
        }
    }

    public static void deliverBeaconSuccess(Listener listener, List beaconList) {
        try {
            listener.onSuccess(DataType.VenueBeacons, beaconList);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Delivers the global beacon map as a GlobalBeacons success.
     */
    private synchronized void notifyGlobalBeaconSuccess(Map<String, Beacon2> beaconMap) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(GlobalBeaconSuccessTask.create(listener, beaconMap)).start();
        }
    }

    public static void deliverGlobalBeaconSuccess(Listener listener, Map beaconMap) {
        try {
            listener.onSuccess(DataType.GlobalBeacons, beaconMap);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    public VenueGraph getGraph(Venue venue) {
        return new GraphStorage(context, venue).loadGraph();
    }

    /**
     * Replaces the venue's graph file with a Java-serialized copy; unlike the other save methods,
     * this one notifies no listeners.
     */
    public void saveGraphData(VenueGraph venueGraph, Venue venue) {
        GraphStorage graphStorage = new GraphStorage(context, venue);
        graphStorage.deleteGraph();
        Plog.i("addData: started writing to file " + new Date(System.currentTimeMillis()));
        try (FileOutputStream fos = graphStorage.context.openFileOutput(graphStorage.fileName, Context.MODE_PRIVATE)) {
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(venueGraph);
            os.close();
            fos.close();
        } catch (Exception e) {
            Plog.w("addData: " + e);
        }
    }

    public List<Wall> getWallData(Venue venue) {
        return new WallStorage(context, venue).getAllWalls();
    }

    /**
     * All existing rows go first, then each wall is inserted as its own serialized bytes in the
     * WALLS column; the database is opened and its helper closed for every wall, so an
     * SQLException drops only that one row; wallList must not be null.
     */
    public void saveWallData(List<Wall> wallList, Venue venue) {
        WallStorage wallStorage = new WallStorage(context, venue);
        wallStorage.removeAll();
        for (Wall wall : wallList) {
            ContentValues rowValue = new ContentValues();
            try {
                wallStorage.openDatabase();
                rowValue.put("WALLS", wall.serializeObject());
                wallStorage.db.insert(wallStorage.tableName, null, rowValue);
            } catch (SQLException e) {
                Plog.w("addDataToDatabase: " + e);
            } finally {
                wallStorage.dbHelper.close();
            }
        }
        notifyWallSuccess(wallList);
    }

    /**
     * Delivers the wall list to each listener on its own thread as a VenueWalls success.
     */
    private synchronized void notifyWallSuccess(List<Wall> wallList) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(WallSuccessTask.create(listener, wallList)).start();
        }
    }

    public static void deliverWallSuccess(Listener listener, List wallList) {
        try {
            listener.onSuccess(DataType.VenueWalls, wallList);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }
    /**
     * Logs when there are no listeners; the loop below then sends nothing.
     */
    private synchronized void notifyWallSuccessWithErrors(List<String> errors, List<Wall> wallList) {
        if (listeners == null)
            Plog.w("No registered listeners. Notification will be unsuccessful. You'll have no idea i");
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(WallSuccessWithErrorsTask.create(listener, wallList, errors)).start();
        }
    }

    /**
     * Listeners receive the walls and the error strings through onSuccessWithWarnings.
     */
    public static void deliverWallSuccessWithErrors(Listener listener, List wallList, List errors) {
        try {
            listener.onSuccessWithWarnings(DataType.VenueWalls, wallList, errors);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    private synchronized void notifyWallFailure(List<String> errors) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(WallFailureTask.create(listener, errors)).start();
        }
    }

    /**
     * Reports only the error strings, through onFailure with DataType.VenueWalls.
     */
    public static void deliverWallFailure(Listener listener, List errors) {
        try {
            listener.onFailure(DataType.VenueWalls, errors);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    public UserSession getUserSession() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        String userSession = sharedPreferences.getString(DATA_USER_SESSION, null);

        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        return gson.fromJson(userSession, UserSession.class);
    }

    public void saveUserSession(UserSession userSession) {

        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();

        String sessionJson = gson.toJson(userSession, UserSession.class);

        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        sharedPreferences
                .edit()
                .putString(DATA_USER_SESSION, sessionJson)
                .apply();
    }

    private void clearUserSession() {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        sharedPreferences
                .edit()
                .remove(DATA_USER_SESSION)
                .apply();
    }

    /**
     * Only the id is kept; a null facility is written as Integer.MIN_VALUE, which the getter
     * treats as "none".
     */
    void setLastSelectedFacility(Facility facility) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }

        sharedPreferences
                .edit()
                .putInt(DATA_LAST_FACILITY, facility != null ? facility.getFacilityId() : Integer.MIN_VALUE)
                .apply();
    }

    /**
     * Rebuilds the facility from its id alone, so any other facility fields are not restored.
     */
    public Facility getLastSelectedFacility() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        Integer facilityId = sharedPreferences.getInt(DATA_LAST_FACILITY, Integer.MIN_VALUE);
        if (facilityId == Integer.MIN_VALUE) {
            return null;
        } else {
            return new Facility(facilityId);
        }
    }

    private void clearSelectedFacility() {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        sharedPreferences
                .edit()
                .remove(DATA_LAST_FACILITY)
                .apply();
    }

    /**
     * Only the id is kept; a null venue is written as Integer.MIN_VALUE.
     */
    void setLastSelectedVenue(Venue venue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }

        sharedPreferences
                .edit()
                .putInt(DATA_LAST_VENUE, venue != null ? venue.getVenueId() : Integer.MIN_VALUE)
                .apply();
    }

    /**
     * Rebuilds the venue from its id alone, and returns null when the stored value is the sentinel
     * or missing.
     */
    public Venue getLastSelectedVenue() {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        Integer venueId = sharedPreferences.getInt(DATA_LAST_VENUE, Integer.MIN_VALUE);
        if (venueId == Integer.MIN_VALUE) {
            return null;
        } else {
            return new Venue(venueId);
        }
    }

    private void clearSelectedVenue() {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        sharedPreferences
                .edit()
                .remove(DATA_LAST_VENUE)
                .apply();
    }

    /**
     * The parameter is a Facility, and the key is its id plus DataLevelList; an empty list is
     * returned when nothing is stored.
     */
    public synchronized List<Integer> getAvailableMapLevels(Facility venue) {
        String levelListString = context.getSharedPreferences(NAME_PREF, MODE_PREF).getString(facilityToString(venue) + DATA_LEVEL_LIST, null);
        Plog.v("Getting '" + facilityToString(venue) + DATA_LEVEL_LIST + "' from storage");
        Plog.v("Result | " + levelListString);
        Type listType = new TypeToken<List<Integer>>() {}.getType();
        if (levelListString == null) {
            return new ArrayList<>();
        } else {
            return new Gson().fromJson(levelListString, listType);
        }
    }

    /**
     * Written as a JSON integer array under the facility-specific key that getAvailableMapLevels
     * and deleteAllLocalMapData read.
     */
    public synchronized void saveAvailableMapLevels(List<Integer> levelList, Facility venue) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        }
        Plog.v("Saving level list (" + levelList + ") to " + facilityToString(venue) + DATA_LEVEL_LIST);
        sharedPreferences.edit().putString(facilityToString(venue) + DATA_LEVEL_LIST, new Gson().toJson(levelList)).apply();
    }

    /**
     * First decodes only the bounds to learn the raw size, then picks a power-of-two sample size
     * and decodes the pixels; when both target sizes are non-zero the result is then stretched to
     * exactly that size.
     */
    public Bitmap loadBitmap(int resourceId, int newWidth, int newHeight, Facility venue) {
        Resources resources = context.getResources();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, options);
        options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId, options);
        if (newHeight != 0 && newWidth != 0 && bitmap != null){
            bitmap = Bitmap.createScaledBitmap(bitmap,newWidth,newHeight,false);
        }
        return bitmap;
    }

    /**
     * Reads the full raster image stored by storeMap or saveFile at <facility
     * dir>/<resourceURL>/full_map/full; errors are logged and the method returns whatever bitmap
     * was decoded so far, which may be null.
     */
    public Bitmap loadBitmap(String resourceURL, int newWidth, int newHeight, Facility venue) {
        FileInputStream fileInputStream = null;
        Bitmap bitmap = null;

        try {
            // getDir creates the directory if needed and gives it an "app_" prefix, so facility 12
            // maps to "app_12" under the app's data directory.
            File directory = context.getDir(String.valueOf(facilityToString(venue)), Context.MODE_PRIVATE);
            File mapDirectory = new File(directory, resourceURL);
            File mapDirectoryFullImage = new File(mapDirectory,"full_map");
            File f = new File(mapDirectoryFullImage, "full");

            fileInputStream = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(fileInputStream);

            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileInputStream, null, options);

            options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);
            options.inJustDecodeBounds = false;

            fileInputStream.close();

            fileInputStream = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
        } catch (Exception e) {
            Plog.w("Warning :" + e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    Plog.e("Couldn't close local bitmap stream :" + e);
                }
            }
        }

        if (newHeight != 0 && newWidth != 0 && bitmap != null){
            bitmap = Bitmap.createScaledBitmap(bitmap,newWidth,newHeight,false);
        }
        return bitmap;
    }

    /**
     * With three optionals the path is <mapId>/<first>/<second>_<third>, the same layout
     * extractAndSaveZipFile writes, so loadBitmap(7, f, 2, 3, 5) reads 7/2/3_5; with fewer, it
     * reads the thumbnail.
     */
    public Bitmap loadBitmap(Integer mapId, Facility client,Integer... optionals) {
        Bitmap bitmap = null;
        FileInputStream fileInputStream = null;
        String fileName;
        if(optionals.length > 0){
            fileName = String.valueOf(optionals[0]);
        }else {
            fileName = null;
        }

        try {
            File directory = context.getDir(String.valueOf(facilityToString(client)), Context.MODE_PRIVATE);
            File mapDirectory = new File(directory, String.valueOf(mapId));
            Integer width = null;
            Integer height = null;

            // With fewer than three optionals the array access throws, which is swallowed on
            // purpose so that width and height stay null and the thumbnail branch is taken.
            try{
                width = optionals[1];
                height = optionals[2];
            }catch (Exception e){
            }

            File f;
            if (width != null && height != null) {
                File specificFileName = new File(mapDirectory, fileName);
                String tileDimensionFileName = width + "_" + height;
                f = new File(specificFileName, tileDimensionFileName);
            } else {
                File thumbnailDirectory = new File(mapDirectory, "thumbnail");
                f = new File(thumbnailDirectory, "thumbnail");
            }

            fileInputStream = new FileInputStream(f);
            bitmap = BitmapFactory.decodeStream(fileInputStream);

        } catch (Exception e) {
            Plog.w("Warning : " + e);
        } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        Plog.e("Couldn't close local bitmap stream : " + e);
                    }
                }
        }

        return bitmap;
    }

    /**
     * Returns false for types other than RasterMap and TiledMap, or when the image directory
     * cannot be made; a raster save still returns true when the file could not be opened.
     */
    public boolean storeMap(Object map, Facility client, DataType dataType,  int mapId) {
        boolean result = false;
        if (dataType == DataType.RasterMap) {
            Bitmap bitmapMap = (Bitmap) map;

            FileOutputStream rasterFileStream = null;

            File directory = context.getDir(String.valueOf(facilityToString(client)), Context.MODE_PRIVATE);
            File mapDirectory = new File(directory, String.valueOf(mapId));
            File mapDirectoryFullImage = new File(mapDirectory,"full_map");

            // mkdirs returns false when the directory already exists, so only the exists check
            // shows whether creating it really failed.
            if(!mapDirectoryFullImage.mkdirs() && !mapDirectoryFullImage.exists()){
                return result;
            }

            File f = new File(mapDirectoryFullImage, "full");

            try {
                rasterFileStream = new FileOutputStream(f);
                bitmapMap.compress(Bitmap.CompressFormat.JPEG, 90, rasterFileStream);
            } catch (FileNotFoundException e) {
                Plog.w("Warning : " + e);
            } finally {
                if (rasterFileStream != null) {
                    try {
                        rasterFileStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        Plog.w("Couldn't close file stream - " + e.getMessage());
                    }
                }
            }
            result = true;
            Plog.v("Stored raster bitmap");
        } else if (dataType == DataType.TiledMap) {
            // For tiled maps only the list of zoom levels is stored, in preferences under facility
            // id plus map id; the tiles themselves come from extractAndSaveZipFile.
            List<Float> zoomLevels = (List<Float>) map;

            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
            }

            Type zoomLevelListType = new TypeToken<List<Float>>() {}.getType();
            sharedPreferences.edit()
                    .putString(facilityToString(client) + mapId + DATA_MAP_ZOOMLEVELS, new Gson().toJson(zoomLevels, zoomLevelListType))
                    .apply();

            Plog.v("Stored zoom levels for tiled map");
            result = true;
        }
        return result;
    }

    /**
     * mapProperties is the map id here, and together with the facility id it forms the same key
     * that storeMap writes.
     */
    public List<Float> getZoomLevels(int mapProperties, Facility venue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
        String zoomLevelString = sharedPreferences.getString(facilityToString(venue) + mapProperties + DATA_MAP_ZOOMLEVELS, null);
        Type listType = new TypeToken<List<Float>>() {}.getType();
        if (zoomLevelString == null) {
            return new ArrayList<>();
        } else {
            return new Gson().fromJson(zoomLevelString, listType);
        }
    }

    /**
     * Same file layout and JPEG quality of 90 as the raster branch of storeMap; returns false only
     * when the directory cannot be made.
     */
    boolean saveFile(int mapIdetifier,Bitmap map,Facility client){
        FileOutputStream rasterFileStream = null;

        File directory = context.getDir(String.valueOf(facilityToString(client)), Context.MODE_PRIVATE);
        File mapDirectory = new File(directory, String.valueOf(mapIdetifier));
        File mapDirectoryFullImage = new File(mapDirectory,"full_map");

        if(!mapDirectoryFullImage.mkdirs() && !mapDirectoryFullImage.exists()){
            return false;
        }


        File f = new File(mapDirectoryFullImage, "full");

        try {
            rasterFileStream = new FileOutputStream(f);
            map.compress(Bitmap.CompressFormat.JPEG, 90, rasterFileStream);
        } catch (IOException e) {
            Plog.w("Exception while saving file - "+ e.getMessage());
            e.printStackTrace();
        } finally {
            if (rasterFileStream != null) {
                try {
                    rasterFileStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    Plog.w("Couldn't close file stream - " + e.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * Opens an asset named by the last path segment of the map URL, so "a/b/tiles.zip" opens
     * "tiles.zip", and writes each zip entry as a JPEG under the facility directory.
     */
    boolean extractAndSaveZipFile(MapDetails mapProperties, Facility venue) {
        AssetManager assetManager = context.getAssets();
        String url = mapProperties.getUrl();

        String s = url.substring(url.lastIndexOf('/') + 1);

        try {
            InputStream ins = assetManager.open(s); // throws IOException

            if (ins != null) {
                ZipInputStream zis = new ZipInputStream(ins);

                ZipEntry entry = null;
                while ((entry = zis.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;

                    // Splitting on '_' and '.' turns "7_2_3_5.jpg" into 7, 2, 3, 5 and jpg, which
                    // gives map 7, zoom 2, column 3 and row 5; a name with fewer than two parts
                    // throws here and ends the whole extraction with false.
                    String[] fileNameAttributes = entry.getName().split("[_.]");
                    String idString = fileNameAttributes[0];
                    String zoomLevelString = fileNameAttributes[1];
                    String columnString;
                    String rowString;
                    FileOutputStream mapFileStream = null;

                    // For a name such as "7_0.jpg" the fourth part is missing, so both column and
                    // row become null and the entry is treated as the thumbnail.
                    try {
                        columnString = fileNameAttributes[2];
                        rowString = fileNameAttributes[3];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        // We're extracting a thumbnail if we're not getting a full file name split
                        columnString = null;
                        rowString = null;
                    }

                    // Decoding from the zip stream reads only up to the end of the current entry.
                    Bitmap fileBitmap = BitmapFactory.decodeStream(zis);

                    try {
                        File directory = context.getDir(String.valueOf(facilityToString(venue)), Context.MODE_PRIVATE);
                        File mapDirectory = new File(directory, String.valueOf(idString));

                        File tileDirectory;
                        String tileFileName;

                        if (columnString != null && rowString != null) {
                            tileDirectory = new File(mapDirectory, zoomLevelString);
                            tileFileName = columnString + "_" + rowString;
                        } else {
                            tileDirectory = new File(mapDirectory, "thumbnail");
                            tileFileName = "thumbnail";
                        }
                        // Creates the zoom-level or thumbnail directory before the file is opened;
                        // if it already exists, this changes nothing.
                        tileDirectory.mkdirs();
                        File f = new File(tileDirectory, tileFileName);

                        mapFileStream = new FileOutputStream(f);
                        fileBitmap.compress(Bitmap.CompressFormat.JPEG, 90, mapFileStream);
                        mapFileStream.close();
                    } catch (NullPointerException e) {
                        // Entries that cannot be decoded into a bitmap are skipped
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                       if (mapFileStream != null) {
                           try {
                               mapFileStream.close();
                           } catch (IOException e) {
                               Plog.w("Couldn't close file stream - " + e.getLocalizedMessage());
                           }
                       }
                    }
                    // Closing the entry moves the stream past any bytes the decoder did not read,
                    // so the next getNextEntry starts cleanly.
                    zis.closeEntry();
                }
                zis.close();

                return true;
            } else {
                Plog.e("Cannot access map tiles archive at (" + s + ")");
                return true;
            }
        } catch (Exception e) {
            Plog.e("Exception (" + e.getMessage() + ") while accessing map tiles archive (at " + s + ")");
            return false;
        }
    }

    /**
     * For each facility id in the version map, the saved level list supplies the map ids whose
     * directories are removed; facilities with no saved list lose nothing.
     */
    private void deleteAllLocalMapData(Map<Integer, FacilityRecord> map) {
        for (Integer facilityId : map.keySet()) {
            map.get(facilityId);
            Facility facilityToDelete = new Facility(facilityId);
            List<Integer> mapList = getAvailableMapLevels(facilityToDelete);
            File directory = context.getDir(String.valueOf(facilityToString(facilityToDelete)), Context.MODE_PRIVATE);
            for (Integer mapId : mapList) {
                File currentMapDirectory = new File(directory, String.valueOf(mapId));
                deleteRecursive(currentMapDirectory);
            }
        }
    }

    /**
     * Children are deleted first because File.delete fails on a directory that is not empty.
     */
    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Removes stored data by type; data types not listed in this switch are left untouched.
     */
    public void clear(DataType dataType, Venue selectedVenue) {
        switch(dataType) {
            case All:
                if (selectedVenue == null) {
                    // From API 24 the app's data directory comes from getDataDir, and before that
                    // from ApplicationInfo.dataDir; every entry under it is deleted, including
                    // directories the platform itself created.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        File root = context.getDataDir();
                        File [] directories = root.listFiles();
                        for (File file : directories) {
                            if(!deleteDirectory(file)){
                                Plog.w("File :" + file.getName() + " was not deleted successfully");
                            }
                        }
                    }else{
                        String corePath = context.getApplicationInfo().dataDir;
                        File dir = new File(corePath);
                        File [] files = dir.listFiles();
                        for (File file : files) {
                            if(!deleteDirectory(file)){
                                Plog.w("File :" + file.getName() + " was not deleted successfully");
                            }
                        }
                    }
                    // Besides the user session and selected facility, the whole preferences file
                    // is cleared in memory and on disk.
                    clearUserSession();
                    clearSelectedFacility();
                    sharedPreferences
                            .edit()
                            .clear()
                            .apply();
                    break;
                } else {
                    // The version is read before its key is removed below, because its facility
                    // map is needed later to find the map directories.
                    VenueConfiguration2 version = getVersion(selectedVenue);
                    Map<Integer, FacilityRecord> map = version != null ? version.facilityVersions : null;
                    new PoiStorage(context, selectedVenue).deletePois();
                    new GraphStorage(context, selectedVenue).deleteGraph();
                    new WallStorage(context, selectedVenue).removeAll();
                    sharedPreferences
                            .edit()
                            .remove(venueToString(selectedVenue) + DATA_VERSION)
                            .apply();
                    clearUserSession();
                    clearSelectedFacility();
                    if (map != null) deleteAllLocalMapData(map);
                    break;
                }
            case BaseConfiguration:
                if (sharedPreferences == null) {
                    sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
                }
                sharedPreferences
                        .edit()
                        .remove(DATA_BASE_CONFIGURATION)
                        .apply();
                break;
            case VenueConfiguration:
            case FacilityConfiguration:
                if (sharedPreferences == null) {
                    sharedPreferences = context.getSharedPreferences(NAME_PREF, MODE_PREF);
                }
                // Removes facility configuration keys only for ids from -2048 to 2047, which is
                // 4096 separate apply calls; configurations of facilities outside that range stay.
                int id = -2048;
                while (id < 2048) {
                    sharedPreferences
                            .edit()
                            .remove(facilityToString(new Facility(id)) + DATA_CONFIGURATION)
                            .apply();
                    id++;
                }
                break;
            case VenuePoi:
            case FacilityPoi:
                new PoiStorage(context, selectedVenue).deletePois();
                break;
            case FacilityGraph:
            case VenueGraph:
                new GraphStorage(context, selectedVenue).deleteGraph();
                break;
            case VenueWalls:
            case FacilityWalls:
                new WallStorage(context, selectedVenue).removeAll();
                break;
            case VenueDataVersions:
            case FacilityDataVersions:
                // Uses the shared editor; apply writes whatever else is pending on it as well.
                editor.remove(venueToString(selectedVenue) + DATA_VERSION).apply();
                break;
            case UserSession:
                clearUserSession();
                break;
            default:
                break;
        }
    }

    /**
     * Returns false when the file is missing; otherwise it empties directories depth first, and
     * the result reflects only whether the top-level file or directory itself was deleted.
     */
    private boolean deleteDirectory(File file) {
        if (file.exists()) {
            if(file.isDirectory()){
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i]);
                    } else {
                        files[i].delete();
                    }
                }
            }
        }
        else{
            return false;
        }

        return(file.delete());
    }

    /**
     * Written with commit, so the marker is on disk before the call returns.
     */
    private void setSavedValueForIsLicenseValidated(boolean value) {
        editor.putBoolean(HAS_SAVED_VALUE_FOR_IS_LICENSE_VALID, value);
        editor.commit();
    }

    private boolean hasSavedValueForIsLicenseValidated() {
        return sharedPreferences.getBoolean(HAS_SAVED_VALUE_FOR_IS_LICENSE_VALID, false);
    }

    /**
     * A stored true counts only when the marker says a value was saved, so a fresh install reports
     * false.
     */
    public boolean isLicenseValid() {
        return hasSavedValueForIsLicenseValidated() && sharedPreferences.getBoolean(IS_LICENSE_VALID, false);
    }

    /**
     * The value is committed before the marker, so a reader that sees the marker also sees the
     * value.
     */
    public void setLicenseValidation(boolean value) {
        editor.putBoolean(IS_LICENSE_VALID, value);
        editor.commit();
        setSavedValueForIsLicenseValidated(true);
    }

    /**
     * Defaults to 0 when no count has been stored.
     */
    public int getDaysSinceLastValidation(){
        return sharedPreferences.getInt(DAYS_SINCE_LAST_VALIDATION,0);
    }

    public void setDaysSinceLastValidation(int days) {
        editor.putInt(DAYS_SINCE_LAST_VALIDATION, days);
        editor.commit();
    }

    /**
     * Defaults to 0 when no check date has been stored.
     */
    public long getLicenseLastCheckDate() {
        return sharedPreferences.getLong(LICENSE_LAST_CHECK_DATE, 0);
    }

    public void setLicenseLastCheckDate(long licenseLastCheckDate) {
        editor.putLong(LICENSE_LAST_CHECK_DATE, licenseLastCheckDate);
        editor.commit();
    }

    /**
     * Sends the map version to each listener on its own thread, with DataType.None.
     */
    private synchronized void checkMapSuccess(int mapVersion) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(CheckMapSuccessTask.create(listener, mapVersion)).start();
        }
    }

    public static void deliverCheckMapSuccess(Listener listener, int mapVersion) {
        try {
            listener.onSuccess(DataType.None, mapVersion);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    private synchronized void checkMapFailure(int mapVersion) {
        if (listeners != null) for (Listener listener : listeners) {
            Plog.v("Notifying " + listener.getClass().getSimpleName());
            new Thread(CheckMapFailureTask.create(listener, mapVersion)).start();
        }
    }

    /**
     * Reports the map version through onSuccess with DataType.None, the same callback used by
     * deliverCheckMapSuccess.
     */
    public static void deliverCheckMapFailure(Listener listener, int mapVersion) {
        try {
            listener.onSuccess(DataType.None, mapVersion);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Doubles the factor while both halved sides, divided by it, stay above the target; for a
     * 2000x1500 image and a 500x400 target, 1000 > 500 and 750 > 400 gives 2, then 500 is not
     * above 500, so the result is 2 and the decode yields 1000x750.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int newWidth, int newHeight) {
        int rawHeight = options.outHeight;
        int rawWidth = options.outWidth;
        int factor = 1;

        if (rawHeight > newHeight || rawWidth > newWidth) {
            int halfHeight = rawHeight / 2;
            int halfWidth = rawWidth / 2;
            while ((halfHeight / factor) > newHeight && (halfWidth / factor) > newWidth) {
                factor *= 2;
            }
        }
        return factor;
    }

    /**
     * A null facility yields an empty prefix, so its keys fall back to the bare suffix, such as
     * "DataConfiguration".
     */
    private String facilityToString(Facility facility) {
        return facility != null ? String.valueOf(facility.getFacilityId()) : "";
    }

    /**
     * A null venue yields an empty prefix in the same way as facilityToString.
     */
    private String venueToString(Venue venue) {
        return venue != null ? String.valueOf(venue.getVenueId()) : "";
    }

	/**
	 * Each queue call builds a new UploadQueue on the context; the queued packages live in its
	 * database, not in this object.
	 */
	public boolean hasNetworkPackage() {
        return !new UploadQueue(context).isEmpty();
    }

    public NetworkPackage nextNetworkPackage() {
        return new UploadQueue(context).takeNextPackage();
    }

    public Collection<NetworkPackage> nextNetworkPackages(int count) {
        return new UploadQueue(context).takePackages(count);
    }

    public int cachedNetworkPackageCount() {
        return new UploadQueue(context).count();
    }

    /**
     * The package is stored as Gson JSON in the json column of data_uploader; all rows are queried
     * in descending ID order only to count them and find the lowest ID; errors are logged and the
     * helper is always closed.
     */
    public void storePackage(NetworkPackage networkPackage) {
        UploadQueue uploadQueue = new UploadQueue(context);
        Gson gson = new Gson();
        ContentValues values = null;
        Cursor cursor = null;

        try {
            uploadQueue.openWritableDatabase();
            values = new ContentValues();
            String json = gson.toJson(networkPackage, NetworkPackage.class);
            values.put("json", json);
            cursor = uploadQueue.database.query("data_uploader", uploadQueue.columns, null, null, null, null, "ID DESC", null);
            if (cursor != null) {
                // When the cache is full, the package with the lowest ID is dropped before inserting
                if (cursor.getCount() >= 604800) {
                    cursor.moveToLast();
                    int packageId = cursor.getInt(cursor.getColumnIndex("ID"));
                    cursor.close();
                    // The ID comes from an int column, so the formatted statement holds only a
                    // number.
                    uploadQueue.database.execSQL(String.format("DELETE FROM data_uploader WHERE ID IN (%s);", String.valueOf(packageId)));
                    uploadQueue.database.insert("data_uploader", null, values);
                } else {
                    cursor.close();
                    uploadQueue.database.insert("data_uploader", null, values);
                }
            }
        } catch (SQLException e) {
            Plog.w("addData: " + e);
        } catch (Exception e) {
            Plog.e("Exception while adding database data " + e);
        } finally {
            if (values != null) {
                values.clear();
            }
            uploadQueue.helper.close();
        }
    }
	/**
	 * Clears every key through the shared editor and commits at once; unlike clear(All, null),
	 * files and databases stay.
	 */
	protected void wipe() {
        editor.clear();
        editor.commit();
    }
}
