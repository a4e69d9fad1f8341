/*
 * Bridges Android inputs to a native positioning engine: motion, magnetic, rotation-vector and
 * pressure sensor readings, decoded Bluetooth beacon sightings, GPS fixes, facility entry and
 * exit, wall lists and app foreground/background changes all end up as calls on one
 * PositionManagerWrapper. start() registers this object with the surrounding managers and calls
 * startPositioning() to open a background sensor thread, Bluetooth scanning and GPS tracking. It
 * then enters the current facility and starts the wrapper, while stop() undoes the registrations
 * and stops the wrapper. Most callbacks look up configuration again through fetchConfiguration(),
 * which prefers the current facility's configuration. The heading mode and fusion flag resolved
 * while registering sensors are shared state that buildNativeConfiguration() later copies into the
 * native configuration, so sensors must be registered before a native configuration is built.
 */
package com.brabevel.core.management;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.brabevel.core.bluetooth.interfaces.BluetoothDataProvider;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.configuration.PositionManagerConfiguration;
import com.brabevel.core.dataaccess.models.geofence.GeofenceEvent;
import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.fusion.enums.HeadingMode;
import com.brabevel.core.management.interfaces.Advertiser;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.gps.GpsTrackingService;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.Position;
import com.brabevel.core.receiver.BluetoothBroadcastReceiver;
import com.brabevel.core.receiver.GpsBroadcastReceiver;
import com.brabevel.core.utils.PointrHelper;
import com.brabevel.DefaultBeaconCodec;
import com.brabevel.BeaconLocation;
import com.brabevel.GeofenceStore;
import com.brabevel.BluetoothSupport;
import com.brabevel.BluetoothAdapterWrapper;
import com.brabevel.BeaconCodecProvider;
import com.brabevel.Beacon;
import com.brabevel.BeaconSignal;

import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * One object serves as the listener for sensor, activity-status, configuration, geofence,
 * venue/facility, wall, GPS and Bluetooth-state events, and also as the PositionManager the rest
 * of the code calls; every one of those inputs ends in a call on positionManagerWrapper. Callbacks
 * can arrive on different threads (sensor events come on sensorThread), and only start, stop, the
 * four listener methods and dispatchState are synchronized.
 */
@Singleton
public class PositionManagerImpl implements SensorEventListener,
        ActivityStatusTracker.Listener,
        ConfigurationManagerBase.Listener,
        GeofenceManager.Listener,
        PositionManager,
        VenueFacilityManager.Listener,
        WallManager.Listener,
        Advertiser<PositionManager.Listener>,
        GpsTrackingService.GpsTrackedListener,
        BluetoothBroadcastReceiver.BluetoothStateListener,
        BeaconCodecProvider
{

    /**
     * Holds the link to the native engine and the registered PositionManager listeners; it is
     * created once in the constructor and never replaced, so it survives stop() and a later
     * start().
     */
    private PositionManagerWrapper positionManagerWrapper;
    /**
     * Background thread whose looper delivers all sensor callbacks; each startPositioning() call
     * quits the previous one and creates a new one.
     */
    private HandlerThread sensorThread;
    /**
     * Handler on sensorThread passed to every registerListener call, so onSensorChanged runs off
     * the main thread; registerSensors reuses whichever handler startPositioning last created.
     */
    private Handler sensorHandler;
    /**
     * Guards start() against running twice; stop() clears it so the manager can be started again.
     */
    private boolean isStarted;
    private static final String className = PositionManagerImpl.class.getName();
    /**
     * Injected rather than set in the constructor, so it is only read from start() onward.
     */
    @Dependency
    private Context context;
    /**
     * Obtained from the Injector only when core Bluetooth is enabled in the configuration and the
     * device supports Bluetooth; otherwise it stays null, which the stop and background/foreground
     * paths check for.
     */
    private BluetoothDataProvider bluetoothDataProvider;
    private ActivityStatusTracker statusTracker;
    private SensorManager sensorManager;

    // Sensors
    private boolean hasAccelerometer;
    /**
     * Presence flags filled by detectSensors(); registerSensors resets all six to false first, so
     * each registration reflects what the device reports at that moment.
     */
    private boolean hasMagnetometer;
    private boolean hasGyroscope;
    private boolean hasRotationVectorSensor;
    private boolean hasGravitySensor;
    private boolean hasBarometer;

    /**
     * Heading mode this device can actually use, resolved in registerSensors from the configured
     * mode and the sensors present; null until the first registration, which
     * buildNativeConfiguration sends as 0.
     */
    private HeadingMode headingMode;

    // Rotation detection
    private WindowManager windowManager;
    /**
     * Captured once in start(); onSensorChanged reads its orientation only for the very first
     * event.
     */
    private Configuration deviceConfiguration;
    /**
     * Last orientation code (1 to 4) derived in onSensorChanged; the constructor's -1 marks that
     * no sensor event has been seen yet.
     */
    private int screenOrientation;

    /**
     * Starts true and is cleared by registerSensors when the accelerometer, or both the
     * magnetometer and the gyroscope, are missing; nothing in this class sets it back to true.
     */
    private boolean fusionEnabled = true;

    /**
     * Captures the venue/facility manager once; if it is null here the field stays null, start()
     * only logs, and enterFacility defers every facility with no listener registered to replay it.
     */
    public PositionManagerImpl() {
        Plog.v("PositionManager: Constructing...");
        screenOrientation = -1;

        venueFacilityManager = Pointr.getPointr().getVenueFacilityManager();

        positionManagerWrapper = new PositionManagerWrapper();
        isStarted = false;
        statusTracker = ActivityStatusTracker.getInstance();
        Plog.v("PositionManager: Constructed.");
    }


    /**
     * Returns whatever location the wrapper last holds; nothing is computed here.
     */
    @Override
    public CalculatedLocation getLastCalculatedLocation() {
        return positionManagerWrapper.getCurrentCalculatedLocation();
    }

    /**
     * Builds a fresh set on each call, so callers get a snapshot. The set always holds exactly one
     * of BluetoothNotSupported, BluetoothOn or BluetoothOff, and the location entries appear only
     * when coarse location permission is not granted. A null activity skips the rationale check,
     * so LocationAuthorizationRationaleCanShown cannot appear then.
     */
    @Override
    public EnumSet<PositionManager.State> getState(Activity activity) {
        EnumSet<PositionManager.State> states = EnumSet.noneOf(PositionManager.State.class);

        // 1. Check if any permissions are missing
        if (ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            // Rationale check needs an activity
            if (activity != null) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // The rationale flag is added alongside LocationAuthorizationMissing, not in
                    // place of it, so both can be reported together.
                    states.add(PositionManager.State.LocationAuthorizationRationaleCanShown);
                }
            }
            states.add(PositionManager.State.LocationAuthorizationMissing);
        }

        // 2. Is bluetooth turned on
        if (!BluetoothSupport.isBluetoothAvailable()) {
            states.add(PositionManager.State.BluetoothNotSupported);
        } else {
            BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
            if (defaultAdapter.isEnabled()) {
                states.add(PositionManager.State.BluetoothOn);
            } else {
                states.add(PositionManager.State.BluetoothOff);
            }
        }

        return states;
    }

    @Override
    public synchronized void start() {
        Plog.i("[PositionManager START]");

        // A second call returns before any registration, so listeners are never added twice.
        if (isStarted) {
            Plog.w("Trying to start PositionManager but it's already started - won't start");
            return;
        }

        isStarted = true;

        // Register to activity status tracker
        if (statusTracker != null) {
            statusTracker.registerListener(this);
        }


        // Both values are read here because onSensorChanged needs them; sensor events cannot
        // arrive before startPositioning further down, which runs after these assignments.
        windowManager =  (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        deviceConfiguration = context.getResources().getConfiguration();

        Pointr pointr = Pointr.getPointr();
        if (pointr != null) {

            // Register to configuration manager
            ConfigurationManager cm = pointr.getConfigurationManager();
            // Each missing manager is skipped with a log, so start() never fails on one; it only
            // leaves that input unwired.
            if (cm != null) {
                cm.addListener(this);
            } else {
                Plog.e("Cannot access configuration manager - will not listen for configuration updates");
            }

            // Register to wall manager
            WallManager wallManager = pointr.getWallManager();
            if (wallManager != null) {
                wallManager.addListener(this);
            } else {
                Plog.w("Cannot access wall manager - will not listen for wall updates");
            }

            // Register to facility manager
            if (venueFacilityManager != null) {
                // Registering here is what lets onVenueFacilityManagerReady replay a facility
                // entry that enterFacility deferred.
                venueFacilityManager.addListener(this);
            }
            else
            {
                Plog.w("Venue facility manager is not ready. Position Manager will not function properly");
            }

            // Start sensors, bluetooth and gps tracking; this resolves the heading mode that a
            // facility entered below sends to the native layer.
            startPositioning();

            // Register to geofence manager
            GeofenceManager geofenceManager = pointr.getGeofenceManager();
            if (geofenceManager != null) {

                geofenceManager.addListener(this);

                // The facility already current when this listener is added is entered directly
                // instead of waiting for a geofence callback; an id of -999 is skipped the same
                // way as a null facility.
                Facility facility = geofenceManager.getCurrentFacility();
                if (facility != null && facility.getFacilityId() != -999) {
                    enterFacility(facility);
                } else {
                    Plog.i("Current facility either null or invalid - will wait for a future geofence update");
                }

            } else {
                Plog.w("Cannot access geofence manager - will not listen for geofence updates");
            }

        } else {
            Plog.e("Cannot access Pointr - won't register to other managers");
        }

        // The wrapper starts only after the listeners above are registered and any current
        // facility has been entered.
        positionManagerWrapper.start();

        // Check for app background state immediately
        if (PointrHelper.isAppInBackground(context)) {
            this.onApplicationInBackground();
        }
    }

    @Override
    public synchronized void stop() {
        Plog.i("[PositionManager STOP]");
        // Cleared first, so a following start() is allowed even when the unregistration below is
        // skipped because the root object is unavailable.
        isStarted = false;

        Pointr pointr = Pointr.getPointr();

        if (pointr != null) {
            // Unregister from activity status tracker
            if (statusTracker != null) {
                statusTracker.unregisterListener(this);
            }

            // Unregister from configuration manager
            ConfigurationManager cm = pointr.getConfigurationManager();
            if (cm != null) {
                cm.removeListener(this);
            }

            // Unregister from geofence manager
            GeofenceManager geofenceManager = pointr.getGeofenceManager();
            if (geofenceManager != null) {
                geofenceManager.removeListener(this);
            }

            // Unregister from wall manager
            WallManager wallManager = pointr.getWallManager();
            if (wallManager != null) {
                wallManager.removeListener(this);
            }

            // Unregister from facility manager
            if (venueFacilityManager != null) {
                venueFacilityManager.removeListener(this);
            }

            // Stop sensor thread and sensor listeners
            if (sensorManager != null) {
                sensorHandler.removeCallbacksAndMessages(null);
                sensorThread.quitSafely();
                unregisterSensors();
            }

            BluetoothBroadcastReceiver.removeListener(this);

            // The provider loses this listener and is stopped, but the field keeps its reference.
            if (bluetoothDataProvider != null) {
                bluetoothDataProvider.removeListener(this);
                bluetoothDataProvider.stop();
            }

        } else {
            Plog.e("Cannot access Pointr - won't unregister from other managers");
        }

        // Stop cpp layer
        positionManagerWrapper.stop();
    }

    /**
     * Called from start() and again on every configuration update, so it first tears down any
     * previous sensor thread and registrations before creating new ones. A null configuration
     * returns before anything is touched, which leaves any earlier sensors, Bluetooth and GPS
     * wiring as they were.
     */
    private void startPositioning() {
        CoreConfiguration config = fetchConfiguration();

        if (config == null) {
            Plog.e("CRITICAL: Cannot fetch configuration. Will not listen to SensorManager and Bluetooth updates." +
                    "Will not do be able to start other positioning modules also.");
            return;
        }

        // Start sensor manager
        if (sensorManager != null) {
            sensorHandler.removeCallbacksAndMessages(null);
            sensorThread.quitSafely();
            unregisterSensors();
        }

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // The thread must be started before getLooper() is asked for its looper, hence start()
        // between construction and the Handler.
        sensorThread = new HandlerThread("Sensor thread", Process.THREAD_PRIORITY_BACKGROUND);
        sensorThread.start();
        sensorHandler = new Handler(sensorThread.getLooper());
        registerSensors(config);

        // Start bluetooth data provider
        if (config.getPositionManagerConfig().getCoreBluetoothEnabled() && BluetoothSupport.isBluetoothAvailable()) {
            bluetoothDataProvider = Injector.objectForClass(BluetoothAdapterWrapper.class);
            bluetoothDataProvider.addListener(this);
            bluetoothDataProvider.start();
        }

        // Listen for state changes
        try {
            // Bluetooth state changes are listened for whenever the device supports Bluetooth,
            // whatever the core Bluetooth flag says; any exception while registering is only
            // logged.
            if (BluetoothSupport.isBluetoothAvailable()) {
                BluetoothBroadcastReceiver.addListener(this);
            }
        } catch (Exception e)
        {
            Plog.e("Exception while trying to start positioning manager - " + e.getMessage());
        }


        // Start GPS Tracking
        if (config.getPositionManagerConfig()!=null && config.getPositionManagerConfig().getIsGpsTrackingEnabled()) {
            Injector.objectForClass(GeofenceStore.class, context.getFilesDir().getAbsolutePath()).writeFlag("isGpsEnabled");
            Plog.v("Starting gps tracking");
            Intent intentGps = new Intent(context, GpsBroadcastReceiver.class);
            context.sendBroadcast(intentGps);
            GpsTrackingService.addGpsListener(this);
        } else {
            GeofenceStore geofenceStore = Injector.objectForClass(GeofenceStore.class, context.getFilesDir().getAbsolutePath());
            if (geofenceStore.readFlag("isGpsEnabled")) {
                Plog.v("Starting gps tracking");
                Intent intentGps = new Intent(context, GpsBroadcastReceiver.class);
                context.sendBroadcast(intentGps);
                GpsTrackingService.addGpsListener(this);
            }
        }
    }

    /**
     * Uses the facility-specific configuration when the geofence manager reports a current
     * facility whose id is not -999. Otherwise it uses the current configuration, including when
     * the geofence manager is missing. Returns null when the root object or the configuration
     * manager is unavailable, and otherwise whatever the configuration manager returns. It keeps
     * no state, so callers fetch anew on each event.
     */
    private static CoreConfiguration fetchConfiguration() {
        Pointr pointr = Pointr.getPointr();

        if (pointr == null) {
            Plog.e("Cannot fetch physical configuration - cannot access pointr");
            return null;
        }

        // Get current facility (if we have it)
        Facility facility = null;
        GeofenceManager geofenceManager = pointr.getGeofenceManager();
        if (geofenceManager != null) {
            facility = geofenceManager.getCurrentFacility();
        } else {
            Plog.e("Cannot access geofence manager to check the current facility");
        }

        // Get configuration manager from within pointr
        ConfigurationManager cm = pointr.getConfigurationManager();

        CoreConfiguration config;
        if (facility != null && facility.getFacilityId() != -999) {
            if (cm != null) {
                config = cm.getConfigurationForFacility(facility);
            } else {
                Plog.e("Cannot access configuration manager to get configuration of the facility with id " + facility.getFacilityId());
                return null;
            }

        } else {
            // If no facility, fetch the core config (if it exists)
            if (cm != null) {
                config = cm.getCurrentConfiguration();
            } else {
                Plog.e("Cannot access configuration manager to get current configuration");
                return null;
            }
        }

        return config;
    }

    /**
     * Detects sensors, decides fusion and heading mode, and registers this listener on
     * sensorHandler. The accelerometer and magnetic field sensors are always requested; the
     * gyroscope is requested only for the complementary filter, the rotation vector only for
     * rotation-vector heading, and pressure whenever it is present.
     */
    private void registerSensors(CoreConfiguration config)
    {
        if(sensorManager!=null)
        {
            // Init everything to false
            hasAccelerometer = false;
            hasMagnetometer = false;
            hasGyroscope = false;
            hasRotationVectorSensor = false;
            hasGravitySensor = false;
            hasBarometer = false;


            detectSensors();

            // Fusion needs the accelerometer plus at least one of the magnetometer and the
            // gyroscope. For example, an accelerometer and gyroscope without a magnetometer keep
            // fusion on, while a magnetometer and gyroscope without an accelerometer turn it off.
            if(!hasAccelerometer || !(hasMagnetometer || hasGyroscope))
            {
                Plog.e("Some critical sensors are not available on this device - positioning will not work correctly");
                this.fusionEnabled = false;
            }


            // 20000 is the sampling period in microseconds (20 ms, 50 Hz), the same 0.02 s that
            // buildNativeConfiguration sends as sensorSamplingPeriod.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), 20000, sensorHandler);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), 20000, sensorHandler);

            // Heading mode #1 - acc+mag+gyro
            if(!hasGyroscope) {
                Plog.w("This device does not have a gyroscope. Positioning performance may be degraded.");
            }

            // A configured COMPLEMENTARY_FILTER stays as is when a gyroscope exists and falls back
            // to ROTATION_VECTOR without one; a configured ROTATION_VECTOR is kept; any other
            // configured value leaves NOT_AVAILABLE. Rotation vector then still needs its own
            // sensor, or the result drops to NOT_AVAILABLE. For example, a complementary filter on
            // a device with neither a gyroscope nor a rotation vector sensor ends at
            // NOT_AVAILABLE.
            headingMode = HeadingMode.NOT_AVAILABLE;
            if(config.getPositionManagerConfig().getHeadingMode() == HeadingMode.COMPLEMENTARY_FILTER)
            {
                if(hasGyroscope){
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 20000, sensorHandler);
                    headingMode = HeadingMode.COMPLEMENTARY_FILTER;
                }
                else
                    headingMode = HeadingMode.ROTATION_VECTOR;
            }
            else if(config.getPositionManagerConfig().getHeadingMode() == HeadingMode.ROTATION_VECTOR)
            {
                headingMode = HeadingMode.ROTATION_VECTOR;
            }

            // Heading mode #2 - rotation vector
            if(headingMode == HeadingMode.ROTATION_VECTOR)
            {
                if(hasRotationVectorSensor)
                {
                    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), 20000, sensorHandler);
                }
                else
                {
                    headingMode = HeadingMode.NOT_AVAILABLE;
                }
            }

            // Barometer
            if(hasBarometer)
            {
                sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE), 20000, sensorHandler);
            }
        }
    }

    /**
     * Removes this listener from every sensor at once; used by stop, on background and before
     * re-registering in startPositioning.
     */
    private void unregisterSensors()
    {
        if(sensorManager==null)
            return;
        
        sensorManager.unregisterListener(this);
    }

    /**
     * Only ever sets flags to true, so it relies on registerSensors having reset them. A sensor
     * counts as present when SensorManager has a default sensor of that type.
     */
    private void detectSensors()
    {
        if(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null)
        {
            hasAccelerometer = true;
        }
        if(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null)
        {
            hasMagnetometer = true;
        }
        if(sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null)
        {
            hasGyroscope = true;
        }
        if(sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null)
        {
            hasRotationVectorSensor = true;
        }
        if(sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null)
        {
            hasGravitySensor = true;
        }
        if(sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE) != null)
        {
            hasBarometer = true;
        }
    }

    /**
     * Copies facility and position-manager settings into a new native configuration object,
     * together with the sensor-derived fusion flag and heading mode. Any field not assigned keeps
     * the object's own default, and a null config returns those defaults untouched.
     */
    private PositionManagerWrapper.PTRPositionManagerConfiguration buildNativeConfiguration(CoreConfiguration config)
    {
        PositionManagerWrapper.PTRPositionManagerConfiguration posmanConfig = new PositionManagerWrapper.PTRPositionManagerConfiguration();
        if(config == null) {
            Plog.e("Trying to build invalid configuration for PositionManager - will use default");
            return posmanConfig;
        }

        FacilityConfiguration fConfig = config.getFacilityConfiguration();
        PositionManagerConfiguration pMConfig = config.getPositionManagerConfig();

        if( fConfig !=null) {

                // Facility configuration
                posmanConfig.mapWidth = fConfig.getMapWidthMeters();
                posmanConfig.mapHeight = fConfig.getMapHeightMeters();
                posmanConfig.mapMinLevel = fConfig.getMapMinLevel();
                posmanConfig.mapMaxLevel = fConfig.getMapMaxLevel();
                posmanConfig.headingOffset = fConfig.getHeadingOffset();

                Double lat_tl = fConfig.getLatitudeTopLeft();
                Double lat_tr = fConfig.getLatitudeTopRight();
                Double lat_bl = fConfig.getLatitudeBottomLeft();
                Double lon_tl = fConfig.getLongitudeTopLeft();
                Double lon_tr = fConfig.getLongitudeTopRight();
                Double lon_bl = fConfig.getLongitudeBottomLeft();

                // Corner coordinates are copied only when all six are present; if any one is null,
                // none of them is set, so the native side never gets a partial set.
                if( lat_tl != null && lat_tr != null && lat_bl!= null && lon_tl != null && lon_tr != null && lon_bl != null){
                    posmanConfig.latitudeTopLeft=lat_tl;
                    posmanConfig.longitudeTopLeft=lon_tl;

                    posmanConfig.latitudeTopRight=lat_tr;
                    posmanConfig.longitudeTopRight=lon_tr;

                    posmanConfig.latitudeBottomLeft=lat_bl;
                    posmanConfig.longitudeBottomLeft=lon_bl;
                }

                // Beacon power level is copied only when it is present and not -999999; otherwise
                // the default stays.
                if(fConfig.getBeaconPowerLevel() != null && fConfig.getBeaconPowerLevel() != -999999) posmanConfig.beaconPowerLevel = fConfig.getBeaconPowerLevel();

        } else {
            Plog.e("Facility configuration is null");
        }

        // Position manager configuration

        posmanConfig.beaconSilenceTimeInSeconds = pMConfig.getBeaconSilenceTimeInSeconds();
        posmanConfig.thresholdForFadingPositionInSeconds = pMConfig.getThresholdForFadingPositionInSeconds();
        posmanConfig.thresholdForLosingPositionInSeconds = pMConfig.getThresholdForLosingPositionInSeconds();
        posmanConfig.isBackgroundPositioningEnabled = pMConfig.getBackgroundPositioningEnabled();
        // floatValue() and intValue() narrow the boxed values; where a getter returns a Double,
        // intValue() truncates toward zero, so 2.9 becomes 2.
        posmanConfig.calculationTimeStep = pMConfig.getCalculationTimeStep().floatValue();
        posmanConfig.measurementHistoryTimespan = pMConfig.getMeasurementHistoryTimespan().intValue();
        posmanConfig.numberOfNearestBeaconsToUse = pMConfig.getNumberOfNearestBeaconsToUse();
        posmanConfig.requiredMeasurementsForPositionReporting = pMConfig.getRequiredMeasurementsForPositionReporting();
        posmanConfig.maxWalkingSpeed = pMConfig.getMaxWalkingSpeed();
        posmanConfig.accuracyMultiplier = pMConfig.getAccuracyMultiplier();

        // Fusion is disabled when critical sensors are missing
        posmanConfig.isFusionEnabled = this.fusionEnabled;

        posmanConfig.shouldResetFusionOnLevelChange = pMConfig.getShouldResetFusionOnLevelChange();

        posmanConfig.positionSmoothingWindowSize = pMConfig.getMaSmoothingWindowSize();

        posmanConfig.isMovementInfoReportingEnabled = pMConfig.getMovementInfoReportingEnabled();

        posmanConfig.icNumClones = pMConfig.getIcNumClones();
        posmanConfig.icCloneKillDistance = pMConfig.getIcCloneKillDistance().intValue();
        posmanConfig.icHeadingConfidenceThreshold = pMConfig.getIcHeadingConfidenceThreshold();
        posmanConfig.obstacleHandlingEnabled = pMConfig.getObstacleHandlingEnabled();

        posmanConfig.ohCloneDistributionRadius = pMConfig.getScopeOfClones().intValue();
        posmanConfig.ohNumClonesInRadius = pMConfig.getNumClonesInScope();
        posmanConfig.ohMinNumClones = pMConfig.getMinNumberOfClones();
        posmanConfig.ohMaxNumClones = pMConfig.getMaxNumberOfClones();
        posmanConfig.ohMinCloneDiversity = pMConfig.getCloneDiversityThreshold().intValue();
        posmanConfig.ohIsHeadingDispersionEnabled = pMConfig.getHeadingDispersionEnabled();
        posmanConfig.ohHeadingDispersionMaxAngle = pMConfig.getHeadingDispersionThreshold().intValue();
        posmanConfig.ohGridClusteringCellSize = pMConfig.getCellSizeInGridClustering();

        posmanConfig.typicalLevelHeight = pMConfig.getTypicalLevelHeight();

        posmanConfig.isCoreBluetoothEnabled = pMConfig.getCoreBluetoothEnabled();

        // Heading mode is sent as an integer: ROTATION_VECTOR is 0, COMPLEMENTARY_FILTER is 1 and
        // NOT_AVAILABLE is -1. A null headingMode, before any sensor registration, matches none of
        // these and also yields 0.
        int headingModeValue = 0;

        if(headingMode == HeadingMode.ROTATION_VECTOR)
        {
            headingModeValue = 0;
        }
        else if(headingMode == HeadingMode.COMPLEMENTARY_FILTER)
        {
            headingModeValue = 1;
        }
        else if(headingMode == HeadingMode.NOT_AVAILABLE)
        {
            headingModeValue = -1;
        }
        posmanConfig.inHeadingMode = headingModeValue;

        // Seconds between sensor samples, equal to the 20000 microsecond period used when
        // registering sensors; the two must change together.
        posmanConfig.sensorSamplingPeriod = 0.02;

        return posmanConfig;
    }

    /**
     * Decodes a beacon sighting and forwards its map position, floor and RSSI to the engine.
     * Configuration is fetched on every sighting, and a missing configuration or facility
     * configuration drops the beacon.
     */
    @Override
    public void onDiscoveredBeacon(Beacon beacon, BeaconSignal signal)
    {
        CoreConfiguration config = fetchConfiguration();

        if(config == null || config.getFacilityConfiguration() == null) {
            Plog.w("Cannot process beacon, configuration is null");
            return;
        }

        // Only negative RSSI values are processed; a reading of 0 or above is dropped without a
        // log.
        if (signal.rssi < 0) {

            final DefaultBeaconCodec codec = Pointr.getPointr().getBeaconCodec();
            Plog.v("Codec is -> " + codec);

            final BeaconLocation beaconLocation = codec.decode(beacon);
            if (beaconLocation == null) {
                Plog.w("Failed to decode beacon data (" + beacon + ")");
                return;
            }

            if (beaconLocation.valid) {

                try {

                    // Floor limits are boxed Integers, so a null one throws on unboxing in the
                    // comparison and the catch below turns that into a log. The range is
                    // inclusive: with min -1 and max 3, floors -1 to 3 are forwarded and floor 4
                    // is logged as a mismatch.
                    final Integer minLevel = config.getFacilityConfiguration().getMapMinLevel();
                    final Integer maxLevel = config.getFacilityConfiguration().getMapMaxLevel();
                    final short currentLevel = beaconLocation.floor;

                    if (currentLevel >= minLevel && currentLevel <= maxLevel) {

                        // valid is always true at this point because invalid locations were
                        // filtered out above; the trailing -1.0f is the same on every call.
                        positionManagerWrapper.onBeaconDiscovered((float) beaconLocation.posX, (float) beaconLocation.posY,
                                beaconLocation.floor, beaconLocation.valid,
                                signal.rssi, -1.0f);

                    } else {
                        Plog.w("Floor mismatch (min " + minLevel + ", max " + maxLevel + ") detected floor " + currentLevel);
                    }

                } catch (NullPointerException e) {
                    Plog.e("Cannot process beacon, configuration problem - " + e.getMessage());
                }

            } else {
                Plog.w("Beacon (" + beacon + ") is disabled");
            }

        }
    }

    /**
     * Converts a heading in degrees to radians before handing it to the engine; for example, 90
     * becomes about 1.5708.
     */
    public void onHeadingUpdated(float heading) {
        positionManagerWrapper.onCompassOrientationEstimated((float)Math.toRadians((double)heading));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }


    /**
     * Runs on sensorThread for every registered sensor. Each event first updates the tracked
     * screen orientation code and, after a rotation, sends a heading correction. The reading
     * itself is then forwarded by sensor type, with its timestamp converted from nanoseconds to
     * seconds.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The constructor's -1 selects this first-event path, which only records the starting code
        // and sends no correction.
        if(screenOrientation < 0) {
            // First sensor event detected - derive the initial orientation code

            screenOrientation = deviceConfiguration.orientation;

            int screenDisplayRotation = windowManager.getDefaultDisplay().getRotation();
            boolean isLandscape = screenOrientation == Configuration.ORIENTATION_LANDSCAPE;
            boolean isScreenUp = screenDisplayRotation == Surface.ROTATION_0 || screenDisplayRotation == Surface.ROTATION_90;

            // Landscape with rotation 0 or 90 gives 1, other landscape rotations give 3, and every
            // non-landscape configuration gives 2; code 4 never comes from this path.
            if (isLandscape) {
                if (isScreenUp) {
                    screenOrientation = 1;
                } else {
                    screenOrientation = 3;
                }
            } else {
                screenOrientation = 2;
            }

            Plog.v("Initial Orientataion\t" + Integer.toString(screenOrientation));
        }
        else
        {
            // Standard callback
            int displayRotation = windowManager.getDefaultDisplay().getRotation();

            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);

            int dispWidth = dm.widthPixels;
            int dispHeight = dm.heightPixels;

            // Orientation code (1-4) of the current display rotation
            int finalRotation;
            // True when the display's shape matches a portrait natural orientation: rotation 0 or
            // 180 with a taller display, or 90 or 270 with a wider one. Such devices map rotations
            // 0, 90, 180 and 270 to codes 2, 1, 4 and 3, while the else branch maps them to 1, 2,
            // 3 and 4.
            if( ((displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) && dispHeight > dispWidth)
                    || ((displayRotation == Surface.ROTATION_90 || displayRotation == Surface.ROTATION_270) && dispWidth > dispHeight))
            {
                switch (displayRotation)
                {
                    case Surface.ROTATION_0:
                        finalRotation = 2;
                        break;
                    case Surface.ROTATION_90:
                        finalRotation = 1;
                        break;
                    case Surface.ROTATION_180:
                        finalRotation = 4;
                        break;
                    case Surface.ROTATION_270:
                        finalRotation = 3;
                        break;
                    default:
                        finalRotation = 2;
                        break;
                }
            } else
            {
                switch (displayRotation)
                {
                    case Surface.ROTATION_0:
                        finalRotation = 1;
                        break;
                    case Surface.ROTATION_90:
                        finalRotation = 2;
                        break;
                    case Surface.ROTATION_180:
                        finalRotation = 3;
                        break;
                    case Surface.ROTATION_270:
                        finalRotation = 4;
                        break;
                    default:
                        finalRotation = 2;
                        break;
                }
            }

            int headingCorrection; // Heading correction for native layer

            // Only six transitions send a correction, in degrees: 1 to 2 is -90, 1 to 3 is -180, 3
            // to 2 is +90, 3 to 1 is +180, 2 to 1 is +90 and 2 to 3 is -90. Any other pair,
            // including no change or any transition involving 4, gives 0 and sends nothing. For
            // example, a portrait-natural phone at code 2 turned to ROTATION_90 gets code 1 and a
            // +90 correction.
            if(screenOrientation == 1 && finalRotation == 2)
            {
                headingCorrection = -90;
            }
            else if (screenOrientation == 1 && finalRotation == 3)
            {
                headingCorrection = -180;
            }
            else if(screenOrientation == 3 && finalRotation == 2)
            {
                headingCorrection = 90;
            }
            else if (screenOrientation == 3 && finalRotation == 1)
            {
                headingCorrection = 180;
            }
            else if(screenOrientation == 2 && finalRotation == 1)
            {
                headingCorrection = 90;
            }
            else if (screenOrientation == 2 && finalRotation == 3)
            {
                headingCorrection = -90;
            }
            else
            {
                headingCorrection = 0;
            }

            // Stored before sending, so the next event compares against the new code and each
            // correction fires once per transition rather than on every sample.
            screenOrientation = finalRotation;

            if(headingCorrection != 0)
            {
                positionManagerWrapper.addExternalHeadingChange(headingCorrection);
            }
        }

        // Handle sensor update for native layer
        if(event.sensor.getType() == Sensor.TYPE_PRESSURE)
        {
            // getAltitude converts pressure in hPa to metres against the standard sea-level
            // pressure of 1013.25 hPa; a reading equal to it gives 0 m, and lower pressure gives a
            // positive altitude.
            float altitude = SensorManager.getAltitude(1013.25f, event.values[0]);
            // Event timestamps are in nanoseconds, and multiplying by 1e-9 gives seconds; for
            // example, 1,500,000,000 becomes 1.5.
            positionManagerWrapper.onAltitudeUpdate(altitude, (double)event.timestamp * 1e-9);
        }else if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            positionManagerWrapper.onAccUpdate(event.values[0], event.values[1], event.values[2], (double)event.timestamp * 1e-9);
        }else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            positionManagerWrapper.onMagUpdate(event.values[0], event.values[1], event.values[2], (double)event.timestamp * 1e-9);
        }else if(event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
        {
            positionManagerWrapper.onGyroUpdate(event.values[0], event.values[1], event.values[2], (double)event.timestamp * 1e-9);
        }else if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
        {
            positionManagerWrapper.onQuatUpdate(event.values[0],event.values[1], event.values[2], event.values[3], (double)event.timestamp * 1e-9);
        }
    }

    /**
     * A missing or invalid facility configuration is only logged, and positioning still restarts.
     * startPositioning must run before buildNativeConfiguration because re-registering sensors
     * recomputes headingMode and fusionEnabled, which the native configuration copies.
     */
    @Override
    public void onConfigurationUpdate() {
        Plog.i("PositionManager onConfigurationUpdate");
        CoreConfiguration config = fetchConfiguration();

        if(config == null) {
            Plog.w("Cannot process configuration update, configuration problem");
            return;
        }

        // Check if the facility configuration is valid
        FacilityConfiguration pc = config.getFacilityConfiguration();
        if(pc==null || !pc.isValid())
        {
            Plog.w("Position manager cannot work without valid facility configuration");
        }

        // Enable positioning
        startPositioning();

        // Build native configuration
        PositionManagerWrapper.PTRPositionManagerConfiguration n_config = buildNativeConfiguration(config);

        // Forward configuration
        positionManagerWrapper.updateConfiguration(n_config);
    }

    @Override
    public void onConfigurationUpdateFail() {}

    @Override
    public void onEvent(GeofenceEvent event) {}

    @Override
    public void onEnterFacility(Facility facility) {
        Plog.i("PositionManager onEnterFacility: " + facility.getFacilityId());
        enterFacility(facility);
    }

    /**
     * Holds at most one facility waiting for the venue/facility manager; enterFacility writes it
     * and onVenueFacilityManagerReady drains it.
     */
    private AtomicReference<Facility> pendingFacility = new AtomicReference<>(null);
    private VenueFacilityManager venueFacilityManager;
    private void enterFacility(Facility facility) {

        // Only the most recent deferred facility is kept. A second enter before the manager is
        // ready replaces the first, and onVenueFacilityManagerReady replays it. A missing manager
        // counts as not ready.
        if (venueFacilityManager == null || !venueFacilityManager.isReady()) {
            Plog.v("Venue Facility Manager is not ready yet. Will defer enter facility (" + facility.getFacilityId() + ")");
            pendingFacility.set(facility);
            return;
        }

        // Without configuration the facility is still entered, through the two-argument wrapper
        // call that carries no native configuration, and no walls are sent.
        final CoreConfiguration config = fetchConfiguration();

        if (config == null) {
            Plog.w("Cannot fetch configuration during facility enter - will process without config");
            final Venue venue = venueFacilityManager.resolveVenueFromFacility(facility);
            if (venue == null) {
                Plog.w("Cannot resolve venue from facility yet. Will not enter facility (" + facility.getFacilityId() + ")");
            }
            // A venue that cannot be resolved is replaced by -999, and the wrapper is still called
            // with the facility id.
            positionManagerWrapper.onEnteredFacility((null != venue) ? venue.getVenueId() : -999, facility.getFacilityId());
            return;
        }

        // Built from the freshly fetched configuration plus the current headingMode and
        // fusionEnabled, and sent together with the entry.
        final PositionManagerWrapper.PTRPositionManagerConfiguration n_config = buildNativeConfiguration(config);

        final Venue venue = venueFacilityManager.resolveVenueFromFacility(facility);
        if (venue == null) {
            Plog.w("Cannot resolve venue from facility yet. Will not enter facility (" + facility.getFacilityId() + ")");
        }

        positionManagerWrapper.onEnteredFacility((null != venue) ? venue.getVenueId() : -999, facility.getFacilityId(), n_config);


        // Walls are sent only after the facility entry above and only when obstacle handling is
        // enabled; they are fetched for this facility id, with null as the first argument to
        // getWalls.
        if (config.getPositionManagerConfig().getObstacleHandlingEnabled()) {

            final Pointr pointr = Pointr.getPointr();
            if (pointr == null) {
                Plog.e("Cannot fetch walls - cannot access Pointr");
                return;
            }

            final WallManager wallManager = pointr.getWallManager();

            if (wallManager != null) {

                List<Wall> walls = wallManager.getWalls(null, facility.getFacilityId());

                if (walls != null) {
                    positionManagerWrapper.updateWalls(walls);
                } else {
                    Plog.e("Cannot fetch walls - walls array does not exist");
                }

            } else {
                Plog.e("Cannot fetch walls - cannot access WallManager");
            }
        }
    }

    @Override
    public void onExitFacility(Facility facility)
    {
        // Forwards the exit by facility id only; no configuration or walls are involved.
        positionManagerWrapper.onExitedFacility(facility.getFacilityId());
    }

    @Override
    public void onGeofenceRegionsUpdated() {}

    /**
     * Refreshes walls for the geofence manager's current facility. It is skipped when obstacle
     * handling is off, when that facility is null or has id -999, or when either manager is
     * missing.
     */
    @Override
    public void onWallUpdated() {
        Plog.i("PositionManager walls update");

        CoreConfiguration config = fetchConfiguration();

        if (config == null) {
            Plog.e("Cannot process wall update, configuration problem");
            return;
        }

        if (config.getPositionManagerConfig().getObstacleHandlingEnabled()) {

            final Pointr pointr = Pointr.getPointr();
            if (pointr == null) {
                Plog.e("Cannot fetch walls - cannot access Pointr");
                return;
            }

            final WallManager wallManager = pointr.getWallManager();
            final GeofenceManager geofenceManager = pointr.getGeofenceManager();

            if (wallManager != null && geofenceManager != null) {

                Facility facility = geofenceManager.getCurrentFacility();

                if (facility != null && facility.getFacilityId() != -999) {
                    List<Wall> walls = wallManager.getWalls(null, facility.getFacilityId());
                    if (walls != null) {
                        positionManagerWrapper.updateWalls(walls);
                    } else {
                        Plog.e("Cannot fetch walls - walls array does not exist");
                    }
                }
                else
                {
                    Plog.w("Will not fetch walls - current facility is either null or invalid");
                }

            } else {
                Plog.e("Cannot fetch walls - cannot access WallManager or GeofenceManager");
            }
        }
    }

    /**
     * Listeners live in the wrapper, and a null listener is ignored. The method is synchronized on
     * this object like start and stop, so registration does not interleave with them.
     */
    @Override
    public synchronized void addListener(PositionManager.Listener listener) {
        if (listener != null) {
            positionManagerWrapper.addListener(listener);
        }
    }

    @Override
    public synchronized void removeListener(PositionManager.Listener listener) {
        if (listener != null) {
            positionManagerWrapper.removeListener(listener);
        }
    }

    @Override
    public synchronized void addDebugListener(PositionManager.DebugListener listener) {
        if (listener != null) {
            positionManagerWrapper.addDebugListener(listener);
        }
    }

    @Override
    public synchronized void removeDebugListener(PositionManager.DebugListener listener) {
        if (listener != null) {
            positionManagerWrapper.removeDebugListener(listener);
        }
    }

    /**
     * Returns the wrapper's value unchanged.
     */
    @Override
    public long getCppPositionManager()
    {
        return positionManagerWrapper.getCppPositionManager();
    }

    /**
     * Feeds a position computed outside this class into the engine.
     */
    public void onPositionCalculated(Position position) {
        positionManagerWrapper.onExternalPositionUpdate(position);
    }

    /**
     * Empty: beacon silence reports are not forwarded to the engine.
     */
    @Override
    public void onDetectedBeaconSilence() {

    }

    /**
     * Empty: raw peripheral data is not used; beacons reach the engine only through
     * onDiscoveredBeacon.
     */
    @Override
    public void onDiscoveredPeripheral(String deviceId, byte[] data, int rssi) {

    }

    /**
     * Each GPS fix from the tracking service goes straight to the wrapper.
     */
    @Override
    public void gpsTrackedTo(Position position) {
        positionManagerWrapper.onGpsPositionUpdate(position);
    }

    /**
     * The wrapper is told first, before any configuration check, so it learns of the transition
     * even when configuration is missing. When background positioning is off, only this listener
     * is detached from the Bluetooth provider, which keeps running. Sensors are unregistered only
     * once a configuration is found, because a null configuration returns earlier.
     */
    @Override
    public void onApplicationInBackground() {
        positionManagerWrapper.handleAppWillEnterBackground();
        CoreConfiguration config = fetchConfiguration();

        if(config == null) {
            Plog.e("Cannot process pause callback for bluetooth, configuration problem");
            return;
        }

        if (!config.getPositionManagerConfig().getBackgroundPositioningEnabled()) {
            if(bluetoothDataProvider!=null)
                bluetoothDataProvider.removeListener(this);
        }

        unregisterSensors();
    }

    @Override
    public void onApplicationStopped() {}

    /**
     * Mirror of the background path: it reattaches to Bluetooth when background positioning is off
     * and re-registers sensors on the existing sensorHandler. That re-detects sensors and can
     * change headingMode and fusionEnabled without rebuilding the native configuration. A null
     * configuration leaves the sensors unregistered.
     */
    @Override
    public void onApplicationInForeground() {

        positionManagerWrapper.handleAppWillEnterForeground();
        CoreConfiguration config = fetchConfiguration();

        if(config == null) {
            Plog.e("Cannot process resume callback for bluetooth, configuration problem");
            return;
        }

        if (!config.getPositionManagerConfig().getBackgroundPositioningEnabled()) {
            if(bluetoothDataProvider!=null)
                bluetoothDataProvider.addListener(this);
        }

        registerSensors(config);

    }

    @Override
    public void onBluetoothStateChanged(int state) {
        // Maps each of the four adapter states to a one-element state set; any other value is
        // ignored and nothing is dispatched.
        switch (state) {
            case BluetoothAdapter.STATE_OFF:
                dispatchState(EnumSet.of(PositionManager.State.BluetoothOff));
                break;

            case BluetoothAdapter.STATE_TURNING_ON:
                dispatchState(EnumSet.of(PositionManager.State.BluetoothTurningOn));
                break;

            case BluetoothAdapter.STATE_TURNING_OFF:
                dispatchState(EnumSet.of(PositionManager.State.BluetoothTurningOff));
                break;

            case BluetoothAdapter.STATE_ON:
                dispatchState(EnumSet.of(PositionManager.State.BluetoothOn));
                break;
        }
    }

    @Override
    public void onBluetoothCorrupted() {
        dispatchState(EnumSet.of(PositionManager.State.BluetoothStackCorrupted));
    }

    @Override
    public void onBluetoothRestored() {
        dispatchState(EnumSet.of(PositionManager.State.BluetoothStackRestored));
    }

    /**
     * Synchronized so state notifications do not overlap with start, stop or listener changes on
     * this object.
     */
    synchronized private void dispatchState(final EnumSet<PositionManager.State> states) {
        positionManagerWrapper.notifyStateChanged(states);
    }

    @Override
    public void onVenueFacilityManagerUpdated(Venue venue) {

    }

    @Override
    public void onVenueFacilityManagerReady() {
        // Replays the single deferred facility, if there is one, now that the manager is ready,
        // then clears it.
        if (pendingFacility.get() != null) {
            enterFacility(pendingFacility.get());
            pendingFacility.set(null);
        }
    }
}
