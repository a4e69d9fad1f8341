/*
 * Bridges a native positioning engine to Java. An instance creates the native manager, keeps its
 * handle, and forwards lifecycle calls, sensor readings, facility changes and external positions
 * to it through native methods. Results come back through static callbacks. These build
 * CalculatedLocation or GeoPosition objects and pass them to listeners kept in static
 * copy-on-write sets, starting a new thread for each delivery. The native listener is registered
 * when the first Java listener is added and removed when the set empties. Walls reach native code
 * as a count plus index-based accessors, and chosen beacons are gathered into a static list
 * through clear, append and publish calls.
 */
package com.brabevel.core.management;

import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.DisplayBeacon;
import com.brabevel.core.positioning.model.GeoPosition;
import com.brabevel.core.positioning.model.Position;
import com.brabevel.core.positioning.model.PositioningTypes;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The listener sets, the beacon list and the current level are static, so every instance shares
 * them; the native handle, the wall list and the listener-registration state belong to each
 * instance.
 */
public class PositionManagerWrapper {

    private static final String TAG =  PositionManagerWrapper.class.getName();
    /**
     * Handle returned by createPositionManager. Every native call takes it as its first argument,
     * and it is set only in the constructor.
     */
    private long cppPositionManager;
    /**
     * True while the native listener from addListener0 is registered on this instance, so several
     * Java subscribers share one native registration.
     */
    private boolean isCppListenerAdded;
    /**
     * Handle returned by addListener0; removeListener needs it to unregister the native listener.
     */
    private long cppPositionManagerListener;
    /**
     * Handle returned by addDebugListener0; removeDebugListener passes it back when the last debug
     * listener leaves.
     */
    private long cppPositionManagerDebugListener;

    /**
     * The last non-empty list given to updateWalls. The wall accessors read from it, so before the
     * first update they throw NullPointerException.
     */
    private List<Wall> walls;

    /**
     * Null whenever nobody is subscribed, because the remove methods drop an emptied set; the
     * notifiers therefore check for null before iterating.
     */
    private static Set<PositionManager.Listener> listeners;
    private static Set<PositionManager.DebugListener> debugListeners;
    /**
     * Holds the beacons collected between newBeaconsList and onPositionManagerChosenBeacons.
     */
    private static List<DisplayBeacon> beacons;


    /**
     * Creates the native manager first so the handle exists for every later call. The static
     * beacons list is replaced here, so building a second wrapper discards beacons gathered
     * through the first.
     */
    public PositionManagerWrapper() {
        isCppListenerAdded = false;
        cppPositionManager = createPositionManager();
        PositionManagerWrapper.beacons = new ArrayList<>();
    }

    /**
     * Returns the raw handle; the number has meaning only to the native side.
     */
    public long getCppPositionManager() {
        return cppPositionManager;
    }

    /**
     * Lifecycle calls go straight to native code with the handle; no Java-side flag records
     * whether the manager is running, paused or stopped.
     */
    public void start(){
        start0(cppPositionManager);
    }
    public void stop(){
        stop0(cppPositionManager);
    }
    public void pause(){
        pause0(cppPositionManager);
    }
    public void resume(){
        resume0(cppPositionManager);
    }
    /**
     * Package-private, so only classes in this package can push a configuration object to the
     * native manager.
     */
    void updateConfiguration(PTRPositionManagerConfiguration configuration) {
        updateConfiguration0(cppPositionManager, configuration);
    }
    /**
     * Synchronized so two wall updates cannot interleave. A null or empty list is ignored and the
     * previous walls stay in place. Only the count crosses to native code; each wall's details are
     * read back through the accessors below, with wall indexes from 0 to the count minus one.
     */
    public synchronized void updateWalls(List<Wall> _walls){
        if(_walls != null && _walls.size() > 0) {
            walls = _walls;
            updateWalls0(cppPositionManager, walls.size());
        }
    }

    /**
     * Both getters return the CalculatedLocation that the native call produces, with no caching on
     * the Java side.
     */
    CalculatedLocation getCurrentCalculatedLocation() {
        return getCurrentLocation0(cppPositionManager);
    }
    CalculatedLocation getLastValidCalculatedLocation() {
        return getLastValidLocation0(cppPositionManager);
    }

    /**
     * Beacon sightings pass through unchanged: position, level, activity flag, signal strength and
     * distance.
     */
    public void onBeaconDiscovered(float x, float y, int level, boolean isActive, int rssi, float distance) {
        onBeaconDiscovered0(cppPositionManager, x, y, level, isActive, rssi, distance);
    }

    public void onCompassOrientationEstimated(float heading) {
        onCompassOrientationEstimated0(cppPositionManager, heading);
    }

    /**
     * Sensor updates pass each axis and the caller's timestamp straight through, with no unit
     * conversion or reordering here.
     */
    public void onAccUpdate(float accX, float accY, float accZ, double timestamp) {
        onAccUpdate0(cppPositionManager, accX, accY, accZ, timestamp);
    }

    public void onMagUpdate(float magX, float magY, float magZ, double timestamp) {
        onMagUpdate0(cppPositionManager, magX, magY, magZ, timestamp);
    }

    public void onGyroUpdate(float gyroX, float gyroY, float gyroZ, double timestamp) {
        onGyroUpdate0(cppPositionManager, gyroX, gyroY, gyroZ, timestamp);
    }

    /**
     * Quaternion components are passed in x, y, z, w order, matching onQuatUpdate0.
     */
    public void onQuatUpdate(float quatX, float quatY, float quatZ, float quatW, double timestamp) {
        onQuatUpdate0(cppPositionManager, quatX, quatY, quatZ, quatW, timestamp);
    }

    public void onAltitudeUpdate(float altitude, double timeStamp){
        onAltitudeUpdate0(cppPositionManager, altitude, timeStamp);
    }

    /**
     * With a configuration, the native entry call also receives the new settings; the overload
     * without one goes through a separate native method.
     */
    public void onEnteredFacility(int venueId, int facilityId, PTRPositionManagerConfiguration configuration) {
        onEnteredFacility0(cppPositionManager, venueId, facilityId, configuration);
    }

    public void onEnteredFacility(int venueId, int facilityId) {
        onEnteredFacilityWithoutConfig0(cppPositionManager, venueId, facilityId);
    }

    public void onExitedFacility(int facilityId) {
        onExitedFacility0(cppPositionManager, facilityId);
    }

    public void handleAppWillEnterBackground(){
        handleAppWillEnterBackground0(cppPositionManager);
    }

    public void handleAppWillEnterForeground(){
        handleAppWillEnterForeground0(cppPositionManager);
    }

    /**
     * Only latitude, longitude and accuracy are forwarded; any other fields of the Position are
     * dropped.
     */
    public void onGpsPositionUpdate(Position gpsPosition) {
        double latitude = gpsPosition.getLatitude();
        double longitude = gpsPosition.getLongitude();
        float accuracy = gpsPosition.getAccuracy();
        onGpsPositionUpdate0(cppPositionManager, latitude, longitude, accuracy);
    }
    /**
     * Converts to the native form. The orientation in degrees becomes radians, so 90 gives about
     * 1.5708. The orientation accuracy enum collapses to 1 for HIGH and 0 for any other value.
     */
    public void onExternalPositionUpdate(Position pointrPosition) {
        float x = pointrPosition.getX();
        float y = pointrPosition.getY();
        float accuracy = pointrPosition.getAccuracy();
        int level = pointrPosition.getLevel();
        int orientation = pointrPosition.getOrientation();
        int orientationAccuracy = (pointrPosition.getOrientationAccuracy() == Position.OrientationAccuracy.HIGH) ? 1 : 0;
        float headingInRadians = (float) Math.toRadians(orientation);
        onExternalPositionUpdate0(cppPositionManager, x, y, accuracy, level, headingInRadians, orientationAccuracy);
    }

    /**
     * Unlike onExternalPositionUpdate, the heading is passed as the given int with no radian
     * conversion.
     */
    public void addExternalHeadingChange(int newExternalHeading) {
        addExternalHeadingChange0(cppPositionManager, newExternalHeading);
    }

    /**
     * A static callback with no instance to use: it wraps the arguments in a CalculatedLocation in
     * the constructor's order and reaches subscribers only through the static listener set.
     */
    public static void onLocationCalculated(float relX, float relY, double lat, double lng, int level, int venueId,
                                     int facilityId, float accuracy, int timeStamp, int orientationAccuracy,
                                     int positioningMode, long positioningModeIdentifier, int uncertaintyRegion) {
        CalculatedLocation calculatedLocation = new CalculatedLocation(relX, relY, lat, lng, level, venueId,
                facilityId, accuracy, timeStamp, orientationAccuracy, positioningMode, positioningModeIdentifier, uncertaintyRegion);
        PositionManagerWrapper.notifyLocationCalculated(calculatedLocation);
    }

    /**
     * Stores the level before notifying, so beacons added by populateBeacons afterwards are tagged
     * with this level.
     */
    public static void onLevelChanged(int level) { PositionManagerWrapper.level = level; PositionManagerWrapper.notifyLevelChange(level); }

    /** The level of the latest level change: the chosen beacons are on it. */
    private static int level = PositioningTypes.INVALID_LEVEL;

    /**
     * Builds a CalculatedLocation only to convert it to a Position. That Position is appended to a
     * GeoPosition with an empty identifier, whose latitude and longitude are set directly from the
     * arguments.
     */
    public static void onGeolocationCalculated(float x, float y, double latitude, double longitude, int level, int venueId,
                                        int facilityId, float accuracy, int orientation, int orientationAccuracy,
                                        int positioningMode, long positioningModeIdentifier, int uncertaintyRegion) {
        CalculatedLocation tmp = new CalculatedLocation(x, y, latitude, longitude, level, venueId, facilityId,
                accuracy, orientation, orientationAccuracy,positioningMode,
                positioningModeIdentifier, uncertaintyRegion);
        GeoPosition calculatedPosition = new GeoPosition("");
        calculatedPosition.setLatitude(latitude);
        calculatedPosition.setLongitude(longitude);
        calculatedPosition.appendPosition(tmp.convertToPosition());
        PositionManagerWrapper.notifyGeolocationCalculated(calculatedPosition);
    }

    public static void onStateChanged(){
    }

    public static void onPositionIsFading() {
        PositionManagerWrapper.notifyPositionIsFading();
    }

    public static void onPositionIsLost() {
        PositionManagerWrapper.notifyPositionIsLost();
    }

    /**
     * Fills the constructor arguments this callback lacks with -999 placeholders, a fixed 180 and
     * a trailing 0, then converts the result to a Position for notifyCalculatedRawPosition.
     */
    public static void onPositionManagerCalculatedRawPosition(float x, float y, float accuracy, int level,
                                                       int orientationAccuracy, int mode, long timestamp) {
        float relX = -999;
        float relY = -999;
        int venueId = -999;
        int facilityId = -999;
        int staticFixOrientation = 180;
        CalculatedLocation calculatedLocation = new CalculatedLocation(x, y, relX, relY, level, venueId,
                facilityId, accuracy, orientationAccuracy, staticFixOrientation, mode, timestamp, 0);
        PositionManagerWrapper.notifyCalculatedRawPosition(calculatedLocation.convertToPosition());
    }

    /**
     * Publishes the batch built by newBeaconsList followed by populateBeacons calls, so those
     * calls must come first for the list to be current.
     */
    public static void onPositionManagerChosenBeacons() {
        // Passes a copy of the static list, since newBeaconsList and populateBeacons clear and
        // refill that same list.
        PositionManagerWrapper.notifyTrackingBeacons(new ArrayList<>(beacons));
    }

    /**
     * Each listener runs on a new thread, so a slow or throwing listener blocks neither the caller
     * nor other listeners, but delivery order across events is not fixed. The static field is read
     * into a local first because removeListener can set it to null. Iterating a
     * CopyOnWriteArraySet walks a snapshot, so adds or removes during the loop do not throw.
     */
    private static synchronized void notifyLocationCalculated(CalculatedLocation calculatedLocation) {
        Set<PositionManager.Listener> listeners = PositionManagerWrapper.listeners;
        if (listeners != null) {
            for (PositionManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(() -> {
                    try {
                        listener.onLocationCalculated(calculatedLocation);
                        Plog.v("Done notifying" + listener.getClass().getSimpleName());
                    } catch (Exception e) {
                        Plog.w("Exception while notifying - " + e.getMessage());
                        // Only this notifier also prints the stack trace; the others log just the
                        // message.
                        e.printStackTrace();
                    }
                }).start();
            }
        }
    }

    /**
     * Same one-thread-per-listener delivery as notifyLocationCalculated; every listener receives
     * the same GeoPosition object.
     */
    private static synchronized void notifyGeolocationCalculated(GeoPosition geoPosition) {
        Set<PositionManager.Listener> listeners = PositionManagerWrapper.listeners;
        if (listeners != null) {
            for (PositionManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(() -> {
                    try {
                        listener.onGeolocationCalculated(geoPosition);
                        Plog.v("Done notifying" + listener.getClass().getSimpleName());
                    } catch (Exception e) {
                        Plog.w("Exception while notifying - " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    /**
     * The lambda captures the level parameter, not the static field, so a later level change
     * cannot alter what this round delivers.
     */
    private static synchronized void notifyLevelChange(int level){
        Set<PositionManager.Listener> listeners = PositionManagerWrapper.listeners;
        if (listeners != null) {
            for (PositionManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(() -> {
                    try {
                        listener.onLevelChanged(level);
                        Plog.v("Done notifying" + listener.getClass().getSimpleName());
                    } catch (Exception e) {
                        Plog.w("Exception while notifying - " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    /**
     * An instance method, so synchronized locks the wrapper instance, while the static notifiers
     * lock the class.
     */
    public synchronized void notifyStateChanged(EnumSet<PositionManager.State> states) {
        Set<PositionManager.Listener> listeners = PositionManagerWrapper.listeners;
        if (listeners != null) {
            for (PositionManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(() -> {
                    try {
                        listener.onStateChanged(states);
                        Plog.v("Done notifying" + listener.getClass().getSimpleName());
                    } catch (Exception e) {
                        Plog.w("Exception while notifying - " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    /**
     * Reaches debug listeners only. All of them receive the same list, which is already a copy of
     * the static beacons list.
     */
    private static synchronized void notifyTrackingBeacons(List<DisplayBeacon> trackingBeacons) {
        if (debugListeners != null) {
            for (PositionManager.DebugListener debugListener : debugListeners) {
                Plog.v("Notifying " + debugListener.getClass().getSimpleName());
                new Thread(() -> {
                    try {
                        debugListener.onChosenBeacons(trackingBeacons);
                        Plog.v("Done notifying" + debugListener.getClass().getSimpleName());
                    } catch (Exception e) {
                        Plog.w("Exception while notifying - " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    /**
     * Reading the field into a local lets the loop finish even if removeListener nulls the static
     * set meanwhile.
     */
    private static void notifyPositionIsFading() {
        Set<PositionManager.Listener> listeners = PositionManagerWrapper.listeners;
        if (listeners != null) {
            for (PositionManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(() -> {
                    try {
                        listener.onPositionIsFading();
                        Plog.v("Done notifying" + listener.getClass().getSimpleName());
                    } catch (Exception e) {
                        Plog.w("Exception while notifying - " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    private static void notifyPositionIsLost() {
        Set<PositionManager.Listener> listeners = PositionManagerWrapper.listeners;
        if (listeners != null) {
            for (PositionManager.Listener listener : listeners) {
                Plog.v("Notifying " + listener.getClass().getSimpleName());
                new Thread(() -> {
                    try {
                        listener.onPositionIsLost();
                        Plog.v("Done notifying" + listener.getClass().getSimpleName());
                    } catch (Exception e) {
                        Plog.w("Exception while notifying - " + e.getMessage());
                    }
                }).start();
            }
        }
    }

    // Raw positions are not forwarded to listeners.
    private static synchronized void notifyCalculatedRawPosition(Position calculatedPosition) {
    }

    /**
     * The first add on this instance registers one native listener and stores its handle; later
     * adds only grow the set. Adding a listener already present changes nothing because the set
     * ignores duplicates.
     */
    public synchronized void addListener(PositionManager.Listener listener) {
        if (listeners == null) { listeners = new CopyOnWriteArraySet<>(); }
        listeners.add(listener);

        if (!isCppListenerAdded) {
            cppPositionManagerListener = addListener0(cppPositionManager);
            isCppListenerAdded = true;
        }
    }

    /**
     * When the last listener leaves, the set becomes null and the native listener is unregistered,
     * so the next addListener creates a new set and registers afresh.
     */
    public synchronized void removeListener(PositionManager.Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.size() == 0) { listeners = null; }

            if (listeners == null) {
                removeListener0(cppPositionManager, cppPositionManagerListener);
                isCppListenerAdded = false;
            }
        }
    }

    /**
     * The native debug listener is registered only when a genuine add brings the set to one entry.
     * For example, adding A gives size 1 and registers; adding B gives 2 and does not; re-adding A
     * returns false and does not.
     */
    public synchronized void addDebugListener(PositionManager.DebugListener debugListener) {
        if (debugListeners == null) { debugListeners = new CopyOnWriteArraySet<>(); }

        boolean added = debugListeners.add(debugListener);
        if (added && debugListeners != null && debugListeners.size() == 1 ) {
            cppPositionManagerDebugListener = addDebugListener0(cppPositionManager);
        }
    }

    /**
     * Emptying the set nulls it and unregisters the native debug listener with the stored handle,
     * so a later add registers a new one.
     */
    public synchronized void removeDebugListener(PositionManager.DebugListener debugListener) {
        if (debugListeners != null) {
            debugListeners.remove(debugListener);
            if (debugListeners.size() == 0) { debugListeners = null; }

            if (debugListeners == null) { removeDebugListener0(cppPositionManager, cppPositionManagerDebugListener); }
        }
    }

    /**
     * Starts a new batch by emptying the shared list in place, the same object populateBeacons
     * appends to.
     */
    public static void newBeaconsList(){
        PositionManagerWrapper.beacons.clear();
    }

    /**
     * Tags each beacon with the level from the last onLevelChanged, or
     * PositioningTypes.INVALID_LEVEL if none has arrived yet.
     */
    public static void populateBeacons(float cartesianX, float cartesianY, int rssi, float sigma, float nonSigma) {
        DisplayBeacon beacon = new DisplayBeacon(cartesianX, cartesianY, rssi, sigma, nonSigma);
        beacon.setFloor(level);
        PositionManagerWrapper.beacons.add(beacon);
    }

    /**
     * Gives the corner count of a wall, which bounds the corner index accepted by cornerX and
     * cornerY.
     */
    public int sizeOfWall(int index){
        return walls.get(index).getCorners().size();
    }
    public int idOfWall(int index){
        return Integer.valueOf(walls.get(index).getId());
    }
    public int venueOfWall(int index){
        return walls.get(index).getVenueId();
    }
    public int facilityOfWall(int index){
        return walls.get(index).getFacilityId();
    }
    public int levelOfWall(int index) {
        return walls.get(index).getLevel();
    }
    public String  typeOfWall(int index){
        return walls.get(index).getType();
    }
    /**
     * position selects the wall and index the corner within it; for example, cornerX(2, 0) reads
     * the first corner of the third wall.
     */
    public double cornerX(int position, int index) {
        return walls.get(position).getCorners().get(index).getX();
    }
    public double cornerY(int position, int index) {
        return walls.get(position).getCorners().get(index).getY();
    }

    /* Class containing the configuration parameters for the PositionManager (native core). */
    public static class PTRPositionManagerConfiguration {
        float mapWidth;                     //The width of the map.
        float mapHeight;                    //The height of the map.
        int mapMinLevel;                    //The minimum level of the map.
        int mapMaxLevel;                    //The maximum level of the map.

        float headingOffset;                //The heading offset of the map’s coordinate system compared to North.

        int beaconPowerLevel;              //Advertising power.

        boolean isCoreBluetoothEnabled;     //Determines if Beacon positioning is enabled, or not.
        boolean isCoreLocationEnabled;      //Determines if GPS positioning is enabled, or not.

        double latitudeTopLeft;             //The latitude, in degrees, of the real world coordinate that corresponds to the top left of a map (loaded into the manager).
        double longitudeTopLeft;            //The longitude, in degrees, of the real world coordinate that corresponds to the top left of a map (loaded into the manager).
        double latitudeTopRight;            //The latitude, in degrees, of the real world coordinate that corresponds to the top right of a map (loaded into the manager).
        double longitudeTopRight;           //The longitude, in degrees, of the real world coordinate that corresponds to the top right of a map (loaded into the manager).
        double latitudeBottomLeft;          //The latitude, in degrees, of the real world coordinate that corresponds to the bottom left of a map (loaded into the manager).
        double longitudeBottomLeft;         //The longitude, in degrees, of the real world coordinate that corresponds to the bottom left  of a map (loaded into the manager).

        float beaconSilenceTimerPeriodInSeconds;    //The frequency at which the PositionManager checks for inactive beacons.
        float beaconSilenceTimeInSeconds;           //The amount of time with no signals from beacons before a beacon becomes invalid.

        float thresholdForFadingPositionInSeconds;    //The amount of time before the PositionManager notifies its delegate that the position is fading (without a loss of position).
        float thresholdForLosingPositionInSeconds;    //The amount of time before the PositionManager notifies its delegate that it has lost the current position.
        float thresholdForInvalidatingPosition;       //The amount of time before the PositionManager invalidates the current position.

        boolean isBackgroundPositioningEnabled;               //Determines if positioning in background is enabled.

        double calculationTimeStep;                            //The amount of time (seconds) between each position calculation loop (using native position manager).
        double measurementHistoryTimespan;                //The size of the measurement history range (in seconds).

        int numberOfNearestBeaconsToUse;                 //The number to beacons to use to calculate your position.
        int requiredMeasurementsForPositionReporting;    //The number of measurements required for the position to be shared with other classes.

        float maxWalkingSpeed;                   // The maximum walking speed.
        float accuracyMultiplier;                // The multiplier for beacon precision.

        // Level Filter Constants
        float typicalLevelHeight;
        float levelChangeGraceThreshold;

        // Sensor Fusion Constants
        double btNoiseSigma;
        double pressureNoiseSigma;
        double noPressureNoiseSigma;
        boolean isFusionEnabled;
        boolean shouldResetFusionOnLevelChange;

        // Position Smoothener Constants
        int positionSmoothingWindowSize;

        // Movement Info Constants
        boolean isMovementInfoReportingEnabled;

        // initial Clone Distibution Constants
        int icNumClones;
        float icCloneKillDistance;
        float icHeadingConfidenceThreshold;

        // Obstacle Handling Constants
        boolean obstacleHandlingEnabled;
        float ohCloneDistributionRadius;
        int ohNumClonesInRadius;
        int ohMinNumClones;
        int ohMaxNumClones;
        float ohMinCloneDiversity;

        boolean ohIsHeadingDispersionEnabled;
        float ohHeadingDispersionMaxAngle;

        boolean ohIsGridClusteringEnabled;
        float ohGridClusteringCellSize;

        // Internal and gyro fusion constants
        int inHeadingMode;
        double sensorSamplingPeriod;

        /**
         * Assigns every field explicitly, so a new configuration carries a full set of defaults.
         */
        public PTRPositionManagerConfiguration() {
            // Map Parameters
            mapWidth = 100.f;
            mapHeight = 100.f;
            mapMinLevel = 0;
            mapMaxLevel = 10;
            headingOffset = 0.f;
            beaconPowerLevel = 3;
            isCoreBluetoothEnabled = true;
            isCoreLocationEnabled = true;
            // -999 lies outside any valid latitude or longitude, so the map corners start at a
            // value no real coordinate can take; the float literals widen to double.
            latitudeTopLeft = -999.f;
            longitudeTopLeft = -999.f;
            latitudeTopRight = -999.f;
            longitudeTopRight = -999.f;
            latitudeBottomLeft = -999.f;
            longitudeBottomLeft = -999.f;

            // Beacon Management Parameters
            beaconSilenceTimerPeriodInSeconds = 1.f;
            beaconSilenceTimeInSeconds = 40.f;

            // Position Management Parameters
            thresholdForFadingPositionInSeconds = 5.f;
            thresholdForLosingPositionInSeconds = 30.f;
            thresholdForInvalidatingPosition = 5.f;
            isBackgroundPositioningEnabled = true;
            // Per the field comments, both values are in seconds, so a step of 1 with a history of
            // 5 spans five calculation steps.
            calculationTimeStep = 1;
            measurementHistoryTimespan = 5;
            numberOfNearestBeaconsToUse = 4;
            requiredMeasurementsForPositionReporting = 10;
            maxWalkingSpeed = 3.f;
            accuracyMultiplier = 1.f;

            // Level Filter Parameters
            typicalLevelHeight = 3.f;
            levelChangeGraceThreshold = 0.8f;

            // Sensor Fusion Parameters
            btNoiseSigma = 1.0;
            pressureNoiseSigma = 0.18;
            noPressureNoiseSigma = 0.5;
            isFusionEnabled = true;
            shouldResetFusionOnLevelChange = false;

            // Position Smoothener Parameters
            positionSmoothingWindowSize = 10;

            // Movement Info Parameters
            isMovementInfoReportingEnabled = false;

            // initial Clone Distibution Constants
            icNumClones = 100;
            icCloneKillDistance = 15;
            icHeadingConfidenceThreshold = 0.8f;

            // Obstacle Handling Parameters
            obstacleHandlingEnabled = true;
            ohCloneDistributionRadius = 6.f;
            ohNumClonesInRadius = 8;
            ohMinNumClones = 3;
            ohMaxNumClones = 180;
            ohMinCloneDiversity = 4.f;
            ohIsHeadingDispersionEnabled = true;
            ohHeadingDispersionMaxAngle = 30.f;
            ohIsGridClusteringEnabled = true;
            ohGridClusteringCellSize = 0.5f;

            // Internal parameters
            inHeadingMode = 0;
            sensorSamplingPeriod = 0.02;
        }

    }

    // core methods
    private native long createPositionManager();
    /**
     * Each native method receives the handle from createPositionManager as its first argument.
     */
    private native void start0(long positionManager);
    private native void stop0(long positionManager);
    private native void pause0(long positionManager);
    private native void resume0(long positionManager);
    private native void updateConfiguration0(long positionManager, PTRPositionManagerConfiguration configuration);
    private native void updateWalls0(long positionManager, int wallsSize);
    private native CalculatedLocation getCurrentLocation0(long positionManager);
    private native CalculatedLocation getLastValidLocation0(long positionManager);

    // sensors updates
    private native void onBeaconDiscovered0(long positionManager, float x, float y, int level, boolean isActive, int rssi, float range);
    private native void onCompassOrientationEstimated0(long positionManager, float heading);
    private native void onAccUpdate0(long positionManager, float x, float y, float z, double timeStamp);
    private native void onMagUpdate0(long positionManager, float x, float y, float z, double timeStamp);
    private native void onGyroUpdate0(long positionManager, float x, float y, float z, double timeStamp);
    private native void onQuatUpdate0(long positionManager, float x, float y, float z, float w, double timeStamp);
    private native void onAltitudeUpdate0(long positionManger, float altitude, double timeStamp);

    // facility entering and exiting
    private native void onEnteredFacility0(long positionManager, int venueId, int facilityId, PTRPositionManagerConfiguration configuration);
    private native void onEnteredFacilityWithoutConfig0(long positionManager, int venueId, int facilityId);
    private native void onExitedFacility0(long positionManager, int facilityId);

    // background and foreground
    private native void handleAppWillEnterBackground0(long positionManager);
    private native void handleAppWillEnterForeground0(long positionManager);

    // location providers updates
    private native void onGpsPositionUpdate0(long positionManager, double lat, double lng, float accuracy);
    private native void onExternalPositionUpdate0(long positionManager, float x, float y, float precision, int level, float heading, int accuracyConfidence);
    private native void addExternalHeadingChange0(long positionManager, int newExternalHeading);

    // listeners handling
    private native long addListener0(long positionManager);
    private native long addDebugListener0(long positionManager);
    private native void removeListener0(long positionManager ,long cppListener);
    private native void removeDebugListener0(long positionManager, long cppListener);

    static {
        // Runs when the class is initialized, so the library is loaded before any native method
        // can be called; if it cannot be found, class initialization fails with
        // UnsatisfiedLinkError.
        System.loadLibrary("multiplatform");
    }
}
