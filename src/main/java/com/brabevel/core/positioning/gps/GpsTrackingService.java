/*
 * A scheduled job that chooses a GPS polling interval and priority from the current configuration
 * and any saved values. It then registers location updates that arrive as broadcasts at
 * GpsBroadcastReceiver through a PendingIntent. onCreate resolves the context, storage and
 * configuration manager and registers itself for configuration updates, which onDestroy removes. A
 * configuration update changes only the no-power interval, which the next job start uses while the
 * app is in the background. Positions reach the static listener set through notifyGpsListeners,
 * one new thread per listener. requestIntervalSeconds is static, so every instance reads and
 * writes the same value.
 */
package com.brabevel.core.positioning.gps;

import android.Manifest;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.brabevel.GeofenceStore;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.PositionManagerConfiguration;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.Storage;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.Position;
import com.brabevel.core.receiver.GpsBroadcastReceiver;
import com.brabevel.core.utils.PointrHelper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * As a configuration listener, onConfigurationUpdate runs only after onCreate has added this
 * instance to the configuration manager.
 */
@Singleton
public class GpsTrackingService extends JobService implements ConfigurationManagerBase.Listener
{
    /**
     * The callbacks/ what to do with new position is limited to listeners added with this interface
     */
    public interface GpsTrackedListener
    {
         void gpsTrackedTo(Position position);
    }

    /**
     * Context to be used for various purposes
     */
    @Dependency
    public Context applicationContext;

    /**
     * Store created with the application's files directory.
     */
    public GeofenceStore fileStorage;

    /**
     * Set only in onConfigurationUpdate.
     */
    private CoreConfiguration coreConfiguration;

    /**
     * How frequent we will check for location, in seconds
     */
    public static int requestIntervalSeconds = 60 * 7;

    /**
     * The default accuracy for the gps
     */
    public static int defaultGpsTimeAccuracy = 100;

    /**
     * Priority currently used for gps requests
     */
    private GpsPriority gpsPriority = GpsPriority.noPower;

    /**
     * What is the interval we want to get updates when we are using the gps in no power mode, in seconds
     */
    public int noPowerIntervalSeconds = 60 * 1;

    /**
     * Background update interval, in seconds
     */
    public int backgroundIntervalSeconds = 60 * 120;

    public float minDistanceMeters;

    /**
     * Holds the listeners to be notified in case of GPS location update.
     */
    public static Set<GpsTrackedListener> gpsListeners =
            new CopyOnWriteArraySet<GpsTrackedListener>();

    /**
     * Looked up in onCreate and may be null; when it is, onStartJob skips the stored overrides and
     * createLocationRequest skips saving.
     */
    public Storage storage;

    private ConfigurationManager configurationManager;

    /**
     * Replaced by each createLocationRequest call and read by startLocationUpdates, so it must be
     * built before updates are requested.
     */
    public LocationRequest locationRequest = null;

    @SuppressWarnings("all")
    public GpsTrackingService()
    {
        Plog.v("Constructing gps tracker");
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Plog.v("Entered start command : " + hashCode());

        // If the context cannot be recovered, returning false ends the job without requesting any
        // updates.
        if(!hasValidContext())
        {
            Plog.e("The Android OS messed up and lost context for the service. Will try from objectfactory, or not create.");
            applicationContext = Injector.objectForClass(Context.class);
            if(applicationContext == null)
            {
                Plog.e("Cannot find context from object factory as well. Cannot start");
                return false;
            }
        }

        Pointr pointr = Pointr.getPointr();
        boolean storageInitialized = storage != null;

        //Configuration update
        if(pointr == null)
        {
            Plog.w("Cannot access pointr, something is wrong");
            //Have a fallback mechanism in case we deal with null
            this.gpsPriority = GpsPriority.balancedPower;
        }
        else
        {
            ConfigurationManager configManager = pointr.getConfigurationManager();
            if(configManager != null && configManager.getCurrentConfiguration() != null)
            {
                PositionManagerConfiguration positionManagerConfig = configManager.getCurrentConfiguration().getPositionManagerConfig();
                // Writes the static interval, so every instance sees the configured value.
                requestIntervalSeconds = positionManagerConfig.getGpsTimeAccuracyInSecondsAndroid();
                this.gpsPriority = positionManagerConfig.getGpsRequestPriority();
            }
        }

        if(storageInitialized)
        {
            // Stored values win over configured ones unless the priority is null or the interval
            // is 0. For example, a stored interval of 0 with a configured 420 keeps 420, and the
            // result is then saved back.
            this.gpsPriority = storage.getCurrentGpsPriority() == null ? this.gpsPriority : storage.getCurrentGpsPriority();
            requestIntervalSeconds = storage.getCurrentGpsUpdateInterval() == 0 ? requestIntervalSeconds : storage.getCurrentGpsUpdateInterval();
            saveGpsSettings();
        }

        //Start location updates
        FusedLocationProviderClient focusedFusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(applicationContext);
        // Only noPower while the app is in the background uses the no-power request. Every other
        // case, including highAccuracy, falls to balancedPower with requestIntervalSeconds.
        // Because createLocationRequest overwrites gpsPriority and requestIntervalSeconds, the
        // background path also stores noPowerIntervalSeconds as the current interval.
        if(this.gpsPriority == GpsPriority.noPower && PointrHelper.isAppInBackground(applicationContext))
        {
            locationRequest = createLocationRequest(noPowerIntervalSeconds, GpsPriority.noPower);
        }
        else
        {
            locationRequest = createLocationRequest(requestIntervalSeconds, GpsPriority.balancedPower);
        }

        startLocationUpdates(focusedFusedLocationProviderClient);

        // Returning false marks the job's work as done. Updates keep arriving through the
        // PendingIntent registered with the fused client, not through this job.
        return false;
    }

    public final void startLocationUpdates(FusedLocationProviderClient fusedLocationProviderClient)
    {
        // Updates are requested if either fine or coarse location permission is granted; the
        // method returns early only when both are missing.
        if(ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
         && ActivityCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            Plog.w("Could not request location updates, please give location permission to use the features of the sdk");
            return;
        }
        Plog.v("Requesting location with update interval:" + locationRequest.getInterval() + " and priority: " + locationRequest.getPriority());
        if(fusedLocationProviderClient != null && locationRequest != null)
        {
            //Request location updates
            fusedLocationProviderClient.requestLocationUpdates(locationRequest, createLocationPendingIntent());
        }
    }

    private PendingIntent createLocationPendingIntent() {

        // Uses the service itself once its base context is attached, and falls back to the
        // injected application context otherwise.
        Context ctx = getBaseContext() != null ? this : applicationContext;
        Intent intent = new Intent(ctx, GpsBroadcastReceiver.class);
        intent.setAction("com.google.android.gms.location.sample.locationupdatespendingintent.action" +
                ".PROCESS_UPDATES");
        // Request code 0, the same action and FLAG_UPDATE_CURRENT give an equal PendingIntent on
        // every call, so a new request replaces the one registered before instead of adding a
        // second stream.
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public boolean onStopJob(final JobParameters params) {
        Plog.v("Stopped job");
        jobFinished(params, false);
        // Returning true after jobFinished asks the scheduler to reschedule the stopped job.
        return true;
    }

    //region GPS related

    private void saveGpsSettings()
    {
        // Expects storage to be non-null; both callers check this first.
        this.storage.saveCurrentGpsUpdateInterval(requestIntervalSeconds);
        this.storage.saveCurrentGpsPowerAccuracy(this.gpsPriority);
    }

    /**
     * Creates a new location request object for gps service
     * @param requestIntervalInSeconds Intervals in seconds beyond which the gps will check location
     * @param priority Priority of the power saving we want to apply
     */
    public final LocationRequest createLocationRequest(final int requestIntervalInSeconds, final GpsPriority priority)
    {
        // Apart from building the request, this overwrites the locationRequest field, gpsPriority
        // and the static requestIntervalSeconds, and saves them when storage exists.
        locationRequest = new LocationRequest();
        // Each case sets its own priority; any other value ends up with balanced power priority
        switch (priority)
        {
            case noPower:
                //noinspection deprecation
                locationRequest.setPriority(LocationRequest.PRIORITY_NO_POWER);
                gpsPriority = GpsPriority.noPower;
                break;
            case highAccuracy:
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                gpsPriority = GpsPriority.highAccuracy;
                break;
            case balancedPower:
                //noinspection deprecation
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                gpsPriority = GpsPriority.balancedPower;
                break;
            default:
                //noinspection deprecation
                locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                gpsPriority = GpsPriority.balancedPower;
                break;
        }

        // The interval is in milliseconds, so 420 seconds becomes 420000.
        locationRequest.setInterval(requestIntervalInSeconds * 1000);
        // The fastest interval is a tenth of the interval, using integer division before scaling.
        // For example, 420 gives 42000 ms, 60 gives 6000 ms, and any value under 10 gives 0.
        locationRequest.setFastestInterval((requestIntervalInSeconds / 10) * 1000);

        requestIntervalSeconds = requestIntervalInSeconds;

        Plog.v("Creating location request with time interval :" + String.valueOf(requestIntervalSeconds));

        // Added logic to hold on to the values in case it is requested later.
        if(storage != null)
        {
            saveGpsSettings();
        }

        return locationRequest;
    }

    //endregion

    //region Lifecycle

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the context check so that the injected applicationContext can be tested
        // afterwards.
        Injector.satisfyDependencies(this);
        if(!hasValidContext()) {
            Plog.e("The Android OS messed up and lost context for the service. Will try from objectfactory, or not create.");
            applicationContext = Injector.objectForClass(Context.class);
            if(applicationContext == null)
            {
                Plog.e("Cannot find context from object factory as well. Cannot start");
                return;
            }
        }
        storage = Injector.findObjectForClass(Storage.class);
        Plog.v("- onCreate");
        Pointr pointr = Pointr.getPointr();
        ConfigurationManager configManager = pointr != null ? pointr.getConfigurationManager() : null;
        configurationManager = configManager;

        // Returning here leaves the service without a configuration listener and with fileStorage
        // null.
        if(configurationManager == null)
        {
            Plog.w("Cannot access configuration manager. Will not start GPS tracking");
            return;
        }

        configurationManager.addListener(this);

        // The geofence store is built for the application's files directory path.
        fileStorage = Injector.objectForClass(GeofenceStore.class, applicationContext.getFilesDir().getAbsolutePath());
    }

    @Override
    public void onDestroy() {
        Plog.v("onDestroy");

        Pointr pointr = Pointr.getPointr();
        // Prefers the current manager and falls back to the one saved in onCreate, so the listener
        // added there can still be removed.
        ConfigurationManager configManager = pointr != null ? pointr.getConfigurationManager() : configurationManager;
        configurationManager = configManager;

        if(configurationManager == null)
        {
            Plog.w("Cannot access configuration manager. Can not remove its listeners, may cause memory leaks");
            return;
        }

        configurationManager.removeListener(this);
    }

    //endregion

    //region Listener related

    public static void addGpsListener(final GpsTrackedListener listener)
    {
        // A set, so adding the same listener twice has no effect.
        gpsListeners.add(listener);
    }

    public static void notifyGpsListeners(final Position position)
    {
        // The copy-on-write set lets iteration run over a snapshot while listeners are added. Each
        // listener gets its own new thread, so a slow listener does not delay the others, but the
        // order of calls is not fixed.
        for(GpsTrackedListener listener : gpsListeners)
        {
            Thread t1 = new Thread(() -> notifyListener(listener, position));
            t1.start();
        }
    }

    public static void notifyListener(final GpsTrackedListener listener,final Position position)
    {
        try
        {
            // Any exception from a listener is caught and logged, so it ends only that listener's
            // thread.
            listener.gpsTrackedTo(position);
            Plog.v("Done notifying" + listener.getClass().getSimpleName());
        }
        catch (Exception exception)
        {
            Plog.w("Exception while notifying - " + exception.getMessage());
        }
    }

    //endregion

    @Override
    public void onConfigurationUpdate() {
        // Uses the manager stored in onCreate, which is the one this instance was registered with.
        coreConfiguration = configurationManager.getCurrentConfiguration();
        PositionManagerConfiguration positionManagerConfiguration = coreConfiguration != null ? coreConfiguration.getPositionManagerConfig() : null;

        if(positionManagerConfiguration != null){
            // Only the no-power interval changes here. requestIntervalSeconds is read from the
            // same setting on the next onStartJob.
            noPowerIntervalSeconds = positionManagerConfiguration.getGpsTimeAccuracyInSecondsAndroid();
            Plog.v("Gps update interval updated to " + noPowerIntervalSeconds + " from config update");
        }
        else
        {
            Plog.v("Position manager configuration is null");
        }
    }

    @Override
    public void onConfigurationUpdateFail() {

    }

    public final boolean hasValidContext()
    {
        // The context counts as valid only when both the field and its application context are
        // non-null.
        boolean result = applicationContext != null && applicationContext.getApplicationContext() != null;
        if(!result)
        {
            Plog.w("Context is lost, this is related to object factory being freed by OS.");
        }

        return result;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Plog.v("Task removed");
    }
}
