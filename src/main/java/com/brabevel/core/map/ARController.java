/*
 * Turns accelerometer tilt and path-finding events into a READY or NOT_READY state and pushes each
 * change to registered ARStateListener objects. The constructor only looks up the sensor and
 * builds the ARFragment; start() subscribes this object to path updates, subscribes the rotation
 * calculator to position and path updates, and registers the accelerometer, while stop() undoes
 * each of these. READY is entered only while the device is tilted past an upper pitch threshold, a
 * path has been calculated and the rotation calculator reports convergence. It is left when the
 * pitch drops below a lower threshold, path finding ends or stop() is called.
 */
package com.brabevel.core.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.management.PathManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.map.fragment.ARFragment;
import com.brabevel.core.map.util.ARFragmentListener;
import com.brabevel.core.map.util.ARRotationCalculator;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.models.PathManagementError;

import java.util.HashSet;
import java.util.Set;

public class ARController implements SensorEventListener, PathManager.Listener, ARFragmentListener {

    private static final String TAG = ARController.class.getSimpleName();

    public enum ARState {
        READY,
        NOT_READY
    }

    /**
     * Guarded by synchronizing on the set itself in add, remove and notify; a HashSet ignores a
     * listener added twice. A listener must not add or remove listeners from inside
     * onARStateChanged, because the set is being iterated at that moment.
     */
    private final Set<ARStateListener> listeners = new HashSet<>();

    private SensorManager sensorMan;
    private ARRotationCalculator arRotationCalculator;
    /**
     * Changed only through tryNotify, so every change of this field is announced to listeners.
     */
    private ARState currentState = ARState.NOT_READY;

    private float[] gravity;
    private float pitch;
    private boolean notified = false;
    /**
     * Set true by onPathCalculated and cleared by destination reached, aborted calculation or any
     * failure other than a failed path update.
     */
    private boolean pathFindingIsActive;

    // pitch above which AR becomes ready
    private final double openARfactor = 7.559;
    // pitch below which AR is no longer ready
    private final double closeARfactor = 4.726;
    private Sensor accelerometer;
    private ARFragment arFragment;

    /**
     * Nothing is registered here, so no state changes happen until start() is called.
     */
    public ARController(Context context) {
        sensorMan = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorMan.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        arRotationCalculator = new ARRotationCalculator(context);

        this.arFragment = ARFragment.newInstance();
        this.arFragment.addARFragmentListener(this);
    }

    /**
     * Returns without registering anything when no Pointr instance exists; a missing position or
     * path manager is only logged, and the remaining registrations still go ahead.
     */
    public void start() {
        Pointr pointr = Pointr.getPointr();
        if (pointr == null) {
            return;
        }
        PositionManager positionManager = pointr.getPositionManager();
        if (positionManager != null) {
            positionManager.addListener(arRotationCalculator);
        } else {
            Plog.v("Position manager is null - AR cannot listen position");
        }
        PathManager pathManager = pointr.getPathManager();
        if (pathManager != null) {
            pathManager.addListener(this);
            // listen for path updates
            pathManager.addListener(arRotationCalculator);
        } else {
            Plog.v("Path manager is null - AR cannot listen path");
        }

        try {
            // A RuntimeException from registration is logged rather than thrown, in which case no
            // accelerometer events arrive and the state stays NOT_READY.
            sensorMan.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        } catch (RuntimeException e) {
            Plog.e("Exception while registering sensors " + e);
        }

    }

    public void stop() {
        // Listeners get NOT_READY before anything is unregistered, even when Pointr is
        // unavailable, so they are not left holding READY after the controller stops.
        if (currentState == ARState.READY) {
            tryNotify(ARState.NOT_READY);
        }

        Pointr pointr = Pointr.getPointr();
        if (pointr == null) {
            return;
        }
        PositionManager positionManager = pointr.getPositionManager();
        if (positionManager != null) {
            positionManager.removeListener(arRotationCalculator);
        } else {
            Plog.v("Position manager is null - listener cannot be removed");
        }
        PathManager pathManager = pointr.getPathManager();
        if (pathManager != null) {
            pathManager.removeListener(this);
            // stop listening for path updates
            pathManager.removeListener(arRotationCalculator);
        } else {
            Plog.v("Path manager is null - listener cannot be removed");
        }

        try {
            sensorMan.unregisterListener(this, accelerometer);
        } catch (RuntimeException e) {
            Plog.e("Exception while un-registering sensors " + e);
        }
    }

    public ARFragment getArFragment() {
        return this.arFragment;
    }

    private void onPathFindingStarted() {
        pathFindingIsActive = true;
    }

    /**
     * Leaving path finding drops READY even if the phone is still tilted up; READY can return only
     * after another path is calculated.
     */
    private void onPathFindingStopped() {
        pathFindingIsActive = false;
        if (currentState == ARState.READY) {
            tryNotify(ARState.NOT_READY);
        }
    }

    /**
     * Notifies listeners for a certain state and adjust local state
     *
     * @param newState
     */
    private void notifyAndAdjustState(ARState newState) {
        currentState = newState;
        notifyListeners(newState);
        notified = true;
    }

    /**
     * Suppresses repeated notifications: nothing is sent when the requested state equals the
     * current one.
     */
    private void tryNotify(ARState state) {
        if (currentState != state) {
            notifyAndAdjustState(state);
        }
    }

    public ARState getCurrentState() {
        return currentState;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        Sensor sensor = event.sensor;
        if (sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
            return;
        }
        gravity = event.values.clone();
        // Only the absolute y-axis value is used, so tilting either way counts the same. With
        // values 8.0, 6.0 and 4.0: 8.0 exceeds 7.559 and may switch to READY, 6.0 lies between the
        // thresholds and changes nothing, 4.0 is below 4.726 and switches to NOT_READY. The gap
        // keeps the state from flickering near a single threshold.
        pitch = Math.abs(gravity[1]);
        if (pitch > openARfactor) {

            // All three conditions must hold at the same sample; a pitch already above the
            // threshold when the path arrives takes effect on the next accelerometer event.
            if (currentState == ARState.NOT_READY && pathFindingIsActive && arRotationCalculator.isConverged()) {
                tryNotify(ARState.READY);
            }

        } else if (pitch < closeARfactor) {
            if (currentState == ARState.READY) {
                tryNotify(ARState.NOT_READY);
            }
        }
    }

    /**
     * Listeners are called while the lock is held, on whichever thread delivered the triggering
     * event.
     */
    private void notifyListeners(final ARState newState) {
        synchronized (listeners) {
            for (ARStateListener l : listeners) {
                l.onARStateChanged(newState);
            }
        }
    }

    public void addARStateListener(ARStateListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeARStateListener(ARStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**************  PathManager.Listeners ***************/

    @Override
    public void onPathCalculated(Path path) {
        onPathFindingStarted();
    }

    @Override
    public void onDestinationReached(Poi destination) {
        onPathFindingStopped();
    }

    @Override
    public void onPathCalculationAborted() {
        onPathFindingStopped();
    }

    @Override
    public void onPathCalculationFailed(PathManagementError error) {
        // a failed path update does not stop path finding
        if (error.getErrorType() == PathManagementError.Type.PATH_UPDATE_FAILED) {
            return;
        }
        // Arrival, abort and every non-update failure all end path finding and withdraw READY.
        onPathFindingStopped();
    }

    @Override
    public void onVisibilityChange(boolean restored) {

        // When the fragment becomes visible its overlay view is attached as a matrix listener
        // before the rotation sensor starts; when hidden, the sensor is stopped before the overlay
        // is detached, the reverse order.
        if (restored) {
            // enabled
            arRotationCalculator.addMatrixListener(arFragment.getOverlayView());
            arRotationCalculator.startRotationSensor();
        } else {
            arRotationCalculator.stopRotationSensor();
            arRotationCalculator.removeMatrixListener(arFragment.getOverlayView());
        }
    }

    /**
     * Accuracy changes are ignored; only raw accelerometer values drive the state.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

}
