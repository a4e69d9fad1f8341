/*
 * Turns game rotation vector readings into a display Matrix for overlay views. It keeps the
 * device's tilt from the sensor but steers its heading toward a direction derived from positioning
 * and the current path. Path callbacks store the path, and location callbacks compute a target
 * azimuth toward the path's second node. Each sensor event splits the rotation into swing and a
 * twist about Z, replaces the twist with the corrected azimuth, and pushes the rebuilt rotation
 * through a Camera to registered listeners. Integer.MIN_VALUE marks an azimuth as unknown;
 * startRotationSensor resets these, and no matrix is emitted until a target azimuth exists.
 */
package com.brabevel.core.map.util;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.management.PathManager;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.models.PathManagementError;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.GeoPosition;
import com.brabevel.core.positioning.model.Position;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class ARRotationCalculator implements SensorEventListener,
        PathManager.Listener, PositionManager.Listener {

    private static final String TAG = ARRotationCalculator.class.getSimpleName();
    private final Sensor gameRotationSensor;

    private static final int CAMERA_HEIGHT = -800;
    /**
     * Fraction of the remaining gap to the positioning azimuth applied per sensor event: a 0.5 rad
     * gap yields a 0.005 rad step.
     */
    private static final float CORRECTION_COEFFICIENT = 0.01f;

    private final Set<DisplayMatrixListener> listeners = new HashSet<>();
    private final SensorManager sensorManager;
    private final Camera camera;
    private final Matrix matrix;

    /**
     * Reused buffer for each event's quaternion, in the w, x, y, z order that
     * SensorManager.getQuaternionFromVector writes.
     */
    private float[] qVector = new float[4];

    // positioning stuff
    private float previousAzimuth = Integer.MIN_VALUE;
    /**
     * Integer.MIN_VALUE means not known yet; real values are radians near (-PI, PI], so the
     * sentinel cannot collide with them.
     */
    private float pathAzimuth = Integer.MIN_VALUE;
    private float azimuth = Integer.MIN_VALUE;
    private float inertialAzimuth;

    // quaternions
    private Quaternion twistQ = new Quaternion(0, 0, 0, 0);
    private Quaternion swingQ = new Quaternion(0, 0, 0, 0);
    private Quaternion rotationQ = new Quaternion(0, 0, 0, 0);

    /**
     * Shared scratch written by setQuaternionParameters and read by later steps, so the calls in
     * onSensorChanged must keep their order.
     */
    private float angle;
    private float angleDiff;
    private float angleDirection;
    private float azimuthDiff;

    private Path path;

    private float heading = Integer.MIN_VALUE;
    private float PI2 = (float) Math.PI / 2f;
    private boolean isConverged = false;

    public ARRotationCalculator(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without a game rotation vector sensor.
        gameRotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        matrix = new Matrix();
        camera = new Camera();
    }

    /**
     * Registers at the UI rate and clears all azimuth sentinels so the heading is re-seeded from
     * the next path azimuth; the reset happens even when registration throws and is only logged.
     */
    public void startRotationSensor() {
        Plog.v("gameRotationSensor started");
        try {
            sensorManager.registerListener(this, gameRotationSensor, SensorManager.SENSOR_DELAY_UI);
        } catch (RuntimeException e) {
            Plog.e("Exception while registering sensors " + e);
        }

        previousAzimuth = Integer.MIN_VALUE;
        pathAzimuth = Integer.MIN_VALUE;
        azimuth = Integer.MIN_VALUE;
    }

    public void stopRotationSensor() {
        Plog.v("gameRotationSensor stopped");
        try {
            sensorManager.unregisterListener(this, gameRotationSensor);
        } catch (RuntimeException e) {
            Plog.e("Exception while un-registering sensors " + e);
        }
    }

    public boolean isConverged() {
        return isConverged;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_GAME_ROTATION_VECTOR) return;

        SensorManager.getQuaternionFromVector(qVector, event.values);

        // create quaternion from rotation vector
        rotationQ.set(qVector);

        // Mirrors the y component; setQuaternionParameters and setAxis below read this mirrored
        // quaternion.
        rotationQ.y *= -1;

        setQuaternionParameters(rotationQ);

        // set axis, which is the normalized rotation quaternion
        setAxis(rotationQ);

        // calculate twist quaternion vector
        twistVector.set(vectorZ);
        // Projects the rotation axis onto Z: the Z unit vector scaled by the axis's dot product
        // with Z becomes the twist axis.
        twistVector.multiply(axis.dot(vectorZ));

        // get twist quaternion: q
        twistQ.build(twistVector, angle);
        twistQ.normalize();

        // get swing quaternion: q
        swingQ.set(twistQ);
        // Swing is the rotation with the twist removed, rotation times inverse twist, and swingQ
        // ends up holding that product.
        swingQ.inverse();
        rotationQ.times(swingQ);
        swingQ.set(rotationQ);

        setQuaternionParameters(twistQ);
        // The angle from acos lies in [0, 2PI] and carries no direction, so its sign is taken from
        // the twist axis just below.
        inertialAzimuth = -angle;

        // get twisted inertial rotation angle
        setAxis(twistQ);

        // flip the direction when the twist axis points downwards
        if (axis.z < 0) {
            inertialAzimuth *= -1;
        }

        // calculate inertial rotation angle change
        azimuthDiff = 0;

        // The first event after a start has no previous angle, so its change is zero.
        boolean isPositionValid = previousAzimuth != Integer.MIN_VALUE;
        if (isPositionValid) {
            azimuthDiff = ARRotationCalculator.angleDiff(previousAzimuth, inertialAzimuth);
        }

        // Updated before the early return so the first change after seeding is measured from a
        // real previous angle.
        previousAzimuth = inertialAzimuth;

        // initialize azimuth from the path azimuth once it is known
        if (azimuth == Integer.MIN_VALUE) {
            // Without a target azimuth the method returns before building the matrix, so listeners
            // get nothing until a location has been computed on a path.
            if (pathAzimuth == Integer.MIN_VALUE) {
                return;
            }

            azimuth = pathAzimuth;
        } else {
            // Integrates the sensor's turn since the last event, then nudges toward pathAzimuth by
            // CORRECTION_COEFFICIENT of the wrapped gap; azimuth 0.0 and target 0.4 give a 0.004
            // rad step, so drift is pulled out gradually instead of the heading jumping.
            azimuth += azimuthDiff;

            azimuth = normalizeAngle(azimuth);
            inertialAzimuth = azimuth;

            if (pathAzimuth == Integer.MIN_VALUE) {
                azimuth = inertialAzimuth;
            } else {
                // correct azimuth towards positioning azimuth
                float correction = ARRotationCalculator.angleDiff(inertialAzimuth, pathAzimuth);
                correction *= CORRECTION_COEFFICIENT;
                azimuth += correction;
            }
        }

        // build twist quaternion from the corrected azimuth
        twistQ.build(vectorZ, azimuth);

        // apply the twist to the swing: swing * twist
        swingQ.times(twistQ);
        rotationQ.set(swingQ);

        // visualization part
        camera.save();
        setQuaternionParameters(rotationQ);

        // set axis, which is the normalized rotation quaternion
        setAxis(rotationQ);
        // Camera rotation methods take degrees while angle holds radians.
        angle = (float) Math.toDegrees(angle);
        camera.rotate(axis.x * angle, axis.y * angle, axis.z * angle);
        camera.rotateX(-30f);
        // The same Matrix instance is overwritten on every event and handed to listeners, so its
        // contents change after their callback returns.
        camera.getMatrix(matrix);
        camera.restore();

        notifyMatrixListeners(matrix);
    }

    /**
     * Calculates angle difference between two angles.
     *
     * @param from angle in radians
     * @param to   angle in radians
     * @return angle difference in radians interval (-M_PI, +M_PI]
     */
    public static float angleDiff(float from, float to) {
        // Wraps the raw difference, so going from 3.0 to -3.0 gives -6.0 plus 2PI, about 0.283
        // rad: the short way across the PI boundary.
        return ARRotationCalculator.normalizeAngle(to - from);
    }

    /**
     * Normalize angle to (-M_PI, +M_PI] interval.
     *
     * @param input angle in rad
     * @return normalized angle in rad
     */
    public static float normalizeAngle(float input) {
        // Loops so inputs several turns away still wrap; 4.0 becomes about -2.283, and exactly -PI
        // becomes +PI.
        while (input <= -Math.PI) {
            input += 2 * Math.PI;
        }

        // -PI is excluded so the result lies in (-PI, +PI]
        while (input > Math.PI) {
            input -= 2 * Math.PI;
        }

        return input;
    }

    public void setAxis(Quaternion quaternion) {
        // For a unit quaternion, 1 minus w squared is sin squared of half the angle, so l scales
        // x, y, z to a unit axis; w 0.8 with x 0.6 gives l 0.6 and axis.x 1.
        double l = 1 - quaternion.w * quaternion.w;
        l = Math.sqrt(l);

        // Near zero rotation l approaches zero and the division would blow up, so the raw
        // components are kept instead.
        if (l < 0.001) {
            axis.x = quaternion.x;
            axis.y = quaternion.y;
            axis.z = quaternion.z;
        } else {
            axis.x = (float) (quaternion.x / l);
            axis.y = (float) (quaternion.y / l);
            axis.z = (float) (quaternion.z / l);
        }
    }

    /**
     * twistVector is scratch for the projected axis, vectorZ stays the fixed Z unit vector, and
     * axis is overwritten by every setAxis call.
     */
    private Vector3 twistVector = new Vector3(0, 0, 1);
    private Vector3 vectorZ = new Vector3(0, 0, 1);
    private Vector3 axis = new Vector3();

    private void setQuaternionParameters(Quaternion quaternion) {
        // Rotation angle of a unit quaternion in radians, 2 acos(w), in [0, 2PI]; w 0.7071 gives
        // about PI/2.
        angle = (float) (Math.acos(quaternion.w) * 2.0f);
    }

    public void addMatrixListener(DisplayMatrixListener displayMatrixListener) {
        // Registration and notification lock the same set, and a HashSet ignores a listener added
        // twice.
        synchronized (listeners) {
            listeners.add(displayMatrixListener);
        }
    }

    public void removeMatrixListener(DisplayMatrixListener displayMatrixListener) {
        synchronized (listeners) {
            listeners.remove(displayMatrixListener);
        }
    }

    private void notifyMatrixListeners(Matrix matrix) {
        synchronized (listeners) {
            for (DisplayMatrixListener listener : listeners) {
                listener.onMatrixChange(matrix);
            }
        }
    }

    //region POSITIONING
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void onGeolocationCalculated(GeoPosition geoPosition) { }

    @Override
    public void onLocationCalculated(CalculatedLocation location) {
        Position position = location.convertToPosition();
        // Needs at least two nodes because the target direction points at node index 1, the node
        // after the path's first.
        if (path != null && path.getNodes() != null && path.getNodes().size() > 1) {
            isConverged = true;

            if (isConverged) {
                heading = 0.5f;
                NodeInterface node = (NodeInterface) path.getNodes().get(1);
                // atan2 of the offset to that node plus PI/2; a node straight along +X gives PI/2,
                // and the diff toward the 0.5 degree heading (0.0087 rad) makes pathAzimuth about
                // -1.562.
                angleDirection = (float) Math.atan2(
                        node.getLocation().getY() - position.getY(),
                        node.getLocation().getX() - position.getX()) + PI2;

                pathAzimuth = angleDiff = ARRotationCalculator.angleDiff(angleDirection,
                        (float) Math.toRadians(heading));
            }
        }
    }

    @Override
    public void onDestinationReached(Poi poi) {
        // Clearing the path does not reset pathAzimuth, so the last target keeps steering the
        // heading.
        path = null;
    }

    @Override
    public void onPathCalculated(Path path) {
        this.path = path;
    }

    @Override
    public void onPathCalculationAborted() {
        path = null;
    }

    @Override
    public void onPathCalculationFailed(PathManagementError pathManagementError) {
        // An update failure keeps the existing path so targeting continues; every other failure
        // type clears it.
        if (pathManagementError.getErrorType() == PathManagementError.Type.PATH_UPDATE_FAILED) {
            return;
        }

        path = null;
    }

    @Override
    public void onLevelChanged(int levelIndex) { }

    @Override
    public void onStateChanged(EnumSet<PositionManager.State> state) { }

    @Override
    public void onPositionIsLost() { }

    @Override
    public void onPositionIsFading() { }
    //endregion
}
