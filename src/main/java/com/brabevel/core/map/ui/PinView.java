/*
 * Draws the user-location pin as three children centred in this layout: a static accuracy circle,
 * an animated accuracy circle and an icon. Position updates enter through
 * updatePinViewWithAccuracy, which brings the pin back from a faded or disappeared state and sizes
 * both circles from the reported accuracy. Heading updates enter through rotate(Position), which
 * unwraps the 0/360 boundary and animates the shorter way round. The icon image follows a
 * convergence flag driven by orientation accuracy and gyroscope presence. Most public methods
 * re-post themselves to the UI thread through the map's activity, so setMap must be called before
 * they are used from other threads.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brabevel.core.R;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.map.ContinuousRotationAnimation;
import com.brabevel.core.map.interfaces.PinEvents;
import com.brabevel.core.map.util.InactivityState;
import com.brabevel.core.map.util.UnitUtil;
import com.brabevel.core.positioning.model.Position;
import com.brabevel.core.utils.PointrHelper;
import com.qozix.tileview.geom.FloatMathHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class PinView extends DrawablePointView implements PinEvents {

    private static final String TAG = PinView.class.getSimpleName();
    private BasePointrMapView map;

    public static final int DEFAULT_SIZE = 40;
    public static final int ROTATION_DURATION = 500;

    /**
     * Pixel bounds that calculateAccuracyCircleRadius clamps the unscaled circle size into, before
     * the map scale is applied.
     */
    private int manualMinScreenSize = 50;
    private float manualMaxScreenSize = 100;
    private int minAccuracyScreenSize;
    private int maxAccuracyScreenSize;

    private boolean shouldShowPinHeading = true;
    private StaticAccuracyCircleView staticAccuracyCircleView;
    private AccuracyCircleView accuracyCircle;
    /**
     * Atomic because setConvergence and resetConvergence can run off the UI thread, while the icon
     * change itself is posted to the UI thread.
     */
    private AtomicBoolean converged = new AtomicBoolean(false);

    private int nonConvergedImageResourceId = R.drawable.map_pin_blue_circle;
    private int convergedImageResourceId = R.drawable.map_pin_white;

    private int iconSize;
    /**
     * Starts as DISAPPEARED, so the first accuracy update runs the full restore branch and makes
     * the pin visible.
     */
    private InactivityState state = InactivityState.DISAPPEARED;
    /**
     * Last target heading, kept in the 0–359 range by rotate(int); it is the start angle when no
     * rotation animation is running.
     */
    private int lastPinHeading = 0;

    private SensorManager sensorManager;
    private Position.OrientationAccuracy orientationAccuracy = Position.OrientationAccuracy.LOW;

    /**
     * Guards startAnimatingAccuracy so the circle animation is started only once per visible
     * period; fadeTo and resetVariables clear it so the next update restarts it.
     */
    private AtomicBoolean isAnimating = new AtomicBoolean(false);
    private Position previousPosition;
    private Position nextPosition;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        CoreConfiguration configuration = Injector.findObjectForClass(CoreConfiguration.class);

        // With the default 40dp on a density-2 screen, iconSize is 80px, the minimum accuracy size
        // is 120px and the circle views are laid out at 400px.
        iconSize = Math.round(UnitUtil.convertDpToPixel(DEFAULT_SIZE, getContext()));
        minAccuracyScreenSize = (int) (iconSize * 1.5f);
        maxAccuracyScreenSize = iconSize * 5;

        staticAccuracyCircleView = new StaticAccuracyCircleView(context);
        staticAccuracyCircleView.setId(View.generateViewId());
        RelativeLayout.LayoutParams accuracyCircleLayoutParams = new RelativeLayout.LayoutParams(maxAccuracyScreenSize, maxAccuracyScreenSize);
        accuracyCircleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        staticAccuracyCircleView.setLayoutParams(accuracyCircleLayoutParams);
        staticAccuracyCircleView.setVisibility(VISIBLE);
        int staticFillColor = getResources().getColor(R.color.transparent_lighter_blue);

        // The configured colour is applied only when it parses; an unparsable string keeps the
        // default colour for both circles.
        if (configuration.getUserInterfaceConfiguration() != null) {
            try {
                staticFillColor = Color.parseColor(configuration.getUserInterfaceConfiguration().getAccuracyCircleStaticColour());
                staticAccuracyCircleView.setPaintColor(staticFillColor);
            } catch (IllegalArgumentException exception) {
                // invalid colour string: keep the default colour
            }
        }
        // Children are drawn in the order they are added, so the icon added last sits above both
        // circles.
        addView(staticAccuracyCircleView);

        accuracyCircle = new AccuracyCircleView(context);
        accuracyCircle.setId(View.generateViewId());
        accuracyCircleLayoutParams = new RelativeLayout.LayoutParams(maxAccuracyScreenSize, maxAccuracyScreenSize);
        accuracyCircleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        accuracyCircle.setLayoutParams(accuracyCircleLayoutParams);
        accuracyCircle.setVisibility(VISIBLE);
        accuracyCircle.setPaintColor(staticFillColor);
        addView(accuracyCircle);

        ImageView iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setAdjustViewBounds(true);
        iconView.setImageResource(nonConvergedImageResourceId);
        setIconView(iconView);
        RelativeLayout.LayoutParams iconViewLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        iconView.setLayoutParams(iconViewLayoutParams);
        addView(iconView);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        setVisibility(VISIBLE);
        setWillNotDraw(false);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Layout params are rebuilt from the current size fields here, which is where a size set
        // through setSize reaches the children.
        RelativeLayout.LayoutParams iconViewLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        iconViewLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        iconView.setLayoutParams(iconViewLayoutParams);

        RelativeLayout.LayoutParams accuracyCircleLayoutParams = new RelativeLayout.LayoutParams(maxAccuracyScreenSize, maxAccuracyScreenSize);
        accuracyCircleLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        accuracyCircle.setLayoutParams(accuracyCircleLayoutParams);
        staticAccuracyCircleView.setLayoutParams(accuracyCircleLayoutParams);
    }

    public void setShouldShowPinHeading(boolean shouldShowPinHeading) {
        this.shouldShowPinHeading = shouldShowPinHeading;
    }

    /**
     * The new image is shown at once only if the pin is currently converged; otherwise it is used
     * the next time convergence turns on.
     */
    public void setConvergedImageResource(final int convergedImageResourceId) {
        this.convergedImageResourceId = convergedImageResourceId;
        if (converged.get()) {
            map.getActivity().runOnUiThread(() -> {
                        getIconView().setImageResource(this.convergedImageResourceId);
            });
        }
    }

    public void setNonConvergedImageResource(final int nonConvergedImageResourceId) {
        this.nonConvergedImageResourceId = nonConvergedImageResourceId;
        if (!converged.get()) {
            map.getActivity().runOnUiThread(() -> {
                        getIconView().setImageResource(this.nonConvergedImageResourceId);
            });
        }
    }

    /**
     * Only recomputes the size fields; a null size keeps the current values.
     */
    public void setSize(Integer sizeDp) {
        if (sizeDp != null) {
            iconSize = Math.round(UnitUtil.convertDpToPixel(sizeDp, getContext()));
            minAccuracyScreenSize = (int) (iconSize * 1.5f);
            maxAccuracyScreenSize = iconSize * 5;
        }
    }

    public void updatePinViewWithAccuracy(Position position) {
        if (!PointrHelper.isCalledOnUIThread()) {
            // Re-posts the whole call to the UI thread and returns, so view changes below only
            // ever run on the UI thread.
            map.getActivity().runOnUiThread(() -> updatePinViewWithAccuracy(position));
            return;
        }
        restoreViewFromInactivity();

        int radiusAccuracyInPixels = calculateAccuracyCircleRadius(position.getAccuracy());
        accuracyCircle.updateAccuracyCircleRadius(radiusAccuracyInPixels);
        staticAccuracyCircleView.updateAccuracyCircleRadius(radiusAccuracyInPixels);
        invalidate();
    }

    /**
     * Example with a minimum size of 120px: accuracy 3 gives a radius of 5m and 120 × 5 × 1.5 =
     * 900, clamped to 100. NaN accuracy is treated as 10m. Accuracy below 0.1 at a map scale above
     * 4 shrinks the clamped 100 to about 66. The value is then scaled by the map scale, and the
     * result is never below 75 (1.5 × 50).
     */
    private int calculateAccuracyCircleRadius(float accuracy) {
        float accuracyCircleMeterRadius;
        if (Float.isNaN(accuracy)) {
            accuracyCircleMeterRadius = 10f;
        } else {
            accuracyCircleMeterRadius = accuracy + 2.0f;
        }
        float accuracyCircleScreenSize = (float) (minAccuracyScreenSize * accuracyCircleMeterRadius * 1.5);
        accuracyCircleScreenSize = Math.max(manualMinScreenSize, Math.min(accuracyCircleScreenSize, manualMaxScreenSize));
        if (accuracyCircleMeterRadius < 2.1 && map.getScale() > 4) {
            accuracyCircleScreenSize = (float) (accuracyCircleScreenSize / 1.5);
        }
        accuracyCircleScreenSize = FloatMathHelper.scale((int) accuracyCircleScreenSize, map.getScale());
        return Math.max((int) (manualMinScreenSize * 1.5f), (int) accuracyCircleScreenSize);
    }


    /**
     * Returns early when the flag is unchanged, so repeated calls do not post redundant icon
     * updates.
     */
    private void setConvergence(boolean converge) {
        if (converged.get() == converge) {
            return;
        }
        converged.set(converge);
        if (converge) {
            map.post(() -> {
                        getIconView().setImageResource(convergedImageResourceId);
            });

        } else {
            map.post(() -> {
                        getIconView().setImageResource(nonConvergedImageResourceId);
            });
        }
    }

    public boolean isConverged() {
        return converged.get();
    }

    private void restoreViewFromInactivity() {

        // FADED only needs its alpha and circles restored. DISAPPEARED also needs visibility and
        // the icon image back, because disappearFromView hid the view and cleared the image.
        switch (state) {
            case FADED:
                state = InactivityState.VISIBLE;
                setAlpha(1);
                accuracyCircle.appear();
                staticAccuracyCircleView.appear();
                break;

            case DISAPPEARED:
                state = InactivityState.VISIBLE;
                setAlpha(1);
                setVisibility(VISIBLE);
                getIconView().setImageResource(converged.get() ? convergedImageResourceId : nonConvergedImageResourceId);
                accuracyCircle.appear();
                staticAccuracyCircleView.appear();
                break;

            default:
                break;
        }

        startAnimatingAccuracy();

    }

    @Override
    public void rotate(int degrees) {
        if (!PointrHelper.isCalledOnUIThread()) {
            final int requestedDegrees = degrees;
            map.getActivity().runOnUiThread(() -> rotate(requestedDegrees));
            return;
        }
        // Starts from the heading currently shown by a running rotation, so a new target does not
        // make the icon jump back to the old target first.
        float initialDegrees = getLastVisibleHeading(getAnimation());

        while (degrees >= 360) {
            degrees -= 360;
        }
        while (degrees < 0) {
            degrees += 360;
        }

        // Shifts the start by 360 so the animation takes the short way: from 10 to 350, the start
        // becomes 370 and the icon turns 20 degrees instead of 340.
        if (initialDegrees - degrees > 180) {
            initialDegrees = initialDegrees - 360;
        } else if (degrees - initialDegrees > 180) {
            initialDegrees = initialDegrees + 360;
        }

        // A start heading of exactly 0 is replaced with lastPinHeading.
        startAnimation(getAnimation(initialDegrees != 0 ? initialDegrees : lastPinHeading, degrees, this.getPivotX(), this.getPivotY()));
        lastPinHeading = degrees;
    }

    private ContinuousRotationAnimation getAnimation(float initialDegrees, int degrees, float pivotX, float pivotY) {
        ContinuousRotationAnimation anim = new ContinuousRotationAnimation(initialDegrees, degrees, pivotX, pivotY);
        anim.setInterpolator(new DecelerateInterpolator(3.f));
        anim.setDuration(ROTATION_DURATION);
        // Fill-after keeps the final angle applied after the animation ends, since the view's own
        // rotation is never changed.
        anim.setFillAfter(true);
        return anim;
    }

    private float getLastVisibleHeading(Animation animation) {
        if (animation == null || !(animation instanceof ContinuousRotationAnimation)) {
            return lastPinHeading;
        }
        return ((ContinuousRotationAnimation) animation).getCurrentHeading();
    }

    @Override
    public void setMap(BasePointrMapView map) {
        this.map = map;
    }

    @Override
    public void fadeTo(float alpha) {
        if (!PointrHelper.isCalledOnUIThread()) {
            map.getActivity().runOnUiThread(() -> fadeTo(alpha));
            return;
        }
        setAlpha(alpha);
        // Full opacity only sets alpha. Any lower value marks the pin FADED, hides both circles
        // and clears the animation guard, so updatePinViewWithAccuracy restores them later.
        if (alpha < 1) {
            state = InactivityState.FADED;
            accuracyCircle.disappearFromView();
            isAnimating.set(false);
            staticAccuracyCircleView.disappearFromView();
        }
    }

    @Override
    public void disappearFromView() {
        if (!PointrHelper.isCalledOnUIThread()) {
            map.getActivity().runOnUiThread(() -> disappearFromView());
            return;
        }
        clearAnimation();
        accuracyCircle.disappearFromView();
        staticAccuracyCircleView.disappearFromView();
        state = InactivityState.DISAPPEARED;
        setVisibility(GONE);
        // Clears the icon image; restoreViewFromInactivity sets it again from the convergence
        // flag.
        iconView.setImageResource(0);

        resetVariables();
        invalidate();
    }

    public void resetConvergence() {
        converged.set(false);
        map.getActivity().runOnUiThread(() -> getIconView().setImageResource(nonConvergedImageResourceId));
    }

    public void startAnimatingAccuracy() {
        if (!isAnimating.get()) {
            accuracyCircle.startAnimation();
            isAnimating.set(true);
        }
    }

    public void stopAnimatingAccuracy() {
        accuracyCircle.stopAnimation();
    }

    /**
     * Heading is applied only while converged and heading display is on; otherwise the position is
     * ignored and the smoothing pair is not advanced.
     */
    public void rotate(Position arrowAnimationPosition) {
        if (!PointrHelper.isCalledOnUIThread()) {
            map.getActivity().runOnUiThread(() -> rotate(arrowAnimationPosition));
            return;
        }
        if (converged.get() && shouldShowPinHeading) {
            Position smoothedOrientation = getSmoothedRotationOrientation(arrowAnimationPosition);
            int orientation = smoothedOrientation.getOrientation();
            map.getActivity().runOnUiThread(() -> rotate(orientation));
        }
    }

    public boolean isActive() {
        return state == InactivityState.VISIBLE;
    }

    /**
     * Also turns heading display back on, so setShouldShowPinHeading must be called again after a
     * reset.
     */
    public void resetVariables() {
        accuracyCircle.resetVariables();
        staticAccuracyCircleView.resetVariables();
        state = InactivityState.DISAPPEARED;
        isAnimating.set(false);
        shouldShowPinHeading = true;
        stopAnimatingAccuracy();
        clearAnimation();
        invalidate();
    }

    /**
     * The new value is always stored, but convergence changes only while heading display is on.
     * HIGH converges only if the device has a gyroscope. A change to any other value clears
     * convergence, except when the previous value was LOW.
     */
    public void setOrientationAccuracy(Position.OrientationAccuracy orientationAccuracy) {

        Position.OrientationAccuracy oldValue = this.orientationAccuracy;

        if (oldValue == orientationAccuracy) {
            return;
        }

        this.orientationAccuracy = orientationAccuracy;

        if (!shouldShowPinHeading) {
            return;
        }

        if (orientationAccuracy == Position.OrientationAccuracy.HIGH) {
            if (sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null) {
                setConvergence(true);
            } else {
                setConvergence(false);
            }
        } else if (oldValue != Position.OrientationAccuracy.LOW) {
            setConvergence(false);
        }
    }

    /**
     * Shifts the last two heading positions under the lock, storing a copy so later changes by the
     * caller do not affect smoothing.
     */
    private Position getSmoothedRotationOrientation(Position currentPosition) {
        synchronized (this) {
            previousPosition = nextPosition;
            nextPosition = currentPosition.copy();
        }
        return prepareAnimationContext();
    }

    private Position prepareAnimationContext() {
        long timeStamp = System.currentTimeMillis();
        Position previousPositionCopy;
        Position nextPositionCopy;
        synchronized (this) {
            previousPositionCopy = previousPosition;
            nextPositionCopy = nextPosition;
        }
        // On the first heading there is no previous position, so the stored copy is returned
        // unchanged.
        if (previousPositionCopy == null) {
            return nextPositionCopy;
        }
        Position positionCopy = nextPositionCopy.copy();
        int nextOrientation = nextPositionCopy.getOrientation();
        // Integer division gives the quadrant of the heading (0 for 0–89, 3 for 270–359), used to
        // detect a crossing of north.
        int nextQuadrant = nextOrientation / 90;
        int previousQuadrant = previousPositionCopy.getOrientation() / 90;
        // Example: previous 10 (quadrant 0) and next 350 (quadrant 3) give -10, so the heading
        // stays continuous across north.
        if (nextQuadrant == 3 && previousQuadrant == 0) {
            nextOrientation = nextOrientation - 360;
        } else if (nextQuadrant == 0 && previousQuadrant == 3) {
            nextOrientation = nextOrientation + 360;
        }
        positionCopy.setOrientation(nextOrientation);
        // The returned copy is stamped with the current time rather than the position's own
        // timestamp.
        positionCopy.setTimeStamp(timeStamp);
        return positionCopy;
    }
}
