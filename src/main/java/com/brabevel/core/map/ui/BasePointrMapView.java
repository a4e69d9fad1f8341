package com.brabevel.core.map.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import com.brabevel.MapMetadata;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.UserInterfaceConfiguration;
import com.brabevel.core.dataaccess.models.poi.ZoomLevel;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.map.MapModeCoordinator;
import com.brabevel.core.map.POIViewFilter;
import com.brabevel.core.map.interfaces.MapView;
import com.brabevel.core.map.interfaces.MapViewProvider;
import com.brabevel.core.map.model.MapMode;
import com.brabevel.core.map.util.ContextUtil;
import com.brabevel.core.map.util.DebugTools;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.DisplayBeacon;
import com.brabevel.core.positioning.model.Position;
import com.brabevel.core.utils.PointrHelper;
import com.qozix.tileview.TileView;
import com.qozix.tileview.detail.DetailLevel;
import com.qozix.tileview.detail.DetailLevelManager;
import com.qozix.tileview.markers.MarkerLayout;
import com.qozix.tileview.paths.BasicPathView;
import com.qozix.tileview.tiles.TileCanvasViewGroup;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Map view on top of TileView that shows one level of one facility at a time. It keeps the
 * drawables registered for the map keyed by identifier, together with the point and line views
 * currently shown for them. Each of the three collections has its own lock, and all view changes
 * happen on the UI thread.
 */
@SuppressWarnings("unchecked, ConstantConditions")
public abstract class BasePointrMapView extends TileView implements MapView, DetailLevelManager.ScaleChangeListener {

    //region Static Fields

    private static final String TAG = BasePointrMapView.class.getSimpleName();
    private static final long TRACKING_INTERVAL = 1000;

    //endregion

    //region Private Fields

    private final Object drawablesLock = new Object();
    private final Object pointViewSetLock = new Object();
    private final Object lineViewSetLock = new Object();
    //endregion

    //region Protected Fields

    protected POIViewFilter poiViewFilter;

    //endregion

    //region Fields
    private Set<MapView.Listener> listeners;

    private MapViewProvider mapViewProvider;

    private Map<String, MapDrawable> drawables;
    private DrawablePointViewSet visibleDrawablePointViews;
    private Map<String, BasicPathView.CustomDrawablePath> visibleDrawableLineViews;
    private int currentLevel = -999;
    private MarkerLayout scalingMarkerLayout;
    private boolean isAttached = false;
    private float centerX = 0.5f;
    private float centerY = 0.5f;
    private Float minZoomScale;
    private Float maxZoomScale;
    private Float doubleTapZoomInScale;
    private Float doubleTapZoomOutScale;
    private long lastTouch;
    private Facility forcedFacility;
    private CalculatedLocation currentLocation;
    private DetailLevelManager detailLevelManager;
    private Activity activity;
    private Path path;
    private AtomicBoolean hasFacilityChanged = new AtomicBoolean(false);
    private AtomicInteger previousFacilityId = new AtomicInteger(-999);
    private AtomicBoolean isFirstMapShown = new AtomicBoolean(false);
    private ZoomLevel lastZoomLevel = ZoomLevel.out;

    private MapModeCoordinator mapModeCoordinator;
    /**
     * Debug helpers such as the joystick and the debug markers.
     */
    private DebugTools debugTools;
    //endregion

    //region Listener
    public synchronized void addListener(MapView.Listener listener) {
        // The set is created lazily and dropped again when it empties, so a null field means no
        // listeners. Copy-on-write lets listeners add or remove themselves while a notification
        // loop is running.
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add(listener);
    }

    public synchronized void removeListener(MapView.Listener listener) {
        if (listeners != null) {
            listeners.remove(listener);
            if (listeners.size() == 0) {
                listeners = null;
            }
        }
    }
    //endregion

    //region Getters/Setters
    public ZoomLevel getLastZoomLevel() {
        return lastZoomLevel;
    }

    public POIViewFilter getPoiViewFilter() {
        return poiViewFilter;
    }

    public void setPoiViewFilter(POIViewFilter poiViewFilter) {
        this.poiViewFilter = poiViewFilter;
    }

    //endregion

    //region Constructor

    public BasePointrMapView(Context context) {
        this(context, null);
    }

    public BasePointrMapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BasePointrMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);


        // In the layout editor the SDK is not consulted and every field set below stays null. Only
        // the super constructor runs.
        if (this.isInEditMode()) {
            return;
        }

        // configureMap must run before any level is previewed below, since it sets the scale
        // limits and the normalized 0..1 bounds used by all coordinates.
        configureMap();

        drawables = new HashMap<>();
        visibleDrawablePointViews = new DrawablePointViewSet();
        visibleDrawableLineViews = new HashMap<>();

        scalingMarkerLayout = new MarkerLayout(context);
        this.addScalingViewGroup(scalingMarkerLayout);

        forcedFacility = null;
        detailLevelManager = getDetailLevelManager();
        detailLevelManager.addScaleChangeListener(this);
        activity = ContextUtil.findActivity(context);
        // Set up the mapModeCoordinator with this map view
        mapModeCoordinator = new MapModeCoordinator(this);
        MapManager mapManager = Pointr.getPointr().getMapManager();
        poiViewFilter = new POIViewFilter(this);
        debugTools = new DebugTools(this);

        if (mapManager != null) {
            this.getTileCanvasViewGroup().setBitmapProvider(mapManager);
        }
        // Tiles handed back by TileView are recycled at once, and an already-recycled or missing
        // bitmap is only logged.
        setBitmapRecycler(bitmap -> {
            try {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            } catch (NullPointerException ex) {
                Plog.w("Bitmap is already recycled.");
            }
        });
        // The initial level is the current location's level when the location is valid, otherwise
        // the first level the MapManager lists. With no levels and no location, nothing is
        // previewed.
        CalculatedLocation currentLocation = getCurrentLocation();
        if (currentLocation != null && currentLocation.isValid()) {
            this.previewLevel(currentLocation.getLevel());
        } else if (mapManager != null) {
            List<Integer> levels = mapManager.getLevelList();
            if (levels.size() > 0) {
                int level = levels.get(0);
                this.previewLevel(level);
            }
        }
    }

    //endregion

    //region Map View Methods and implementations
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (this.isInEditMode()) {
            return;
        }

        debugTools.tryAttachJoystick();

        isAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        isAttached = false;
    }

    public void resume() {
        super.resume();
    }

    public Float getMinZoomScale() {
        return minZoomScale;
    }

    public Float getMaxZoomScale() {
        return maxZoomScale;
    }

    public synchronized int getCurrentLevel() {
        return currentLevel;
    }

    public Facility getCurrentFacility() {
        // Use the forced facility if it is set, otherwise the facility of the current configuration.
        // Returns null if the configuration has no facility.

        Integer facilityId = -999;
        if (forcedFacility != null && forcedFacility.isValid()) {
            // If forced facility already exists, it means it has been set externally.
            facilityId = forcedFacility.getFacilityId();
        } else {
            ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
            if (configurationManager != null) {
                CoreConfiguration configuration = configurationManager.getCurrentConfiguration();
                if (configuration != null) {
                    if(configuration.getFacilityConfiguration() != null){
                        facilityId = configuration.getFacilityConfiguration().getInternalIdentifier();
                    }else {
                        facilityId = null;
                    }
                }
            }
        }
        // getCurrentFacility also records whether the facility id differs from the one seen on the
        // previous call. previewLevel reads that flag, so each call here can change whether the
        // next preview of the same level is skipped. A missing configuration manager or
        // configuration leaves the -999 sentinel, which still produces a Facility of id -999
        // rather than null.
        if (facilityId != null) {
            if (previousFacilityId.get() == facilityId) {
                hasFacilityChanged.set(false);
            } else if (previousFacilityId.get() != facilityId) {
                hasFacilityChanged.set(true);
            }
            previousFacilityId.set(facilityId);
            return new Facility((int) facilityId);
        }
        return null;
    }

    protected void configureMap() {
        setTransitionsEnabled(false);

        ConfigurationManager configManager = Pointr.getPointr().getConfigurationManager();
        if (configManager == null) {
            Plog.w("Trying to configure map but configuration manager doesn't exist. Map might not show!");
            return;
        }

        CoreConfiguration configuration = configManager.getCurrentConfiguration();
        if (configuration == null) {
            Plog.w("Trying to configure map but configuration doesn't exist. Map might not show!");
            return;
        }

        UserInterfaceConfiguration userInterfaceConfiguration = configuration.getUserInterfaceConfiguration();
        if (userInterfaceConfiguration == null) {
            Plog.w("Trying to configure map but configuration doesn't exist. Map might not show!");
            return;
        }

        minZoomScale = userInterfaceConfiguration.getMinZoomScale();
        maxZoomScale = userInterfaceConfiguration.getMaxZoomScale();
        doubleTapZoomInScale = userInterfaceConfiguration.getDoubleTapZoomInScale();
        doubleTapZoomOutScale = userInterfaceConfiguration.getDoubleTapZoomOutScale();
        if (minZoomScale != null && maxZoomScale != null) setScaleLimits(minZoomScale, maxZoomScale);
        // Map coordinates are normalized: (0,0) is top left and (1,1) is bottom right. centerX,
        // centerY and zoomTo use the same range.
        defineBounds(0, 0, 1, 1);
        setShouldRenderWhilePanning(true);
        setSaveEnabled(true);
        setViewportPadding(100);
    }

    public MarkerLayout getScalingMarkerLayout() {
        return scalingMarkerLayout;
    }

    /**
     * The map state is adjusted to the current map mode through the {@link MapModeCoordinator},
     * which is created in the constructor of this class.
     *
     * @return a {@link MapModeCoordinator}
     */
    public MapModeCoordinator getMapModeCoordinator() {
        return mapModeCoordinator;
    }

    public Activity getActivity() {
        return activity;
    }

    public void rebindDrawablesForCurrentLevel() {
        final int levelCopy;
        // The level is read under the same lock as the level setters. reloadMarkers runs without
        // that lock because it may re-post itself to the UI thread.
        synchronized (this) {
            levelCopy = currentLevel;
        }

        reloadMarkers(getCurrentFacility(), levelCopy);
    }

    public boolean shouldForceTracking() {
        // 'lastTouch' is a long with the timestamp of last touch event.
        // Tracking is forced once enough time has passed since the last touch.

        return System.currentTimeMillis() - lastTouch > TRACKING_INTERVAL;
    }

    /**
     * Previews a level on the map without affecting the current displayed position, e.g.
     * this method should be used when switching levels on an active navigation session.
     * <p>
     * Method also notifies listener instances about the changes.
     *
     * @param level a {@code integer} representing an integration level
     */
    public synchronized void previewLevel(final int level) {
        // Off the UI thread the call is re-posted and returns at once, so the level has not
        // changed yet when this returns. The same pattern is used by the other methods that check
        // isCalledOnUIThread.
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> previewLevel(level));
            // we return here since our new runnable will call this method again.
            return;
        }

        previewLevel(level, false);
    }

    /**
     * Previews a level on the map without affecting the current displayed position, e.g.
     * this method should be used when switching levels on an active navigation session.
     * <p>
     * Nothing happens if the map for the level cannot be loaded. Method also notifies listener
     * instances about the changes.
     *
     * @param level a {@code integer} representing an integration level
     * @param resetZoom a {@code boolean} forcing the map to reload even when the level is already visible
     */
    public synchronized void previewLevel(final int level, boolean resetZoom) {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> previewLevel(level, resetZoom));
            // we return here since our new runnable will call this method again.
            return;
        }

        // Skip the reload only when the facility did not change since the last getCurrentFacility
        // call, the level is the one shown, and no reset was asked for. resetZoom = true always
        // reloads, which is how updateMapForCurrentLevel forces a refresh.
        if (hasFacilityChanged.get() == false && level == currentLevel && !resetZoom) {
            Plog.w("Level already visible, won't update map preview");
            return;
        }

        // We need to know how much the map is zoomed on screen at the moment
        final float scaleCopy = getScale();

        // The scale is captured before loading, because loadLevelMap resets the detail levels and
        // calls setSize, and either can change the scale. If the level has no map, nothing else
        // runs: currentLevel, drawables and listeners stay as they were.
        if (!loadLevelMap(level)) {
            return;
        }

        currentLevel = level;
        // adjusts the map according to the set MapMode and the current Scale
        adjustMapAccordingToMapMode(scaleCopy);

        // Every drawable is dropped from the map here, not just hidden. Callers must add them
        // again with addDrawable after a level change.
        removeAllDrawables();
        // In tracking modes re-adjust the map to the current location
        if (mapModeCoordinator.getMapMode() == MapMode.RotationalTracking || mapModeCoordinator.getMapMode() == MapMode.PathTracking) {
            CalculatedLocation currentLocation = getCurrentLocation();
            if (currentLocation != null && currentLocation.isValid()) {
                mapModeCoordinator.adjustMapForRotationalTracking(currentLocation.getX(), currentLocation.getY(), 0);
            }
        }
        notifyOnMapLevelChangedTo(level);
    }

    @Override
    public void scrollToAndNearCenter(int x, int y) {
        // The target y is shifted by 1.1 half-heights instead of 1, so the point lands slightly
        // below the vertical center. For example, with a 1000 px high view, scrollY = y - 550 and
        // the point shows 550 px from the top, 50 px below center.
        super.scrollTo(x - getHalfWidth(), (int) (y - (1.1f * getHalfHeight())));
    }

    private void removeAllDrawables() {
        // Remove all drawables from the screen.
        removeDrawableViews();

        Map<String, MapDrawable> dupeDrawables = null;
        synchronized (drawablesLock) {
            if (drawables == null) {
                Plog.i("Drawables is null. Cannot remove.");
                return;
            }
            dupeDrawables = new HashMap<>(drawables);
        }

        for (MapDrawable drawable : dupeDrawables.values()) {
            removeDrawable(drawable);
        }
    }

    public float getCenterX() {
        return centerX;
    }

    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    /**
     * Changing the provider rebuilds every view for the current level with the new provider.
     */
    public void setMapViewProvider(MapViewProvider mapViewProvider) {
        this.mapViewProvider = mapViewProvider;
        this.rebindDrawablesForCurrentLevel();
    }

    @Override
    public void setRotational(boolean rotational) {

        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> setRotational(rotational));
            return;
        }

        boolean wasRotational = isRotational();

        super.setRotational(rotational);

        // Rotation is reset to 0 only when rotational mode is switched off, so the map is not left
        // at an angle.
        if (!rotational && wasRotational) {
            rotate(0);
        }
    }

    @Deprecated
    public Integer getPositionLevel() {
        // The field is read once into a local before the null check.
        CalculatedLocation location = currentLocation;
        if (location != null) {
            return location.getLevel();
        }
        return null;
    }

    public synchronized void updateMapForCurrentLevel() {
        // -999 is the level sentinel meaning no level has been shown yet.
        if (currentLevel == -999) {
            Plog.v("Cannot update the map for current level. It is invalid.");
            return;
        }
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> updateMapForCurrentLevel());
            return;
        }
        Plog.i("Update map for current level " + currentLevel);
        previewLevel(currentLevel, true);
    }

    public void onMapModeChange(MapMode mapMode) {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> onMapModeChange(mapMode));
            return;
        }
        //re-filter all of the POIs
        poiViewFilter.filterPOIViews();
        notifyOnMapModeChangedTo(mapMode);
    }

    @Override
    public void onDetailLevelChanged(DetailLevel detailLevel) {
        super.onDetailLevelChanged(detailLevel);
    }

    /**
     * Re-filters the POI views after the next layout pass when the view scales.
     *
     * @param scale as the value that view will scale to.
     */
    @Override
    public void onScaleChanged(float scale) {

        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> onScaleChanged(scale));
            return;
        }

        // Filtering waits for the next layout pass, so the POI views have their positions at the
        // new scale. The listener removes itself and runs once per scale change.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                poiViewFilter.filterPOIViews();
            }

        });
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Converts the tap from screen pixels to content pixels by adding the scroll and removing
        // the centering offset. When the map is rotational, the point is then rotated back by the
        // negative rotation, so it matches unrotated marker hit rects.
        int eventX = (getScrollX() + (int) event.getX()) - getOffsetX();
        int eventY = (getScrollY() + (int) event.getY()) - getOffsetY();
        if (this.isRotational()) {
            float[] xy = getCoordinateTranslater().rotateXY(eventX, eventY, getScale(), -getRotationDegrees());
            eventX = (int) xy[0];
            eventY = (int) xy[1];
        }
        DrawablePointView viewTouched = getViewFromTap(eventX, eventY);
        if (viewTouched != null) {
            activity.runOnUiThread(() -> {
                moveToMarker(viewTouched, true);
            });
            notifyOnDrawablePointViewTouched(viewTouched);
        } else {
            notifyOnMapViewDidReceiveSingleTap(event);
        }
        return super.onSingleTapConfirmed(event);
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        Plog.v("scale on double Tap :" + getScale());
        // Returns true without calling super, so the built-in double-tap zoom never runs. Zooming
        // on double tap happens only if a listener calls doubleTapZoom.
        notifyOnMapViewDidReceiveDoubleTap(event);
        return true;
    }

    public void doubleTapZoom(MotionEvent event) {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> {
                doubleTapZoom(event);
            });
            return;
        }

        float range = getMaxZoomScale() - getMinZoomScale();
        // The zoom-in and zoom-out factors are fractions of the scale range, and the switch point
        // is their midpoint. For example, with min 1, max 11, in 0.8 and out 0.2: the range is 10
        // and the threshold is 5. A tap below scale 5 zooms to 8, otherwise to 2.
        if (getScale() < (doubleTapZoomInScale + doubleTapZoomOutScale) * range / 2) {
            smoothScaleFromFocalPoint((int) event.getX(), (int) event.getY(), range * doubleTapZoomInScale);
        } else {
            smoothScaleFromFocalPoint((int) event.getX(), (int) event.getY(), range * doubleTapZoomOutScale);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The time of every touch feeds shouldForceTracking. Tracking is forced again only after
        // TRACKING_INTERVAL (1000 ms) without touches.
        lastTouch = System.currentTimeMillis();
        return super.onTouchEvent(event);
    }

    /**
     * The first matching child in layout order is returned. POI views count only when their icon
     * is visible, and are hit by the icon rect or, when the label is visible, by the label rect.
     * Other point views count only when VISIBLE, and all views need an interactive drawable.
     */
    DrawablePointView getViewFromTap(int eventX, int eventY) {
        Rect viewRect = new Rect();
        for (int i = 0; i < getMarkerLayout().getChildCount(); i++) {
            View v = getMarkerLayout().getChildAt(i);
            if (v instanceof POIView) {
                POIView selectedView = (POIView) v;
                //Do not consider POI views which are not in zoomLevel view-range
                if (selectedView.iconVisible && selectedView.getDrawable() != null) {
                    //Do not consider NON-interactive views
                    if (!selectedView.getDrawable().isInteractive()) {
                        Plog.v("not an interactive drawable. " + selectedView.getDrawable().getIdentifier());
                    } else {
                        viewRect = selectedView.getIconHitRect();
                        if (viewRect.contains(eventX, eventY)) {
                            return selectedView;
                        } else if (selectedView.labelVisible && selectedView.getLabelLocation() != POIView.LabelLocation.none) {
                            viewRect = selectedView.getLabelHitRect(selectedView.getLabelLocation());
                            if (viewRect.contains(eventX, eventY)) {
                                return selectedView;
                            }
                        }
                    }
                }
            } else if (v instanceof DrawablePointView) {
                DrawablePointView selectedView = (DrawablePointView) v;
                if (selectedView.getVisibility() != VISIBLE || selectedView.getDrawable() == null)  {
                    continue;
                }
                if (!selectedView.getDrawable().isInteractive()) {
                    Plog.v("not an interactive drawable. " + selectedView.getDrawable().getIdentifier());
                } else {
                    selectedView.getHitRect(viewRect);
                    if (viewRect.contains(eventX, eventY)) {
                        return selectedView;
                    }
                }
            }
        }
        return null;
    }
    //endregion

    //region Private Methods

    /**
     * Adjust the camera position on the map when switching levels. This logic is depending on the map mode:
     * <ul>
     * <li><b>RotationalTracking</b> or <b>PathTracking</b> will maintain the current scale the user has set on the map,
     * unless the scale is not a number, in which case the map is scaled to fill.</li>
     * <li>Otherwise the map is centered on the current location if it was issued on this level,
     * else the old scale is restored.</li>
     * </ul>
     *
     * @param scaleCopy the scale on the map when switching the level
     * */
    private void adjustMapAccordingToMapMode(float scaleCopy) {
        if (mapModeCoordinator.getMapMode() == MapMode.RotationalTracking || mapModeCoordinator.getMapMode() == MapMode.PathTracking){
            // we keep the scale
            if(Float.isNaN(scaleCopy)) {
                setScaleForFill();
            }
        } else {
            // in order to avoid any race conditions we copy it
            CalculatedLocation currentLocationCopy = currentLocation == null ? null : currentLocation.copy();

            if (currentLocationCopy != null && currentLocationCopy.isValid() && currentLocationCopy.getLevel() == currentLevel) {
                // Keep the same zoom and rotation as user might have old scale
                scrollToAndCenter(currentLocationCopy.getX(), currentLocationCopy.getY());

            } else {
                // No location on this level - keep the same zoom
                setScale(scaleCopy);
            }
        }
    }

    /**
     * Loads the map version of the given level and uses it to display the background image
     * and the tile detail levels.
     * <p>
     * If there is no map version for the level, an empty map is shown and false is returned.
     *
     * @param level represents the integer associated to the level needs to be loaded
     */
    private boolean loadLevelMap(int level) {
        Plog.i("Load level map for -> " + level);
        //old library layers. A group can have several tile sets with various detail level properties (could be zoom, could be compression level, etc.)
        TileCanvasViewGroup tileCanvasViewGroup = this.getTileCanvasViewGroup();
        MapManager mapManager = Pointr.getPointr().getMapManager();
        MapMetadata mapMetadata = null;
        if (mapManager != null) {
            mapMetadata = mapManager.getMapVersionForFacility(getCurrentFacility(), level);
        }

        // With no map version for the level, the background and tiles are cleared and
        // isFirstMapShown is reset. This lets showMapIfNotShownYet and setCurrentLevel try again
        // later.
        if (mapMetadata == null) {
            Plog.w("loadLevel: version for the selected level " + level + " is null - showing empty screen");
            tileCanvasViewGroup.setBackground(null);
            detailLevelManager.resetDetailLevels();
            tileCanvasViewGroup.clear();
            tileCanvasViewGroup.updateTileSet(detailLevelManager.getCurrentDetailLevel());
            isFirstMapShown.set(false);
            return false;
        } else {
            isFirstMapShown.set(true);
            Plog.v("loadLevel: version for the selected level " + level);
            // load the floor plan bitmap
            Bitmap fullBitmap = mapManager.getMapImage(level, getWidth(), getHeight(), (mapMetadata.zoomLevels != null));
            //set the floor plan bitmap in the background to be visible always
            tileCanvasViewGroup.setBackground(new BitmapDrawable(getResources(), fullBitmap));
        }

        //clear all the old detail levels and tile images from this tileCanvasViewGroup
        detailLevelManager.resetDetailLevels();
        tileCanvasViewGroup.clear();

        // Set number of tiles in X and Y directions to full width and height
        setSize(mapMetadata.width, mapMetadata.height);

        // fit the map to the frame
        setMinimumScaleMode(ZoomPanLayout.MinimumScaleMode.FIT);

        //region ==== LOAD SCALE LEVELS FOR SELECTED MAP FLOOR PLAN ====
        List<Pair<Float, List<Integer>>> zoomPairs = mapMetadata.getZoomPairs(level);
        // Each pair is a scale and the data for its detail level, registered in list order. The
        // tile set is updated only after all levels exist.
        for (int i = 0; i < zoomPairs.size(); i++) {
            Pair<Float, List<Integer>> zoomPair = zoomPairs.get(i);
            addDetailLevel(zoomPair.first, zoomPair.second);
        }
        tileCanvasViewGroup.updateTileSet(detailLevelManager.getCurrentDetailLevel());
        //endregion
        return true;


    }

    //endregion

    private void setScaleForFillOnLayout() {
        // The scale is applied only after layout, because getScaleForFill needs the view's
        // measured width and height.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // now that the layout has made permanent, we ask for a minimum scale,
                // and supply the center point for adjustment
                setScaleForFill();
            }
        });
    }

    public void setScaleForFill() {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> {
                setScaleForFill();
            });
            return;
        }

        setScale(getScaleForFill());
        scrollToAndCenter(centerX, centerY);
    }

    public float getScaleForFill() {
        // The larger ratio makes the map cover the view in both directions, cropping the other
        // one. For example, a 1080x1920 view on a 2000x2000 base gives max(0.54, 0.96) = 0.96.
        float bestScale = Math.max(
                (float) getWidth() / detailLevelManager.getBaseWidth(),
                (float) getHeight() / detailLevelManager.getBaseHeight()
        );
        return bestScale;
    }

    public void zoomTo(int zoomLevel) {
        zoomTo(zoomLevel, 0.5f, 0.5f);
    }

    /**
     * Force the map to zoom to a predefined level.
     * The zoom level is multiplied with the effective minimum scale and limited to the maximum zoom scale.
     *
     * @param zoomLevel The zoom level that should be achieved
     * @param zoomToX   The x coordinate to zoom to [0,1] (where 0 is the most left coordinate for x)
     * @param zoomToY   The y coordinate to zoom to [0,1] (where 0 is the most top coordinate for y)
     */
    public void zoomTo(int zoomLevel, float zoomToX, float zoomToY) {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> {
                zoomTo(zoomLevel, zoomToX, zoomToY);
            });
            return;
        }

        if (zoomLevel <= 0) {
            Plog.w("zoomTo(level) - level should be larger than 0");
            return;
        }

        // A non-positive effective minimum would make every zoom level 0, so FIT mode is set to
        // obtain a positive minimum first.
        if (getEffectiveMinScale() <= 0) {
            setMinimumScaleMode(MinimumScaleMode.FIT);
        }
        // For example, an effective minimum of 0.5 and zoomLevel 3 gives 1.5, which is then capped
        // at maxZoomScale.
        float desiredZoom = getEffectiveMinScale() * zoomLevel;
        // zoom can never be bigger than maxZoomScale
        if (desiredZoom > maxZoomScale) {
            Plog.w("Provided zoom value (" + desiredZoom + ") is bigger than allowed maximum (" + maxZoomScale + ") - will zoom to max scale.");
            desiredZoom = maxZoomScale;
        }
        setScale(desiredZoom);
        // then we place it to the center
        scrollToAndCenter(zoomToX, zoomToY);
    }

    /**
     * Get the scale step that equals a user input zoom of 1.
     *
     * @return The unit of 1 point of zoom
     */
    public float getPointrZoomUnit() {
        // One tenth of the configured scale range. For example, min 1 and max 11 give a unit of
        // 1.0.
        return (maxZoomScale - minZoomScale) / 10f;
    }

    protected void reloadMarkers(Facility facility, int level) {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> {
                reloadMarkers(facility, level);
            });
            return;
        }

        Plog.v(new StringBuilder().append("reloadMarkers for level ").append(level).append(" and facility ").append(facility == null ? "none" : facility.getFacilityId()).toString());

        if (facility == null) {
            Plog.i("Cannot reload markers on a null facility.");
            return;
        }

        removeDrawableViews();

        // Debug tools also needs to reload its own markers.
        debugTools.reloadMarkers(facility, level);

        // The drawables are copied under the lock, so views are created and markers added without
        // holding drawablesLock.
        Map<String, MapDrawable> dupeDrawables = null;
        synchronized (drawablesLock) {
            if (drawables == null) {
                Plog.w("Do not have any drawables to draw on map.");
                return;
            }

            dupeDrawables = new HashMap<>(drawables);
        }

        for (MapDrawable drawable : dupeDrawables.values()) {
            if (drawable instanceof LineDrawable) {
                final LineDrawable lineDrawable = (LineDrawable) drawable;
                if (lineDrawable.getPointsArray() == null || lineDrawable.getPointsArray().isEmpty()) {
                    // An empty or missing point list skips just this drawable.
                    continue;
                }
                synchronized (lineViewSetLock) {
                    if (visibleDrawableLineViews == null) {
                        visibleDrawableLineViews = new HashMap<>();
                    }

                    // an existing line view of this drawable is removed before the new one is added
                    if (visibleDrawableLineViews.containsKey(drawable.getIdentifier())) {
                        tryRemoveLineView(drawable);
                    }

                    BasicPathView.CustomDrawablePath path = requestLineViewForDrawable(drawable);
                    if (path == null) {
                        continue;
                    }
                    activity.runOnUiThread(() -> getBasicPathView().addPath(path));
                    visibleDrawableLineViews.put(drawable.getIdentifier(), path);
                }
            } else {
                DrawablePointView pointView;
                if (drawable instanceof DisplayBeacon) {
                    synchronized (pointViewSetLock) {
                        pointView = visibleDrawablePointViews.visibleDrawablePointViewForIdentifier(drawable.getIdentifier());
                        if (pointView == null) {
                            View view = getViewForDrawable(drawable);
                            if (view == null || !(view instanceof BeaconView)) {
                                // A DisplayBeacon needs a BeaconView; otherwise it is skipped.
                                continue;
                            }
                            pointView = (BeaconView) view;
                            visibleDrawablePointViews.add(pointView);
                        }
                    }
                    // An anchor of -0.5, -0.5 centers the beacon view on its coordinate. Other
                    // point views supply their own anchors.
                    addMarker(pointView, drawable.getX(), drawable.getY(), -0.5f, -0.5f, drawable.isRotatable());
                } else {
                    synchronized (pointViewSetLock) {
                        pointView = visibleDrawablePointViews.visibleDrawablePointViewForIdentifier(drawable.getIdentifier());
                        if (pointView == null) {
                            View view = getViewForDrawable(drawable);
                            if (view == null) {
                                continue;
                            } else if (!(view instanceof DrawablePointView)) {
                                continue;
                            }
                            pointView = (DrawablePointView) view;
                            visibleDrawablePointViews.add(pointView);
                        }
                    }
                    addMarker(pointView, drawable.getX(), drawable.getY(), pointView.getAnchorPointX(), pointView.getAnchorPointY(), drawable.isRotatable());
                }
            }

        }
        // POI filtering is deferred to after the markers have been laid out.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                poiViewFilter.filterPOIViews();
            }

        });

    }

    private void removeDrawableViews() {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> {
                removeDrawableViews();
            });
            return;
        }

        // Both marker layouts and both path views are cleared. The drawables map is left
        // unchanged.
        getMarkerLayout().removeAllViews();
        getScalingMarkerLayout().removeAllViews();

        getCompositePathView().clear();
        getBasicPathView().clear();
    }

    private View getViewForDrawable(MapDrawable drawable) {
        // Debug tools get the first chance to supply a view. The MapViewProvider is asked only
        // when they return null.
        View view = debugTools.cloneOrBeaconViewForDrawable(drawable);
        if (view != null) return view;

        view = requestViewForDrawable(drawable);
        return view;
    }

    public ZoomLevel getCurrentZoomLevel() {
        DetailLevelManager levelManager = detailLevelManager;
        float scale = levelManager.getScale();
        int nZoomLevels = ZoomLevel.values().length;
        double minScale = Math.log(getEffectiveMinScale());
        double maxScale = Math.log(getMaxZoomScale());
        double scaleRange = maxScale - minScale;
        // The current scale is placed on a logarithmic axis between the effective minimum and
        // maximum scale, then split into as many bands as ZoomLevel has values. For example, with
        // effective min 1, max 8 and scale 2, the relative position is ln2/ln8 = 1/3, which gives
        // ordinal floor(N/3) for N values.
        double logPosition = Math.log(scale);
        // position of the current scale between the minimum and maximum scale on a logarithmic axis
        double positionInScale = logPosition - minScale;
        double relativePosition = positionInScale / scaleRange;

        int zoomLevel = (int) (relativePosition * nZoomLevels);

        // only three zoom levels are used
        if(zoomLevel > 2){
            zoomLevel = 2;
        }
        return ZoomLevel.fromOrdinal(zoomLevel);
    }

    @Override
    public void destroy() {
        super.destroy();

        // Debug tools needs to destroy the joystick resource.
        debugTools.destroy();

        // Unregisters the scale listener added in the constructor, so the manager no longer calls
        // back into a destroyed view.
        detailLevelManager.removeScaleChangeListener(this);
    }

    public void removeDrawables(List<MapDrawable> drawables) {
        for (MapDrawable drawable : drawables) {
            removeDrawable(drawable);
        }
    }

    public void removeDrawable(MapDrawable drawable) {
        if (drawable == null) {
            Plog.v("Cannot remove null item");
            return;
        }

        // Order matters: existence is checked first, then the line and point views are removed,
        // and the map entry is removed last. A drawable not in the map is ignored even if a view
        // for it is showing.
        synchronized (drawablesLock) {
            if (drawables == null || !drawables.containsKey(drawable.getIdentifier())) {
                // nothing to remove.
                return;
            }
        }

        tryRemoveLineView(drawable);

        synchronized (pointViewSetLock) {
            DrawablePointView view = visibleDrawablePointViews.visibleDrawablePointViewForDrawable(drawable);
            if (view != null) {
                // The marker is removed later on the UI thread, while the visible set forgets it
                // at once, so a refresh right after will create a new view.
                activity.runOnUiThread(() -> removeMarker(view));
                visibleDrawablePointViews.remove(view);
            }
        }

        synchronized (drawablesLock) {
            drawables.remove(drawable.getIdentifier());
        }
    }

    public void addDrawable(MapDrawable drawable) {

        synchronized (drawablesLock) {
            if (drawables == null) {
                Plog.w("Cannot add drawable to the drawables map.");
                return;
            }

            // The drawable must be in the map before refreshDrawable, which ignores identifiers
            // the map does not hold.
            drawables.put(drawable.getIdentifier(), drawable);
        }

        refreshDrawable(drawable);
    }

    public View requestViewForDrawable(MapDrawable drawable) {
        MapViewProvider provider = mapViewProvider;
        View view = null;
        if (provider != null) {
            view = provider.viewForDrawable(drawable);
        }
        return view;
    }

    /**
     * Notifies the listeners that the current map mode has changed
     *
     * @param mapMode The map mode enum value representing the current map mode.
     */
    private void notifyOnMapModeChangedTo(MapMode mapMode) {
        // The field is read once into a local, because removeListener may set it to null while
        // this loop runs.
        Set<MapView.Listener> listenersCopy = listeners;
        if (listenersCopy != null) {
            for (MapView.Listener l : listenersCopy) {
                Plog.v("Notifying " + l.getClass().getSimpleName());
                l.onMapModeChangedTo(this, mapMode);
            }
        }
    }

    private void notifyOnMapLevelChangedTo(int level) {
        Set<MapView.Listener> listenersCopy = listeners;
        if (listenersCopy != null) {
            for (MapView.Listener l : listenersCopy) {
                Plog.v("Notifying " + l.getClass().getSimpleName());
                l.onMapLevelChangedTo(this, level);
            }
        }
    }

    private void notifyOnMapViewDidReceiveSingleTap(MotionEvent event) {
        Set<MapView.Listener> listenersCopy = listeners;
        if (listenersCopy != null) {
            for (MapView.Listener l : listenersCopy) {
                Plog.v("Notifying " + l.getClass().getSimpleName());
                l.didReceiveSingleFingerTap(this, event);
            }
        }
    }

    private void notifyOnMapViewDidReceiveDoubleTap(MotionEvent event) {
        Set<MapView.Listener> listenersCopy = listeners;
        if (listenersCopy != null) {
            for (MapView.Listener l : listenersCopy) {
                Plog.v("Notifying " + l.getClass().getSimpleName());
                l.didReceiveDoubleFingerTap(this, event);
            }
        }
    }

    private void notifyOnDrawablePointViewTouched(DrawablePointView pointView) {
        Set<MapView.Listener> listenersCopy = listeners;
        if (listenersCopy != null) {
            for (MapView.Listener l : listenersCopy) {
                Plog.v("Notifying " + l.getClass().getSimpleName());
                l.onDrawablePointViewTouched(this, pointView);
            }
        }
    }

    public void zoomToCurrentPosition(Position position) {

        // Positions are checked before re-posting, so invalid ones never reach the UI thread.
        if (position == null || !position.isValidNormalisedPosition()) {
            Plog.v("Cannot zoom to invalid position.");
            return;
        }

        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> zoomToCurrentPosition(position));
            return;
        }

        // For example, min 1 and max 11 give scale 3.
        float scale = (getMaxZoomScale() + getMinZoomScale()) / 4;
        slideToAndCenterWithScale(position.getX(), position.getY(), scale);
    }

    public synchronized void setCurrentLevel(int currentLevel) {

        // The -999 sentinel is rejected before any state changes.
        if (currentLevel == -999) {
            Plog.w("Cannot show invalid level");
            return;
        }


        // The same level is skipped only once a map has been shown. After a failed load, the same
        // level is tried again.
        if (currentLevel == this.currentLevel && isFirstMapShown.get()) {
            Plog.v("Already on level " + currentLevel);
            return;
        }

        Plog.v("Level changed " + currentLevel);

        this.currentLevel = currentLevel;
        updateMapForCurrentLevel();
    }

    public void showMapIfNotShownYet() {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> showMapIfNotShownYet());
            return;
        }

        // Shows the current level only if no level map has been loaded yet.
        if (!isFirstMapShown.get()) {
            updateMapForCurrentLevel();
        }
    }

    @Deprecated
    public Position getCurrentPosition() {
        CalculatedLocation location = currentLocation;

        if (location == null) {
            return null;
        }

        return location.convertToPosition();
    }

    @Deprecated
    public void setCurrentPosition(Position position) {
        int venueId = -999;
        int facilityId = -999;

        // The venue and facility ids are carried over from the previous location, or -999 when
        // there was none.
        if (null != currentLocation) {
            facilityId = currentLocation.getFacilityId();
            venueId = currentLocation.getVenueId();
        }

        currentLocation = new CalculatedLocation(position.getX(), position.getY(), position.getLatitude(),
                position.getLongitude(), position.getLevel(), venueId, facilityId, position.getAccuracy(),
                position.getOrientation(), position.getOrientationAccuracy().ordinal(), -999,
                position.getTimeStamp(), CalculatedLocation.LocationState.UNKNOWN.ordinal());
    }

    public CalculatedLocation getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(CalculatedLocation location) {
        currentLocation = location;
    }

    public void setForcedFacility(Facility forcedFacility) {
        // If forcedFacility is currently null and the old one is not. or if one is different then call update map
        boolean updateMap = (forcedFacility == null && this.forcedFacility != null) ||
                (forcedFacility != null && !forcedFacility.equals(this.forcedFacility));

        this.forcedFacility = forcedFacility;
        MapManager mapManager = Pointr.getPointr().getMapManager();
        if (mapManager != null) {
            // The MapManager is told about the new facility before the reload, so the level map is
            // fetched for it.
            mapManager.setForcedFacility(this.forcedFacility);
        }
        if (updateMap) {
            updateMapForCurrentLevel();
        }
    }

    public boolean isPointVisibleInMap(Position position) {
        int level = getCurrentLevel();
        if (level != position.getLevel()) {
            return false;
        }

        Rect viewport = getDetailLevelManager().getViewport();
        if (viewport == null) {
            return false;
        }

        // The normalized position is turned into scaled and rotated pixel coordinates so it can be
        // compared with the viewport rect.
        float[] ca = getCoordinateTranslater().translateAndScaleAndRotateXY(position.getX(), position.getY(), getScale(), getRotationDegrees());

        boolean contains = viewport.contains((int) ca[0], (int) ca[1]);
        return contains;
    }

    public boolean drawableExists(MapDrawable drawable) {
        synchronized (drawablesLock) {
            if (drawables == null || drawable == null) {
                return false;
            }

            return drawables.containsKey(drawable.getIdentifier());
        }
    }

    public void rotateCanvasWithUserPinView(final Position position) {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> rotateCanvasWithUserPinView(position));
            return;
        }
        // Change the map to behave accordingly to the type of MapMode.
        mapModeCoordinator.updatePositionOfMapAccordingToMode(position);

    }

    public Path getCurrentPath() {
        return path;
    }

    public void setCurrentPath(Path path) {
        this.path = path;

        // The coordinator gets the same path so path-based map modes follow it.
        mapModeCoordinator.setPath(path);
    }

    public void realignDrawable(MapDrawable drawable) {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> realignDrawable(drawable));
            return;
        }

        refreshDrawable(drawable);
    }

    public void refreshDrawables() {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> refreshDrawables());
            return;
        }

        Map<String, MapDrawable> dupeDrawables = null;
        synchronized (drawablesLock) {
            if (drawables == null) {
                Plog.v("No drawables to refresh.");
                return;
            }

            dupeDrawables = new HashMap<>(drawables);
        }

        for (String key : dupeDrawables.keySet()) {
            refreshDrawable(dupeDrawables.get(key));
        }
    }

    public void refreshDrawable(MapDrawable drawable) {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> refreshDrawable(drawable));
            return;
        }

        if (drawable == null) {
            Plog.v("Cannot refresh a null drawable.");
            return;
        }

        // Only registered drawables are drawn, which keeps a removed drawable from reappearing
        // through a late refresh posted earlier.
        synchronized (drawablesLock) {
            if (drawables == null || !drawables.containsKey(drawable.getIdentifier())) {
                Plog.v("Drawables list does not have the drawable to be refreshed. " + drawable.getIdentifier());
                return;
            }
        }


        if (drawable instanceof LineDrawable) {
            final LineDrawable lineDrawable = (LineDrawable) drawable;
            if (lineDrawable.getPointsArray() == null || lineDrawable.getPointsArray().isEmpty()) {
                return;
            }
            // Line views are always rebuilt from the provider. Point views below are created once
            // and then only moved.
            synchronized (lineViewSetLock) {
                if (visibleDrawableLineViews == null) {
                    visibleDrawableLineViews = new HashMap<>();
                }

                // an existing line view of this drawable is removed before the new one is added
                if (visibleDrawableLineViews.containsKey(drawable.getIdentifier())) {
                    tryRemoveLineView(drawable);
                }
                BasicPathView.CustomDrawablePath path = requestLineViewForDrawable(drawable);
                if (path == null) {
                    return;
                }
                activity.runOnUiThread(() -> getBasicPathView().addPath(path));
                visibleDrawableLineViews.put(drawable.getIdentifier(), path);
            }
            return;
        }

        DrawablePointView pointView;

        if (drawable instanceof DisplayBeacon) {
            synchronized (pointViewSetLock) {
                pointView = visibleDrawablePointViews.visibleDrawablePointViewForIdentifier(drawable.getIdentifier());

                if (pointView == null) {
                    // adding marker initially to the screen
                    DisplayBeacon beacon = (DisplayBeacon) drawable;
                    pointView = (BeaconView) getViewForDrawable(drawable);
                    // A view from the provider that is not a BeaconView fails the cast here.
                    if (pointView == null)  return;
                    visibleDrawablePointViews.add(pointView);
                    addMarker(pointView, beacon.getX(), beacon.getY(), -0.5f, -0.5f, beacon.isRotatable());
                } else {
                    // moving marker with new coordinates
                    moveMarker(pointView, drawable.getX(), drawable.getY());
                }
            }
        } else {
            synchronized (pointViewSetLock) {

                pointView = visibleDrawablePointViews.visibleDrawablePointViewForIdentifier(drawable.getIdentifier());

                if (pointView == null) {

                    View view = getViewForDrawable(drawable);
                    if (view == null) {
                        return;
                    } else if (!(view instanceof DrawablePointView)) {
                        return;
                    }

                    // adding marker initially to the screen
                    pointView = (DrawablePointView) view;
                    visibleDrawablePointViews.add(pointView);
                    addMarker(pointView, drawable.getX(), drawable.getY(), pointView.getAnchorPointX(), pointView.getAnchorPointY(), drawable.isRotatable());
                } else {
                    // moving marker with new coordinates
                    moveMarker(pointView, drawable.getX(), drawable.getY());
                }
            }
        }

    }

    private void tryRemoveLineView(MapDrawable drawable) {
        if (drawable == null || drawable.getIdentifier() == null) {
            Plog.v("Cannot remove a view with no drawable. MapDrawable or its identifier is null");
            return;
        }

        synchronized (lineViewSetLock) {
            // The entry is removed from the map at once, while the path view is removed later on
            // the UI thread.
            BasicPathView.CustomDrawablePath path = visibleDrawableLineViews.get(drawable.getIdentifier());
            if (path != null) {
                activity.runOnUiThread(() -> getBasicPathView().removePath(path));
                visibleDrawableLineViews.remove(drawable.getIdentifier());
            }
        }
    }

    private BasicPathView.CustomDrawablePath requestLineViewForDrawable(MapDrawable drawable) {
        MapViewProvider provider = mapViewProvider;
        BasicPathView.CustomDrawablePath lineView = null;
        if (provider != null) {
            lineView = provider.lineViewForDrawable(drawable);
        }
        return lineView;
    }

    public void realignDrawables() {
        refreshDrawables();
    }

    public boolean hasPath() {
        // The field is read once so a concurrent setCurrentPath cannot null it between the checks.
        Path pathCopy = path;
        return pathCopy != null && pathCopy.getNodes() != null && pathCopy.getNodes().size() > 0;
    }

    public View getVisibleViewForDrawable(MapDrawable drawable) {
        synchronized (pointViewSetLock) {
            DrawablePointView pointView = visibleDrawablePointViews.visibleDrawablePointViewForIdentifier(drawable.getIdentifier());
            return pointView;
        }
    }

    public boolean getIsFirstMapShown() {
        return isFirstMapShown.get();
    }

    public void setIsFirstMapShown(Boolean isShown) {
        isFirstMapShown.set(isShown);
    }

    /**
     * Re-filters the POI views after the next layout pass.
     */
    public void refreshView() {
        if (!PointrHelper.isCalledOnUIThread()) {
            activity.runOnUiThread(() -> refreshView());
            return;
        }

        // Re-filtering waits for layout so POI views are measured. The listener runs once.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                poiViewFilter.filterPOIViews();
            }

        });

    }

    //endregion
}
