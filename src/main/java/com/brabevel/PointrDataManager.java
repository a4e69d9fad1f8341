/*
 * Loads, refreshes and stores positioning data for the current venue and for global data, and
 * reports every step to registered DataManager listeners on their own threads. Starting a venue
 * runs an offline pass in the order configuration, maps, POIs, graph, walls, and then an online
 * pass in the order configuration, POIs, graph, walls, maps; post-process methods chain each stage
 * to the next. Four maps keyed by venue id hold the local (stored), offline, online and merged
 * version records. Each stage compares local with the retrieved record and fetches only when the
 * comparison asks for it or the stored data is missing, then updates merged, saves it and reloads
 * local. Map tasks are drained one by one from a shared queue that level, map-view and
 * configuration events may reorder while mapUpdating is set. Global geofence, meta and beacon data
 * are refetched on separate threads once they are older than their configured refresh periods.
 */
package com.brabevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.DataManagerConfiguration;
import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.configuration.SdkConfiguration;
import com.brabevel.core.configuration.VenueConfiguration;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.DataRetriever;
import com.brabevel.core.management.BaseConfigurationListener;
import com.brabevel.core.management.GlobalVersionsListener;
import com.brabevel.core.management.GeofenceListener;
import com.brabevel.core.management.GlobalBeaconListener;
import com.brabevel.core.management.GeofenceManager;
import com.brabevel.core.management.GraphManager;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.PoiManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.Storage;
import com.brabevel.core.management.UserManager;
import com.brabevel.core.management.UserSession;
import com.brabevel.core.management.VenueFacilityManager;
import com.brabevel.core.management.WallManager;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.map.MapUpdateTask;
import com.brabevel.core.map.util.MapUpdateQueue;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.GeoPosition;
import com.brabevel.core.positioning.model.Position;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A single instance serves every venue. The version maps and venueInProgress are keyed per venue,
 * but success, errorMessages, proceedOnline and the map queue are shared by whichever pipeline is
 * running. startVenueDataManagement therefore clears the marks of other venues before it starts a
 * new one.
 */
@Singleton
public class PointrDataManager implements ConfigurationManagerBase.Listener, PositionManager.Listener, UserManager.Listener, VenueFacilityManager.Listener, DataManager {

    private static final String TAG = PointrDataManager.class.getSimpleName();

    /**
     * Version records last retrieved from the online source, keyed by venue id. The processOnline
     * stages read their venue's entry as the target they compare local against.
     */
    private Map<Integer, VenueConfiguration2> onlineVersions = new ConcurrentHashMap<>();
    /**
     * Version records last retrieved from the offline source, keyed by venue id. The
     * processOffline stages use them the way the online stages use onlineVersions.
     */
    private Map<Integer, VenueConfiguration2> offlineVersions = new ConcurrentHashMap<>();
    /**
     * Version records read from storage at the start of a pass and reloaded by loadLocalVersion
     * after each stage saves merged. A missing or incomplete stored record is replaced by an empty
     * VenueConfiguration2 for the venue id, so later stages always find an entry.
     */
    Map<Integer, VenueConfiguration2> localVersions = new ConcurrentHashMap<>();
    /**
     * Working record that starts as a copy of local and is advanced stage by stage. It takes the
     * retrieved version after a successful save, or the local version when the stage is up to date
     * or fails. This is the record that saveDataVersion persists.
     */
    Map<Integer, VenueConfiguration2> mergedVersions = new ConcurrentHashMap<>();

    /**
     * Messages collected by the stage error callbacks during a pass, as plain strings. The
     * completion methods turn them into ErrorMessage objects. The list is replaced with an empty
     * one when offline versions arrive, at the start of the online pass and in initCollections.
     */
    List<String> errorMessages;
    /**
     * Result of the running pass. Any failing stage or map task clears it. It is set back to true
     * when the offline versions arrive and again when the online versions arrive, so each pass
     * reports only its own failures.
     */
    boolean success = true;

    /**
     * Injected. updateGlobalData checks it for null before use; the venue stages call it without a
     * check.
     */
    @Dependency
    Storage storage;

    /**
     * Performs every offline and online retrieval. Results come back through
     * DataRetriever.Listener callbacks, and those callbacks start the next stage.
     */
    @Dependency
    DataRetriever dataRetriever;

    /**
     * Used only to reach LocalBroadcastManager when registering and unregistering the
     * visible-level receiver.
     */
    @Dependency
    private Context context;

    /**
     * Created lazily by addListenerInternal and set back to null when the last listener is
     * removed, which is why every notify method checks for null first. The copy-on-write set lets
     * a notification iterate while listeners are added or removed.
     */
    private Set<DataManager.Listener> listeners;

    /**
     * Set to true by startOfflineDataManagement. completeOfflineDataManagement reads it to decide
     * whether the online pass follows the offline one.
     */
    private boolean proceedOnline = false;

    /**
     * True while a map loop is draining the queue. The level, map-view and configuration handlers
     * reorder the queue only while it is set.
     */
    private AtomicBoolean mapUpdating = new AtomicBoolean(false);

    /**
     * Ordered map tasks. organizeMapTasks fills the queue, the map loops pop from it and the event
     * handlers reorder it, mostly under a lock on the queue object itself. stopAllVenues empties
     * it.
     */
    private final MapUpdateQueue mapUpdateQueue = new MapUpdateQueue();

    /**
     * Handshake between a map loop and the performMapUpdate callbacks. The loop sets it to false
     * before popping a task, then waits until a callback, an empty pop or an interrupt sets it
     * back to true. This way the loop normally waits for each retrieval to finish before it starts
     * the next one.
     */
    private AtomicBoolean mapTaskReady = new AtomicBoolean(false);

    /**
     * Local broadcast action that start() registers the visible-level receiver for.
     */
    private final String levelChangedAction = "visibleLevelChanged";
    /**
     * Prevents registering the receiver twice across repeated start() calls, and prevents stop()
     * from unregistering a receiver that was never registered.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver visibleLevelReceiver;

    /**
     * -999 means no level has been optimised yet. onLevelChanged skips its reordering when the new
     * level equals this value.
     */
    private int lastOptimisedLevel = -999;

    /**
     * Per venue id, whether onVenueReady has already been sent. startForCurrentVenue resets the
     * entry to false, and checkVenueReady sets it to true once all content is present.
     */
    private Map<Integer, Boolean> venueReady = new ConcurrentHashMap<>();

    /**
     * Each of these three flags marks a global fetch in flight. updateGlobalData claims a flag
     * with compareAndSet. The flag is released either at once, when the data is still fresh, or by
     * the retrieval callback, so a second call never starts a duplicate fetch of the same kind.
     */
    private AtomicBoolean geofenceFetching = new AtomicBoolean(false);
    private AtomicBoolean metaDataFetching = new AtomicBoolean(false);
    private AtomicBoolean beaconFetching = new AtomicBoolean(false);

    private AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Ids of venues whose pipeline is running. The values are always true; only the keys matter.
     * The map has no field initializer and is created only in initCollections.
     */
    private ConcurrentHashMap<Integer, Boolean> venueInProgress;

    /**
     * Facilities whose venue could not be resolved yet. onVenueFacilityManagerReady takes them out
     * and retries them.
     */
    private ConcurrentLinkedQueue<Facility> pendingFacilities = new ConcurrentLinkedQueue<>();

    /**
     * Captured in the constructor and used to resolve a facility's venue. start() and stop() look
     * the manager up again instead of using this field.
     */
    private VenueFacilityManager venueFacilityManager;

    @Override
    public void addListener(DataManager.Listener listener) {
        this.addListenerInternal((DataManager.Listener) listener);
    }

    @Override
    public void removeListener(DataManager.Listener listener) {
        this.removeListenerInternal((DataManager.Listener) listener);
    }

    /**
     * Resolves the venue/facility manager from the Pointr singleton at construction time.
     * initCollections must run here, because it is what creates venueInProgress.
     */
    public PointrDataManager() {
        venueFacilityManager = Pointr.getPointr().getVenueFacilityManager();
        this.initCollections();
    }

    /**
     * Registers with the configuration, user, position and venue/facility managers, skipping each
     * absent one with a warning. It then registers the level receiver and checks the global data,
     * and starts the current venue unless the app is in the background. Later progress is driven
     * by events: configuration updates and new user sessions call back into updateGlobalData and
     * startForCurrentVenue.
     */
    @Override
    public void start() {

        // Read first so that a background start still registers listeners and refreshes global
        // data, but does not start venue loading.
        boolean background = (Pointr.getPointr().getState() == PointrBase.State.BACKGROUND);

        Plog.i("Starting data management");

        // This is only a warning and the method carries on. The global fetches and the offline
        // pass run on threads started further down, but the storage reads in updateGlobalData
        // still happen on the calling thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Plog.w("DataManager is called on main thread - not advised for performance");
        }

        // Pointr instance
        final Pointr pointr = Pointr.getPointr();
        if (pointr == null) {
            Plog.w("Pointr instance is not ready yet. You should give context to pointr.");
            return;
        }

        // Register listener for configuration
        final ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager != null) {
            Plog.i("Start listening to Configuration Manager");
            configurationManager.addListener(PointrDataManager.this);
        } else {
            Plog.w("Starting Data Manager without Configuration Manager");
        }

        // Register listener for user session
        final UserManager userManager = Pointr.getPointr().getUserManager();
        if (userManager != null) {
            Plog.i("Start listening to User Manager");
            userManager.addListener(PointrDataManager.this);
        } else {
            Plog.w("Starting Data Manager without User Manager");
        }

        // Register listener for level change
        final PositionManager positionManager = Pointr.getPointr().getPositionManager();
        if (positionManager != null) {
            Plog.i("Start listening to Position Manager");
            positionManager.addListener(PointrDataManager.this);
        } else {
            Plog.w("Starting Data Manager without Position Manager");
        }

        // Register listener for current facility and venue
        final VenueFacilityManager venueFacilityManager = Pointr.getPointr().getVenueFacilityManager();
        if (venueFacilityManager != null) {
            Plog.v("Start listening to VenueFacility Manager");
            venueFacilityManager.addListener(PointrDataManager.this);
        } else {
            Plog.w("Starting Data Manager without VenueFacility Manager");
        }

        // Registered only once. stop() unregisters the receiver and clears the flag, so a start
        // after a stop registers it again.
        if (!receiverRegistered) {
            LocalBroadcastManager.getInstance(this.context).registerReceiver((visibleLevelReceiver),
                    new IntentFilter(levelChangedAction));
            receiverRegistered = true;
        }

        // Get your Global data
        this.updateGlobalData();

        // Get your current venue data
        if (!background) {
            this.startForCurrentVenue();
        }
    }


    /**
     * Reverses start(): it removes this object from each manager that exists and unregisters the
     * level receiver. It then replaces the version maps, error list, in-progress set and pending
     * facilities with empty ones. The map queue, the fetch flags, venueReady and the listeners are
     * left as they are.
     */
    @Override
    public void stop() {
        Plog.i("+ stop");

        // Remove itself from the configuration manager listeners.
        final ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager != null) {
            Plog.i("Stop listening to Configuration Manager");
            configurationManager.removeListener(PointrDataManager.this);
        } else {
            Plog.w("Configuration Manager is null - cannot remove Data Manager from listening");
        }

        // Remove itself from the user session listeners
        final UserManager userManager = Pointr.getPointr().getUserManager();
        if (userManager != null) {
            Plog.i("Stop listening to User Manager");
            userManager.removeListener(PointrDataManager.this);
        } else {
            Plog.w("User Manager is null - cannot remove Data Manager from listening");
        }

        // Remove itself from the position listeners
        final PositionManager positionManager = Pointr.getPointr().getPositionManager();
        if (positionManager != null) {
            Plog.i("Stop listening to Position Manager");
            positionManager.removeListener(PointrDataManager.this);
        } else {
            Plog.w("Position Manager is null - cannot remove Data Manager from listening");
        }

        // Remove itself from the venue and facility listeners
        final VenueFacilityManager venueFacilityManager = Pointr.getPointr().getVenueFacilityManager();
        if (venueFacilityManager != null) {
            Plog.i("Stop listening to VenueFacility Manager");
            venueFacilityManager.removeListener(PointrDataManager.this);
        } else {
            Plog.v("VenueFacility Manager is null - cannot remove Data Manager from listening");
        }

        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this.context).unregisterReceiver(visibleLevelReceiver);
            receiverRegistered = false;
        }

        // Emptying venueInProgress lets the next startForCurrentVenue start the venue again, even
        // if an earlier pass never reached its completion method.
        this.initCollections();
    }

    /**
     * Reads the base configuration through the offline retriever, saves it and reports the
     * BaseConfiguration stage. When the base configuration names a facility, it also seeds that
     * facility's stored configuration, but only if the facility has none yet. A stored facility
     * configuration is therefore never overwritten by the base one.
     */
    @Override
    public void loadBaseConfiguration() {
        Plog.i("+ loadBaseConfiguration");

        // Base data belongs to no venue or facility, so both are null in its notifications.
        this.notifyDataProcessingStarted(null, null, DataType.BaseConfiguration, false);

        // Retrieve base configuration locally
        DataRetriever.Listener listener = new DataRetriever.Listener() {
            @Override
            public void onDataRetrieved(Object object) {
                assert (object != null);
                Plog.i("Successfully retrieved base configuration");
                CoreConfiguration baseConfiguration = (CoreConfiguration) object;

                storage.saveBaseConfiguration(baseConfiguration);

                Plog.i("Base configuration processed successfully, will store and notify");
                notifyDataProcessingEnded(null, null, DataType.BaseConfiguration, false, true, null);

                // Checking if saved base configuration contains facility data
                FacilityConfiguration defaultFacilityConfiguration = baseConfiguration.getFacilityConfiguration();
                if (defaultFacilityConfiguration != null) {
                    Facility facility = new Facility(defaultFacilityConfiguration.getInternalIdentifier());
                    // The venue is null when the venue/facility manager cannot resolve the
                    // facility. The notifications below pass it on unchanged.
                    Venue venueForBaseConfiguration = venueFacilityManager.resolveVenueFromFacility(facility);
                    notifyDataProcessingStarted(venueForBaseConfiguration,facility,DataType.FacilityConfiguration,false);

                    // When a configuration is already stored, the FacilityConfiguration stage ends
                    // with success false and an explanatory message, not through the error
                    // callback.
                    if (storage.getConfiguration(new Facility(defaultFacilityConfiguration.getInternalIdentifier())) == null) {
                        storage.saveConfiguration(baseConfiguration, new Facility(defaultFacilityConfiguration.getInternalIdentifier()));
                        notifyDataProcessingEnded(venueForBaseConfiguration, facility, DataType.FacilityConfiguration, false, true, null);
                    } else {
                        Plog.i("Configuration for default facility was already stored, no need to use base configuration");
                        notifyDataProcessingEnded(venueForBaseConfiguration, facility, DataType.FacilityConfiguration, false, false, new ErrorMessage("Configuration for default facility was already stored, no need to update with base configuration"));
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                Plog.e("Failed to retrieve base configuration - " + errorMessage);
                notifyDataProcessingEnded(null, null, DataType.BaseConfiguration, false, false, new ErrorMessage(errorMessage));
            }
        };

        // Retrieved only from the offline source. The outcome reaches the listener above through
        // the BaseConfigurationListener wrapper.
        this.dataRetriever.retrieveOffline(
                DataType.BaseConfiguration,
                null,
                new BaseConfigurationListener(this.dataRetriever, listener)
        );
    }


    // Configuration loading
    public void loadConfigurationForFacility(final Facility facility) {
        // Loads one facility's versions from the offline source. A facility whose venue cannot be
        // resolved yet is parked in pendingFacilities for onVenueFacilityManagerReady to retry.
        // Otherwise the VenueMetaData and VenueDataVersions stages are announced, and
        // OfflineVersionListener receives the offline version record together with this facility.
        Plog.i("+ loadConfigurationForFacility (" + facility.getFacilityId() + ")");
        Venue venue = venueFacilityManager.resolveVenueFromFacility(facility);
        if (venue == null) {
            Plog.w("Cannot resolve venue for facility (" + facility + ") - cannot load configuration yet");
            pendingFacilities.add(facility);
            return;
        }

        // The stored record is read only for the assertion below and does not affect what is
        // retrieved.
        final VenueConfiguration2 dataVersion = storage.getVersion(venue);

        if (dataVersion != null && dataVersion.facilityVersions != null) {
            FacilityRecord facilityVersion = dataVersion.facilityVersions.get(facility.getFacilityId());
            if (facilityVersion != null) {
                assert (facilityVersion.configurationVersion == null);
            }
        }

        // Offline version
        Plog.v("+ loadConfigurationForFacilityOffline");

        this.notifyDataProcessingStarted(venue, facility, DataType.VenueMetaData, false);
        this.notifyDataProcessingStarted(venue, facility, DataType.VenueDataVersions, false);

        this.dataRetriever.retrieveVersions(
                false,
                venue,
                new OfflineVersionListener(this, venue, facility)
        );
    }

    /**
     * Starts the pipeline for the venue named by the current configuration. It returns quietly
     * while the configuration manager, the current configuration or its venue section is missing,
     * or while the venue id is -999. It is synchronized with startVenueDataManagement, so the
     * readiness reset and the in-progress check happen together for each caller.
     */
    private synchronized void startForCurrentVenue() {
        // Getting current configuration
        final ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager == null) {
            Plog.w("Cannot start data management without accessing Configuration Manager");
            return;
        }
        final CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();
        if (coreConfiguration == null) {
            Plog.i("No current configuration - will not start data management yet");
            return;
        }

        // Getting current venue info, -999 stands for no venue
        final VenueConfiguration venueConfiguration = coreConfiguration.getVenueConfiguration();
        if (venueConfiguration == null || venueConfiguration.getInternalIdentifier() == -999) {
            Plog.i("No current venue configuration - will not start data management yet");
            return;
        }

        // Resetting the flag to false lets checkVenueReady send onVenueReady again once this run
        // has the content. It also creates the entry that checkVenueReady unboxes.
        venueReady.put(venueConfiguration.getInternalIdentifier(), false);

        // Start data management for current venue
        this.startVenueDataManagement(new Venue(venueConfiguration.getInternalIdentifier()));
    }

    /**
     * Checks each kind of global data (geofences, meta data and beacons) against its refresh
     * period and starts a thread to fetch any kind that is stale. It does nothing until the
     * configuration, its SDK and data-manager sections, a user session and storage are all
     * available.
     */
    synchronized void updateGlobalData() {

        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();

        if(configurationManager == null) {
            Plog.v("Cannot access config manager (yet) - won't perform global data update");
            return;
        }

        CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();
        if(coreConfiguration == null) {
            Plog.v("Cannot access current configuration (yet) - won't perform global data update");
            return;
        }

        final SdkConfiguration sdkConfiguration = coreConfiguration.getSdkConfiguration();
        final DataManagerConfiguration dataManagerConfiguration = coreConfiguration.getDataManagerConfiguration();

        if(sdkConfiguration == null || dataManagerConfiguration == null) {
            Plog.v("Cannot access sdk or data configuration (yet) - won't perform global data update");
            return;
        }

        UserManager userManager = Pointr.getPointr().getUserManager();

        if(userManager == null) {
            Plog.v("Cannot access User Manager (yet) - won't perform global data update");
            return;
        }

        if(userManager.getCurrentUserSession() == null) {
            Plog.v("No user session (yet) - won't perform global data update");
            return;
        }

        if(storage == null) {
            Plog.w("Storage is null - won't perform global data update");
            return;
        }

        // Ages are whole minutes, computed by integer division. With currentTime 1,000,000,000 and
        // a save time of 999,100,000, the difference is 900,000 ms, which is 15 minutes and counts
        // as fresh under a 30-minute period. A difference of 119,999 ms counts as 1 minute.
        long currentTime = TimeUtils.getCurrentTimeMillis();

        boolean beaconDataExpired = false,
                geofenceDataExpired = false,
                metaDataExpired = false;

        // Check and fetch geofence data, unless it is already being fetched

        if(geofenceFetching.compareAndSet(false, true)) {

            long lastGlobalFetchTimestamp = storage.getLastGlobalGeofenceDataSaveTimestamp();

            // A timestamp of 0 or less means nothing has been saved yet, so the data is treated as
            // expired.
            if (lastGlobalFetchTimestamp > 0) {
                long minutesPassed = (currentTime - lastGlobalFetchTimestamp) / 60000;
                // Data counts as fresh only while its age is strictly below the period. An age
                // equal to the period, in whole minutes, triggers a refetch.
                if (minutesPassed < dataManagerConfiguration.getGeofenceRefreshPeriodInMinutes()) {
                    Plog.v("Geofence data still fresh (" + minutesPassed + " minutes old)");
                    geofenceDataExpired = false;
                } else {
                    geofenceDataExpired = true;
                }
            } else {
                geofenceDataExpired = true;
            }

            // When the data is fresh, the flag is released here. When it is stale, the retrieval
            // thread releases it from its success or error callback.
            if (!geofenceDataExpired) {
                geofenceFetching.set(false);
            } else {
                // A new thread per fetch keeps the caller from blocking, and the three kinds can
                // run in parallel.
                Thread thread = new Thread(this::retrieveGeofences);
                thread.start();
            }
        }

        // Check and fetch meta data, unless it is already being fetched

        if(metaDataFetching.compareAndSet(false, true)) {
            // Same steps as the geofence block, using the meta-data save timestamp and the
            // meta-data refresh period.
            long lastMetaDataFetchTimestamp = storage.getLastGlobalMetaDataSaveTimestamp();

            if (lastMetaDataFetchTimestamp > 0) {
                long minutesPassed = (currentTime - lastMetaDataFetchTimestamp) / 60000;
                if (minutesPassed < dataManagerConfiguration.getMetaDataRefreshPeriodInMinutes()) {
                    Plog.v("Meta data still fresh (" + minutesPassed + " minutes old)");
                    metaDataExpired = false;
                } else {
                    metaDataExpired = true;
                }
            } else {
                metaDataExpired = true;
            }

            if (!metaDataExpired) {
                metaDataFetching.set(false);
            } else {
                Thread thread = new Thread(this::retrieveGlobalMetaData);
                thread.start();
            }
        }

        // Check and fetch beacon data, unless it is already being fetched

        if(beaconFetching.compareAndSet(false, true)) {
            // Same steps again, using the beacon save timestamp and the beacon refresh period.
            long lastBeaconFetchTimestamp = storage.getLastGlobalBeaconDataSaveTimestamp();

            if (lastBeaconFetchTimestamp > 0) {
                long minutesPassed = (currentTime - lastBeaconFetchTimestamp) / 60000;
                if (minutesPassed < dataManagerConfiguration.getBeaconRefreshPeriodInMinutes()) {
                    Plog.v("Beacon data still fresh (" + minutesPassed + " minutes old)");
                    beaconDataExpired = false;
                } else {
                    beaconDataExpired = true;
                }
            } else {
                beaconDataExpired = true;
            }

            if (!beaconDataExpired) {
                beaconFetching.set(false);
            } else {
                Thread thread = new Thread(this::retrieveGlobalBeacons);
                thread.start();
            }
        }
    }

    /**
     * Announces the global geofence stage and requests geofences from the online source. On either
     * outcome it ends the stage and releases geofenceFetching; on success it stores the list
     * before notifying.
     */
    private void retrieveGeofences() {
        notifyGlobalDataStarted(DataType.GlobalGeofences);

        DataRetriever.Listener listener = new DataRetriever.Listener() {
            @Override
            public void onError(String errorMessage) {
                Plog.w("Failed to retrieve geofences - " + errorMessage);
                notifyGlobalDataEnded(DataType.GlobalGeofences, false);
                geofenceFetching.set(false);
            }

            @Override
            public void onDataRetrieved(Object data) {
                assert (data != null);
                List geofences = (List) data;
                Plog.i("Retrieved " + geofences.size() + " geofences successfully");
                storage.saveGeofenceData(geofences);
                notifyGlobalDataEnded(DataType.GlobalGeofences, true);
                geofenceFetching.set(false);
            }
        };

        Plog.v("+ retrieveGeofences");
        dataRetriever.retrieveOnline(DataType.GlobalGeofences, null, new GeofenceListener(dataRetriever, listener));
    }

    /**
     * Fetches every venue's version record from the online source. Each record is saved as that
     * venue's meta data, and the venue ids are saved together as the venue list.
     */
    private void retrieveGlobalMetaData() {
        notifyGlobalDataStarted(DataType.GlobalMetaData);

        DataRetriever.Listener listener = new DataRetriever.Listener() {
            @Override
            public void onError(String errorMessage) {
                Plog.w("Failed to retrieve global meta data - " + errorMessage);
                notifyGlobalDataEnded(DataType.GlobalMetaData, false);
                metaDataFetching.set(false);
            }

            @Override
            public void onDataRetrieved(Object data) {
                assert (data != null);
                List venueVersions = (List) data;
                Plog.i("Retrieved " + venueVersions.size() + " venues' meta data successfully");
                // Pre-sized to the response. The ids are kept in the order the records arrived,
                // duplicates included.
                List<Integer> venueIds = new ArrayList<>(venueVersions.size());
                for (VenueConfiguration2 venueVersion : (List<VenueConfiguration2>) venueVersions) {
                    storage.saveVenueMetaData(venueVersion, new Venue(venueVersion.venueId));
                    venueIds.add(Integer.valueOf(venueVersion.venueId));
                }
                storage.saveVenueList(venueIds);
                notifyGlobalDataEnded(DataType.GlobalMetaData, true);
                metaDataFetching.set(false);
            }
        };

        Plog.v("+ retrieveGlobalMetaData");
        dataRetriever.retrieveOnline(DataType.GlobalMetaData, null, new GlobalVersionsListener(dataRetriever, listener));
    }

    /**
     * Fetches the global beacon map from the online source and saves it. It then derives and saves
     * the distinct UUIDs found among the map's values.
     */
    private void retrieveGlobalBeacons() {
        notifyGlobalDataStarted(DataType.GlobalBeacons);

        DataRetriever.Listener listener = new DataRetriever.Listener() {
            @Override
            public void onError(String errorMessage) {
                Plog.w("Failed to retrieve global beacons - " + errorMessage);
                notifyGlobalDataEnded(DataType.GlobalBeacons, false);
                beaconFetching.set(false);
            }

            @Override
            public void onDataRetrieved(Object data) {
                assert (data != null);
                Map beacons = (Map) data;
                Plog.i("Retrieved " + beacons.size() + " lookup beacons successfully");
                storage.saveGlobalBeaconData(beacons);
                // Collects distinct UUIDs in first-seen order: for beacons with UUIDs A, B, A, the
                // saved list is [A, B]. contains() is a linear scan, and 20 is only the initial
                // capacity, not a limit.
                List<String> uuids = new ArrayList<>(20);
                for (Beacon2 beacon : (Collection<Beacon2>) beacons.values()) {
                    String uuid = beacon.uuid;
                    if (!uuids.contains(uuid)) {
                        uuids.add(uuid);
                    }
                }
                Plog.v("Detected " + uuids.size() + " unique uuids among lookup beacons");
                storage.saveLookupUuids(uuids);
                notifyGlobalDataEnded(DataType.GlobalBeacons, true);
                beaconFetching.set(false);
            }
        };

        Plog.v("+ retrieveGlobalBeacons");
        dataRetriever.retrieveOnline(DataType.GlobalBeacons, null, new GlobalBeaconListener(dataRetriever, listener));
    }

    /**
     * Refuses a venue that is already marked in progress. Any other marked venues are cleared,
     * together with the map queue. The venue is then marked and its offline pass starts. The mark
     * is set before the pass's thread starts, so a repeated call arriving while the pass runs is
     * turned away.
     */
    private synchronized void startVenueDataManagement(final Venue venue) {

        Plog.i("+ startDataManagement for venue - " + venue);

        // The map compares keys with equals, so boxing the id with new Integer still finds the
        // stored key.
        if (venueInProgress.containsKey(new Integer(venue.getVenueId()))) {
            Plog.w("Data management for venue " + venue.getVenueId() + " is already in progress, won't start data management again. Please wait.");
            return;
        }

        if (!venueInProgress.isEmpty()) {
            Plog.w("Data management for other venues are still ongoing. Will stop them.");
            stopAllVenues();
        }

        setVenueInProgress(venue, true);

        this.startOfflineDataManagement(venue);
    }

    /**
     * Removes every in-progress mark and empties the map queue. Removing keys while iterating is
     * allowed here, because the key-set iterator of a ConcurrentHashMap is weakly consistent. This
     * method sends no cancellation to the retriever; it only clears the marks and the queue.
     */
    void stopAllVenues() {
        for (int venueId : ((AbstractMap<Integer, Boolean>) venueInProgress).keySet()) {
            setVenueInProgress(new Venue(venueId), false);
        }
        mapUpdateQueue.removeAllTasks();
    }


    // Support for Venue Ready
    /**
     * Checks the venue data if it is ready to use.
     *
     * @param venue Venue object
     * @param checkRaster Passed to the map manager's content check
     * @return boolean True if graph, poi, wall and map data are ready. False if at least one of them is not ready.
     */
    @Override
    public boolean isVenueContentReady(final Venue venue, final boolean checkRaster) {

        final Pointr pointr = Pointr.getPointr();
        if (pointr != null) {
            final GraphManager graphManager = pointr.getGraphManager();
            final PoiManager poiManager = pointr.getPoiManager();
            final WallManager wallManager = pointr.getWallManager();
            final MapManager mapManager = pointr.getMapManager();

            // All four managers must exist. If any is missing, the method logs a warning and
            // returns false, the same result as missing content.
            if (graphManager != null && poiManager != null && wallManager != null && mapManager != null) {
                final boolean isGraphAvailable = graphManager.hasContentForVenue(venue);
                final boolean isPoiAvailable = poiManager.hasContentForVenue(venue);
                final boolean isWallAvailable = wallManager.hasContentForVenue(venue);
                // Only the map check takes checkRaster, and checkVenueReady always passes true.
                final boolean isMapAvailable = mapManager.hasContentForVenue(venue, checkRaster);

                final boolean result = isGraphAvailable && isPoiAvailable && isWallAvailable && isMapAvailable;
                Plog.i("Is Wall content available ? " + (isWallAvailable ? "YES" : "NO") +
                        "\nIs Graph content available ? " + (isGraphAvailable ? "YES" : "NO")
                        + "\nIs Poi content available ? " + (isPoiAvailable ? "YES" : "NO")
                        + "\nIs Map content available ? " + (isMapAvailable ? "YES" : "NO")
                );

                return result;
            } else {
                Plog.w("One or more managers are not ready yet, cannot check for content");
            }
        } else {
            Plog.e("Pointr is not ready yet, cannot check for content");
        }

        return false;
    }

    /**
     * Sends onVenueReady at most once per reset: only while the venue's flag is false, and only
     * when isVenueContentReady(venue, true) passes, after which the flag is set. The lookup
     * unboxes the stored Boolean, so the venue needs an entry; startForCurrentVenue creates one
     * before its pipeline starts. Failure paths call this too, so content stored earlier can still
     * make a venue ready.
     */
    public final void checkVenueReady(Venue venue) {
        // Also check if venue is ready with new data
        if (!venueReady.get(venue.getVenueId())) {
            if (isVenueContentReady(venue, true)) {
                Plog.i("Venue content is ready");
                venueReady.put(venue.getVenueId(), true);
                notifyVenueReady(venue);
            }
        }
    }


    // Data management - offline
    private synchronized void startOfflineDataManagement(Venue venue) {

        // Announces the venue start with isOnline false, then loads the offline versions on a new
        // thread so the synchronized caller returns promptly. The offline chain then continues on
        // that thread and in the retriever callbacks.
        Plog.i("Starting offline data management for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        // Always true at this point. As a result, the offline pass is followed by the online pass,
        // both in completeOfflineDataManagement and in the offline-version error path.
        proceedOnline = true;

        this.notifyVenueStarted(venue, false);

        // The lambda reads proceedOnline when the thread runs, not when the thread is created.
        Thread thread = new Thread(() -> loadOfflineVersions(venue, proceedOnline));
        thread.start();
    }

    /**
     * Prepares the local and merged records for the venue, then requests the offline version
     * record. On success it resets the pass's success flag and error list and moves on to the
     * configuration stage. On failure it ends both announced stages with an error. It then either
     * hands over to the online pass, or, when continueOnline is false, clears the venue's mark and
     * reports the venue as failed.
     */
    private void loadOfflineVersions(final Venue venue, final boolean continueOnline) {
        VenueConfiguration2 localVersion = storage.getVersion(venue);

        // With a missing or incomplete local version, a fresh VenueConfiguration2 for the venue id is
        // used, and merged starts as a copy of it.
        if (localVersion == null || !localVersion.isComplete()) {
            Plog.e("No valid local version for venue " + venue.getVenueId() + " is found." +
                    " Will continue offline data management without local versions.");
            localVersion = new VenueConfiguration2(venue.getVenueId());
        }
        // Keyed by the record's own venueId. For a freshly created record this equals the venue
        // id.
        localVersions.put(localVersion.venueId, localVersion);
        // merged must be a separate object, so that stages can advance it while local keeps the
        // stored state for comparisons.
        VenueConfiguration2 mergedVersion = localVersion.copy();
        mergedVersions.put(mergedVersion.venueId, mergedVersion);

        this.notifyDataProcessingStarted(venue, null, DataType.VenueMetaData, false);
        this.notifyDataProcessingStarted(venue, null, DataType.VenueDataVersions, false);

        dataRetriever.retrieveVersions(false, venue, new DataRetriever.Listener() {
            @Override
            public void onError(String error) {
                Plog.e("Local version data not found, offline data management cannot continue - " + error);

                ErrorMessage message = new ErrorMessage("Local version data not found, offline data management cannot continue");
                notifyDataProcessingEnded(venue, null, DataType.VenueMetaData, false, false, message);
                notifyDataProcessingEnded(venue, null, DataType.VenueDataVersions, false, false, message);

                // This local list shadows the errorMessages field, which is left untouched on this
                // path.
                List<ErrorMessage> errorMessages = new ArrayList<>();
                errorMessages.add(message);

                if (!continueOnline) {
                    Plog.e("Halting data management");
                    setVenueInProgress(venue, false);
                    checkVenueReady(venue);
                    notifyAllCompleted(venue, false, false, errorMessages);
                    return;
                }

                Plog.i("Continuing data management online");
                startOnlineDataManagement(venue);
            }

            @Override
            public void onDataRetrieved(Object data) {
                assert (data != null);

                Plog.i("Retrieved offline version for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

                VenueConfiguration2 offline = (VenueConfiguration2) data;

                offlineVersions.put(offline.venueId, offline);

                // The pass's accumulated result starts here, so nothing before this point is
                // counted against success.
                success = true;
                PointrDataManager.this.errorMessages = new ArrayList<>();

                // Only the versions stage ends here. VenueMetaData ends in
                // processOfflineConfiguration, whichever branch that method takes.
                notifyDataProcessingEnded(venue, null, DataType.VenueDataVersions, false, true, null);

                processOfflineConfiguration(venue, offline);
            }
        });
    }

    // Data management - online
    private synchronized void startOnlineDataManagement(final Venue venue) {

        // Runs the online pass, which needs a user session. Without one, the venue's mark is
        // cleared, readiness is checked and the venue is reported as failed with onlineProcess
        // true. Otherwise local and merged are rebuilt from storage, so the online pass compares
        // against what the offline pass saved. The online versions are then fetched to start the
        // configuration stage.
        Plog.i("startOnlineDataManagement for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        this.notifyVenueStarted(venue, true);

        UserManager userManager = Pointr.getPointr().getUserManager();

        boolean userSessionExists = userManager != null && userManager.getCurrentUserSession() != null;

        if (!userSessionExists) {
            Plog.w("Cannot start online data management - user session is null");

            List<ErrorMessage> errorMessages = new ArrayList<>(1);
            errorMessages.add(new ErrorMessage("Cannot start online data management - user session is null"));

            setVenueInProgress(venue, false);
            this.checkVenueReady(venue);
            this.notifyAllCompleted(venue, false, true, errorMessages);
            return;
        }

        // Only the error list is reset here. success is reset when the online versions arrive.
        this.errorMessages = new ArrayList<>();

        VenueConfiguration2 localVerison = storage.getVersion(venue);

        // Unlike the offline path, this also rejects a stored record whose venueId differs from
        // the venue. The entries put below are therefore always keyed by the requested venue id.
        if (localVerison == null || !localVerison.isComplete() || localVerison.venueId != venue.getVenueId()) {
            Plog.e("No valid local version for venue " + venue.getVenueId() + " is found." +
                    " Will continue online data management without local versions.");
            localVerison = new VenueConfiguration2(venue.getVenueId());
        }
        localVersions.put(localVerison.venueId, localVerison);
        VenueConfiguration2 mergedVersion = localVerison.copy();
        mergedVersions.put(mergedVersion.venueId, mergedVersion);

        this.notifyDataProcessingStarted(venue, null, DataType.VenueMetaData, true);
        this.notifyDataProcessingStarted(venue, null, DataType.VenueDataVersions, true);

        // Get data versions meta data
        dataRetriever.retrieveVersions(true, venue, new DataRetriever.Listener() {
            @Override
            public void onDataRetrieved(Object data) {

                assert (data != null);

                Plog.i("Success - retrieved online versions for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

                VenueConfiguration2 onlineVersions = (VenueConfiguration2) data;

                PointrDataManager.this.onlineVersions.put(onlineVersions.venueId, onlineVersions);

                PointrDataManager.this.success = true;

                PointrDataManager.this.notifyDataProcessingEnded(venue, null, DataType.VenueDataVersions, true, true, null);

                // Versions retrieved, now continue with configuration process
                PointrDataManager.this.processOnlineConfiguration(venue, onlineVersions);
            }

            @Override
            public void onError(String error) {
                Plog.e("Failed to retrieve online versions for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")" + " - " + error);

                PointrDataManager.this.notifyDataProcessingEnded(venue, null, DataType.VenueMetaData, true, false, new ErrorMessage(error));
                PointrDataManager.this.notifyDataProcessingEnded(venue, null, DataType.VenueDataVersions, true, false, new ErrorMessage(error));

                Plog.e("Online versions couldn't be retrieved - Cannot continue online data management without them");

                // No online stage runs after this failure. The venue's mark is cleared and
                // readiness is still checked, so content stored by the offline pass can still lead
                // to onVenueReady.
                List<ErrorMessage> errorMessages = new ArrayList<>(1);
                errorMessages.add(new ErrorMessage(error));

                setVenueInProgress(venue, false);
                PointrDataManager.this.checkVenueReady(venue);
                PointrDataManager.this.notifyAllCompleted(venue, false, true, errorMessages);
            }
        });
    }

    /**
     * Creates the set on first use. Adding a listener that is already present leaves a single
     * entry.
     */
    private synchronized void addListenerInternal(DataManager.Listener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }

        listeners.add(listener);
    }

    /**
     * The set is dropped when it becomes empty, so the null check in the notify methods is the
     * only test for having no listeners.
     */
    private synchronized void removeListenerInternal(DataManager.Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.size() == 0) {
                listeners = null;
            }
        }
    }

    /**
     * Each listener gets its own new thread, so a slow or throwing listener cannot hold up the
     * pipeline. Separate threads give no ordering guarantee, however: events sent in quick
     * succession may reach a listener in a different order.
     */
    synchronized void notifyVenueStarted(final Venue venue, final boolean isOnline) {
        if (listeners != null) {
            for (final DataManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());

                Thread thread = new Thread(() -> deliverStartDataManagement(listener, venue, null, isOnline));

                thread.start();
            }
        }
    }

    /**
     * notifyVenueStarted always passes null as the facility. Exceptions thrown by the listener are
     * logged and swallowed, so the delivery thread ends normally.
     */
    static void deliverStartDataManagement(DataManager.Listener listener, Venue venue, Facility facility, boolean isOnline) {
        try {
            listener.onDataManagerStartDataManagementForVenue(venue, facility, isOnline);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Same per-listener threading as notifyVenueStarted. The venue and facility are null for base
     * configuration events.
     */
    synchronized void notifyDataProcessingStarted(final Venue venue, final Facility facility, final DataType dataType, final boolean isOnline) {
        if (listeners != null) {
            for (final DataManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());

                Thread thread = new Thread(() -> deliverBeginProcessingData(listener, venue, facility, dataType, isOnline));

                thread.start();
            }
        }
    }

    static void deliverBeginProcessingData(DataManager.Listener listener, Venue venue, Facility facility, DataType dataType, boolean isOnline) {
        try {
            listener.onDataManagerBeginProcessingDataForVenue(venue, facility, dataType, isOnline);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    synchronized void notifyDataProcessingEnded(final Venue venue, final Facility facility, final DataType dataType, final boolean onlineProcess, final boolean success, final ErrorMessage errorMessage) {
        if (listeners != null) {
            for (final DataManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());

                Thread thread = new Thread(() -> deliverEndProcessingData(errorMessage, listener, venue, facility, dataType, onlineProcess, success));

                thread.start();
            }
        }
    }

    /**
     * Converts the single optional error into the list the listener API expects: an empty list
     * when errorMessage is null, otherwise a one-element list.
     */
    static void deliverEndProcessingData(ErrorMessage errorMessage, DataManager.Listener listener, Venue venue, Facility facility, DataType dataType, boolean onlineProcess, boolean success) {
        try {
            List<ErrorMessage> errorMessages = new ArrayList<>();
            if (errorMessage != null) {
                errorMessages.add(errorMessage);
            }
            listener.onDataManagerEndProcessingDataForVenue(venue, facility, dataType, onlineProcess, success, errorMessages);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * The map loops call this just before each task is retrieved.
     */
    private synchronized void notifyMapUpdateStarted(final Venue venue, final Facility facility, final DataType mapType, final int mapLevel, final boolean onlineProcess) {
        if (listeners != null) {
            for (final DataManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());

                Thread thread = new Thread(() -> deliverBeginProcessingMapUpdate(listener, venue, facility, mapLevel, mapType, onlineProcess));

                thread.start();
            }
        }
    }

    static void deliverBeginProcessingMapUpdate(DataManager.Listener listener, Venue venue, Facility facility, int mapLevel, DataType mapType, boolean onlineProcess) {
        try {
            listener.onDataManagerBeginProcessingMapUpdateForVenue(venue, facility, mapLevel, mapType, onlineProcess);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * success is derived from the error: a null errorMessage means the map update succeeded.
     */
    private synchronized void notifyMapUpdateEnded(final Venue venue, final Facility facility, final DataType mapType, final int mapLevel, final boolean onlineProcess, final ErrorMessage errorMessage) {
        if (listeners != null) {
            for (final DataManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());

                Thread thread = new Thread(() -> deliverEndProcessingMapUpdate(errorMessage, listener, venue, facility, mapLevel, mapType, onlineProcess, errorMessage == null));

                thread.start();
            }
        }
    }

    static void deliverEndProcessingMapUpdate(ErrorMessage errorMessage, DataManager.Listener listener, Venue venue, Facility facility, int mapLevel, DataType mapType, boolean onlineProcess, boolean success) {
        try {
            List<ErrorMessage> errorMessages = new ArrayList<>();
            if (errorMessage != null) {
                errorMessages.add(errorMessage);
            }
            listener.onDataManagerEndProcessingMapUpdateForVenue(venue, facility, mapLevel, mapType, onlineProcess, success, errorMessages);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Global data always comes from the online source, so onlineProcess is passed as true.
     */
    private synchronized void notifyGlobalDataEnded(final DataType dataType, final boolean success) {
        if (listeners != null) {
            for (final DataManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());

                Thread thread = new Thread(() -> deliverEndProcessingGlobalData(listener, dataType, true, success));

                thread.start();
            }
        }
    }

    static void deliverEndProcessingGlobalData(DataManager.Listener listener, DataType dataType, boolean onlineProcess, boolean success) {
        try {
            listener.onDataManagerEndProcessingGlobalData(dataType, onlineProcess, success);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Like notifyGlobalDataEnded, this always reports the stage as online.
     */
    private synchronized void notifyGlobalDataStarted(final DataType dataType) {
        if (listeners != null) {
            for (final DataManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());

                Thread thread = new Thread(() -> deliverBeginProcessingGlobalData(listener, dataType, true));

                thread.start();
            }
        }
    }

    static void deliverBeginProcessingGlobalData(DataManager.Listener listener, DataType dataType, boolean onlineProcess) {
        try {
            listener.onDataManagerBeginProcessingGlobalData(dataType, onlineProcess);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Called only from checkVenueReady, after the venue's readiness flag has been set.
     */
    private synchronized void notifyVenueReady(final Venue venue) {
        if (listeners != null) {
            for (final DataManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());

                Thread thread = new Thread(() -> deliverVenueReady(listener, venue));

                thread.start();
            }
        }
    }

    static void deliverVenueReady(DataManager.Listener listener, Venue venue) {
        try {
            listener.onVenueReady(venue);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Every listener thread receives the same error list object. The list is null on a successful
     * online completion and on a successful offline one.
     */
    private synchronized void notifyAllCompleted(final Venue venue, final boolean success, final boolean onlineProcess, final List<ErrorMessage> errorMessages) {
        if (listeners != null) {
            for (final DataManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());

                Thread thread = new Thread(() -> deliverCompleteAll(listener, venue, null, success, onlineProcess, errorMessages));

                thread.start();
            }
        }
    }

    /**
     * The facility is always null for these events, because notifyAllCompleted passes null.
     */
    static void deliverCompleteAll(DataManager.Listener listener, Venue venue, Facility facility, boolean success, boolean onlineProcess, List<ErrorMessage> errorMessages) {
        try {
            listener.onDataManagerCompleteAllForVenue(venue, facility, success, onlineProcess, errorMessages);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        } catch (Exception e) {
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Only the keys matter. Removing an id that is not present has no effect.
     */
    private void setVenueInProgress(Venue venue, boolean inProgress) {
        if (inProgress) {
            venueInProgress.put(new Integer(venue.getVenueId()), true);
        } else {
            venueInProgress.remove(new Integer(venue.getVenueId()));
        }
    }


    /**
     * Re-reads the stored version record after each stage has saved merged, so later stages
     * compare against the latest saved state. A null or incomplete record is replaced by an empty
     * one for the venue id.
     */
    protected final void loadLocalVersion(Venue venue) {

        VenueConfiguration2 dv = storage.getVersion(venue);
        if (dv != null && dv.isComplete()) {
            localVersions.put(dv.venueId, dv);
        } else {
            Plog.e("No valid local version for venue " + venue.getVenueId() + " is found.");
            dv = new VenueConfiguration2(venue.getVenueId());
            localVersions.put(dv.venueId, dv);
        }
    }

    /**
     * Configuration stage of the offline pass. If local.hasNewerConfiguration(offline) is false,
     * merged takes local's configuration version and the pass moves on. Otherwise the version
     * record is saved as venue meta data, and per-facility configurations are fetched offline and
     * merged into the stored ones. Every branch ends in offlineConfigurationPostProcess, so a
     * failure only marks the pass as unsuccessful.
     */
    protected final void processOfflineConfiguration(final Venue venue, final VenueConfiguration2 versionData) {
        // A null venue is looked up under -999, the id used elsewhere for no venue.
        final VenueConfiguration2 local = localVersions.get(venue == null ? -999 : venue.getVenueId());
        final VenueConfiguration2 offline = offlineVersions.get(venue == null ? -999 : venue.getVenueId());
        final VenueConfiguration2 merged = mergedVersions.get(venue == null ? -999 : venue.getVenueId());

        final boolean requiresConfigurationUpdate = local.hasNewerConfiguration(offline);

        if (!requiresConfigurationUpdate) {
            Plog.i("[OFFLINE] Configuration are up-to-date, moving on");
            // When nothing needs fetching, the VenueMetaData stage ends with success false and the
            // message "Already up-to-date".
            notifyDataProcessingEnded(venue, null, DataType.VenueMetaData, false, false, new ErrorMessage("Already up-to-date"));
            merged.updateConfiguration(local);
            this.offlineConfigurationPostProcess(venue);
            return;
        }

        // Meta data is saved only when the configuration needs updating.
        storage.saveVenueMetaData(versionData, venue);
        this.notifyDataProcessingEnded(venue, null, DataType.VenueMetaData, false, true, null);

        // Get up-to-date configuration
        this.notifyDataProcessingStarted(venue, null, DataType.VenueConfiguration, false);
        dataRetriever.retrieveConfiguration(false, venue, new DataRetriever.Listener() {
            @Override
            public void onDataRetrieved(Object object) {
                assert (object != null);

                Plog.i("[OFFLINE] Success - retrieved offline configuration for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

                // Checking again, the versions may have changed while retrieving
                final boolean shouldContinueWithConfiguration = local.hasNewerConfiguration(offline);

                if (!shouldContinueWithConfiguration) {
                    Plog.i("[OFFLINE] Configuration are updated while retrieving the data and it is up-to-date, moving on");
                    merged.updateConfiguration(local);
                    offlineConfigurationPostProcess(venue);
                    return;
                }

                @SuppressWarnings("unchecked")
                final Map<Integer, CoreConfiguration> configurationsToApply = (Map<Integer, CoreConfiguration>) object;

                // For each facility in the response, the code starts from that facility's stored
                // configuration, or from the base configuration when none is stored. It merges the
                // retrieved configuration into it and saves the result under that facility.
                // Example: with facilities 10 and 11, where only 10 has a stored configuration, 10
                // is merged onto its own and 11 onto the base configuration.
                for (Integer facilityId : configurationsToApply.keySet()) {

                    // this is facility specific configuration
                    Facility currentFacility = new Facility(facilityId);

                    CoreConfiguration configuration = storage.getConfiguration(currentFacility);

                    if (configuration == null) {
                        // Facility specific configuration doesn't exist, we'll use base configuration

                        configuration = storage.getBaseConfiguration();
                        assert (configuration != null);
                    }

                    configuration.merge(configurationsToApply.get(facilityId));

                    storage.saveConfiguration(configuration, currentFacility);

                    Plog.v("[OFFLINE] Saving merged configuration which is - " + configuration + "for facility " + facilityId);
                }

                // Always end the process with offline configuration complete
                merged.updateConfiguration(offline);
                notifyDataProcessingEnded(venue, null, DataType.VenueConfiguration, false, true, null);
                offlineConfigurationPostProcess(venue);
            }

            @Override
            public void onError(String errorMessage) {
                Plog.e("[OFFLINE] Failed to retrieve offline configuration for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")" + " - " + errorMessage);

                notifyDataProcessingEnded(venue, null, DataType.VenueConfiguration, false, false, new ErrorMessage(errorMessage));

                // A failure keeps merged at local's version, so the configuration is requested
                // again on the next pass.
                errorMessages.add(errorMessage);
                success = false;

                merged.updateConfiguration(local);

                offlineConfigurationPostProcess(venue);
            }
        });
    }

    /**
     * Online counterpart of processOfflineConfiguration, continuing to the online POI stage. It
     * also gives each retrieved configuration a venue section when it lacks one, before merging.
     */
    protected final void processOnlineConfiguration(final Venue venue, final VenueConfiguration2 versionData) {
        final VenueConfiguration2 local = localVersions.get(venue.getVenueId());
        final VenueConfiguration2 online = onlineVersions.get(venue.getVenueId());
        final VenueConfiguration2 merged = mergedVersions.get(venue.getVenueId());

        final boolean requiresConfigurationUpdate = local.hasNewerConfiguration(online);

        if (!requiresConfigurationUpdate) {
            Plog.i("[ONLINE] Configuration are up-to-date, moving on");
            // Reported with success false and the message "Data already up-to-date", as on the
            // offline path.
            notifyDataProcessingEnded(venue, null, DataType.VenueMetaData, true, false, new ErrorMessage("Data already up-to-date"));
            merged.updateConfiguration(local);
            this.onlineConfigurationPostProcess(venue);
            return;
        } else {
            storage.saveVenueMetaData(versionData, venue);

            this.notifyDataProcessingEnded(venue, null, DataType.VenueMetaData, true, true, null);
            this.notifyDataProcessingStarted(venue, null, DataType.VenueConfiguration, true);

            // Get up-to-date configuration
            dataRetriever.retrieveConfiguration(true, venue, new DataRetriever.Listener() {
                @Override
                public void onDataRetrieved(Object object) {
                    assert (object != null);
                    Plog.i("[ONLINE] Success - retrieved online configuration for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

                    // Checking again, the versions may have changed while retrieving
                    boolean shouldContinueWithConfiguration = local.hasNewerConfiguration(online);

                    if (!shouldContinueWithConfiguration) {
                        Plog.i("[ONLINE] Configuration are updated while retrieving the data and it is up-to-date, moving on");
                        merged.updateConfiguration(local);
                        onlineConfigurationPostProcess(venue);
                        return;
                    }

                    final Map<Integer, CoreConfiguration> configurationsToApply = (Map<Integer, CoreConfiguration>) object;

                    for (Integer facilityId : configurationsToApply.keySet()) {

                        // this is facility specific configuration
                        Facility currentFacility = new Facility(facilityId);

                        CoreConfiguration configuration = storage.getConfiguration(currentFacility);

                        if (configuration == null) {
                            // Facility specific configuration doesn't exist, we'll use base configuration

                            configuration = storage.getBaseConfiguration();
                            assert (configuration != null);
                        }

                        CoreConfiguration coreConfiguration = configurationsToApply.get(facilityId);
                        // When the retrieved configuration has no venue section, one is built from
                        // this venue's id and an empty string as the second argument. The name,
                        // beacon type and UUID list come from the stored configuration's venue
                        // section, defaulting to "", "" and null when that section is missing.
                        // Because the merge then finds a venue section, these values are carried
                        // into the merged configuration.
                        if (coreConfiguration.getVenueConfiguration() == null) {
                            VenueConfiguration vc = configuration.getVenueConfiguration();
                            VenueConfiguration newVc = new VenueConfiguration(venue.getVenueId(), "",  vc == null ? "" : vc.getName(), vc == null ? "" : vc.getBeaconType(), vc == null ? null : vc.getUuidList());
                            coreConfiguration.setVenueConfiguration(newVc);
                        }

                        configuration.merge(coreConfiguration);

                        storage.saveConfiguration(configuration, currentFacility);

                        Plog.v("[ONLINE] Saving merged configuration which is - " + configuration + "for facility " + facilityId);
                    }

                    // Always end the process with online configuration complete
                    merged.updateConfiguration(online);
                    notifyDataProcessingEnded(venue, null, DataType.VenueConfiguration, true, true, null);
                    onlineConfigurationPostProcess(venue);
                }

                @Override
                public void onError(String errorMessage) {
                    Plog.e("[ONLINE] Failed to retrieve online configuration for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")" + " - " + errorMessage);

                    notifyDataProcessingEnded(venue, null, DataType.VenueConfiguration, true, false, new ErrorMessage(errorMessage));

                    errorMessages.add(errorMessage);
                    success = false;

                    merged.updateConfiguration(local);

                    onlineConfigurationPostProcess(venue);
                }
            });
        }
    }

    /**
     * POI stage of the offline pass. Fetching is skipped only when the versions say local is
     * current and storage actually holds POIs; an empty stored list forces a fetch even when the
     * versions match. The fetched POIs are saved together with portals converted to POIs, when the
     * POI configuration asks for that.
     */
    private void processOfflinePoi(final Venue venue) {

        Plog.i("[OFFLINE] Process Poi for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        final VenueConfiguration2 local = localVersions.get(venue.getVenueId());
        final VenueConfiguration2 offline = offlineVersions.get(venue.getVenueId());
        final VenueConfiguration2 merged = mergedVersions.get(venue.getVenueId());

        boolean isNewerThanLocal = local.hasNewerPoi(offline);

        if (!isNewerThanLocal) {
            // Falling through from here leads on to the fetch below.
            if (storage.getPoiList(venue).isEmpty()) {
                Plog.v("The poi data is not stored even though version number is up-to-date.");
                Plog.v("Process poi data again.");
            } else {
                Plog.i("[OFFLINE] Poi are up-to-date, moving on");

                merged.updatePoi(local);

                offlinePoiPostProcess(venue);
                return;
            }
        }

        this.notifyDataProcessingStarted(venue, null, DataType.VenuePoi, false);

        dataRetriever.retrievePois(false, venue, new DataRetriever.Listener() {
            @Override
            public void onDataRetrieved(Object data) {

                assert (data != null);

                Plog.i("[OFFLINE] Success - retrieved offline Poi for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

                // The same check runs again after the response arrives. The empty-list rule still
                // forces the save.
                boolean isNewerThanLocal = local.hasNewerPoi(offline);

                if (!isNewerThanLocal) {
                    if (storage.getPoiList(venue).isEmpty()) {
                        Plog.v("The poi data is not stored even though version number is up-to-date.");
                        Plog.v("Process poi data again.");
                    } else {
                        Plog.i("[OFFLINE] Poi are updated while retrieving the data and it is up-to-date, moving on");
                        merged.updatePoi(local);
                        offlinePoiPostProcess(venue);
                        return;
                    }
                }

                Map<String, List<?>> response = (Map<String, List<?>>) data;

                // The response map holds the POI list under "poi" and the portal regions under
                // "portal". Portals are appended to the same list object before it is saved.
                List<Poi> pois = (List<Poi>) response.get("poi");

                ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();

                if (configurationManager != null) {
                    CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();
                    // Whether portals become POIs depends on the current configuration at the time
                    // of the response.
                    if (coreConfiguration != null
                            && coreConfiguration.getPoiManagerConfiguration().getShouldShowPortalsAsPois()) {
                        List<MapRegion> portals = (List<MapRegion>) response.get("portal");

                        for (MapRegion portal : portals) {
                            Poi poi = new Poi(portal);
                            pois.add(poi);
                        }
                    }
                }

                storage.savePoiData((ArrayList<Poi>) pois, venue);
                notifyDataProcessingEnded(venue, null, DataType.VenuePoi, false, true, null);

                // merged takes offline's POI version only after the save, so the version is
                // recorded only for data that has been saved.
                merged.updatePoi(offline);

                offlinePoiPostProcess(venue);
            }

            @Override
            public void onError(String errorMessage) {
                Plog.e("[OFFLINE] Failed to retrieve offline Poi for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")" + " - " + errorMessage);

                notifyDataProcessingEnded(venue, null, DataType.VenuePoi, false, false, new ErrorMessage(errorMessage));

                errorMessages.add(errorMessage);
                // A failure keeps local's POI version in merged, and the pass still continues to
                // the graph stage.
                merged.updatePoi(local);
                success = false;

                offlinePoiPostProcess(venue);
            }
        });
    }

    /**
     * Online counterpart of processOfflinePoi, with the same empty-list rule. It continues to the
     * online graph stage.
     */
    private void processOnlinePoi(final Venue venue) {

        Plog.i("Process Poi for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        final VenueConfiguration2 local = localVersions.get(venue.getVenueId());
        final VenueConfiguration2 online = onlineVersions.get(venue.getVenueId());
        final VenueConfiguration2 merged = mergedVersions.get(venue.getVenueId());

        boolean isNewerThanLocal = local.hasNewerPoi(online);

        if (!isNewerThanLocal) {
            if (storage.getPoiList(venue).isEmpty()) {
                Plog.v("The poi data is not stored even though version number is up-to-date.");
                Plog.v("Download poi data again.");
            } else {
                Plog.i("Poi are up-to-date, moving on");

                merged.updatePoi(local);

                onlinePoiPostProcess(venue);
                return;
            }
        }

        this.notifyDataProcessingStarted(venue, null, DataType.VenuePoi, true);

        dataRetriever.retrievePois(true, venue, new DataRetriever.Listener() {
            @Override
            public void onDataRetrieved(Object data) {

                assert (data != null);

                Plog.i("Success - retrieved online Poi for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

                boolean isNewerThanLocal = local.hasNewerPoi(online);

                if (!isNewerThanLocal) {
                    if (storage.getPoiList(venue).isEmpty()) {
                        Plog.v("The poi data is not stored even though version number is up-to-date.");
                        Plog.v("Download poi data again.");
                    } else {
                        Plog.i("Poi are updated while retrieving the data and it is up-to-date, moving on");
                        merged.updatePoi(local);
                        onlinePoiPostProcess(venue);
                        return;
                    }
                }

                Map<String, List<?>> response = (Map<String, List<?>>) data;

                List<Poi> pois = (List<Poi>) response.get("poi");

                ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();

                if (configurationManager != null) {
                    CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();
                    if (coreConfiguration != null
                            && coreConfiguration.getPoiManagerConfiguration().getShouldShowPortalsAsPois()) {
                        List<MapRegion> portals = (List<MapRegion>) response.get("portal");

                        for (MapRegion portal : portals) {
                            Poi poi = new Poi(portal);
                            pois.add(poi);
                        }
                    }
                }

                storage.savePoiData((ArrayList<Poi>) pois, venue);
                notifyDataProcessingEnded(venue, null, DataType.VenuePoi, true, true, null);

                merged.updatePoi(online);

                onlinePoiPostProcess(venue);
            }

            @Override
            public void onError(String errorMessage) {
                Plog.e("Failed to retrieve online Poi for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")" + " - " + errorMessage);

                notifyDataProcessingEnded(venue, null, DataType.VenuePoi, true, false, new ErrorMessage(errorMessage));

                errorMessages.add(errorMessage);
                merged.updatePoi(local);
                success = false;

                onlinePoiPostProcess(venue);
            }
        });
    }

    /**
     * Graph stage of the offline pass. A stored graph that is null or fails isValid() forces a
     * fetch, even when the versions match. The retrieved VenueGraph is saved before merged takes
     * offline's graph version.
     */
    private void processOfflineGraph(final Venue venue) {

        Plog.i("[OFFLINE] Process graph for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        final VenueConfiguration2 local = localVersions.get(venue.getVenueId());
        final VenueConfiguration2 offline = offlineVersions.get(venue.getVenueId());
        final VenueConfiguration2 merged = mergedVersions.get(venue.getVenueId());

        boolean isNewerThanLocal = local.hasNewerGraph(offline);

        if (!isNewerThanLocal) {
            // getGraph is called a second time only when the first call returned a graph.
            if (storage.getGraph(venue) == null || !storage.getGraph(venue).isValid()) {
                Plog.v("The graph data is not stored even though version number is up-to-date.");
                Plog.v("Process graph data again.");
            } else {
                Plog.i("[OFFLINE] Graph are up-to-date, moving on");
                merged.updateGraph(local);
                offlineGraphPostProcess(venue);
                return;
            }
        }

        this.notifyDataProcessingStarted(venue, null, DataType.VenueGraph, false);

        dataRetriever.retrieveGraph(false, venue, new DataRetriever.Listener() {
            @Override
            public void onDataRetrieved(Object data) {

                assert (data != null);

                Plog.i("[OFFLINE] Success - retrieved offline graph for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

                boolean isNewerThanLocal = local.hasNewerGraph(offline);

                if (!isNewerThanLocal) {
                    if (storage.getGraph(venue) == null || !storage.getGraph(venue).isValid()) {
                        Plog.v("The graph data is not stored even though version number is up-to-date.");
                        Plog.v("Process graph data again.");
                    } else {
                        Plog.i("[OFFLINE] Graph are updated while retrieving the data and it is up-to-date, moving on");
                        merged.updateGraph(local);
                        offlineGraphPostProcess(venue);
                        return;
                    }
                }

                storage.saveGraphData((VenueGraph) data, venue);

                merged.updateGraph(offline);

                notifyDataProcessingEnded(venue, null, DataType.VenueGraph, false, true, null);

                offlineGraphPostProcess(venue);
            }

            @Override
            public void onError(String errorMessage) {
                Plog.e("[OFFLINE] Failed to retrieve offline graph for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")" + "- " + errorMessage);

                notifyDataProcessingEnded(venue, null, DataType.VenueGraph, false, false, new ErrorMessage(errorMessage));

                errorMessages.add(errorMessage);
                merged.updateGraph(local);
                success = false;

                offlineGraphPostProcess(venue);
            }
        });
    }

    /**
     * Online counterpart of processOfflineGraph, continuing to the online wall stage.
     */
    private void processOnlineGraph(final Venue venue) {

        Plog.i("[ONLINE] Process graph for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        final VenueConfiguration2 local = localVersions.get(venue.getVenueId());
        final VenueConfiguration2 online = onlineVersions.get(venue.getVenueId());
        final VenueConfiguration2 merged = mergedVersions.get(venue.getVenueId());

        boolean isNewerThanLocal = local.hasNewerGraph(online);

        if (!isNewerThanLocal) {
            if (storage.getGraph(venue) == null || !storage.getGraph(venue).isValid()) {
                Plog.v("The graph data is not stored even though version number is up-to-date.");
                Plog.v("Download graph data again.");
            } else {
                Plog.i("[ONLINE] Graph are up-to-date, moving on");
                merged.updateGraph(local);
                onlineGraphPostProcess(venue);
                return;
            }
        }

        this.notifyDataProcessingStarted(venue, null, DataType.VenueGraph, true);

        dataRetriever.retrieveGraph(true, venue, new DataRetriever.Listener() {
            @Override
            public void onDataRetrieved(Object data) {

                assert (data != null);

                Plog.i("[ONLINE] Success - retrieved online graph for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

                boolean isNewerThanLocal = local.hasNewerGraph(online);

                if (!isNewerThanLocal) {
                    if (storage.getGraph(venue) == null || !storage.getGraph(venue).isValid()) {
                        Plog.v("The graph data is not stored even though version number is up-to-date.");
                        Plog.v("Download graph data again.");
                    } else {
                        Plog.i("[ONLINE] Graph are updated while retrieving the data and it is up-to-date, moving on");
                        merged.updateGraph(local);
                        onlineGraphPostProcess(venue);
                        return;
                    }
                }

                storage.saveGraphData((VenueGraph) data, venue);

                merged.updateGraph(online);

                notifyDataProcessingEnded(venue, null, DataType.VenueGraph, true, true, null);

                onlineGraphPostProcess(venue);
            }

            @Override
            public void onError(String errorMessage) {
                Plog.e("[ONLINE] Failed to retrieve online graph for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")" + "- " + errorMessage);

                notifyDataProcessingEnded(venue, null, DataType.VenueGraph, true, false, new ErrorMessage(errorMessage));

                errorMessages.add(errorMessage);
                merged.updateGraph(local);
                success = false;

                onlineGraphPostProcess(venue);
            }
        });
    }

    /**
     * Wall stage of the offline pass. Empty stored wall data forces a fetch, even when the
     * versions match. The result is handled by OfflineWallListener, which receives this object,
     * the venue and the merged, local and offline records.
     */
    private void processOfflineWalls(final Venue venue) {

        Plog.i("[OFFLINE] Processing wall for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        final VenueConfiguration2 local = localVersions.get(venue.getVenueId());
        final VenueConfiguration2 offline = offlineVersions.get(venue.getVenueId());
        final VenueConfiguration2 merged = mergedVersions.get(venue.getVenueId());

        boolean isNewerThanLocal = local.hasNewerWall(offline);

        if (!isNewerThanLocal) {
            if (storage.getWallData(venue).isEmpty()) {
                Plog.v("The wall data is not stored even though version number is up-to-date.");
                Plog.v("Process wall data again.");
            } else {
                Plog.i("[OFFLINE] Wall are up-to-date, moving on");
                merged.updateWall(local);
                offlineWallPostProcess(venue);
                return;
            }
        }

        this.notifyDataProcessingStarted(venue, null, DataType.VenueWalls, false);

        dataRetriever.retrieveWalls(false, venue, new OfflineWallListener(this, venue, merged, local, offline));
    }

    /**
     * Online counterpart of processOfflineWalls. The result goes to OnlineWallListener, with the
     * online record in place of the offline one.
     */
    private void processOnlineWalls(final Venue venue) {

        Plog.i("[ONLINE] Processing wall for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        final VenueConfiguration2 local = localVersions.get(venue.getVenueId());
        final VenueConfiguration2 online = onlineVersions.get(venue.getVenueId());
        final VenueConfiguration2 merged = mergedVersions.get(venue.getVenueId());

        boolean isNewerThanLocal = local.hasNewerWall(online);

        if (!isNewerThanLocal) {
            if (storage.getWallData(venue).isEmpty()) {
                Plog.v("The wall data is not stored even though version number is up-to-date.");
                Plog.v("Download wall data again.");
            } else {
                Plog.i("[ONLINE] Wall are up-to-date, moving on");
                merged.updateWall(local);
                onlineWallPostProcess(venue);
                return;
            }
        }

        this.notifyDataProcessingStarted(venue, null, DataType.VenueWalls, true);

        dataRetriever.retrieveWalls(true, venue, new OnlineWallListener(this, venue, merged, local, online));
    }

    /**
     * Map stage of the offline pass. merged.createMapUpdateTasks(offline) lists the map updates
     * needed, organizeMapTasks orders them in the shared queue, and the loop retrieves them one by
     * one before moving on to POIs. The method blocks whichever thread called it until the queue
     * is drained.
     */
    private void processOfflineMaps(final Venue venue) {

        final VenueConfiguration2 offline = offlineVersions.get(venue.getVenueId());
        final VenueConfiguration2 merged = mergedVersions.get(venue.getVenueId());

        List<MapUpdateTask> mapTasks = merged.createMapUpdateTasks(offline);

        if (mapTasks.size() > 0) {

            Plog.v("[OFFLINE] " + mapTasks.size() + " map tasks found.");

            for (MapUpdateTask task : mapTasks) {
                Plog.v("task -> f" + task.getFacilityId() + " l" + task.getLevel() + " type " + task.getType());
            }

            // Set before the tasks are ordered, so level and map-view events can already reorder
            // the queue while tasks run.
            mapUpdating.set(true);

            organizeMapTasks(mapTasks);
            if (mapUpdateQueue == null) {
                Plog.e("[OFFLINE] Map queue not initialized while trying to update maps.");
                return;
            }

            // Starts as ready, so the first pop does not wait.
            mapTaskReady.set(true);

            // The loop ends when the queue is empty. This can happen early if stopAllVenues or a
            // handler removes the remaining tasks.
            while (!mapUpdateQueue.isEmpty()) {
                // Polls every 100 ms. An interrupt ends the wait by marking the task as ready.
                while (!mapTaskReady.get()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        mapTaskReady.set(true);
                        e.printStackTrace();
                    }
                }
                // Cleared before the pop, so the next iteration waits for this task's callback in
                // performMapUpdate.
                mapTaskReady.set(false);
                MapUpdateTask task;
                synchronized (mapUpdateQueue) {
                    task = mapUpdateQueue.pop();
                }
                if (task != null) {
                    Facility facility = new Facility(task.getFacilityId());
                    notifyMapUpdateStarted(new Venue(task.getVenueId()), facility, task.getType(), task.getLevel(), false);
                    performMapUpdate(task, false);
                } else {
                    mapTaskReady.set(true);
                }
            }
            // The loop exits as soon as the last task is popped, so this call waits for that
            // task's callback before the stage finishes.
            awaitLastMapTask();
            mapUpdating.set(false);
            finishOfflineMaps(venue);
        } else {
            Plog.v("[OFFLINE] Maps are up-to-date.");
            finishOfflineMaps(venue);
        }
    }

    /**
     * Online counterpart of processOfflineMaps; it runs after the wall stage and before
     * completion. Before each pop it also looks for queued tasks of the current venue. When it
     * finds none, it checks venue readiness early, so onVenueReady need not wait for other venues'
     * maps.
     */
    private void processOnlineMaps(final Venue venue) {

        final VenueConfiguration2 online = onlineVersions.get(venue.getVenueId());
        final VenueConfiguration2 merged = mergedVersions.get(venue.getVenueId());

        List<MapUpdateTask> mapTasks = merged.createMapUpdateTasks(online);

        if (mapTasks.size() > 0) {
            Plog.v("[ONLINE] " + mapTasks.size() + " map tasks found.");
            for (MapUpdateTask task : mapTasks) {
                Plog.v("[ONLINE] task -> f" + task.getFacilityId() + " l" + task.getLevel() + " type " + task.getType());
            }

            mapUpdating.set(true);

            organizeMapTasks(mapTasks);
            if (mapUpdateQueue == null) {
                Plog.e("[ONLINE] Map queue not initialized while trying to update maps.");
                return;
            }

            // Created once before the loop and only ever cleared. Once any pass finds a
            // current-venue task, the early readiness check stops for the rest of the loop.
            final AtomicBoolean noCurrentVenueTasks = new AtomicBoolean(true);

            mapTaskReady.set(true);

            while (!mapUpdateQueue.isEmpty()) {
                Collection<MapUpdateTask> tasks = mapUpdateQueue.getAllTasks();
                for (MapUpdateTask task : tasks) {
                    // When there is no current venue, every task counts as belonging to it.
                    if (currentVenue() == null || task.getVenueId() == currentVenue().getVenueId()) {
                        noCurrentVenueTasks.set(false);
                        break;
                    }
                }
                if (noCurrentVenueTasks.get()) {
                    checkVenueReady(venue);
                }
                while (!mapTaskReady.get()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        mapTaskReady.set(true);
                        e.printStackTrace();
                    }
                }
                mapTaskReady.set(false);
                MapUpdateTask task;
                synchronized (mapUpdateQueue) {
                    task = mapUpdateQueue.pop();
                }
                if (task != null) {
                    Facility facility = new Facility(task.getFacilityId());
                    notifyMapUpdateStarted(new Venue(task.getVenueId()), facility, task.getType(), task.getLevel(), true);
                    performMapUpdate(task, true);
                } else {
                    mapTaskReady.set(true);
                }
            }
            // Waits for the last popped task's callback before the online pass is completed.
            awaitLastMapTask();
            mapUpdating.set(false);
            finishOnlineMaps(venue);
        } else {
            Plog.v("[ONLINE] Maps are up-to-date.");
            finishOnlineMaps(venue);
        }
    }

    /** Waits until the last popped map task's callback has set mapTaskReady; an interrupt also ends the wait. */
    private void awaitLastMapTask() {
        while (!mapTaskReady.get()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                mapTaskReady.set(true);
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the queue in priority order, based on what is known about the user. With a valid last
     * position (case a), the geofence facility and the position's level go first: their tile and
     * raster tasks at the top, then that facility's tile tasks, then the other tile tasks. Without
     * a valid position but with a known facility (case b), that facility's rasters lacking tiles
     * come first, then its tiles, then the other tiles. With neither (case c), every raster
     * lacking tiles comes first, then every tile task.
     */
    private void organizeMapTasks(List<MapUpdateTask> mapTasks) {

        final PositionManager positionManager = Pointr.getPointr().getPositionManager();
        MapUpdateTask singleRaster = null;
        Position position = null;
        if (positionManager != null) {
            CalculatedLocation lastLocation = positionManager.getLastCalculatedLocation();
            position = lastLocation != null ? lastLocation.convertToPosition() : null;
        }
        final MapManager mapManager = Pointr.getPointr().getMapManager();
        if (mapManager == null) {
            Plog.v("Map manager is null, cannot organise map tasks.");
            return;
        }

        // When the position is missing or invalid, the code falls back to the configured facility,
        // then to the geofence manager's facility.
        if (position == null || (!position.isValid())) {
            Facility currentFacility = currentFacility();
            if (currentFacility == null) {
                final GeofenceManager geofenceManager = Pointr.getPointr().getGeofenceManager();
                if (geofenceManager != null) {
                    currentFacility = geofenceManager.getCurrentFacility();
                }
            }
            if (currentFacility != null) {

                Plog.v("case b : download tiles for current facility then all tiles.");

                for (MapUpdateTask task : mapTasks) {
                    Plog.v("Type " + task.getType() + " facility " + task.getFacilityId());
                    // A raster task is skipped when the map manager already has tiles for that
                    // facility and level.
                    if (task.getType() == DataType.RasterMap && task.getFacilityId() == currentFacility.getFacilityId()) {
                        if (!mapManager.hasTilesForFacility(currentFacility, task.getLevel())) {
                            synchronized (mapUpdateQueue) {
                                mapUpdateQueue.insert(task);
                                Plog.v("Inserted task at top " + task.toString());
                            }
                        } else {
                            Plog.v("Won't add raster download task, we already have tiles for this map.");
                        }
                    }
                }
                for (MapUpdateTask task : mapTasks) {
                    if (task.getType() == DataType.TiledMap && task.getFacilityId() == currentFacility.getFacilityId()) {
                        synchronized (mapUpdateQueue) {
                            mapUpdateQueue.insert(task);
                            Plog.v("Inserted task " + task.toString());
                        }
                    }
                }
                for (MapUpdateTask task : mapTasks) {
                    if (task.getType() == DataType.TiledMap && task.getFacilityId() != currentFacility.getFacilityId()) {
                        synchronized (mapUpdateQueue) {
                            mapUpdateQueue.insert(task);
                            Plog.v("Inserted task " + task.toString());
                        }
                    }
                }
            } else {
                Plog.v("case c : download tiles, all of them =(.");

                Plog.v("Adding rasters");
                for (MapUpdateTask task : mapTasks) {
                    Plog.v("Task -> " + task.toString());
                    if (task.getType() == DataType.RasterMap) {
                        if (!mapManager.hasTilesForFacility(new Facility(task.getFacilityId()), task.getLevel())) {
                            synchronized (mapUpdateQueue) {
                                mapUpdateQueue.insert(task);
                                Plog.v("Inserted task at top " + task.toString());
                            }
                        } else {
                            Plog.v("Won't add raster download task, we already have tiles for this map.");
                        }
                    }
                }

                Plog.v("Adding tiles");
                for (MapUpdateTask task : mapTasks) {
                    Plog.v("Task -> " + task.toString());
                    if (task.getType() == DataType.TiledMap) {
                        synchronized (mapUpdateQueue) {
                            mapUpdateQueue.insert(task);
                            Plog.v("Inserted task " + task.toString());
                        }
                    }
                }
            }
        } else {
            Plog.v("case a : download raster for current facility + level then all tiles.");
            // Case a uses only the geofence manager's facility. Without a geofence manager nothing
            // is queued. When it reports no facility, the method returns early and skips the
            // cleanup below.
            final GeofenceManager geofenceManager = Pointr.getPointr().getGeofenceManager();
            if (geofenceManager != null) {
                Facility currentFacility = geofenceManager.getCurrentFacility();
                if (currentFacility == null) {
                    Plog.e("Position synchronization error. Position is <" + position.getX() + "," + position.getY()
                            + "> on level " + position.getLevel() + " but current facility is invalid");
                    return;
                }
                MapUpdateTask selectedRaster = null;
                MapUpdateTask selectedTiles = null;

                // Picks the raster and the tile task for the current facility at the position's
                // level. The loop stops as soon as both have been found.
                for (MapUpdateTask task : mapTasks) {
                    if (task.getFacilityId() == currentFacility.getFacilityId() && task.getLevel() == position.getLevel()) {
                        if (task.getType() == DataType.RasterMap) {
                            selectedRaster = task;
                        } else if (task.getType() == DataType.TiledMap) {
                            selectedTiles = task;
                        }
                    }
                    if (selectedRaster != null && selectedTiles != null) break;
                }

                if (selectedTiles != null && (currentFacility.getFacilityId() != selectedTiles.getFacilityId() || position.getLevel() != selectedTiles.getLevel())
                        || selectedRaster != null && (currentFacility.getFacilityId() != selectedRaster.getFacilityId() || position.getLevel() != selectedRaster.getLevel())) {
                    Plog.e("Internal data error while organizing map queue.");
                    return;
                }

                // The raster is inserted at the top after the tile task, so both lead the queue
                // with the raster first.
                if (selectedTiles != null) {
                    synchronized (mapUpdateQueue) {
                        mapUpdateQueue.insertAtTop(selectedTiles);
                        Plog.v("Inserted task at top " + selectedTiles.toString());
                    }
                }
                if (selectedRaster != null) {
                    if (!mapManager.hasTilesForFacility(currentFacility, position.getLevel())) {
                        synchronized (mapUpdateQueue) {
                            mapUpdateQueue.insertAtTop(selectedRaster);
                        }
                        Plog.v("Inserted task at top " + selectedRaster.toString());
                    } else {
                        Plog.v("Won't add raster download task, we already have tiles for this map.");
                    }
                    // Recorded even when its insert was skipped, so the cleanup below still
                    // removes every other raster task.
                    singleRaster = selectedRaster;
                }

                // tiles of the current facility
                for (MapUpdateTask task : mapTasks) {
                    if (task.getType() == DataType.TiledMap && task.getFacilityId() == currentFacility.getFacilityId()) {
                        synchronized (mapUpdateQueue) {
                            mapUpdateQueue.insert(task);
                            Plog.v("Inserted task " + task.toString());
                        }
                    }
                }

                // add the rest of the tiles to the queue
                for (MapUpdateTask task : mapTasks) {
                    if (task.getType() == DataType.TiledMap && task.getFacilityId() != currentFacility.getFacilityId()) {
                        synchronized (mapUpdateQueue) {
                            mapUpdateQueue.insert(task);
                            Plog.v("Inserted task " + task.toString());
                        }
                    }
                }
            }
        }

        Plog.v("Single raster found? -> " + singleRaster);

        // When a single raster was selected, only it stays in the queue
        for (MapUpdateTask task : mapTasks) {
            Plog.v("Task -> " + task.toString());
            // Only case a sets singleRaster. In cases b and c it stays null, and every queued
            // raster task remains.
            if (singleRaster != null && task.getType() == DataType.RasterMap && task != singleRaster) {
                synchronized (mapUpdateQueue) {
                    mapUpdateQueue.removeTask(task);
                }
            }
        }

        Plog.v("Map task organization complete " + mapUpdateQueue.allTasksToString());
    }

    /**
     * Retrieves one map task. On success it records the new map version in merged, saves the
     * facility's sorted list of levels that have map versions, saves the merged record and reloads
     * local. Raster data is stored here, while tile data is passed to updateMapVersion. On either
     * outcome it notifies listeners and sets mapTaskReady, so the map loop can pop the next task.
     */
    private void performMapUpdate(final MapUpdateTask task, final boolean isOnline) {

        Plog.v("Perform map update -> " + task);

        final Facility facility = new Facility(task.getFacilityId());
        final Venue venue = new Venue(task.getVenueId());

        dataRetriever.retrieveMap(venue, facility, task.getLevel(), task.getType(), task.url(), isOnline, new DataRetriever.Listener() {
            @Override
            public void onDataRetrieved(Object data) {

                assert (data != null);
                Plog.v("Success - retrieved online " + task.getType() + " for facility (" + task.getFacilityId() + ") on level "
                        + task.getLevel());
                int level = task.getLevel();
                VenueConfiguration2 mergedVenueVersions = mergedVersions.get(venue == null ? -999 : venue.getVenueId());
                if (task.getType() == DataType.RasterMap) {
                    Plog.v("Storing bitmap");
                    storage.storeMap(data, facility, task.getType(), level);
                    mergedVenueVersions.updateMapVersion(task, null);
                } else if (task.getType() == DataType.TiledMap) {
                    mergedVenueVersions.updateMapVersion(task, (List) data);
                }

                // get versions for the current facility
                Map tempMapVersion = mergedVenueVersions.facilityVersions.get(facility.getFacilityId()).mapVersions;

                Plog.v("Updating map data (short version) | map versions " + (tempMapVersion == null ? "null" : tempMapVersion.toString()));

                // Sorted ascending: map versions for levels 2, 0 and 1 give [0, 1, 2].
                ArrayList<Integer> loadableLevels = new ArrayList<Integer>(tempMapVersion.keySet());

                Collections.sort(loadableLevels);
                Plog.v("Level list is " + loadableLevels);
                PointrDataManager.this.storage.saveAvailableMapLevels(loadableLevels, facility);
                PointrDataManager.this.storage.saveDataVersion(mergedVenueVersions, venue);

                PointrDataManager.this.mergedVersions.put(mergedVenueVersions.venueId, mergedVenueVersions);

                // Get the saved data
                PointrDataManager.this.loadLocalVersion(venue);

                PointrDataManager.this.notifyMapUpdateEnded(venue, facility, task.getType(), task.getLevel(), isOnline, null);

                mapTaskReady.set(true);
            }

            @Override
            public void onError(String error) {
                Plog.e("Failed to retrieve " + (isOnline ? "online " : "offline ") + task.getType() + " for facility (" + task.getFacilityId() + ") - floor " + task.getLevel() + " - " + error);

                errorMessages.add(error);
                // A failed task marks the pass as unsuccessful, but the loop carries on with the
                // remaining tasks.
                success = false;

                PointrDataManager.this.notifyMapUpdateEnded(new Venue(task.getVenueId()), facility, task.getType(), task.getLevel(), false, new ErrorMessage(error));

                mapTaskReady.set(true);
            }
        });
    }

    /**
     * While maps are updating, moves the work for the level shown in the map view, in the
     * configured facility, to the front of the queue. Nothing changes when tiles for that level
     * already exist. Without tiles or a raster image, the level's raster task goes first with its
     * tile task behind it, or a raster task is created from the tile task when no raster task is
     * queued. With a raster image but no tiles, only the tile task is moved up.
     */
    @Override
    public void handleMapViewLevelChange(final Integer level) {
        // Last visible floor for map view changed
        if (level == null || level == -999 || !mapUpdating.get()) {
            return;
        }

        final Facility facility = currentFacility();
        if (facility == null) {
            Plog.v("No current facility, cannot perform update for map view level");
            return;
        }
        Plog.v("Organize map update queue for level " + level);

        final MapManager mapManager = Pointr.getPointr().getMapManager();

        if (mapManager == null) {
            Plog.v("Map manager is null, cannot perform update for map view level");
            return;
        }

        if (!mapManager.hasTilesForFacility(facility, level)) {

            if (!mapManager.hasRasterImageForFacility(facility, level)) {

                synchronized (mapUpdateQueue) {

                    MapUpdateTask rasterMapTask = null;
                    MapUpdateTask tiledMapTask = null;

                    // If several tasks match, the last one in the queue's order is kept.
                    for (MapUpdateTask mapTask : mapUpdateQueue.getAllTasks()) {
                        if (mapTask.getFacilityId() == facility.getFacilityId() && mapTask.getLevel() == level) {
                            if (mapTask.getType() == DataType.RasterMap) {
                                rasterMapTask = mapTask;
                            } else if (mapTask.getType() == DataType.TiledMap) {
                                tiledMapTask = mapTask;
                            }
                        }
                    }

                    if (rasterMapTask != null) { // we have a raster task for this facility and level

                        if (tiledMapTask != null) { // we also have tiles
                            mapUpdateQueue.insertAtTop(tiledMapTask);
                        }
                        // Inserted after the tile task, so the raster comes first.
                        mapUpdateQueue.insertAtTop(rasterMapTask);
                    } else { // no raster task, create one from the tile task

                        if (tiledMapTask != null) {
                            // The new task copies the venue, facility, level and map version from
                            // the tile task.
                            MapUpdateTask newRasterMapTask = new MapUpdateTask(tiledMapTask.getVenueId(), tiledMapTask.getFacilityId(), tiledMapTask.getLevel(), DataType.RasterMap, tiledMapTask.getMapVersion(), true);
                            mapUpdateQueue.insertAtTop(newRasterMapTask);
                        } else {
                            Plog.w(" Cannot find any raster or tile task for what's shown on MapView, can't speed up");
                        }
                    }
                }
            } else { // case where we have an image but no tiles

                synchronized (mapUpdateQueue) {
                    MapUpdateTask tiledMapTask = null;

                    for (MapUpdateTask mapTask : mapUpdateQueue.getAllTasks()) {
                        if (mapTask.getFacilityId() == facility.getFacilityId() && mapTask.getLevel() == level && mapTask.getType() == DataType.TiledMap) {
                            tiledMapTask = mapTask;
                        }
                    }

                    if (tiledMapTask != null) {
                        mapUpdateQueue.insertAtTop(tiledMapTask);
                    } else {
                        Plog.w(" Cannot find any tile task for what's shown on MapView. It might be already processed or processing now.");
                    }
                }
            }

            Plog.v("Task organization complete." + mapUpdateQueue.allTasksToString());
        }
    }

    /**
     * Each post-process method saves merged, reloads local from storage and starts the next stage.
     * Offline, configuration is followed by maps, then POIs, graph and walls.
     */
    protected final void offlineConfigurationPostProcess(final Venue venue) {
        Plog.i("[OFFLINE] configurationPostProcess");

        VenueConfiguration2 merged = this.mergedVersions.get(venue.getVenueId());
        this.storage.saveDataVersion(merged, venue);

        this.loadLocalVersion(venue);

        processOfflineMaps(venue);
    }

    /**
     * After POIs the offline pass continues with the graph stage.
     */
    protected final void offlinePoiPostProcess(final Venue venue) {
        VenueConfiguration2 merged = this.mergedVersions.get(venue.getVenueId());

        Plog.i("[OFFLINE] poiPostProcess for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        this.storage.saveDataVersion(merged, venue);

        this.loadLocalVersion(venue);

        processOfflineGraph(venue);
    }

    /**
     * After the graph the offline pass continues with the wall stage.
     */
    protected final void offlineGraphPostProcess(final Venue venue) {
        VenueConfiguration2 merged = this.mergedVersions.get(venue.getVenueId());

        Plog.i("[OFFLINE] graphPostProcess for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        this.storage.saveDataVersion(merged, venue);

        this.loadLocalVersion(venue);

        processOfflineWalls(venue);
    }

    /**
     * Last offline stage. It moves to completion, which may start the online pass.
     */
    protected final void offlineWallPostProcess(final Venue venue) {
        VenueConfiguration2 merged = this.mergedVersions.get(venue.getVenueId());

        Plog.i("[OFFLINE] wallPostProcess for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        this.storage.saveDataVersion(merged, venue);

        this.loadLocalVersion(venue);

        completeOfflineDataManagement(venue);
    }


    /**
     * Does not save merged itself. performMapUpdate saves after each map task, and the POI
     * post-process saves next.
     */
    private void finishOfflineMaps(Venue venue) {
        Plog.i("[OFFLINE] MapPostProcess for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        processOfflinePoi(venue);
    }

    /**
     * Online, configuration is followed by POIs, graph, walls and then maps, so maps come last in
     * the online pass.
     */
    protected final void onlineConfigurationPostProcess(final Venue venue) {
        Plog.i("configurationPostProcess");

        VenueConfiguration2 merged = this.mergedVersions.get(venue.getVenueId());
        this.storage.saveDataVersion(merged, venue);

        this.loadLocalVersion(venue);

        processOnlinePoi(venue);
    }

    protected final void onlinePoiPostProcess(final Venue venue) {
        Plog.i("poiPostProcess for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        VenueConfiguration2 merged = this.mergedVersions.get(venue.getVenueId());
        this.storage.saveDataVersion(merged, venue);

        this.loadLocalVersion(venue);

        processOnlineGraph(venue);
    }

    protected final void onlineGraphPostProcess(final Venue venue) {
        Plog.i("graphPostProcess for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        VenueConfiguration2 merged = this.mergedVersions.get(venue.getVenueId());
        this.storage.saveDataVersion(merged, venue);

        this.loadLocalVersion(venue);

        processOnlineWalls(venue);
    }

    /**
     * After the walls the online pass continues with the map stage, then completion.
     */
    protected final void onlineWallPostProcess(final Venue venue) {
        Plog.i("wallPostProcess for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        VenueConfiguration2 merged = this.mergedVersions.get(venue.getVenueId());
        this.storage.saveDataVersion(merged, venue);

        this.loadLocalVersion(venue);

        processOnlineMaps(venue);
    }

    private void finishOnlineMaps(Venue venue) {
        Plog.i("MapPostProcess for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");
        completeOnlineDataManagement(venue);
    }

    /**
     * Reports the offline pass. The error list is null when success is true, otherwise it holds
     * one ErrorMessage per collected string. The method then either starts the online pass while
     * the venue stays marked, or clears the mark, and finally checks readiness.
     */
    private void completeOfflineDataManagement(Venue venue) {
        Plog.i("[OFFLINE] DATA MANAGEMENT COMPLETE for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        List<ErrorMessage> errorMessageList = null;

        if (!this.success) {
            errorMessageList = new ArrayList<>(errorMessages.size());
            for (String errorMessage : errorMessages) {
                errorMessageList.add(new ErrorMessage(errorMessage));
            }
        }

        this.notifyAllCompleted(venue, this.success, false, errorMessageList);

        if (proceedOnline) {
            Plog.v("Onto online now");
            this.startOnlineDataManagement(venue);
        } else {
            Plog.w("Stopping after offline data management, not proceeding to online");
            setVenueInProgress(venue, false);
        }

        // Checked even after failures, since content stored earlier may already be complete.
        checkVenueReady(venue);
    }

    /**
     * Saves merged one last time and reports the online pass, with a null error list on success.
     * It then clears the in-progress mark so the venue can be started again, and checks readiness.
     */
    private void completeOnlineDataManagement(Venue venue){
        Plog.i("[ONLINE] DATA MANAGEMENT COMPLETE for venue (" + (venue == null ? "none" : venue.getVenueId()) + ")");

        VenueConfiguration2 merged = this.mergedVersions.get(venue == null ? -999 : venue.getVenueId());
        this.storage.saveDataVersion(merged, venue);

        if (success) {
            Plog.i("Data management was successful");

            notifyAllCompleted(venue, success, true, null);
        } else {
            Plog.e("Data management failed - " + this.errorMessages.toString());

            List<ErrorMessage> errorMessageList = new ArrayList<>(errorMessages.size());
            for (String errorMessage : errorMessages) {
                errorMessageList.add(new ErrorMessage(errorMessage));
            }

            notifyAllCompleted(venue, success, true, errorMessageList);
        }

        setVenueInProgress(venue, false);
        checkVenueReady(venue);
    }

    /**
     * Replaces all per-venue bookkeeping with empty collections. It is called from the
     * constructor, where it creates venueInProgress for the first time, and from stop().
     */
    void initCollections() {

        this.errorMessages = new ArrayList<>();

        this.onlineVersions = new ConcurrentHashMap<>();
        this.offlineVersions = new ConcurrentHashMap<>();
        this.localVersions = new ConcurrentHashMap<>();
        this.mergedVersions = new ConcurrentHashMap<>();

        // Re-init the structures used for data management.
        this.venueInProgress = new ConcurrentHashMap<>(1);

        this.pendingFacilities = new ConcurrentLinkedQueue<>();
    }


    /**
     * Called when the configuration has been updated.
     */
    @Override
    public void onConfigurationUpdate() {
        Plog.i("+ onConfigurationUpdate");

        // Like start(), it refreshes global data and, in the foreground, starts the current venue.
        // startVenueDataManagement ignores the call when that venue is already running.
        final boolean background = Pointr.getPointr().getState() == PointrBase.State.BACKGROUND;

        this.updateGlobalData();
        if (!background) {
            this.startForCurrentVenue();
        }


        // While maps are updating, the configured facility's tile tasks are moved to the top and
        // raster tasks for other facilities are dropped. A second pass then moves that facility's
        // raster tasks above its tiles.
        if (mapUpdating.get()) {
            Facility facility = currentFacility();
            if (facility == null) {
                Plog.e("Invalid facility passed for map update");
                return;
            }

            Plog.v("Organizing  map update queue for facility " + facility.getFacilityId());

            synchronized (mapUpdateQueue) {
                for (MapUpdateTask mapTask : mapUpdateQueue.getAllTasks()) {
                    if (mapTask.getFacilityId() == facility.getFacilityId() && mapTask.getType() == DataType.TiledMap) {
                        mapUpdateQueue.insertAtTop(mapTask);
                    } else if (mapTask.getFacilityId() != facility.getFacilityId() && mapTask.getType() == DataType.RasterMap) {
                        Plog.v("Removing raster task " + mapTask.toString() + " as it's in a different facility than configured facility.");
                        mapUpdateQueue.removeTask(mapTask);
                    }
                }
                // The second pass puts this facility's raster tasks ahead of the tile tasks
                // promoted in the first pass.
                for (MapUpdateTask mapTask : mapUpdateQueue.getAllTasks()) {
                    if (mapTask.getFacilityId() == facility.getFacilityId() && mapTask.getType() == DataType.RasterMap) {
                        mapUpdateQueue.insertAtTop(mapTask);
                    }
                }
            }

            Plog.v("Task organization complete." + mapUpdateQueue.allTasksToString());
        }
    }

    /**
     * Called when a configuration cannot be retrieved.
     */
    @Override
    public void onConfigurationUpdateFail() {

    }

    /**
     * Called when the position is fading.
     */
    @Override
    public void onPositionIsFading() {

    }

    /**
     * Called when the position is lost.
     */
    @Override
    public void onPositionIsLost() {

    }

    /**
     * Called after a location was calculated.
     *
     * @param location Calculated location.
     */
    @Override
    public void onLocationCalculated(CalculatedLocation location) {

    }

    /**
     * Called after a geolocation was calculated.
     *
     * @param geoPosition Calculated geolocation.
     */
    @Override
    public void onGeolocationCalculated(GeoPosition geoPosition) {

    }

    /**
     * Called when the position manager enters new {@link PositionManager.State} set.
     *
     * @param states New position manager state.
     */
    @Override
    public void onStateChanged(EnumSet<PositionManager.State> states) {

    }

    /**
     * Reorders the map queue for a new position level, but only when all of these hold: the level
     * lies within the configured facility's map range, a valid last position exists, maps are
     * updating, and the level differs from the last optimised one.
     */
    @Override
    public void onLevelChanged(int level) {
        final ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        boolean isLevelValidForFacility = false;

        if (configurationManager != null) {
            CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();
            if (coreConfiguration != null) {
                FacilityConfiguration facilityConfiguration = coreConfiguration.getFacilityConfiguration();
                if (facilityConfiguration != null) {
                    // The range is inclusive: with min -1 and max 3, levels -1 to 3 pass and 4 is
                    // ignored. A missing configuration or facility section leaves the flag false.
                    isLevelValidForFacility = level >= facilityConfiguration.getMapMinLevel() && level <= facilityConfiguration.getMapMaxLevel();
                }
            }
        }

        if (isLevelValidForFacility) {

            final PositionManager positionManager = Pointr.getPointr().getPositionManager();
            if (positionManager == null) {
                return;
            }
            CalculatedLocation lastLocation = positionManager.getLastCalculatedLocation();
            if (lastLocation == null) {
                return;
            }
            Position position = lastLocation.convertToPosition();
            if (!position.isValid()) {
                Plog.e("Position cannot be invalid after valid level change");
                return;
            }

            if (mapUpdating.get()) {

                if (level == lastOptimisedLevel) {
                    Plog.v("Already optimised for this level.");
                    return;
                }
                if (!position.isValid()) {
                    Plog.e("Invalid position passed to method for map update.");
                    return;
                }

                Plog.v("Organizing map update queue for position <" + position.getX() + "," + position.getY() + "> on level " + position.getLevel());

                Facility facility = currentFacility();

                synchronized (mapUpdateQueue) {
                    boolean rasterInserted = false;
                    MapUpdateTask lastTilesTask = null;
                    for (MapUpdateTask mapTask : mapUpdateQueue.getAllTasks()) {
                        // Matching uses position.getLevel(). The level argument only gates the
                        // call and is recorded below.
                        if (mapTask.getFacilityId() == facility.getFacilityId() && mapTask.getLevel() == position.getLevel() && mapTask.getType() == DataType.TiledMap) {
                            mapUpdateQueue.insertAtTop(mapTask);
                            lastTilesTask = mapTask;
                        }
                    }
                    MapManager mapManager = Pointr.getPointr().getMapManager();
                    // A raster task is moved up only when no raster image is stored for that
                    // level, or when the map manager is unavailable. If no raster task is queued,
                    // one is created from the last tile task that was moved up.
                    if (mapManager == null || !mapManager.hasRasterImageForFacility(facility, position.getLevel())) {
                        for (MapUpdateTask mapTask : mapUpdateQueue.getAllTasks()) {
                            if (mapTask.getFacilityId() == facility.getFacilityId() && mapTask.getLevel() == position.getLevel() && mapTask.getType() == DataType.RasterMap) {
                                mapUpdateQueue.insertAtTop(mapTask);
                                rasterInserted = true;
                            }
                        }
                        if (!rasterInserted && lastTilesTask != null) {
                            MapUpdateTask newRasterTask = new MapUpdateTask(lastTilesTask.getVenueId(), lastTilesTask.getFacilityId(), lastTilesTask.getLevel(), DataType.RasterMap, lastTilesTask.getMapVersion(), true);
                            mapUpdateQueue.insertAtTop(newRasterTask);
                        }
                    }
                }
                // Recorded only after a reorder, so repeated events for the same level are ignored
                // until the level changes.
                lastOptimisedLevel = level;
                Plog.v("Task organization complete." + mapUpdateQueue.allTasksToString());
            }
        }

    }

    /**
     * Called when the current user session has been updated to a new session.
     *
     * @param userSession New user session.
     */
    @Override
    public void onUserSessionUpdatedTo(UserSession userSession) {
        Plog.i("+ onUpdatedSessionAvailable");

        // A new session enables both the global refresh and online venue loading, which each need
        // a session. Unlike start(), the venue start here does not check the background state.
        if (userSession != null) {
            this.updateGlobalData();
            this.startForCurrentVenue();
        }
    }

    /**
     * Called when the preferred language has been updated.
     *
     * @param languageCode New preferred language code.
     */
    @Override
    public void onPreferredLanguageUpdatedTo(String languageCode) {

    }

    @Override
    public void onVenueFacilityManagerReady() {
        // Copies and then clears the pending facilities before retrying them. A facility that
        // still cannot be resolved is queued again by loadConfigurationForFacility instead of
        // being retried in a loop here.
        ArrayList<Facility> allFailedFacilities = new ArrayList<Facility>(pendingFacilities);
        pendingFacilities.clear();

        for (Facility failed : allFailedFacilities) {
            Plog.e("Trying failed facility (" + failed.getFacilityId() + ")");
            this.loadConfigurationForFacility(failed);
        }
    }

    /**
     * Online counterpart of the version request in loadConfigurationForFacility. It announces the
     * two stages with onlineProcess true and hands the online version record, together with the
     * facility, to OnlineVersionListener.
     */
    void loadOnlineVersionsForFacility(Facility facility, Venue venue) {
        this.notifyDataProcessingStarted(venue, facility, DataType.VenueMetaData, true);
        this.notifyDataProcessingStarted(venue, facility, DataType.VenueDataVersions, true);
        this.dataRetriever.retrieveVersions(true, venue, new OnlineVersionListener(this, venue, facility));
    }

    @Override
    public void onVenueFacilityManagerUpdated(Venue venue) {

    }

    /**
     * Builds a Facility from the current configuration's facility section. Returns null when the
     * configuration manager, the configuration or the facility section is absent.
     */
    private static Facility currentFacility() {
        Facility currentFacility = null;

        final ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager != null) {
            final CoreConfiguration currentConfiguration = configurationManager.getCurrentConfiguration();
            if (currentConfiguration != null) {
                Integer facilityId = null;

                if (currentConfiguration.getFacilityConfiguration() != null) {
                    facilityId = currentConfiguration.getFacilityConfiguration().getInternalIdentifier();
                }

                if (facilityId != null) {
                    currentFacility = new Facility(facilityId);
                }
            }
        }

        return currentFacility;
    }

    /**
     * Builds a Venue from the current configuration's venue section, or returns null when any step
     * is absent. A venue id of -999 still produces a Venue here; only startForCurrentVenue treats
     * -999 as no venue.
     */
    private static Venue currentVenue() {
        Venue currentVenue = null;

        final ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager != null) {
            final CoreConfiguration currentConfiguration = configurationManager.getCurrentConfiguration();
            if (currentConfiguration != null) {
                Integer venueId = null;

                if (currentConfiguration.getVenueConfiguration() != null) {
                    venueId = currentConfiguration.getVenueConfiguration().getInternalIdentifier();
                }

                if (venueId != null) {
                    currentVenue = new Venue(venueId);
                }
            }
        }

        return currentVenue;
    }
}
