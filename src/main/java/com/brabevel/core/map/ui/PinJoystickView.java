/*
 * Draws a circular joystick and turns touches into simulated positions. While a finger is down, a
 * runnable repeats every 100 ms. It shifts the current position by the touch's offset from the
 * centre, points it in the drag direction and passes it to the position manager. It then reports
 * the facility of the current configuration to the geofence manager. The current position, touch
 * point and centre are shared between the touch, measure, draw and timer paths. Facility switching
 * steps the facility id by one, but only when stored venue data has an entry for the new id.
 */
package com.brabevel.core.map.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import com.brabevel.VenueConfiguration2;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.GeofenceManagerImpl;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManagerImpl;
import com.brabevel.core.management.Storage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.positioning.model.Position;

import java.util.ArrayList;
import java.util.List;

public class PinJoystickView extends View {


    private static final String TAG = PinJoystickView.class.getSimpleName();
    private PositionManagerImpl positionManager;
    private GeofenceManagerImpl geofenceManager;

    /**
     * Filled in by the injector at the end of the constructor; facility switching reads venue data
     * from it.
     */
    @Dependency
    Storage localDataStorage;

    /**
     * Movement per 100 ms tick when the offset equals the centre coordinate; smaller offsets move
     * proportionally less.
     */
    private static final float BASE_SPEED = 0.0025f;
    private int viewWidth;
    private int viewHeight;
    private Handler touchHandler = new Handler();
    private PointF touch = new PointF();
    private Point center = new Point();
    private int joystickRadius;
    /**
     * Starts mid-way on both axes at level 0; the constructor may replace the level and accuracy.
     */
    private Position current = new Position(0.5f, 0.5f, 0, 0);
    private Runnable handlerRunnable;

    private final Paint touchPaint;
    private final Paint bgPaint;

    public PinJoystickView(final Context context) {
        this(context, null);
    }

    public PinJoystickView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public PinJoystickView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // The loop starts on touch-down and stops on up, cancel or outside.
        handlerRunnable = new Runnable() {
            @Override
            public void run() {
                // It reschedules itself before doing any work, so it keeps running until its
                // callbacks are removed.
                touchHandler.postDelayed(this, 100);
                Position pos = getNewCoordinates();

                if (positionManager != null) {
                    positionManager.onPositionCalculated(pos);
                }

                if(geofenceManager != null) {
                    // Only a facility taken from the current configuration is reported; if none
                    // resolves, the geofence manager is not called on this tick.
                    final Facility facility = resolveFacility();

                    if(facility != null) {
                        geofenceManager.enterFacility(facility);
                    }

                }
            }
        };

        touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        touchPaint.setStyle(Paint.Style.FILL);
        touchPaint.setColor(1427116048);

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(1427116048);

        // In the layout editor no managers or configuration are fetched, so the manager fields
        // stay null and the null checks skip them.
        if (!isInEditMode()) {
            positionManager = (PositionManagerImpl) Pointr.getPointr().getPositionManager();
            geofenceManager = (GeofenceManagerImpl) Pointr.getPointr().getGeofenceManager();
            CoreConfiguration config = Injector.findObjectForClass(CoreConfiguration.class);
            current.setAccuracy(config.getPositionManagerConfig().getMinAccuracyCircleRadius() * 0.015f); // 0.015 is adjusted to the specified accuracy

            List<Integer> tempLevelList;
            if (Pointr.getPointr().getMapManager() != null) {
                tempLevelList = Pointr.getPointr().getMapManager().getLevelList();
            } else {
                tempLevelList = new ArrayList<>(0);
            }

            // Starts on the first level from the map manager, or level 0 when there are no levels
            // or no map manager.
            int level = (tempLevelList.size() > 0) ? tempLevelList.get(0) : 0;
            current.setLevel(level);
        }

        // Runs in edit mode too, so the storage dependency is filled either way.
        Injector.satisfyDependencies(this);
    }

    private void switchFacility(Facility facility) {
        final ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if(configurationManager != null) {
            configurationManager.switchConfigurationToFacility(facility);
        }
    }

    /**
     * Builds a facility from the current configuration's facility identifier; it returns null when
     * the configuration manager, configuration, facility configuration or identifier is missing.
     */
    private Facility resolveFacility() {
        final ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        Facility facility = null;

        if(configurationManager != null) {
            final CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();

            if(coreConfiguration != null) {

                Integer facilityId;

                if(coreConfiguration.getFacilityConfiguration() != null) {
                    facilityId = coreConfiguration.getFacilityConfiguration().getInternalIdentifier();
                } else {
                    facilityId = null;
                }

                if(facilityId != null) {
                    facility = new Facility(facilityId);
                }

            }

        }

        return facility;

    }

    /**
     * @return The current position at the given moment.
     */
    public Position getPosition() {
        return current;
    }

    /**
     * Replaces the current position, which the timer loop then keeps moving, and tells the
     * position manager at once instead of waiting for a tick.
     */
    public void setPosition(Position position) {
        current = position;

        if (positionManager != null) {
            positionManager.onPositionCalculated(position);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                // Removing pending callbacks before posting keeps a single loop running after
                // repeated touch-downs.
                touchHandler.removeCallbacks(handlerRunnable);

                touchHandler.post(handlerRunnable);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Only the stored point changes here; it is clamped to the circle in onDraw and
                // read by the next tick.
                touch.set(event.getX(), event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                touchHandler.removeCallbacks(handlerRunnable);

                // Recentring the touch stops movement: later ticks would see a zero offset.
                touch.set(viewWidth/2, viewHeight/2);
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }


    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // With w = 400 and h = 300: 300 / 2 = 150 in integer division, times 0.75 is 112.5, stored
        // as 112.
        joystickRadius = (int) (Math.min(w, h) / 2 * 0.75); //75% of the min of our w and h / 2
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        /**
         * the view is always drawn in the 'middle' whose x,y is w/2,h/2
         * 'wrap'
         */
        final int desiredHeight = getSuggestedMinimumHeight() + getPaddingBottom() + getPaddingTop();
        // Every measure pass recomputes the centre and moves the touch point back to it.
        viewHeight = resolveSizeAndState(desiredHeight, heightMeasureSpec, 1);

        final int desiredWidth = getSuggestedMinimumWidth() + getPaddingLeft() + getPaddingRight();
        viewWidth = resolveSizeAndState(desiredWidth, widthMeasureSpec, 1);

        center.set(viewWidth / 2, viewHeight / 2);
        touch.set(center.x, center.y);

        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        //draw the bg circle, which never changes
        canvas.drawCircle(viewWidth / 2, viewHeight / 2, joystickRadius, bgPaint);

        //ensure that the touch can only move within the bg we've created
        normalizeTouch();

        //draw the touch circle
        canvas.drawCircle(touch.x, touch.y, 50, touchPaint);
    }

    /**
     * Pulls a touch outside the circle onto its edge along the same direction. With the centre at
     * (100, 100), a radius of 75 and a touch at (200, 100), the distance is 100, so x becomes 100
     * * 75 / 100 + 100 = 175.
     */
    private void normalizeTouch() {
        double dist = Math.sqrt((touch.x - center.x) * (touch.x - center.x) + (touch.y - center.y) * (touch.y - center.y));
        if (dist > joystickRadius) {
            touch.x = (float) ((touch.x - center.x) * joystickRadius / dist + center.x);
            touch.y = (float) ((touch.y - center.y) * joystickRadius / dist + center.y);
        }
    }

    private Position getNewCoordinates() {
        float x = current.getX(), y = current.getY();
        float quantx = (touch.x - center.x), quanty = (touch.y - center.y);

        // Offsets are divided by the centre coordinates. With the centre at (75, 75) and a touch
        // at (150, 75), x grows by 1 * 0.0025 each tick.
        float updateX = x + (quantx / (float) center.x) * BASE_SPEED;
        float updateY = y + (quanty / (float) center.y) * BASE_SPEED;

        // if touch was moved from the middle --> update the orientation
        if (quantx != 0 || quanty != 0) {
            current.setX(updateX);
            current.setY(updateY);
            // Adding 90 makes straight up 0 and right 90 degrees, and adding 360 keeps the value
            // positive before the modulo. For an upward drag, atan2 gives -90, and -90 + 450 = 360
            // % 360 = 0.
            current.setOrientation((((int) (Math.toDegrees(Math.atan2(quanty, quantx)) + 360 + 90)) % 360));
            current.setTimeStamp(System.currentTimeMillis());
            current.setOrientationAccuracy(Position.OrientationAccuracy.HIGH);
            return current;
        } else
            return current;
    }

    /**
     * Returns without change if the platform, configuration manager, current configuration,
     * resolved facility or stored venue data is missing.
     */
    public void changeFacility(FacilitySwitchDirection direction) {

        if(Pointr.getPointr() == null) {
            return;
        }

        if(Pointr.getPointr().getConfigurationManager() == null) {
            return;
        }

        if(Pointr.getPointr().getConfigurationManager().getCurrentConfiguration() == null) {
            return;
        }

        if(resolveFacility() == null) {
            return;
        }

        final CoreConfiguration currentConfiguration = Pointr.getPointr().getConfigurationManager().getCurrentConfiguration();
        final Venue venue = currentConfiguration.resolveVenue();
        final int currentFacilityId = resolveFacility().getFacilityId();
        final VenueConfiguration2 venueVersion = localDataStorage.getVersion(venue);

        if((venueVersion == null) || (venueVersion.facilityVersions == null)) {
            return;
        }

        int facilityId;
        // Any value other than SUBTRACT adds one. From facility 3, ADD tries 4 and switches only
        // if the venue's facility versions return an entry for 4.
        if(direction == FacilitySwitchDirection.SUBTRACT) {
            facilityId = currentFacilityId - 1;

            if(venueVersion.facilityVersions.get(facilityId) != null) {
                switchFacility(new Facility(facilityId));
            }

        } else {
            facilityId = currentFacilityId + 1;

            if(venueVersion.facilityVersions.get(facilityId) != null) {
                switchFacility(new Facility(facilityId));
            }

        }

    }

    /**
     * Which way changeFacility steps the facility id.
     */
    public enum FacilitySwitchDirection {
        ADD, SUBTRACT
    }
}
