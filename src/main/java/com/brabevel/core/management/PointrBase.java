/*
 * Runs the library's lifecycle as a singleton base. Pointr.with maps the application context, sets
 * up crash handling and can restart from a saved state; start then moves State from OFF through
 * CONFIGURING, VALIDATING and REGISTERING to RUNNING or BACKGROUND. Each stage waits on another
 * part (configuration updates, the license callback, device registration) and carries on in
 * startAfterSdkConfig or startAfterRegistration. Most module getters return null while the state
 * is OFF, so the state is changed before modules are fetched, and stop fetches and stops the
 * modules before the final OFF. Every change reaches the listeners and is saved through
 * GeofenceStore.
 */
package com.brabevel.core.management;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;

import com.brabevel.ExpiryLicenseChecker;
import com.brabevel.LicenseChecker;
import com.brabevel.NetworkCoordinator;
import com.brabevel.ConfigurationManagerImpl;
import com.brabevel.PointrDataManager;
import com.brabevel.GraphManagerImpl;
import com.brabevel.MapManagerImpl;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.LocationSharingConfiguration;
import com.brabevel.core.configuration.PushManagerConfiguration;
import com.brabevel.core.configuration.SdkConfiguration;
import com.brabevel.core.crashlogging.CrashHandler;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.license.LicenseKey;
import com.brabevel.core.maintenance.MaintenanceManager;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.interfaces.PointrListener;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.management.models.WarningMessage;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.directions.TurnByTurnDirectionManager;
import com.brabevel.core.positioning.gps.GpsTrackingService;
import com.brabevel.core.push.interfaces.PushManagerCallback;
import com.brabevel.core.utils.PointrHelper;
import com.brabevel.PathManagerImpl;
import com.brabevel.PoiManagerImpl;
import com.brabevel.DataManagerTaskRunnable;
import com.brabevel.DataManagerSyncRunnable;
import com.brabevel.PointrBaseRunnable;
import com.brabevel.PointrBaseInitRunnable;
import com.brabevel.PointrListenerRunnable;
import com.brabevel.PointrListListenerRunnable;
import com.brabevel.UserRegistrationCallback;
import com.brabevel.PushManagerImpl;
import com.brabevel.UserManagerImpl;
import com.brabevel.WallManagerImpl;
import com.brabevel.DefaultBeaconCodec;
import com.brabevel.GeofenceStore;

import java.util.AbstractSet;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registered as a singleton and acting as listener for activity status, configuration updates and
 * data manager events. These callbacks are what resume a start that is waiting on configuration,
 * and what switch between RUNNING and BACKGROUND.
 */
@Singleton
public abstract class PointrBase implements
        ActivityStatusTracker.Listener,
        ConfigurationManagerBase.Listener,
        DataManager.Listener
{

    /**
     * The constants are declared in lifecycle order, and startAfterSdkConfig relies on that by
     * comparing ordinals. Adding or reordering constants changes which states count as already
     * validated.
     */
    public enum State
    {
        OFF,
        CONFIGURING,
        VALIDATING,
        REGISTERING,
        RUNNING,
        BACKGROUND;

        @Override
        public final String toString()
        {
            // Gives a readable name for logs and listeners. The default branch is reached only by
            // a constant added without its own case.
            switch (this)
            {
                case OFF:
                    return "Off";
                case CONFIGURING:
                    return "Configuring";
                case VALIDATING:
                    return "Validating";
                case REGISTERING:
                    return "Registering";
                case RUNNING:
                    return "Running";
                case BACKGROUND:
                    return "Background";
                default:
                    return "Unknown";
            }
        }
    }

    /**
     * Tag built from the simple class name, so it reads "PointrBase" whatever subclass is running.
     */
    protected final static String logTag = PointrBase.class.getSimpleName();
    /**
     * Key given to the constructor, checked by ExpiryLicenseChecker in startAfterSdkConfig.
     */
    private final LicenseKey licenseKey;

    /**
     * Null until the constructor's initialize call sets OFF. Changed only through setState, apart
     * from that first assignment.
     */
    protected State state;
    /**
     * Warnings collected for the next state update. The direct listener gets this list, and
     * setState clears it after notifying, so each batch goes with one update.
     */
    private List<WarningMessage> warnings;
    /**
     * Errors that explain the next switch to OFF. Failure paths add to it before they call stop.
     * initialize swaps in a fresh list once copies have gone to the listeners.
     */
    private List<ErrorMessage> errors;

    /**
     * Filled by injection. resetConfiguration checks it for null because it may not be set yet.
     */
    @Dependency
    private Storage storage;

    // A single directly set listener, plus any number of added status listeners
    protected PointrListener listener;
    /**
     * Created lazily by addListener and set back to null when the last listener is removed or when
     * stop runs, so every reader checks it for null. CopyOnWriteArraySet ignores duplicates, and
     * it lets setState iterate while another thread adds or removes listeners.
     */
    private AbstractSet<PointrListener> listeners;

    protected boolean[] flags = new boolean[2];

    protected static int valueZero = 0;
    protected static int valueOne = 1;

    // Is started just controls if user called start, so we can prevent double start
    private AtomicBoolean started = new AtomicBoolean(false);

    /**
     * Also assigned from the Injector in the constructor, so Pointr.with must have mapped
     * Context.class before a PointrBase is built.
     */
    @Dependency
    protected Context context;

    /**
     * Intents aimed at the position and location sharing manager classes, built once from the
     * context in the constructor.
     */
    private Intent positionIntent;
    private Intent locationSharingIntent;

    /**
     * The context must be in place before initialize runs, because setState(OFF) uses it to save
     * the state to GeofenceStore. Both listener fields are still null at this point, so no
     * callbacks are sent.
     */
    PointrBase(LicenseKey licenseKey)
    {
        this.licenseKey = licenseKey;
        this.context = Injector.objectForClass(Context.class);
        positionIntent = new Intent(context, PositionManagerImpl.class);
        locationSharingIntent = new Intent(context, LocationSharingManagerImpl.class);
        initialize();
    }

    // region Public General Methods

    public State getState()
    {
        return state;
    }

    /**
     * The only way to change state. It notifies the direct listener on the calling thread and each
     * added listener on a new thread. On OFF it sends failures, and it always saves the new state.
     */
    private void setState(State state)
    {
        // To prevent getting the same callback twice
        if (this.state == state)
        {
            // Repeating the current state returns before any notification or save. That is why
            // stop's finally block does nothing after initialize has already moved to OFF.
            return;
        }

        this.state = state;

        if(listener != null){
            listener.onStateUpdated(state, warnings);
        }

        if(listeners != null){
            for(PointrListener runnableListener : listeners){
                Plog.v("Notifying " + runnableListener.getClass().getSimpleName());
                // Each added listener is handed to PointrListenerRunnable on its own thread. If
                // that runnable goes through notifyListenerState, it reads the state at run time,
                // which may be newer than the one that started it.
                new Thread(PointrListenerRunnable.create(this, runnableListener)).start();
            }

        }
        if(warnings != null){
            // Cleared after the direct listener has been called, so warnings are not sent again
            // with the next state.
            warnings.clear();
        }

        if (this.state == State.OFF)
        {
            // Entering OFF sends the current errors to the direct listener and to every added
            // listener. notifyFailureAsync gives each one its own copy.
            notifyFailureAsync(listener, errors);
            if(listeners != null){
                for(PointrListener runnableListener : listeners){
                    notifyFailureAsync(runnableListener, errors);
                }
            }

        }

        if (context != null)
        {
            // The state is saved at every change, so a later Pointr.with can read it and restart
            // the library if it was not OFF.
            GeofenceStore geofenceStore = Injector.objectForClass(GeofenceStore.class, context.getFilesDir().getAbsolutePath());
            geofenceStore.setPointrState(this.state);
        }
    }

    /**
     * Returns null, and logs why, when Pointr.with has not yet mapped a Context or when the
     * Injector throws. Error is caught as well as Exception, so a failed lookup never escapes to
     * the caller.
     */
    public static Pointr getPointr()
    {
        final Context context = Injector.findObjectForClass(Context.class);

        Pointr pointr = null;
        if (context == null)
        {
            Plog.e("Context is not ready. Please call Pointr.with(Context applicationContext, LicenseKey licenseKey) first");
        } else {
            try {
                pointr = Injector.objectForClass(Pointr.class);
            } catch (Error e){
                Plog.e("Error with message : " + e.getMessage());
                Plog.e("Did you call Pointr.with(Context applicationContext, LicenseKey licenseKey) before accessing Pointr?");
            } catch (Exception e){
                Plog.e("Exception with message : " + e.getMessage());
                Plog.e("Did you call Pointr.with(Context applicationContext, LicenseKey licenseKey) before accessing Pointr?");
            }

            if(pointr == null){
                Plog.e("Pointr is null. This should never happen.");
            }
        }
        return pointr;
    }

    /**
     * Must be called before getPointr or start. The context is mapped first because every later
     * Injector lookup in this class depends on it.
     */
    public static void with(final Context applicationContext,
                            final LicenseKey key,
                            final Plog.LogLevel logLevel)
    {
        final Context context;
        // The application context is used so that no short-lived component context is held for the
        // whole process.
        context = applicationContext.getApplicationContext();
        if (context == null)
        {
            Plog.e("Please call Pointr.with method with an Application Context. Pointr methods will not work with the current supplied context.!!!!!! CRITICAL ERROR !!!!!!!");
            return;
        }
        ActivityStatusTracker.initialize(context);

        // Map Context class to app context
        ObjectFactory.mapClassToObject(Context.class, context);


        // Crash handling is set up before the Pointr instance is created, so failures during
        // construction or an automatic restart are covered.
        Injector.objectForClass(CrashHandler.class).setUp();

        // This saved state is read before the Pointr object is obtained below. Building PointrBase
        // runs initialize, whose setState(OFF) saves OFF through the store, which would hide the
        // previous state.
        final GeofenceStore geofenceStore = Injector.objectForClass(GeofenceStore.class, context.getFilesDir().getAbsolutePath());

        // Fetch the stored Pointr state to start again if necessary
        final State state = geofenceStore.getPointrState();

        Pointr pointr = Injector.objectForClass(Pointr.class, key);

        // If the stored state is not off, activate pointr
        if (state != PointrBase.State.OFF && pointr.getState() == PointrBase.State.OFF)
        {
            // Restarts automatically when the last saved state was anything other than OFF. This
            // start runs before the log level below is applied, so its logs use the earlier level.
            pointr.start();
        }

        // The log level is applied here, after any automatic start.
        Plog.setLogLevel(logLevel);

        // Store the encrypted licence key and the log level
        try
        {
            // The license key is stored encrypted, and the log level as its enum name, under fixed
            // keys. Encryption failures are only logged, so Pointr.with still finishes.
            final String encrypted = PointrHelper.encrypt(context, key.getLicenseKey());
            geofenceStore.writeString("__cacheStateRestorationSalt", encrypted);
            geofenceStore.writeString("logLevelKey", logLevel.toString());
        } catch (Exception e)
        {
            Plog.w("Exception while encrypting key - " + e.getMessage());
        }
    }

    @Deprecated
    public static void with(final Context applicationContext,
                            final LicenseKey key,
                            final int logLevel)
    {
        Plog.i("This method is deprecated. Please use the provided current version of it.");

        // Maps the old integer levels 0 to 4 to VERBOSE, DEBUG, INFO, WARNING and ERROR. Any other
        // value, such as 7, falls back to INFO, and the error is logged after the call so that it
        // uses the new level.
        switch (logLevel)
        {
            case 0:
                with(applicationContext, key, Plog.LogLevel.VERBOSE);
                break;
            case 1:
                with(applicationContext, key, Plog.LogLevel.DEBUG);
                break;
            case 2:
                with(applicationContext, key, Plog.LogLevel.INFO);
                break;
            case 3:
                with(applicationContext, key, Plog.LogLevel.WARNING);
                break;
            case 4:
                with(applicationContext, key, Plog.LogLevel.ERROR);
                break;
            default:
                with(applicationContext, key, Plog.LogLevel.INFO);
                Plog.e("The log level you provided is out of scope. Please enter a value between 0-4 inclusive. Otherwise, the log level will stay as 'Info'");
                break;
        }

    }

    /**
     * Passes null, so this form also replaces any earlier direct listener with null at the
     * listener assignment further down.
     */
    public synchronized void start()
    {
        start(null);
    }

    @Deprecated
    public synchronized void start(final PointrListener pointrListener)
    {
        Plog.v("Starting Pointr");

        // Prevent double init
        if (started.get())
        {
            Plog.w("Pointr is already started, calling start again will only update the delegate");
            if (pointrListener != null)
            {
                this.listener = pointrListener;
            }
            return;
        }
        started.set(true);

        // Protects the case where started was reset but the state never reached OFF. The flag
        // stays set, so the next call takes the path above.
        if (state != State.OFF)
        {
            Plog.e("Pointr has already been started, starting again won't have any effect.");
            return;
        }

        // Must come before the module getters: getDataManager returns null while the state is OFF.
        setState(State.CONFIGURING);

        Injector.objectForClass(CrashHandler.class).registerCrashLoggerListeners();

        // Clears the network coordinator's stopped flag that stop(true) sets, so network work can
        // resume after a full stop.
        Injector.objectForClass(NetworkCoordinator.class).setStopped(false);

        VenueFacilityManager venueFacilityManager = getVenueFacilityManager();
        if(venueFacilityManager == null){
            Plog.e("Internal error in retrieving Venue Facility Manager. This will cause some API's to fail");
        } else {
            venueFacilityManager.start();
        }

        logLibraryInfo();

        ActivityStatusTracker.getInstance().registerListener(this);

        // Set after CONFIGURING was announced, so the new listener does not hear that first change
        // but does hear every later one.
        listener = pointrListener;

        Plog.v("Starting Pointr - Step 0");

        DataManager dataManager = getDataManager();
        if (dataManager == null)
        {
            Plog.e("Internal error in retrieving data manager, library cannot start");
            // Errors are added before stop so the OFF transition sends them to the listeners.
            errors.add(new ErrorMessage("Internal error in retrieving data manager, library cannot start"));
            stop();
            return;
        }

        // Subscribe to base event broadcasts
        dataManager.addListener(this);

        // Start data manager on a separate thread
        new Thread(DataManagerTaskRunnable.create(dataManager)).start();

        ConfigurationManager configurationManager = getConfigurationManager();
        if (configurationManager == null)
        {
            Plog.e("Internal error in retrieving configuration manager, library cannot start");
            errors.add(new ErrorMessage("Internal error in retrieving configuration manager, library cannot start"));
            stop();
            return;
        }
        // Listen for configuration updates
        configurationManager.addListener(this);

        configurationManager.start();
        CoreConfiguration currentCoreConfiguration = configurationManager.getCurrentConfiguration();

        if (currentCoreConfiguration == null)
        {
            Plog.w("Configuration not found at the moment - library cannot start yet");
            // Returning here leaves the state at CONFIGURING and started set. The start carries on
            // later from onConfigurationUpdate, or ends in onConfigurationUpdateFail.
            return;
        }

        SdkConfiguration sdkConfiguration = currentCoreConfiguration.getSdkConfiguration();
        if (sdkConfiguration == null)
        {
            Plog.w("SDK configuration not found at the moment - library cannot start yet");
            return;
        }

        if (!sdkConfiguration.isValid())
        {
            Plog.e("Base configuration is invalid. Please ensure you follow guidelines for 'BaseConfiguration.json'");
            errors.add(new ErrorMessage("Base configuration is invalid. Please ensure you follow guidelines for 'BaseConfiguration.json'"));
            stop();
            return;
        }

        Plog.i("Current configuration found (" + currentCoreConfiguration + "), continuing");
        startAfterSdkConfig();
    }

    /**
     * Static helper that starts the given data manager on the calling thread.
     */
    public static void startDataManagerDirect(DataManager dataManager){
        dataManager.start();
    }

    @Deprecated
    public void stop()
    {
        stop(false);
    }

    /**
     * Only callForStop true also stops the network coordinator and marks it stopped. The finally
     * block clears both listener fields even when the early return for an already-OFF state is
     * taken.
     */
    public synchronized void stop(boolean callForStop)
    {
        try
        {
            // The flag is reset unconditionally, so a later start is not blocked by an earlier
            // start that never reached OFF.
            if (!started.get())
            {
                Plog.w("Internal warning - stopping SDK but isStarted is already false");
            }
            started.set(false);


            if (state == State.OFF)
            {
                Plog.w("Pointr is already off");
                return;
            }

            Plog.i("Stopping Pointr");

            // Modules are fetched while the state is still not OFF, because their getters return
            // null once it is OFF.
            PositionManager positionManager = getPositionManager();
            if(positionManager != null){
              positionManager.stop();
            } else {
                Plog.v("Cannot access position manager to stop, will continue with stop.");
            }

            LocationSharingManager locationSharingManager = getLocationSharingManager();
            if (locationSharingManager != null)
            {
                locationSharingManager.stop();
            } else {
                Plog.v("Cannot access location sharing manager, cannot stop.");
            }

            VenueFacilityManager venueFacilityManager = getVenueFacilityManager();
            if(venueFacilityManager != null){
                venueFacilityManager.stop();
            } else {
                Plog.v("Cannot access vfm manager to stop, will continue with stop.");
            }

            // Calling data modules' stop, all in one try catch
            try
            {
                // One catch covers these data modules, so a NullPointerException from one stop
                // call skips the rest of this group. The later teardown still runs.
                PoiManager poiManager = getPoiManager();
                if (poiManager != null)
                {
                    poiManager.stop();
                } else {
                    Plog.v("Cannot access poi managerto stop, will continue with stop.");
                }

                GraphManager graphManager = getGraphManager();
                if(graphManager != null){
                    graphManager.stop();
                } else {
                    Plog.v("Cannot access graph managerto stop, will continue with stop.");
                }

                WallManager wallManager = getWallManager();
                if(wallManager != null){
                    wallManager.stop();
                } else {
                    Plog.v("Cannot access wall managerto stop, will continue with stop.");
                }

                PathManager pathManager = getPathManager();
                if(pathManager != null){
                    pathManager.stop();
                } else {
                    Plog.v("Cannot access path managerto stop, will continue with stop.");
                }

                GeofenceManager geofenceManager = getGeofenceManager();
                if(geofenceManager != null){
                    geofenceManager.stop();
                } else {
                    Plog.v("Cannot access geofence manager,to stop, will continue with stop.");
                }

                MaintenanceManager maintenanceManager = getMaintenanceManager();
                if (maintenanceManager != null)
                {
                    maintenanceManager.stop();
                } else {
                    Plog.v("Cannot access maintenance managerto stop, will continue with stop.");
                }

            } catch (NullPointerException exception) {
                Plog.e("Exception while trying to stop data modules - " + exception.getMessage());
            }

            DataManager dataManager = getDataManager();
            if(dataManager != null){
                dataManager.removeListener(this);
            } else {
                Plog.v("Cannot access data manager to stop, will continue with stop.");
            }
            ConfigurationManager configurationManager = getConfigurationManager();
            if(configurationManager != null){
                configurationManager.removeListener(this);
            } else {
                Plog.v("Cannot access config manager to stop, will continue with stop.");
            }


            UserManager userManager = getUserManager();
            if(userManager != null){
                userManager.stop();
            } else {
                Plog.v("Cannot access user manager to stop, will continue with stop.");
            }

            // Goes to OFF, sending failures with the current errors and updating listeners, and
            // then replaces both lists. This happens before the finally block clears the listener
            // fields, so those notifications are still queued.
            initialize();


        } catch (Exception exception)
        {
            Plog.e("Exception while trying to stop Pointr - " + exception.getMessage());
        } finally {
            // Makes sure the state ends at OFF even when an exception skipped initialize.
            // Otherwise this call does nothing, because the state is already OFF.
            setState(State.OFF);

            if (callForStop)
            {
                final NetworkCoordinator networkCoordinator = Injector.objectForClass(NetworkCoordinator.class);
                networkCoordinator.setStopped(true);
                networkCoordinator.stop();
            }
            // Done after the OFF notifications have been queued. Listeners have to be registered
            // again before the next start.
            listener = null;
            listeners = null;
        }
    }

    public void pause()
    {
    }

    /**
     * Runs a data sync on a new thread. getDataManager returns null while OFF, so resume does
     * nothing while stopped.
     */
    public void resume()
    {
        Plog.i("+ resume");

        DataManager dataManager = getDataManager();
        if (dataManager != null)
        {
            new Thread(DataManagerSyncRunnable.create(dataManager)).start();
        }
    }

    public static void startDataManager(DataManager dataManager){
        dataManager.start();
    }

    /**
     * Clears the saved base, venue and facility configurations. It does not change the state or
     * touch the configuration already loaded.
     */
    public void resetConfiguration()
    {
        if (storage == null)
        {
            Plog.e("Failed to reset configuration, storage is inaccessible at the moment");
            return;
        }
        storage.clear(DataType.BaseConfiguration, null);
        storage.clear(DataType.VenueConfiguration, null);
        storage.clear(DataType.FacilityConfiguration, null);
    }

    /**
     * Allowed only while OFF. It removes the saved user session and the device UUID preference, so
     * the next start finds no session and registers the device again. apply writes the preference
     * without waiting.
     */
    public boolean resetDeviceIdentifier()
    {

        if (state != State.OFF)
        {
            Plog.w("Resetting device identifier is only allowed while Pointr is not running. Stop " +
                    "Pointr (with pointr.stop) and try again");
            return false;
        }

        Context applicationContext = Injector.findObjectForClass(Context.class);
        if (applicationContext == null)
        {
            Plog.e("Context is not ready. Please call Pointr.with(Context applicationContext, LicenseKey licenseKey) first");
            return false;
        }

        Storage storage = Injector.objectForClass(Storage.class);

        storage.clear(DataType.UserSession, null);

        SharedPreferences preferences;
        preferences = applicationContext.getSharedPreferences("kPTRKeyPreferencesFile",
                Context.MODE_PRIVATE);

        preferences.edit().remove("deviceUuid").apply();

        Plog.v("Device identifier successfully reset! Will register as new user upon next call to start.");

        return true;
    }

    /**
     * Static helper. It only logs when the position manager is unavailable, which includes every
     * time the state is OFF.
     */
    public static void startPositionManager(PointrBase pointrBase){
        PositionManager positionManager = pointrBase.getPositionManager();
        if (positionManager != null)
        {
            positionManager.start();
        } else {
            Plog.w("Cannot access Position Manager to start");
        }
    }

    // endregion

    // region Init Methods

    private synchronized void startAfterSdkConfig()
    {
        Plog.v("Starting Pointr - Step after SDK 1");
        Plog.v("Start step after SDK configuration");
        // The ordinal check lets the call run only from OFF or CONFIGURING. For example,
        // onConfigurationUpdate in CONFIGURING (ordinal 1) goes on, and a second call finding
        // VALIDATING (2) or later returns, so validation starts once per start.
        if (state.ordinal() >= State.VALIDATING.ordinal())
        {
            Plog.w("Pointr has already started/passed validation");
            return;
        }
        setState(State.VALIDATING);
        final ConfigurationManager configurationManager = getConfigurationManager();

        if (configurationManager == null)
        {
            Plog.e("Couldn't access Configuration Manager, Pointr cannot start");
            stop();
            return;
        }

        Plog.v("Current configuration " + configurationManager.getCurrentConfiguration());
        Plog.v("Starting Pointr - Step after SDK 2");

        final ExpiryLicenseChecker expiryLicenseChecker = new ExpiryLicenseChecker();
        // Everything after validation happens inside this callback, including the move to
        // REGISTERING and device registration. A blocking result adds an error and stops, so the
        // state never passes VALIDATING.
        expiryLicenseChecker.validate(licenseKey, new LicenseChecker.ValidationCallback()
        {
            @Override
            public void onResult(boolean needToBlock)
            {
                Plog.v("Starting Pointr - License validation result");
                if (needToBlock)
                {
                    Plog.e("Cannot validate API key. Please check your licence key.");

                    PointrBase.getErrors(PointrBase.this).add(new ErrorMessage("Licence validation has failed. Please check application licence."));
                    PointrBase.this.stop();
                    return;
                } else
                {
                    Plog.v("No need to block for licence. Pointr starting...");
                }

                Plog.v("Starting Pointr - Starting Content managers");
                // Content managers start on their own thread while registration goes on here. That
                // thread runs at the same time as the state move to REGISTERING.
                new Thread(PointrBaseRunnable.create(PointrBase.this)).start();

                // The geofence manager starts only when the current configuration enables it.
                if (configurationManager.getCurrentConfiguration().getGeofenceManagerConfig().getIsEnabled())
                {
                    Plog.i("Starting Geofence Manager");
                    if (getGeofenceManager() != null)
                    {
                        getGeofenceManager().start();
                    } else {
                        Plog.w("Cannot get geofenceManager. Neither data management nor " +
                                "configuration will start automatically");
                    }
                } else {
                    Plog.w("Geofence manager is disabled. Neither data management nor " +
                            "configuration will start automatically");
                }

        Plog.v("Starting Pointr - Beginning device registration");
        // Registration begins after license approval. A device that already has a session skips
        // the network call and goes straight to startAfterRegistration.
        setState(State.REGISTERING);

        UserManager userManager = getUserManager();
        if (userManager == null)
        {
            Plog.e("Cannot access User Manager - library cannot start");
            PointrBase.this.stop();
            return;
        }

        if (userManager.getCurrentUserSession() != null)
        {
            Plog.i("Device already registered - continue with library start");
            runStartAfterRegistration(PointrBase.this);
            return;
        }

                Plog.v("Starting Pointr - Waiting for login");
                Plog.i("Device not registered - will register device online now");
                // Registration runs online; the start continues when the callback built by
                // UserRegistrationCallback is called.
                userManager.registerDevice(UserRegistrationCallback.create(PointrBase.this));
            }
        });
    }

    /**
     * Last start stage. The state becomes RUNNING or BACKGROUND depending on whether the app is in
     * the foreground. Then maintenance, location sharing when enabled online, and push
     * registration when enabled start in that order.
     */
    private synchronized void startAfterRegistration()
    {
        Plog.v("Starting Pointr - Start after device registration");

        logLibraryInfo();

        // Returns early so a second registration callback cannot start the user-dependent managers
        // twice.
        if (state == State.RUNNING || state == State.BACKGROUND)
        {
            Plog.w("Pointr has already started running");
            return;
        }

        // The initial state follows the current foreground status. The activity callbacks handle
        // later switches.
        if (ActivityStatusTracker.getInstance().isInForeground())
        {
            setState(State.RUNNING);
        } else
        {
            setState(State.BACKGROUND);
        }

        Plog.v("Start step after device registration");

        Plog.i("User already logged in. Starting user dependent managers.");

        Plog.v("Starting Pointr - Start maintenance manager");
        MaintenanceManager maintenanceManager = getMaintenanceManager();
        if (maintenanceManager != null)
        {
            maintenanceManager.start();
        } else {
            Plog.w("Maintenance manager is null. Cannot send battery data to server.");
        }

        // Enable location sharing only if configured, before push registration
        ConfigurationManager configurationManager = getConfigurationManager();
        // When any part of the configuration is missing, only location sharing is skipped, and the
        // push steps still run. The push section below instead returns on the first missing part.
        if (configurationManager == null)
        {
            Plog.w("Cannot access Configuration Manager");
        } else
        {
            CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();
            if (coreConfiguration == null)
            {
                Plog.w("Cannot access Core Configuration to check for location sharing");
            } else
            {

                LocationSharingConfiguration locationSharingConfig = coreConfiguration.getLocationSharingConfiguration();

                if (locationSharingConfig == null)
                {
                    Plog.w("Cannot access location sharing configuration");
                } else
                {
                    if (locationSharingConfig.getIsOnlineLocationSharingEnabled())
                    {
                        LocationSharingManager locationSharingManager = getLocationSharingManager();

                        if (locationSharingManager ==  null)
                        {
                            Plog.w("Cannot access Location Sharing Manager");
                        } else {
                            locationSharingManager.start();
                        }
                    } else {
                        Plog.i("Location sharing is disabled via configuration");
                    }
                }
            }
        }

        Plog.v("Starting Pointr - Start push manager");

        // Fetched again rather than reused, because the null-checked reference above is out of
        // scope here.
        configurationManager = getConfigurationManager();
        if (configurationManager == null)
        {
            Plog.w("Cannot access Configuration Manager");
            return;
        }

        CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();
        if (coreConfiguration == null)
        {
            Plog.w("Cannot access Core Configuration to check for push registration");
            return;
        }

        PushManagerConfiguration pushConfig = coreConfiguration.getPushManagerConfiguration();

        if (pushConfig == null)
        {
            Plog.w("Cannot access push manager configuration");
            return;
        }

        // Register for push if configured to do so
        if (pushConfig.getEnabled())
        {
            PushManager pushManager = getPushManager();
            if (pushManager == null)
            {
                Plog.w("Cannot access Push Manager");
                return;
            }

            Plog.v("Starting Pointr - Register for push");
            // Push registration finishes later. Its result is only logged and never changes the
            // state or the errors list.
            pushManager.registerAppForPush(new PushManagerCallback()
            {
                @Override
                public void onSuccess()
                {
                    Plog.i("Successfully registered device for push notifications");
                }

                @Override
                public void onError(String error)
                {
                    // A null error is shown as "unknown error" so the log message is always
                    // complete.
                    error = error == null ? "unknown error" : error;
                    Plog.e("Failed to register device for push notifications - " + error);
                }
            });

        } else {
            Plog.i("Push is disabled via configuration");
        }
    }

    /**
     * setState(OFF) runs before the lists are replaced. Asynchronous failure notifications
     * therefore carry copies of the old errors list, and later errors go to a fresh list. In
     * the constructor both listener fields are still null, so nothing is sent.
     */
    private void initialize()
    {
        this.setState(State.OFF);
        this.errors = new LinkedList<>();
        this.warnings = new LinkedList<>();
    }

    // endregion

    // region Module Getters

    public MapManager getMapManager()
    {
        // Each state-gated getter returns null and logs a warning while OFF, so callers must check
        // for null. Outside OFF the instance comes from the Injector.
        if (state == State.OFF)
        {
            Plog.w("Cannot access Map Manager - Pointr is not started.");
            return null;
        }
        return Injector.objectForClass(MapManagerImpl.class);
    }

    public GraphManager getGraphManager()
    {
        if (state == State.OFF)
        {
            Plog.w("Cannot access Graph Manager - Pointr is not started.");
            return null;
        }
        return Injector.objectForClass(GraphManagerImpl.class);
    }

    public LocationSharingManager getLocationSharingManager()
    {
        if (state == State.OFF)
        {
            Plog.w("Cannot access Location Sharing Manager - Pointr is not started.");
            return null;
        }
        return Injector.objectForClass(LocationSharingManagerImpl.class);
    }

    public PoiManager getPoiManager()
    {
        if (state == State.OFF)
        {
            Plog.w("Cannot access Poi Manager - Pointr is not started.");
            return null;
        }
        return Injector.objectForClass(PoiManagerImpl.class);
    }

    public TurnByTurnDirectionManager getTurnByTurnDirectionManager()
    {
        if (state == State.OFF)
        {
            Plog.w("Cannot access Turn by turn direction Manager - Pointr is not started.");
            return null;
        }
        return Injector.objectForClass(TurnByTurnDirectionManager.class);
    }

    public GeofenceManager getGeofenceManager()
    {
        if (state == State.OFF)
        {
            Plog.w("Cannot access Geofence Manager - Pointr is not started.");
            return null;
        }
        return Injector.objectForClass(GeofenceManagerImpl.class);
    }

    public DefaultBeaconCodec getBeaconCodec(){
        if (state == State.OFF){
            Plog.w("Cannot access beacon codec - Pointr is not started");
            return null;
        }
        return Injector.objectForClass(DefaultBeaconCodec.class);
    }

    /**
     * Not gated on state, because start uses it before the data modules. An exception from the
     * Injector is logged and turned into null.
     */
    public VenueFacilityManager getVenueFacilityManager()
    {
        try {
            return Injector.objectForClass(DefaultVenueFacilityManager.class);
        } catch (Exception exception) {
            Plog.e("Exception while trying to access Venue Facility Manager (" + exception.getMessage() +")");
            return null;
        }
    }

    /**
     * Not gated on state: push, user and configuration managers are used while the library is
     * starting or stopping.
     */
    public PushManager getPushManager()
    {
        return Injector.objectForClass(PushManagerImpl.class);
    }

    public UserManager getUserManager()
    {
        return Injector.objectForClass(UserManagerImpl.class);
    }

    public DataManager getDataManager()
    {
        if (state == State.OFF)
        {
            Plog.w("Cannot access Data Manager - Pointr is not started.");
            return null;
        }
        return Injector.objectForClass(PointrDataManager.class);
    }

    public PathManager getPathManager()
    {
        if (state == State.OFF)
        {
            Plog.w("Cannot access Path Manager - Pointr is not started.");
            return null;
        }
        return Injector.objectForClass(PathManagerImpl.class);
    }

    public WallManager getWallManager()
    {
        if (state == State.OFF)
        {
            Plog.w("Cannot access Wall Manager - Pointr is not started.");
            return null;
        }
        return Injector.objectForClass(WallManagerImpl.class);
    }

    synchronized public PositionManager getPositionManager()
    {
        if (state == State.OFF)
        {
            Plog.w("Cannot access Position Manager - Pointr is not started.");
            return null;
        }

        return Injector.objectForClass(PositionManagerImpl.class);
    }

    synchronized public GpsTrackingService getGpsTracker(){
        return Injector.objectForClass(GpsTrackingService.class);
    }

    /**
     * Registers the listener on every call. Calling it twice with the same listener adds it again,
     * unless the manager ignores duplicates.
     */
    public ConfigurationManager getConfigurationManager(ConfigurationManagerBase.Listener listener)
    {
        ConfigurationManager configurationManager = Injector.objectForClass(ConfigurationManagerImpl.class);
        configurationManager.addListener(listener);
        return configurationManager;
    }

    public ConfigurationManager getConfigurationManager()
    {
        return Injector.objectForClass(ConfigurationManagerImpl.class);
    }

    public MaintenanceManager getMaintenanceManager()
    {
        if (state == State.OFF)
        {
            Plog.w("Cannot access Maintenance Manager - Pointr is not started.");
            return null;
        }
        return Injector.objectForClass(MaintenanceManager.class);
    }

    // endregion

    // region Base Event Listeners

    public synchronized void addListener(PointrListener listener)
    {
        // The set is created only when the first listener arrives, and adding a listener that is
        // already registered has no effect.
        if (listeners == null)
        {
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add(listener);
    }

    public synchronized void removeListener(PointrListener listener)
    {
        if (listeners != null)
        {
            listeners.remove(listener);
            // An empty set becomes null again, so setState and stop see the same "no listeners"
            // value either way.
            if (listeners.size() == 0)
            {
                listeners = null;
            }
        }
    }

    /**
     * Reads the state and warnings when the call runs, not when the change happened, and calls the
     * listener on the current thread.
     */
    public static void notifyListenerState(PointrBase base, PointrListener pointrListener){
        pointrListener.onStateUpdated(base.state, base.warnings);
        Plog.v("Done notifying" + pointrListener.getClass().getSimpleName());
    }
    private static void notifyFailureAsync(PointrListener pointrListener, List<ErrorMessage> errors){
        if(pointrListener != null){
            // Each listener gets its own copy, because notifyFailure clears the list it delivers.
            new Thread(PointrListListenerRunnable.create(pointrListener, errors == null ? null : new LinkedList<>(errors))).start();
        }
    }

    /**
     * Gives the live list, not a copy, so callers such as the license callback can add errors
     * before calling stop.
     */
    public static List getErrors(PointrBase base){
        return base.errors;
    }

    public static void runStartAfterRegistration(PointrBase base){
        base.startAfterRegistration();
    }

    /**
     * Clears the list it was given, but only when onFailure returns normally. Exceptions thrown by
     * the listener are logged and never reach the caller.
     */
    public static void notifyFailure(PointrListener pointrListener, List errors){
        try {
            pointrListener.onFailure(errors);
            if (errors != null)
            {
                errors.clear();
            }
            Plog.v("Done notifying" + pointrListener.getClass().getSimpleName());
        } catch (Exception e){
            Plog.w("Exception while notifying - " + e.getMessage());
        }
    }

    /**
     * Starts the wall manager first, then hands initialization to PointrBaseInitRunnable on its
     * own thread, then starts the poi, map, graph and path managers. Without a configuration
     * manager it returns before those last four start.
     */
    public static void startContentManagers(PointrBase base){
        Plog.v("Content 1");
        // Only warns: the method still runs on the main thread, and long start calls there can
        // block the UI.
        if(Looper.myLooper() == Looper.getMainLooper()){
            Plog.w("Content managers are started on main thread - not advised for performance");
        }
        WallManager wallManager = base.getWallManager();
        if (wallManager != null)
        {
            wallManager.start();
        } else {
            Plog.w("Cannot access Wall Manager to start");
        }

        Plog.v("Content 2");
        new Thread(PointrBaseInitRunnable.create(base)).start();

        Plog.v("Content 3");
        ConfigurationManager configurationManager = base.getConfigurationManager();
        if (configurationManager == null)
        {
            Plog.w("Cannot access Configuration Manager");
            return;
        }

        Plog.v("Content 4");
        PoiManager poiManager = base.getPoiManager();
        if (poiManager != null)
        {

            poiManager.start();
        } else {
            Plog.w("Cannot access Poi Manager to start");
        }

        Plog.v("Content 5");
        MapManager mapManager = base.getMapManager();
        if (mapManager != null)
        {

            mapManager.start();
        } else {
            Plog.w("Cannot access Map Manager to start");
        }

        Plog.v("Content 6");
        GraphManager graphManager = base.getGraphManager();
        if (graphManager != null)
        {

            graphManager.start();
        } else {
            Plog.w("Cannot access Graph Manager to start");
        }

        Plog.v("Content 7");
        final PathManager pathManager = base.getPathManager();
        if (pathManager != null)
        {

            pathManager.start();
        } else {
            Plog.w("Cannot access Path Manager to start");
        }
    }

    // endregion

    // region Configuration Update Listener

    @Override
    public void onConfigurationUpdateFail()
    {
        // A failure matters only while CONFIGURING, and then it ends the start with an error. In
        // any later state it is ignored.
        if (state.equals(State.CONFIGURING))
        {
            errors.add(new ErrorMessage("Invalid local configuration, please ensure you have a valid configuration file in the bundle"));
            stop();
        }
    }

    @Override
    public void onConfigurationUpdate()
    {
        Plog.v("PointrBase - onConfigurationManagerConfigurationUpdated");

        // While CONFIGURING, a valid SDK configuration continues a start that was waiting for one.
        // A missing or invalid one keeps waiting for the next update.
        if (state.equals(State.CONFIGURING))
        {
            final ConfigurationManager configurationManager = getConfigurationManager();
            if (configurationManager == null)
            {
                Plog.w("Cannot access Configuration Manager");
                return;
            }

            final CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();
            if (coreConfiguration == null)
            {
                Plog.w("Cannot access Core Configuration");
                return;
            }

            final SdkConfiguration sdkConfiguration = coreConfiguration.getSdkConfiguration();
            if (sdkConfiguration == null || !sdkConfiguration.isValid())
            {
                Plog.w("SDK configuration is null or invalid");
                return;
            }

            Plog.i("SDK configuration is valid, ready to continue Pointr start");
            startAfterSdkConfig();
        }
    }

    // endregion

    // region Base Event Listener

    @Override
    public void onDataManagerStartDataManagementForVenue(Venue venue, Facility facility, boolean online) {}

    @Override
    public void onDataManagerBeginProcessingDataForVenue(Venue venue, Facility facility, final DataType type, boolean online) {}

    @Override
    public void onDataManagerEndProcessingDataForVenue(Venue venue, Facility facility,
                                                       final DataType type, boolean online,
                                                       boolean success, List<ErrorMessage> errors)
    {
        final StringBuilder message;
        message = new StringBuilder();
        message.append("Data processed for facility " + (facility != null ? facility.getFacilityId() : " none") +
                " in venue " + (venue != null ? venue.getVenueId() : "none") +
                " - type " + type.toString() +
                " - online " + online +
                " - success " + success);

        // Adds each error text after the summary, giving one log line per processed data type.
        for (ErrorMessage currentMessage : errors)
        {
            message.append(" , " + currentMessage.getMessage());
        }

        Plog.v(message.toString());

        // Only a failed local (not online) base configuration stops the library. Online failures
        // and other data types are just logged.
        if(type.equals(DataType.BaseConfiguration) && !online && !success){
            Plog.e("Couldn't parse local configuration. SDK cannot start. Please ensure you have followed " +
                    "guidelines to include 'BaseConfiguration.json' file");
            this.errors.add(new ErrorMessage("Couldn't parse local configuration. SDK cannot start. Please ensure you have followed " +
                    "guidelines to include 'BaseConfiguration.json' file"));
            stop();
        }
    }

    @Override
    public void onDataManagerBeginProcessingMapUpdateForVenue(Venue venue, Facility facility, int mapIndex,
                                                              DataType type, boolean online) {}

    @Override
    public void onDataManagerEndProcessingMapUpdateForVenue(Venue venue, Facility facility, int mapIndex,
                                                            DataType type, boolean online, boolean success,
                                                            List<ErrorMessage> errors) {}

    @Override
    public void onDataManagerCompleteAllForVenue(Venue venue, Facility facility, boolean success,
                                                 boolean online, List<ErrorMessage> errors) {}

    @Override
    public void onDataManagerBeginProcessingGlobalData(DataType type, boolean online) {}

    @Override
    public void onDataManagerEndProcessingGlobalData(DataType type, boolean online, boolean success) {}

    @Override
    public void onVenueReady(Venue venue) {}

    // endregion

    @Override
    public void onApplicationInForeground()
    {
        // Activity callbacks only switch between RUNNING and BACKGROUND. They never move the
        // library out of any other state, so they cannot skip or restart start-up steps.
        if (getState() == State.BACKGROUND)
        {
            setState(State.RUNNING);
        }
    }

    @Override
    public void onApplicationInBackground()
    {
        if (getState() == State.RUNNING)
        {
            setState(State.BACKGROUND);
        }
    }

    @Override
    public void onApplicationStopped()
    {
        // Stopping the app moves the state to BACKGROUND, the same as going to the background.
        if (getState() == State.RUNNING)
        {
            setState(State.BACKGROUND);
        }
    }

    // region Private
    private void logLibraryInfo()
    {
        // Builds one multi-line summary: version, platform release, endpoint from the SDK
        // configuration, device identifier and the current errors. It is logged at info level. A
        // missing endpoint shows as "(null)", and a missing session gives an empty user ID.
        final StringBuilder info = new StringBuilder();
        info.append("\n========== POINTR LIBRARY INFO ==========");
        info.append("\nLibrary Version :" + getLibraryVersion());
        info.append("\nAndroid Version :" + Build.VERSION.RELEASE);
        info.append("\nConfigured Endpoint :");
        if (getConfigurationManager() != null && getConfigurationManager().getCurrentConfiguration() != null && getConfigurationManager().getCurrentConfiguration().getSdkConfiguration() != null)
        {
            info.append(getConfigurationManager().getCurrentConfiguration().getSdkConfiguration().getBaseUrl());
        } else
        {
            info.append("(null)");
        }

        String userId = "";
        if (getUserManager() != null && getUserManager().getCurrentUserSession() != null)
        {
            userId = getUserManager().getCurrentUserSession().getDeviceIdentifier();
        }
        info.append("\nUser ID :" + userId);
        info.append("\nPointr Mode :Production");
        info.append("\nError Messages :" + errors.toString());
        info.append("\n=========================================\n");

        Plog.i(info.toString());
    }

    private static String getLibraryVersion()
    {
        return "5.3.13";
    }
    // endregion
}
