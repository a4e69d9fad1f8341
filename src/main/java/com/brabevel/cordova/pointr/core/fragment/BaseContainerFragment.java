/*
 * Runs the indoor map screen. It inflates the map, level selector, search view, locate-me button
 * and navigation header and footer, then listens to the positioning SDK's data, POI,
 * configuration, path, position and map managers to keep them in step. A single display state,
 * assigned in this class only inside transitStateTo and advanced by map taps, decides which
 * controls are shown. Position updates pass through updateMapViewBasedOnCalculatedLocation, which
 * draws or hides the user pin and stores the position used for zooming, level choice and map-mode
 * changes. Pathfinding runs from POI selection through startPathfinding and path callbacks, which
 * redraw the route for the shown level, until abort, arrival or failure returns to Search.
 */
package com.brabevel.cordova.pointr.core.fragment;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.brabevel.cordova.pointr.core.LevelModel;
import com.brabevel.cordova.pointr.core.LevelSelectorContract;
import com.brabevel.cordova.pointr.core.LevelSelectorPresenter;
import com.brabevel.cordova.pointr.core.NavigationBottomSheetContract;
import com.brabevel.cordova.pointr.core.NavigationBottomSheetFooterPresenter;
import com.brabevel.cordova.pointr.core.NavigationHeaderContract;
import com.brabevel.cordova.pointr.core.NavigationHeaderModel;
import com.brabevel.cordova.pointr.core.NavigationHeaderPresenter;
import com.brabevel.cordova.pointr.core.NavigationInformationModel;
import com.brabevel.cordova.pointr.core.NavigationStepModel;
import com.brabevel.cordova.pointr.core.util.PointrUtils;
import com.brabevel.cordova.pointr.core.view.HammersonDestinationMarkerView;
import com.brabevel.cordova.pointr.core.view.PoiViewAdvanced;
import com.brabevel.core.R;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.dataaccess.datamanager.models.Point;
import com.brabevel.core.dataaccess.models.DataType;
import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dataaccess.models.graph.PortalNode;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.GeofenceManager;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.PathManager;
import com.brabevel.core.management.PoiManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PointrBase;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.interfaces.DataManager;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;
import com.brabevel.core.map.interfaces.Hideable;
import com.brabevel.core.map.interfaces.MapControllerEvents;
import com.brabevel.core.map.interfaces.MapView;
import com.brabevel.core.map.interfaces.MapViewProvider;
import com.brabevel.core.map.interfaces.OnFragmentDisplayStateChangedListener;
import com.brabevel.core.map.model.ContainerFragmentState;
import com.brabevel.core.map.model.MapMode;
import com.brabevel.core.map.ui.BasePointrMapView;
import com.brabevel.core.map.ui.DrawablePointView;
import com.brabevel.core.map.ui.LevelScrollView;
import com.brabevel.core.map.ui.LocateMeButton;
import com.brabevel.core.map.ui.MapDrawable;
import com.brabevel.core.map.ui.MapModeChangerView;
import com.brabevel.core.map.ui.POIView;
import com.brabevel.core.map.ui.PinView;
import com.brabevel.core.map.ui.PoiSearchView;
import com.brabevel.core.map.ui.PointrProgressSpinner;
import com.brabevel.core.map.ui.SimpleDrawable;
import com.brabevel.core.map.ui.SimpleLineDrawable;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.directions.PathDirection;
import com.brabevel.core.pathfinding.models.PathManagementError;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.GeoPosition;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.core.positioning.model.Position;
import com.brabevel.core.positioning.model.PositioningTypes;
import com.qozix.tileview.geom.CoordinateTranslater;
import com.qozix.tileview.paths.BasicPathView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Pointr map fragment.
 *
 * This fragment handles state changes in the fragment. Here are some things happening with each state;
 * Map - Just the map. Header, footer, level view and the buttons are hidden.
 * Search - We are showing the search view and the map mode changer together with the level view.
 * PoiSelected - We have selected a POI and this is the Navigation Start screen.
 *               Here we show the level view and hide locate me, search view, mode changer.
 * PathfindingHeader - We are showing the navigation header on top of the map, the footer is hidden.
 * PathfindingHeaderAndFooter - We are showing the header and footer for pathfinding together with the level view.
 *
 */
public class BaseContainerFragment extends Fragment implements MapControllerEvents,
        MapViewProvider, DataManager.Listener, PathManager.Listener, PoiManager.Listener,
        PositionManager.Listener, ConfigurationManagerBase.Listener, MapManager.Listener, MapView.Listener,
        LocateMeButton.Listener, MapModeChangerView.Listener, LevelSelectorContract.Listener {

    public static final String TAG = BaseContainerFragment.class.getSimpleName();
    /**
     * Identifier that changePathWithPath stamps on every route before adding it to the map.
     */
    public static final String pathDrawableKey = "pathDrawableKey";
    /**
     * Key in drawablesInLevel for the POI drawables that updatePoisInMap last added, so the next
     * call can remove exactly those before adding fresh ones.
     */
    public static final String poiDrawablesKey = "poiDrawablesKey";
    /**
     * viewForDrawable tests these two keys with contains, so any drawable identifier that includes
     * them as a substring gets the destination marker view or no view.
     */
    public static final String directionDrawablesKey = "directionDrawablesKey";
    public static final String destinationMarkerKey = "destinationMarkerKey";

    /**
     * Guards createUserPinDrawable so two overlapping location updates cannot each build and add a
     * separate user pin drawable.
     */
    private final Object pinViewCreationLock = new Object();
    /**
     * Request code passed with the Bluetooth enable intent in onStateChanged and matched again in
     * onActivityResult.
     */
    private static final int REQUEST_ENABLE_BT = 420;

    /**
     * Held statically, so newInstance hands every caller the same fragment object until that
     * fragment is destroyed.
     */
    private static BaseContainerFragment instance;

    /**
     * Builds the fragment only when no instance is held; onDestroy clears the static field only
     * when it still points at the fragment being destroyed, so a later call then gets a new
     * fragment.
     */
    public static BaseContainerFragment newInstance() {
        if (instance == null) {
            instance = new BaseContainerFragment();
        }
        return instance;
    }

    public MapModeChangerView getMapModeSwitcher() {
        return mapModeButton;
    }

    private SimpleDrawable destinationMarkerDrawable;

    /**
     * One marker view is created in onCreateView and reused for every drawable whose identifier
     * contains destinationMarkerKey, so only one destination can be shown at a time.
     */
    protected HammersonDestinationMarkerView destinationMarkerView;
    /**
     * Starting values mean the first tap on the map after onViewCreated moves Search to Map, and
     * the next tap moves back to Search.
     */
    protected ContainerFragmentState state = ContainerFragmentState.Search;
    protected ContainerFragmentState previousState = ContainerFragmentState.Map;
    /**
     * True while the user pin lies inside the visible map area; updateUserPin flips it, and each
     * flip drives onPinEnterOrExit, which sets locate-me visibility and map mode.
     */
    protected AtomicBoolean isPinOnScreen = new AtomicBoolean(false);
    MapManager mapManager;
    protected Pointr pointr;
    protected NavigationBottomSheetFooterPresenter navigationFooterPresenter;
    protected NavigationHeaderContract.Presenter navigationHeaderPresenter;
    protected BasePointrMapView map;

    /**
     * Null means no size was requested; otherwise setPinViewIconSize and createNewPinView apply it
     * to the current and every later user pin.
     */
    private Integer pinViewIconSize;
    private PinView userPinView;
    private SimpleDrawable userPinDrawable;
    protected PointrProgressSpinner progressView;

    protected int poiBackground;

    protected MapModeChangerView mapModeButton;

    protected PoiSearchView searchView;

    protected OnFragmentDisplayStateChangedListener stateChangeListener;

    private Path path;

    // we store the current position that is calculated
    private Position currentPosition;
    private float lastMapOrientation;

    // we store the position in another facility if it is
    // intersected to be used only when the user wants to see the
    // map in another facility
    private Position positionInOtherFacility;

    // this map is for managing the drawables that we show in the map
    private Map<String, List<MapDrawable>> drawablesInLevel;
    /**
     * Set once the first valid position has been zoomed to; any invalid or missing position clears
     * it so the next valid one zooms the map again.
     */
    private AtomicBoolean isPositionCalculatedBefore = new AtomicBoolean(false);

    protected LevelScrollView levelPicker;
    protected LocateMeButton locateMeButton;
    /**
     * Replaced in initializeLevelView with a presenter bound to the inflated level container; this
     * early instance only keeps the field non-null before the view exists.
     */
    private LevelSelectorPresenter levelSelectorPresenter = new LevelSelectorPresenter(this);

    /**
     * A Map structure that stores poi id with an image
     */
    private final Map<String, Drawable> mapOfPoiImageViews = new HashMap<>();

    /**
     * Background threads for blocking icon downloads in updatePoiImageDrawables; a cached pool
     * starts a thread per task when none is idle.
     */
    private ExecutorService downloadPoiImageExecutor = Executors.newCachedThreadPool();

    /**
     * Makes onMapLevelChangedTo call setScaleForFill only on the first level change seen by this
     * fragment.
     */
    boolean isFirstMapShown = false;

    public NavigationBottomSheetFooterPresenter getNavigationFooterPresenter() {
        return navigationFooterPresenter;
    }

    public NavigationHeaderContract.Presenter getNavigationHeaderPresenter() {
        return navigationHeaderPresenter;
    }

    public PoiSearchView getSearchView() {
        return searchView;
    }

    /**
     * Unchecked cast: the caller picks T, and a wrong choice fails with a ClassCastException where
     * the result is used, not here.
     */
    public <T extends BasePointrMapView> T getMap() {
        return (T) map;
    }

    public LocateMeButton getLocateMeButton() {
        return locateMeButton;
    }

    public <T extends DrawablePointView> T getDestinationView() {
        return (T) destinationMarkerView;
    }

    public BaseContainerFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates the layout returned by getLayoutId, so subclasses can supply another layout
        // that keeps the same view ids.
        View fragmentView = inflater.inflate(getLayoutId(), container, false);


        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        // From Android P, window content may extend into the display cutout on short edges; the
        // insets listener reads the cutout but hands the insets back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    fragmentView.setFitsSystemWindows(true);
            fragmentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    insets.getDisplayCutout();
                    return insets;
                }
            });
        }


        Pointr pointr = Pointr.getPointr();

        // Returning null leaves the fragment without a view, and Android then skips onViewCreated,
        // so none of the map setup below runs.
        if (pointr.getState() == null || pointr.getState() != PointrBase.State.RUNNING) {
            Plog.e(
                    "Pointr SDK is not running yet, cannot initialize the map. Please start the Pointr SDK.");
            return null;
        }

        // -- Initialising views -- //
        map = fragmentView.findViewById(R.id.view_map);
        progressView = fragmentView.findViewById(R.id.progress_update);
        mapModeButton = fragmentView.findViewById(R.id.fab_change_map_mode);
        // The close button finishes the whole host activity, not only this fragment.
        fragmentView.findViewById(com.almefen.unionsquare.R.id.closeModalButton).setOnClickListener(view -> {
            getActivity().finish();
        });
        // Presenters are built here, before onViewCreated, because transitStateTo there calls them
        // without null checks.
        initializeLevelView(fragmentView);
        initializeNavigationFooterBottomSheet(fragmentView);
        initializeNavigationHeader(fragmentView);
        searchView = fragmentView.findViewById(R.id.view_search);
        locateMeButton = fragmentView.findViewById(R.id.fab_locate_me);
        // The destination marker view is built once per view creation and handed out later by
        // getDestinationView.
        destinationMarkerView = new HammersonDestinationMarkerView(getContext());
        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        pointr = Pointr.getPointr();

        // Repeats the running check because onViewCreated can still be called on a fragment whose
        // SDK stopped after onCreateView.
        if (pointr.getState() == null || pointr.getState() != PointrBase.State.RUNNING) {
            Plog.e("Pointr SDK is not running yet, cannot initialize the map. Please start the Pointr SDK.");
            return;
        }

        poiBackground = getResources().getColor(R.color.transparent_blue);

        // -- Initialising variables -- //
        drawablesInLevel = new HashMap<>();
        // Both positions start as fresh Position objects, and positionInOtherFacility stays that
        // way until a position from another facility or a lost position arrives.
        currentPosition = new Position();
        positionInOtherFacility = new Position();
        mapManager = pointr.getMapManager();
        map = getMap();


        // -- Initializing map and its features -- //
        if (pinViewIconSize != null) {
            setPinViewIconSize(pinViewIconSize);
        }
        map.setMapViewProvider(this);
        map.addListener(this);

        // Posted so the scroll runs after the map view has been measured; 0.5, 0.5 is the centre
        // in the relative coordinates that scrollToAndCenter takes.
        map.post(() -> map.scrollToAndCenter(0.5, 0.5));

        // once the layout is done, fit the map scale to the view
        map.post(
                () -> map.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The listener removes itself on its first callback, so scale-to-fill runs once after
            // layout and later layout passes keep the user's zoom.
            @Override
            public void onGlobalLayout() {
                                // do not listen to the change anymore
                                map.getViewTreeObserver()
                                        .removeOnGlobalLayoutListener(this);
                map.setScaleForFill();
            }
        }));

        if (getMapModeSwitcher() != null) {
            getMapModeSwitcher().setMapModeChangerListener(this);
        }

        if (getSearchView() != null) {
            getSearchView().setController(this);
        }

        if (getLocateMeButton() != null) {
            getLocateMeButton().addListener(this);
        }

        // Registration here and again in onResume both pass this fragment, and onPause removes it.
        registerPointrListeners();

        updatePoisInMap();

        // The fragment always opens in Search, which sets previousState to the initial Map.
        transitStateTo(ContainerFragmentState.Search);
    }

    /**
     * Wires the bottom sheet footer; its three callbacks change the display state, set the map
     * mode and start or abort pathfinding through the SDK.
     */
    private void initializeNavigationFooterBottomSheet(View fragmentView) {
        CoordinatorLayout navigationFooter = fragmentView
                .findViewById(com.almefen.unionsquare.R.id.navigation_footer_bottom_sheet);
        navigationFooterPresenter = new NavigationBottomSheetFooterPresenter();
        navigationFooterPresenter.start(navigationFooter);
        navigationFooterPresenter.setListener(new NavigationBottomSheetContract.Listener() {
            @Override
            public void onCancelNavigation() {
                // Cancelling leaves the map in Free mode, while ending navigation below puts it
                // back in Tracking.
                transitStateTo(ContainerFragmentState.Search);
                getMap().getMapModeCoordinator().setMapMode(MapMode.Free);
                abortPathfinding();
            }

            @Override
            public void onNavigationClicked() {
                // Starts navigation to the SDK's current selection, so a POI must have been
                // selected first, usually through setSelectedPoi.
                BaseContainerFragment.this.startPathfinding(
                        Pointr.getPointr().getPoiManager().getSelectedPoi());
                transitStateTo(ContainerFragmentState.PathfindingHeaderAndFooter);
                getMap().getMapModeCoordinator().setMapMode(MapMode.Tracking);
            }

            @Override
            public void onEndNavigation() {
                transitStateTo(ContainerFragmentState.Search);
                getMap().getMapModeCoordinator().setMapMode(MapMode.Tracking);
                BaseContainerFragment.this.abortPathfinding();
            }
        });
    }

    /**
     * Builds a fresh presenter for the inflated level container and fills it right away with the
     * levels known at this point.
     */
    private void initializeLevelView(View fragmentView) {
        RelativeLayout levelContainer = fragmentView.findViewById(com.almefen.unionsquare.R.id.levels_container);
        levelSelectorPresenter = new LevelSelectorPresenter(this);
        levelSelectorPresenter.start(levelContainer);
        updateLevelViewLevels();
    }

    /**
     * Rebuilds the selector list from the map manager's levels for the configured facility; an
     * empty level list leaves the selector untouched.
     */
    private void updateLevelViewLevels() {
        MapManager mapManager = Pointr.getPointr().getMapManager();
        Facility currentFacility = Pointr.getPointr().getConfigurationManager()
                .getCurrentConfiguration().resolveFacility();

        List<Integer> levelNumbers = mapManager.getLevelList();

        if (levelNumbers.isEmpty()) {
            return;
        }

        List<LevelModel> levels = generateLevelModelListFromLevels(levelNumbers, mapManager,
                currentFacility);

        levelSelectorPresenter.showLevels(levels, currentFacility);
    }

    /**
     * Marks each level as the user's level and/or the level the map shows. Example: levels [0, 1,
     * 2], map on 1 and user on 0 give (0, user), (1, map) and (2, neither). A null currentPosition
     * uses INVALID_LEVEL, so no level gets the user mark.
     */
    private List<LevelModel> generateLevelModelListFromLevels(List<Integer> levelNumbers,
            MapManager mapManager, Facility facility) {
        List<LevelModel> levels = new ArrayList<>();
        int currentLevel = map.getCurrentLevel();

        int userLevel = currentPosition == null ? PositioningTypes.INVALID_LEVEL : currentPosition.getLevel();

        for (int level : levelNumbers) {

            String name = mapManager.getLevelName(level, facility.getFacilityId());
            boolean isCurrentUserLevel = level == userLevel;
            boolean isMapLevel = level == currentLevel;
            levels.add(new LevelModel(level, name, isCurrentUserLevel, isMapLevel));
        }
        return levels;
    }

    private void initializeNavigationHeader(View fragmentView) {
        RelativeLayout navigationHeader = fragmentView.findViewById(com.almefen.unionsquare.R.id.navigation_header_view);
        navigationHeaderPresenter = new NavigationHeaderPresenter();
        navigationHeaderPresenter.start(navigationHeader);
    }

    @Override
    public ContainerFragmentState getState() {
        return this.state;
    }

    /**
     * Moves to the next display state after a single tap on the map.
     *
     * @param event
     */
    public void onSingleTap(MotionEvent event) {
        // Map restores the state held before it: PoiSelected, Search or PathfindingHeaderAndFooter
        // come back, a previous Map gives Search, and a previous PathfindingHeader gives no
        // change. Search and PoiSelected go to Map, PathfindingHeader opens the footer, and
        // PathfindingHeaderAndFooter ignores taps. Example: Search, tap, Map with previousState
        // Search, tap, Search again.
        Plog.i("- single tap , state is :" + state + " and prev state is : " + previousState);
        switch (state) {
            case Map:
                if (previousState == ContainerFragmentState.PoiSelected) {
                    transitStateTo(ContainerFragmentState.PoiSelected);
                } else
                if (previousState == ContainerFragmentState.Search) {
                    transitStateTo(ContainerFragmentState.Search);
                } else
                if (previousState == ContainerFragmentState.PathfindingHeaderAndFooter) {
                    transitStateTo(ContainerFragmentState.PathfindingHeaderAndFooter);
                } else if (previousState == ContainerFragmentState.Map) {
                    transitStateTo(ContainerFragmentState.Search);
                }
                break;
            case Search:
                // The keyboard is hidden before going to Map, since Map hides the search view.
                hideKeyboard();
                transitStateTo(ContainerFragmentState.Map);
                break;
            case PoiSelected:
                transitStateTo(ContainerFragmentState.Map);
                break;
            case PathfindingHeader:
                transitStateTo(ContainerFragmentState.PathfindingHeaderAndFooter);
                break;
            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unlike the view callbacks, this check also covers a null SDK object before reading its
        // state.
        pointr = Pointr.getPointr();

        if (pointr == null || pointr.getState() == null
                || pointr.getState() != PointrBase.State.RUNNING) {
            Plog.e(
                    "Pointr SDK is not running yet, cannot initialize the map. Please start the Pointr SDK.");
            return;
        }

        // Map resume comes before the SDK resume so the map is running again when position and
        // data callbacks resume.
        resumeMap();

        pointr.resume();
        registerPointrListeners();

        // Passing true downloads icons again even for POIs that already have one, so icons changed
        // while paused are picked up.
        updatePoiImageDrawables(true);
        updatePoisInMap();
    }

    /**
     * Restarts the map and either reloads the shown level or, when no level was ever set, shows
     * the first level in the manager's list.
     */
    private void resumeMap() {
        map.resume();

        // A pin that was on screen before the pause is treated as gone: the flag is cleared and
        // onPinEnterOrExit(false) switches to Free mode and shows the locate-me button, so the
        // next position update detects the pin again.
        if (isPinOnScreen.get()) {
            isPinOnScreen.set(false);
            onPinEnterOrExit(isPinOnScreen.get());
        }

        // We update map for possible configuration changes while we were paused
        if (map.getCurrentLevel() != PositioningTypes.INVALID_LEVEL) { // map is in use

            map.updateMapForCurrentLevel();

        } else { // map was not created, let's create the map from background
            List<Integer> levelNumbers = null;

            if (mapManager != null) {
                levelNumbers = mapManager.getLevelList();
            }

            // When the manager is missing or has no levels, the map is left without a level until
            // onMapsUpdated or onConfigurationUpdate sets one.
            if (levelNumbers != null && levelNumbers.size() > 0) {
                map.setCurrentLevel(levelNumbers.get(0));
            }
        }
    }

    /**
     * Subscribes this fragment to each SDK manager that exists; the mapManager field is null until
     * onViewCreated, so onResume before that skips the map manager.
     */
    protected void registerPointrListeners() {
        DataManager dataManager = pointr.getDataManager();
        if (dataManager != null) {
            dataManager.addListener(this);
        }

        PoiManager poiManager = pointr.getPoiManager();
        if (poiManager != null) {
            poiManager.addListener(this);
        }

        ConfigurationManager configurationManager = pointr.getConfigurationManager();
        if (configurationManager != null) {
            configurationManager.addListener(this);
        }

        PathManager pathManager = pointr.getPathManager();
        if (pathManager != null) {
            pathManager.addListener(this);
        }

        PositionManager positionManager = pointr.getPositionManager();
        if (positionManager != null) {
            positionManager.addListener(this);
        }

        if (mapManager != null) {
            mapManager.addListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (map != null) {
            map.pause();
        }

        // Pauses the whole SDK, so positioning and path updates stop while the screen is not
        // visible.
        pointr.pause();

        // -- Clearing drawables from map in case they are there -- //
        if (state == ContainerFragmentState.PathfindingHeaderAndFooter) {
            // onPause runs on the main thread, where runOnUiThread executes the block at once.
            // Active navigation is therefore cleared and the state goes to Search before the line
            // below moves it to Map, leaving previousState as Search for the first tap after
            // resume.
            getActivity().runOnUiThread(() -> {
                map.getBasicPathView().clear();

                transitStateTo(ContainerFragmentState.Search);
                map.getMapModeCoordinator().setMapMode(MapMode.Tracking);
                abortPathfinding();
            });
        }

        // Every pause ends in Map, so all overlays and controls are hidden when the fragment comes
        // back.
        transitStateTo(ContainerFragmentState.Map);

        // Unregister listeners
        unregisterPointrListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map is detached from this fragment as view provider and listener before being
        // destroyed, so it no longer calls back into the fragment.
        if (map != null) {
            map.setMapViewProvider(null);
            map.removeListener(this);
            map.destroy();
        }
        if (searchView != null) searchView.destroy();
        if (levelSelectorPresenter != null) levelSelectorPresenter.stop();
        if (navigationHeaderPresenter != null) navigationHeaderPresenter.stop();
        if (navigationFooterPresenter != null) navigationFooterPresenter.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer fragment that newInstance already handed out from being
        // forgotten when an older one is destroyed.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Mirrors registerPointrListeners, removing this fragment from each manager that exists.
     */
    protected void unregisterPointrListeners() {
        DataManager dataManager = pointr.getDataManager();
        if (dataManager != null) {
            dataManager.removeListener(this);
        }

        PoiManager poiManager = pointr.getPoiManager();
        if (poiManager != null) {
            poiManager.removeListener(this);
        }

        ConfigurationManager configurationManager = pointr.getConfigurationManager();
        if (configurationManager != null) {
            configurationManager.removeListener(this);
        }

        PathManager pathManager = pointr.getPathManager();
        if (pathManager != null) {
            pathManager.removeListener(this);
        }

        PositionManager positionManager = pointr.getPositionManager();
        if (positionManager != null) {
            positionManager.removeListener(this);
        }

        if (mapManager != null) {
            mapManager.removeListener(this);
        }

    }

    /**
     * Shows a message when the user declines the request to enable bluetooth
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // our implementation for bluetooth enabling request
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            Toast.makeText(getActivity(), R.string.positioning_disabled_snackbar,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Starts the pathfinding process to the selected Poi.
     *
     * @param selectedPoi
     */
    @Override
    public void startPathfinding(PoiContainer selectedPoi) {
        // Calculates a path first and, when none is found, logs the first POI's name, shows a
        // toast and returns without changing the selection. On success it stores the selection,
        // starts SDK pathfinding, opens the footer's navigation view and builds a new header from
        // a second calculation.
        PoiManager poiManager = pointr.getPoiManager();
        PathManager pathManager = pointr.getPathManager();

        Path path = pathManager.calculatePath();

        if (path == null) {
            String currentPoiName = selectedPoi.getPoiList().get(0).getName();
            Plog.w("Could not calculate path to :" + currentPoiName);

            Toast.makeText(getActivity(), getString(com.almefen.unionsquare.R.string.could_not_calculate_path),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        if (poiManager != null) {
            poiManager.setSelectedPoi(selectedPoi);
        }

        if (pathManager != null) {
            pathManager.startPathFinding();
        }

        navigationFooterPresenter.startNavigation();
        // The header is created with createNewHeaderItems true; later path updates only refresh
        // its text, time and distance through onPathCalculated.
        prepareNavigationHeaderItemsWithPath(pathManager.calculatePath(), true);
    }

    /**
     * Aborts the pathfinding process so there is no path set to the poi.
     */
    @Override
    public void abortPathfinding() {
        // Stops SDK pathfinding and clears the selected POI, then removes the drawn route on the
        // UI thread through changePathWithPath(null).
        PathManager pathManager = Pointr.getPointr().getPathManager();

        if (pathManager != null) {
            pathManager.abortPathFinding();
        }

        PoiManager poiManager = Pointr.getPointr().getPoiManager();
        if (poiManager != null) {
            poiManager.resetSelectedPoi();
        }
        Plog.i("Path is aborted");

        getActivity().runOnUiThread(() -> BaseContainerFragment.this.changePathWithPath(null));
    }

    @Override
    public void transitStateTo(ContainerFragmentState state) {
        // The listener hears of the new state before the fields change and before any view changes
        // below.
        Plog.v("BASE transit state to - " + state);
        if(stateChangeListener != null) {
            stateChangeListener.onDisplayStateChanged(state);
        }
        PoiContainer selectedPoi = Pointr.getPointr().getPoiManager().getSelectedPoi();
        // previousState always takes the old state, even when the same state is entered twice, so
        // a repeated transition erases the earlier history used by onSingleTap.
        previousState = this.state;
        this.state = state;
        switch (state) {
            // Map hides every overlay and control, and the locate-me button stops tracking whether
            // the pin is on screen.
            case Map:
                if (getLocateMeButton() != null) {
                    getLocateMeButton().detectPositionOnScreen(false);
                }
                navigationFooterPresenter.hideNavigationScreen();
                navigationHeaderPresenter.hideNavigationHeader();
                levelSelectorPresenter.hideLevels();
                setComponentVisibility(false, getMapModeSwitcher(), getLocateMeButton(), getSearchView());
                break;
            // Search shows search, mode changer and level selector; the locate-me button is
            // visible only while the pin is off screen.
            case Search:
                if (getLocateMeButton() != null) {
                    getLocateMeButton().detectPositionOnScreen(true);
                    getLocateMeButton().setVisibility(!isPinOnScreen.get());
                }
                navigationFooterPresenter.hideNavigationScreen();
                navigationHeaderPresenter.hideNavigationHeader();
                levelSelectorPresenter.showLevelView();
                setComponentVisibility(true, getSearchView(), getMapModeSwitcher());
                break;
            // PoiSelected opens the footer preview for the selected POI, when there is one, and
            // hides search, mode changer and locate-me.
            case PoiSelected:
                if (getLocateMeButton() != null) {
                    getLocateMeButton().detectPositionOnScreen(false);
                }
                navigationHeaderPresenter.hideNavigationHeader();
                if (selectedPoi != null) {
                    tryShowNavigationScreen(selectedPoi);
                }
                levelSelectorPresenter.showLevelView();
                setComponentVisibility(false, getMapModeSwitcher(), getLocateMeButton(),
                        getSearchView());
                break;
            // Both pathfinding states zoom around the user with getPathFindingZoomValue, or around
            // the map centre when there is no valid position.
            case PathfindingHeader:
                if (getLocateMeButton() != null) {
                    getLocateMeButton().detectPositionOnScreen(true);
                    getLocateMeButton().setVisibility(!isPinOnScreen.get());
                }
                navigationFooterPresenter.hideNavigationScreen();
                setComponentVisibility(false, getMapModeSwitcher(), getLocateMeButton());
                scaleToCurrentLocation(getPathFindingZoomValue());
                break;
            case PathfindingHeaderAndFooter:
                if (getLocateMeButton() != null) {
                    getLocateMeButton().detectPositionOnScreen(true);
                    getLocateMeButton().setVisibility(!isPinOnScreen.get());
                }
                levelSelectorPresenter.showLevelView();
                setComponentVisibility(false, getMapModeSwitcher(), getLocateMeButton());
                scaleToCurrentLocation(getPathFindingZoomValue());
                break;
            default:
                break;
        }
    }

    /**
     * Needs the fragment view to be attached, since the window token comes from getView().
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    public void setStateChangeListener(OnFragmentDisplayStateChangedListener listener) {
        stateChangeListener = listener;
    }

    /**
     * Null entries are skipped, so callers can pass getters that may return null for views missing
     * from a custom layout.
     */
    protected void setComponentVisibility(final boolean isVisible,
            final Hideable... components) {
        for (Hideable component : components) {
            if (component != null) {
                component.setVisibility(isVisible);
            }
        }
    }

    /**
     * Sets the first Poi of the specified poi container as selected Poi.
     *
     * @param poiContainer
     */
    @Override
    public void setSelectedPoi(PoiContainer poiContainer) {
        // Rejects an invalid container or one whose first entry is missing or null; only the first
        // POI is used to move the map.
        PoiManager poiManager = pointr.getPoiManager();

        if (!poiContainer.isContainerValid()) {
            Plog.v("Poi selection is not valid. Will not set the selection.");
            return;
        }

        if (poiContainer.getPoiList().isEmpty() || poiContainer.getPoiList().get(0) == null) {
            Plog.w("Cannot set this poi as selected. it is empty");
            return;
        }

        Poi poi = poiContainer.getPoiList().get(0);
        // we check if we need to show another level of the facility where the POI is located
        if (poi.getLevel().intValue() != getMap().getCurrentLevel()) {
            getMap().setCurrentLevel(poi.getLevel());
        }

        getMap().slideToAndCenter(poi.getX(), poi.getY());

        // With no POI manager, the map still moves to the POI but the state and map mode stay as
        // they are.
        if (poiManager != null) {
            poiManager.setSelectedPoi(poiContainer);
            transitStateTo(ContainerFragmentState.PoiSelected);
            map.getMapModeCoordinator().setMapMode(MapMode.Free);
        } else {
            Plog.w("Poi manager is null, path-finding won't work");
        }
    }

    /**
     * Fills the footer preview for the first POI of the selection, using a path from the last
     * valid location when one can be calculated.
     */
    private void tryShowNavigationScreen(PoiContainer selectedPoi) {
        PathManager pathManager = Pointr.getPointr().getPathManager();
        PositionManager positionManager = Pointr.getPointr().getPositionManager();
        Poi poi = selectedPoi.getPoiList().get(0);

        Path path = null;
        if (pathManager != null && positionManager != null &&
                positionManager.getLastCalculatedLocation() != null &&
                positionManager.getLastCalculatedLocation().isValid()) {
            path = pathManager.calculatePath(positionManager.getLastCalculatedLocation(),
                    poi.getLocation());
        } else {
            Plog.w("Some critical Pointr modules are not available - cannot calculate path");
        }

        // Without a path the footer still shows name and id, with zero distance, zero arrival time
        // and no steps.
        if (path == null) {
            NavigationInformationModel navInfo = new NavigationInformationModel(poi.getName(),
                    poi.getId(),
                    0, 0, Collections.<NavigationStepModel>emptyList());
            navigationFooterPresenter.showNavigationScreen(navInfo);
        } else {
            float distance = PointrUtils.calculateWalkingDistanceForPath(path);
            // Travel time is in seconds, so 90 seconds gives an arrival time 90000 ms after now.
            long arrivalTimeMilis = System.currentTimeMillis() + (path.getTravelTime() * 1000L);
            List<NavigationStepModel> directions = PointrUtils
                    .generateNavigationStepsFromDirections(path.getDirections(), getContext());

            // A final step carrying the POI name and a flag icon is added after the generated
            // directions.
            directions.add(
                    new NavigationStepModel(com.almefen.unionsquare.R.drawable.ic_destination_flag_blue, poi.getName(),
                            0));
            // -- Update footer to show destination -- //
            NavigationInformationModel navInfo = new NavigationInformationModel(poi.getName(),
                    poi.getId(),
                    (int) distance, (long) arrivalTimeMilis, directions);
            navigationFooterPresenter.showNavigationScreen(navInfo);
        }

    }

    /**
     * Example with min scale 0.5 and max scale 4: half gives 2.25, quarter 1.125 and the
     * pathfinding value 0.5625, each a fraction of the sum of the two limits.
     */
    protected float getHalfZoomValue() {
        float halfZoomValue = (map.getMaxZoomScale() + map.getMinZoomScale()) / 2;
        return halfZoomValue;
    }

    protected float getQuarterZoomValue() {
        float quarterZoomValue = (map.getMaxZoomScale() + map.getMinZoomScale()) / 4;
        return quarterZoomValue;
    }

    protected float getPathFindingZoomValue() {
        float pathFindingZoomValue = (map.getMaxZoomScale() + map.getMinZoomScale()) / 8;
        return pathFindingZoomValue;
    }

    /**
     * Uses the validated position from getCurrentPosition; with none, the map only rescales around
     * its centre.
     */
    protected void scaleToCurrentLocation(float scaleValue) {
        Position currentPosition = getCurrentPosition();
        if (currentPosition == null) {
            map.smoothScaleFromCenter(scaleValue);
        } else {
            map.slideToAndCenterWithScale(currentPosition.getX(), currentPosition.getY(),
                    scaleValue);
        }
    }

    public int getPinViewIconSize() {
        return pinViewIconSize;
    }

    /**
     * Set the icon size of the user pin
     *
     * @param pinViewIconSize size of the icon
     */
    public void setPinViewIconSize(Integer pinViewIconSize) {
        // The size is stored for pins created later by createNewPinView and applied now to the
        // current pin, if one exists.
        this.pinViewIconSize = pinViewIconSize;
        if (getPinView() != null) {
            getPinView().setSize(pinViewIconSize);
        }
    }


    @Override
    public void onDestinationReached(Poi poi) {
        // Runs on the UI thread because the SDK may report arrival on another thread; it resets to
        // Search in Tracking mode and removes the route drawable.
        getActivity().runOnUiThread(() -> {
            map.getBasicPathView().clear();

            transitStateTo(ContainerFragmentState.Search);
            map.getMapModeCoordinator().setMapMode(MapMode.Tracking);
            navigationHeaderPresenter.hideNavigationHeader();

            Toast.makeText(getActivity(),
                    getString(com.almefen.unionsquare.R.string.destination_reached_msg, poi.getName()),
                    Toast.LENGTH_LONG).show();

            changePathWithPath(null);
        });
    }

    /**
     * This is called when the Path Manager calculates a path from the current position to selected
     * Poi
     *
     * @param path calculated path
     */
    @Override
    public void onPathCalculated(Path path) {
        // Path updates are ignored outside the two pathfinding states, so a late update after
        // cancel does not redraw a route.
        if (state == ContainerFragmentState.PathfindingHeader ||
                state == ContainerFragmentState.PathfindingHeaderAndFooter) {
            getActivity().runOnUiThread(() -> {
                // A null path leaves the route and header as they were.
                if (path == null) {
                    return;
                }

                if (navigationHeaderPresenter != null) {
                    prepareNavigationHeaderItemsWithPath(path, false);
                }

                changePathWithPath(path);

            });
        }
    }

    /**
     * This is method that prepares the navigation header items with the provided path information
     * If createNewHeaderItems is set, it shows a new header with the items.
     * Otherwise, it just updates the message, remaining time and distance.
     * @param path
     * @param createNewHeaderItems
     */
    private void prepareNavigationHeaderItemsWithPath(Path path, boolean createNewHeaderItems) {
        // Distance and time come from a fresh path from the last valid location to the first
        // selected POI, while the first instruction comes from the path passed in.
        PoiManager poiManager = Pointr.getPointr().getPoiManager();
        PoiContainer selectedPoi = poiManager.getSelectedPoi();
        PathManager pathManager = Pointr.getPointr().getPathManager();

        // Without a selection the header is hidden; without a valid location or a fresh path the
        // header is left as it is.
        if (selectedPoi == null) {
            Plog.e("There is no selected poi, cannot create navigation header");
            navigationHeaderPresenter.hideNavigationHeader();
            return;
        }

        Poi poi = poiManager.getSelectedPoi().getPoiList().get(0);
        CalculatedLocation currentLocation = Pointr
                .getPointr().getPositionManager().getLastCalculatedLocation();

        if (currentLocation == null || !currentLocation.isValid()) {
            Plog.e("Trying to calculate navigation header items without a valid location.");
            return;
        }

        Path fixPath =
                pathManager.calculatePath(currentLocation, poi.getLocation());

        if(fixPath == null) {
            Plog.e("Could not calculate path for navigation header.");
            return;
        }

        float distance = PointrUtils.calculateWalkingDistanceForPath(fixPath);
        // one extra minute is added to the rounded up travel time
        float extraTime = 1;
        // Minutes are rounded up, then one is added: 61 seconds gives ceil(1.02) = 2, plus 1 = 3
        // minutes, and 0 seconds gives 1 minute.
        int travelTimeInMins = (int) Math.ceil(fixPath.getTravelTime() / 60.0) + (int) extraTime;
        PathDirection pathDirection = path.getDirections().get(0);
        PointrUtils.getActualDistanceBetweenTwoNodes(pathDirection.getStartNode(), pathDirection.getEndNode());
        String firstDirectionMessage = getFirstDirectionMessage(path.getDirections());

        if (createNewHeaderItems) {
            Drawable icon = null;
            // A downloaded POI icon is used when present, otherwise the bundled destination flag.
            if (mapOfPoiImageViews.containsKey(poi.getId())) {
                icon = mapOfPoiImageViews.get(poi.getId());
            }
            if (icon == null) {
                icon = getContext().getDrawable(com.almefen.unionsquare.R.drawable.ic_destination_flag_blue);
            }

            NavigationHeaderModel headerModel = new NavigationHeaderModel(icon, firstDirectionMessage, distance, travelTimeInMins);
            navigationHeaderPresenter.showNavigationHeader(headerModel);
        } else {
            navigationHeaderPresenter.updateNavigationHeader(firstDirectionMessage, travelTimeInMins, distance);
        }

    }

    /**
     * Merges runs of go-straight steps into one entry holding the first step's message and the
     * summed distance, emitted when a non-straight step follows and the run exceeds 2. That step
     * is added with distance 0 only if no straight preceded it yet (distance still -1) or the run
     * exceeded 2. Example: straights of 5 and 3, left, straight of 1, right give (straight, 8),
     * (left, 0); the right is dropped after the 1 m run. Straights at the end of the list are
     * never flushed.
     */
    public List<Pair<String, Integer>> optimiseDirections(List<PathDirection> pathDirectionList) {
        List<Pair<String, Integer>> optimisedListHeaderNameDistance = new ArrayList<>();

        PathDirection lastDirection = null;
        int distance = -1;
        int numSuccessiveGoStraights = 0;
        for (int i = 0; i < pathDirectionList.size() ; i++) {
            PathDirection pathDirection = pathDirectionList.get(i);
            if (pathDirection.getType() == PathDirection.PathDirectionType.GO_STRAIGHT) {
                int distanceToDirection = PointrUtils
                        .getActualDistanceBetweenTwoNodes(pathDirection.getStartNode(),
                                pathDirection.getEndNode());
                if (numSuccessiveGoStraights != 0) {
                    numSuccessiveGoStraights++;
                    distance += distanceToDirection;
                    continue;
                }
                numSuccessiveGoStraights++;
                distance = distanceToDirection;
                lastDirection = pathDirection;
            } else {
                String message;
                if (lastDirection != null && distance > 2) {
                        message = PointrUtils
                            .generateMessageFromDirection(lastDirection, getContext());
                    optimisedListHeaderNameDistance.add(new Pair<>(message, distance));
                }
                if (distance == -1 || distance > 2) {
                    message = PointrUtils
                        .generateMessageFromDirection(pathDirection, getContext());
                    optimisedListHeaderNameDistance.add(new Pair<>(message, 0));
                }
                distance = 0;
                numSuccessiveGoStraights = 0;
                lastDirection = null;
            }

        }
        return optimisedListHeaderNameDistance;
    }

    /**
     * This method returns the first instruction message to present in the header; so it can be "go straight" etc.
     * @param pathDirectionList
     * @return
     */
    public String getFirstDirectionMessage(List<PathDirection> pathDirectionList) {
        // With no entries the plain go-straight text is returned.
        List<Pair<String, Integer>> pairList = optimiseDirections(pathDirectionList);
        if (pairList.isEmpty()) {
            String goStraight = getString(com.almefen.unionsquare.R.string.go_straight);
            return goStraight;
        } else if (pairList.get(0).first.equalsIgnoreCase(getString(com.almefen.unionsquare.R.string.go_straight))) {
            if (pairList.size() > 1) {
                String goStraight = getString(com.almefen.unionsquare.R.string.direction_msg_with_meters, pairList.get(1).first, pairList.get(0).second);
                return goStraight;
            }
            String goStraight = getString(com.almefen.unionsquare.R.string.go_straight);
            return goStraight;
        } else {
            return pairList.get(0).first;
        }
    }

    /**
     * Null removes whatever route the map currently holds; a non-null path is tagged and added.
     * The map's current path is updated in both cases, and the field keeps the same path.
     */
    public void changePathWithPath(Path path) {
        this.path = path;
        if (path != null) {
            path.setIdentifier(pathDrawableKey);
            map.addDrawable(path);
        } else {
            map.removeDrawable(map.getCurrentPath());
        }
        map.setCurrentPath(path);
    }

    @Override
    public void onPathCalculationFailed(PathManagementError error) {
        // Path update failures, and failures while pathfinding is running, leave the screen alone;
        // other failures reset to Search in Tracking mode, show a toast and remove the route.
        if (error.getErrorType() != PathManagementError.Type.PATH_UPDATE_FAILED && (
                Pointr.getPointr().getPathManager() == null || !Pointr.getPointr().getPathManager()
                        .isPathfindingStarted())) {
            getActivity().runOnUiThread(() -> {
                map.getBasicPathView().clear();

                transitStateTo(ContainerFragmentState.Search);
                map.getMapModeCoordinator().setMapMode(MapMode.Tracking);
                Toast.makeText(getActivity(), getString(com.almefen.unionsquare.R.string.could_not_calculate_path),
                        Toast.LENGTH_SHORT).show();

                changePathWithPath(null);
            });
        }
    }

    @Override
    public void onPathCalculationAborted() {
        // An abort reported by the SDK resets the screen the same way as arrival, without a
        // message.
        getActivity().runOnUiThread(() -> {
            map.getBasicPathView().clear();

            transitStateTo(ContainerFragmentState.Search);
            map.getMapModeCoordinator().setMapMode(MapMode.Tracking);
            changePathWithPath(null);
        });
    }

    @Override
    public void onDataManagerCompleteAllForVenue(Venue venue, Facility facility, boolean isSuccessful,
            boolean isOnline, List<ErrorMessage> errorMessages) {
         Plog.v("+ onCompleteAll for venue " + (venue == null ? "none" : venue.getVenueId())
         + "- online " + isOnline + " - successful " + isSuccessful);

        // Only a failed completion is reported to the user; successful loads need no UI change
        // here.
        if(!isSuccessful) {
            getActivity().runOnUiThread(() -> {
                Toast.makeText(getActivity(), getString(com.almefen.unionsquare.R.string.data_update_error_msg), Toast.LENGTH_SHORT).show();
            });
        }
    }

    @Override
    public void onConfigurationUpdate() {

        // After a configuration change the shown level is kept when it still exists, otherwise the
        // first listed level is shown; an empty list leaves the map unchanged.
        List<Integer> levelNumbers = mapManager.getLevelList();

        if (levelNumbers.isEmpty()) {
            Plog.w("Levels are empty, map view cannot update maps");
            return;
        }

        if (levelNumbers.contains(map.getCurrentLevel())) {
            map.updateMapForCurrentLevel();
        } else {
            map.setCurrentLevel(levelNumbers.get(0));
        }
    }

    @Override
    public void onConfigurationUpdateFail() {

    }

    @Override
    public void onDataManagerStartDataManagementForVenue(Venue venue, Facility facility,
            boolean isOnline) {
        // Essentially, nothing to do here
    }

    @Override
    public void onDataManagerBeginProcessingDataForVenue(Venue venue, Facility facility,
            DataType dataType, boolean isOnline) {
        // Nothing to do here
    }

    @Override
    public void onDataManagerBeginProcessingGlobalData(DataType dataType, boolean isOnline) {
        // Nothing to do here
    }

    @Override
    public void onDataManagerBeginProcessingMapUpdateForVenue(Venue venue, Facility facility, int level,
            DataType dataType, boolean isOnline) {
        // Nothing to do here
    }

    @Override
    public void onDataManagerEndProcessingDataForVenue(Venue venue, Facility facility,
            DataType dataType, boolean isSuccessful, boolean isOnline,
            List<ErrorMessage> errorMessages) {
        // Nothing to do here
    }

    @Override
    public void onDataManagerEndProcessingGlobalData(DataType dataType, boolean isSuccessful,
            boolean isOnline) {
        // Nothing to do here
    }

    @Override
    public void onDataManagerEndProcessingMapUpdateForVenue(Venue venue, Facility facility, int level,
            DataType dataType, boolean isSuccessful, boolean isOnline, List<ErrorMessage> errorMessages) {
        // Nothing to do here
    }

    /**
     * Follows a level change from positioning only while the configuration points at the facility
     * the user is physically in, then zooms to the last calculated location.
     */
    @Override
    public void onLevelChanged(int newLevel) {
        Plog.v("Level change detected -> " + newLevel);

        if (!Pointr.getPointr().getConfigurationManager().isConfiguredToPhysicalFacility()) {
            Plog.i("Won't change level, user is viewing a different facility.");
            return;
        }

        map.setCurrentLevel(newLevel);
        zoomToCurrentPosition();
    }

    private void zoomToCurrentPosition() {
        PositionManager positionManager = pointr.getPositionManager();
        if(positionManager != null) {
            CalculatedLocation lastLocation = positionManager.getLastCalculatedLocation();
            if (lastLocation == null) {
                return;
            }
            Position currentPosition = lastLocation.convertToPosition();
            map.zoomToCurrentPosition(currentPosition);
        }
    }

    /**
     * Falls back to showing the pin heading when configuration manager or current configuration is
     * missing.
     */
    private boolean shouldShowPinHeading() {
        ConfigurationManager configurationManager = pointr.getConfigurationManager();
            if (configurationManager != null) {
                CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();
                if (coreConfiguration != null) {
                    return coreConfiguration.getUserInterfaceConfiguration().getShouldShowPinHeading();
                }
            }
        return true;
    }

    private boolean shouldShowLevelInformation() {
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager != null) {
            CoreConfiguration coreConfiguration = configurationManager.getCurrentConfiguration();
            if (coreConfiguration != null) {
                return coreConfiguration.getUserInterfaceConfiguration().getShouldShowLevelInformationToast();
            } else {
                Plog.w("Configuration doesn't exist. Won't show level information!");
            }
        } else {
            Plog.w("Configuration manager doesn't exist. Won't show level information!");
        }
        return false;
    }

    /**
     * Updates the map view and the user pin with the calculated location.
     */
    @Override
    public void onLocationCalculated(CalculatedLocation calculatedLocation) {

        // ---- UPDATE RENDERING  ---- //
        updateMapViewBasedOnCalculatedLocation(calculatedLocation);
    }

    /**
     * Handles every position update. Null hides the pin and clears the map's location. A valid
     * position from another facility, or one marked LOST, is kept in positionInOtherFacility while
     * the pin hides and the map goes to Free mode. A valid position in the shown facility moves
     * the pin; an invalid one hides it.
     */
    private void updateMapViewBasedOnCalculatedLocation(CalculatedLocation calculatedLocation) {
        if (calculatedLocation == null) {
            getActivity().runOnUiThread(() -> hideUserPin());
            map.setCurrentLocation(null);
            isPositionCalculatedBefore.set(false);
            return;
        }

        // convert to normalized position to get correct position in the bitmap
        Position normalizedPosition = calculatedLocation.convertToPosition();
        // currentPosition is set before the checks so updateUserPin and createUserPinDrawable can
        // compare its level with the map's level.
        currentPosition = normalizedPosition;

        map.setCurrentLocation(calculatedLocation);

        if (normalizedPosition == null) {
            getActivity().runOnUiThread(() -> hideUserPin());
            isPositionCalculatedBefore.set(false);
            return;
        }

        // if the position is valid, but it is from another facility than the one shown on the map
        // or it is lost, we store the position in another field
        if (normalizedPosition.isValidNormalisedPosition() && (!physicalAndMapViewFacilitiesAreSame() || calculatedLocation.getState() == CalculatedLocation.LocationState.LOST)) {
            positionInOtherFacility = normalizedPosition;
            // Clearing currentPosition makes getCurrentPosition return null, so locate-me and
            // zooming ignore a position the map does not show.
            currentPosition = null;
            Plog.v("Position is from different facility or is lost - will hide position.");

            if (map.getMapModeCoordinator().getMapMode() != MapMode.Free) {
                map.getMapModeCoordinator().setMapMode(MapMode.Free);
            }

            getActivity().runOnUiThread(() -> hideUserPin());
        }

        else if (normalizedPosition.isValidNormalisedPosition()) {

            // A position in the shown facility replaces any stored position from another facility
            // with a fresh Position.
            positionInOtherFacility = new Position();

            // if the location is OK otherwise, we try to update the position on screen
            updateUserPin(calculatedLocation);

            map.showMapIfNotShownYet();

        } else {

            getActivity().runOnUiThread(() -> hideUserPin());
        }

        // Called with currentPosition, which is null after the other-facility branch, so the
        // first-position flag is then cleared.
        showPositionOnTheMapIfFirstOne(currentPosition);
    }

    /**
     * Shows the current position immediately if it is the first one in the area
     *
     * @param currentPosition calculated normalised current position
     */
    private void showPositionOnTheMapIfFirstOne(Position currentPosition) {
        // Zooms only on the first valid position after a gap; later positions return early until
        // an invalid one clears the flag.
        if (currentPosition == null || !currentPosition.isValidNormalisedPosition()) {
            isPositionCalculatedBefore.set(false);
            Plog.v("Invalid position to set.");
            return;
        }

        if (isPositionCalculatedBefore.get()) {
            return;
        }

        isPositionCalculatedBefore.set(true);
        if (currentPosition.getLevel() != map.getCurrentLevel()) {
            map.setCurrentLevel(currentPosition.getLevel());
        }

        map.zoomToCurrentPosition(currentPosition);
    }

    @Override
    public void onPositionIsLost() {
        updateMapViewBasedOnCalculatedLocation(null);

    }

    /**
     * Must run on the UI thread, which is why callers post it. Both references are cleared so the
     * next visible update builds a new drawable and the map asks viewForDrawable for a new pin
     * view.
     */
    private void hideUserPin() {
        if (userPinView != null) {
            userPinView.disappearFromView();
        }
        map.removeDrawable(userPinDrawable);
        userPinDrawable = null;
        userPinView = null;
    }


    /**
     * Here we update the position of the user on the map.
     */
    private void updateUserPin(CalculatedLocation calculatedLocation) {
        // Entry or exit is signalled when visibility changes, and also when the pin is off screen
        // before the first position has been zoomed to, so the first off-screen fix still sets
        // Free mode and shows locate-me.
        Position userPosition = calculatedLocation.convertToPosition();
        boolean isOnSameLevel = map.getCurrentLevel() == currentPosition.getLevel();
        boolean pinIsVisibleOnMap = map.isPointVisibleInMap(userPosition);

        if (pinIsVisibleOnMap != isPinOnScreen.get() || (!isPinOnScreen.get() && !isPositionCalculatedBefore.get())) {
            onPinEnterOrExit(pinIsVisibleOnMap);
            isPinOnScreen.set(pinIsVisibleOnMap);
        }

        // Coordinates of an existing drawable are updated even when the pin is about to be hidden.
        if (userPinDrawable != null) {
            userPinDrawable.setX(userPosition.getX());
            userPinDrawable.setY(userPosition.getY());
        }

        // The pin is drawn only when the user is on the shown level and inside the visible area;
        // otherwise it is removed.
        if (isOnSameLevel && pinIsVisibleOnMap) {
            if(!map.drawableExists(userPinDrawable)) {
                createUserPinDrawable();
            }
            map.getActivity().runOnUiThread(() -> {
                map.rotateCanvasWithUserPinView(userPosition);
                adjustUserPinView(calculatedLocation);
            });
        } else {
            getActivity().runOnUiThread(() -> hideUserPin());
        }
        map.refreshDrawable(userPinDrawable);
    }

    /**
     * When the drawable exists but its view has not been made yet, refreshing the drawable lets
     * the map request one through viewForDrawable, and the pin is adjusted on a later update.
     */
    private void adjustUserPinView(CalculatedLocation calculatedLocation) {
        Position normalisedPosition = calculatedLocation.convertToPosition();
        if(userPinDrawable == null) {
            Plog.v("user pin drawable is null");
            return;
        }

        if(userPinView == null) {
            Plog.v("user pin view is null but drawable is not, refresh views");
            map.refreshDrawable(userPinDrawable);
            return;
        }
        userPinView.setOrientationAccuracy(normalisedPosition.getOrientationAccuracy());
        rotatePinWithRotation(normalisedPosition);

        // ACTIVE positions update the accuracy display; FADED positions dim an active pin to half
        // opacity; other states change only orientation accuracy and rotation.
        if(calculatedLocation.getState() == CalculatedLocation.LocationState.ACTIVE) {
            userPinView.updatePinViewWithAccuracy(normalisedPosition);
        } else if (calculatedLocation.getState() == CalculatedLocation.LocationState.FADED) {
            if(userPinView.isActive()) {
                userPinView.fadeTo(0.50f);
            }
        }
    }

    private void rotatePinWithRotation(Position pos) {
        // Positions without an orientation leave the pin's rotation unchanged.
        if (pos.getOrientation() == PositioningTypes.INVALID_ORIENTATION || userPinDrawable == null) {
            return;
        }

        userPinView.rotate(pos);
    }

    /**
     * Builds the user pin only for a valid position on the shown level; the identifier set here is
     * the one viewForDrawable checks to hand back a PinView.
     */
    private void createUserPinDrawable() {
        boolean validPosition = currentPosition.isValidNormalisedPosition();
        boolean isOnSameLevel = map.getCurrentLevel() == currentPosition.getLevel();

        synchronized (pinViewCreationLock) {
            if(validPosition && isOnSameLevel) {
                Plog.v("create user pin");
                userPinDrawable = new SimpleDrawable();
                userPinDrawable.setIdentifier("userPinDrawableKey");
                userPinDrawable.setInteractive(false);
                userPinDrawable.setX(currentPosition.getX());
                userPinDrawable.setY(currentPosition.getY());
                map.addDrawable(userPinDrawable);
            }
        }
    }

    /**
     * Returns false whenever the geofence manager or its current facility is missing, which
     * updateMapViewBasedOnCalculatedLocation treats as a position from another facility.
     */
    private boolean physicalAndMapViewFacilitiesAreSame() {
        boolean isSame = false;
        GeofenceManager geofenceManager = pointr.getGeofenceManager();
        if (geofenceManager != null && geofenceManager.getCurrentFacility() != null) {
            isSame = geofenceManager.getCurrentFacility()
                    .equals(map.getCurrentFacility());
        }
        return isSame;
    }

    /**
     * Handle Bluetooth on off
     *
     * @param states
     */
    @Override
    public void onStateChanged(EnumSet<PositionManager.State> states) {
        // Asks the system to turn Bluetooth on each time the position states include BluetoothOff;
        // a declined request ends in onActivityResult.
        if (states.contains(PositionManager.State.BluetoothOff)) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onGeolocationCalculated(GeoPosition geoPosition) {
        // do nothing, we use onLocationCalculated function
    }

    @Override
    public void onPositionIsFading() {
    }

    @Override
    public void onTriggerPoiEntered(Poi triggerPoi) {

    }

    @Override
    public void onTriggerPoiExited(Poi triggerPoi) {

    }

    @Override
    public void onVenueReady(Venue venue) {

    }

    @Override
    public void onPoiUpdated() {

        // Icons are downloaded again and POIs redrawn at once; the download task redraws POIs a
        // second time when it finishes.
        updatePoiImageDrawables(true);
        updatePoisInMap();
    }

    /**
     * This method fetches POIs from Pointr SDK and puts them into drawables list to draw them on the
     * map view
     */
    private void updatePoisInMap() {

        // Removes the POIs added last time first, so repeated calls never stack duplicates; if a
        // check below returns early, the map is left without POIs.
        if (drawablesInLevel.containsKey(poiDrawablesKey)) {
            map.removeDrawables(drawablesInLevel.get(poiDrawablesKey));
        }

        int currentLevel = map.getCurrentLevel();

        // -- now we add new poi to level -- //
        PoiManager poiManager = Pointr.getPointr().getPoiManager();

        if (poiManager == null) {
            Plog.w("Cannot get pois for level. Poi Manager is null");
            return;
        }

        if (map.getCurrentFacility() == null
                || map.getCurrentFacility().getFacilityId() == PositioningTypes.INVALID_FACILITY) {
            Plog.v("No facility to get poi's for.");
            return;
        }

        // Fetches all POIs of the shown level and facility; the null argument is passed as the
        // second filter.
        PoiContainer poiContainer = poiManager.getAllPoi(
                currentLevel,
                null,
                map.getCurrentFacility().getFacilityId());

        if (poiContainer == null || !poiContainer.isContainerValid()) {
            Plog.w("No Poi to draw yet");
            return;
        }

        List<Poi> poisInFacility = poiContainer.getPoiList();
        List<MapDrawable> poiDrawablesInLevel = new ArrayList<>();

        for (Poi p : poisInFacility) {
            // Each POI is itself the map drawable, marked rotatable and interactive so taps reach
            // onDrawablePointViewTouched.
            p.setIsRotatable(true);
            p.setIsInteractive(true);
            poiDrawablesInLevel.add(p);
            map.addDrawable(p);
        }

        drawablesInLevel.put(poiDrawablesKey, poiDrawablesInLevel);
        // Realign and refresh run once after all POIs are added rather than per POI.
        map.realignDrawables();
        map.refreshView();
    }

    /**
     * The synchronized modifier only covers handing the task to the executor; the download loop
     * runs later on a pool thread.
     */
    private synchronized void updatePoiImageDrawables(final Boolean shouldOverrideExistingImages) {
        downloadPoiImageExecutor.execute(() -> {
            Plog.v("Call to update poi icons");

            PoiManager poiManager = Pointr.getPointr().getPoiManager();
            if (poiManager == null) {
                Plog.w("Cannot access poi manager, cannot get poi images");
                return;
            }

            PoiContainer poiContainer = poiManager.getAllPoi();
            if (poiContainer != null) {
                for (Poi p : poiContainer.getPoiList()) {
                    if (p.getExtraData() != null) {

                        // Only POIs whose extra data holds a non-empty iconUrl string are
                        // downloaded; with shouldOverrideExistingImages false, POIs that already
                        // have an icon are skipped.
                        String imageUrl = (String) p.getExtraData().get("iconUrl");
                        if (imageUrl != null && !imageUrl.isEmpty()) {
                            if ((mapOfPoiImageViews.containsKey(p.getId()) && shouldOverrideExistingImages)
                                    || !mapOfPoiImageViews
                                    .containsKey(p.getId())) {
                                Plog.v("Downloading icon of poi: " + p.getName());
                                Drawable drawable = null;
                                Activity hostActivity = getActivity();
                                // When the fragment has lost its activity the whole task stops,
                                // and no redraw follows.
                                if (hostActivity == null) {
                                    return;
                                }
                                try {

                                    // Image caching is done
                                    drawable = GlideApp.with(hostActivity).load(imageUrl)
                                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                                            .submit().get();

                                } catch (ExecutionException e) {
                                    e.printStackTrace();
                                    continue;
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    continue;
                                }

                                // Writes under the map's own lock, the same lock viewForDrawable
                                // takes when reading icons.
                                synchronized (mapOfPoiImageViews) {
                                    mapOfPoiImageViews.put(p.getId(), drawable);
                                }

                            }
                        } else {
                            Plog.w("Cannot find associated image for poi :" + p.getName()
                                    + ", will show generic poi image");
                        }

                    } else {
                        Plog.w("There is no extra data for poi :" + p.getName());
                    }
                }

                Activity activity = getActivity();
                if (activity != null) {
                    // POIs are redrawn on the UI thread so viewForDrawable builds their views
                    // again with the new icons.
                    activity.runOnUiThread(this::updatePoisInMap);
                }
            } else {
                Plog.w("No poi found");
            }

        });
    }

    /**
     * Each call returns a new pin bound to the current map, sized when a pin size was set.
     */
    public PinView createNewPinView() {
        PinView view = new PinView(getActivity());
        view.setMap(getMap());
        if (pinViewIconSize != null) {
            view.setSize(pinViewIconSize);
        }
        return view;
    }

    public PinView getPinView() {
        return userPinView;
    }

    /**
     * This method needs to return a custom view for the provided drawable.
     *
     * @param drawable
     * @return
     */
    @Override
    public View viewForDrawable(MapDrawable drawable) {

        //For user pin
        if (drawable.getIdentifier() != null &&
                drawable.getIdentifier()
                .equalsIgnoreCase("userPinDrawableKey")) {

            // A new PinView is built every time the map asks for the user pin drawable, and the
            // field is pointed at it so later updates adjust that view.
            userPinView = createNewPinView();
            userPinView.resetVariables();
            userPinView.setDrawable(drawable);
            userPinView.setShouldShowPinHeading(shouldShowPinHeading());
            return userPinView;
        } else if (drawable.getIdentifier() != null &&
                drawable.getIdentifier().contains(destinationMarkerKey)) {
            // The shared destination marker view is reattached to whichever drawable asks, centred
            // by the -0.5 anchors.
            HammersonDestinationMarkerView destinationMarkerView = getDestinationView();
            destinationMarkerView.setDrawable(drawable);
            destinationMarkerView.setAnchorPoints(-0.5f, -0.5f);
            return destinationMarkerView;
        } else if (drawable instanceof SimpleDrawable &&
                drawable.getIdentifier() != null &&
                drawable.getIdentifier().contains(directionDrawablesKey)) {
            // Direction drawables get no view from this method.
            return null;
        } else if (drawable instanceof Poi) {
            Poi p = (Poi) drawable;
            PoiViewAdvanced poiView = new PoiViewAdvanced(getActivity());
            setFontOfPoiViewLabel(poiView);
            poiView.setLabelText(p.getName());
            poiView.setDrawable(p);

            ImageView iconView = new ImageView(getActivity());
            Drawable icon;
            // Icons come from the downloaded map; when none exists yet the bundled resource picked
            // from the POI name is used.
            synchronized (mapOfPoiImageViews) {
                icon = mapOfPoiImageViews.get(p.getId());
            }

            if (icon != null) {
                // ViewGroup.LayoutParams take pixels, so a downloaded icon view is 150 by 150
                // pixels.
                iconView.setLayoutParams(new ViewGroup.LayoutParams(150, 150));
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageDrawable(icon);
                poiView.setIconView(iconView);
            } else {
                int imageResId = getImageResourceIdForPoi(p);
                if (imageResId == 0) {
                    imageResId = p.getDefaultPoiImage();
                    p.getGenericIconId();
                }
                poiView.setIconViewImage(imageResId);
            }
            poiView.setIconDimensions(80, 80);
            poiView.setAnchorPoints(-0.5f, -0.5f);
            return poiView;
        } else {
            return null;
        }
    }

    private void setFontOfPoiViewLabel(PoiViewAdvanced poiView) {
        // Applies the bundled font to the label at every label location that the POI view actually
        // created.
        Typeface customFont = ResourcesCompat.getFont(getContext(), com.almefen.unionsquare.R.font.quicksand_medium);
        POIView.LabelLocation[] locations = POIView.LabelLocation.values();
        for (POIView.LabelLocation location : locations) {
            TextView view = poiView.getLabelView(location);
            if (view != null) {
                view.setTypeface(customFont);
            }
        }
    }

    // Picks a bundled icon resource for the poi
    private int getImageResourceIdForPoi(Poi poi) {
        // The match is case sensitive, so only names containing lowercase "toilets" get that icon;
        // everything else gets the generic icon.
        if (poi.getName().contains("toilets")) {
            return com.almefen.unionsquare.R.drawable.toilets;
        }
        return com.almefen.unionsquare.R.drawable.ic_generic;
    }

    /**
     * Gives the map a stroked line style for route-like drawables: a Path is split into segments
     * on the shown level and facility, and a SimpleLineDrawable becomes one segment list; any
     * other drawable gets null.
     */
    @Override
    public BasicPathView.CustomDrawablePath lineViewForDrawable(MapDrawable drawable) {
        BasicPathView.CustomDrawablePath path = new BasicPathView.CustomDrawablePath();
        Paint paint = new Paint();

        paint.setColor(map.getContext().getResources().getColor(com.almefen.unionsquare.R.color.dark_blue));
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
        paint.setPathEffect(new PathEffect());
        path.paint = paint;

        List<float[]> nodesToDraw = null;
        if (drawable instanceof Path) {
            nodesToDraw = calculatePathArrayForLevel(drawable, map.getCurrentLevel());
        } else if (drawable instanceof SimpleLineDrawable) {
            float[] arr = calculatePathArray(((SimpleLineDrawable) drawable).getPointsArray());
            nodesToDraw = new ArrayList<>();
            nodesToDraw.add(arr);
        }


        if (nodesToDraw == null) {
            Plog.v("Cannot create android Path object from the Path nodes. Cannot provide view.");
            return null;
        }

        path.path = nodesToDraw;
        path.pathMode = BasicPathView.PathMode.Lined;
        return path;
    }

    /**
     * Splits a route into drawable runs of nodes on the shown facility and level. When the first
     * direction changes level or facility, nodes are skipped until the route enters the shown one.
     * Two consecutive portal nodes on the same level start a new run. Leaving the facility or
     * level closes the current run; entering starts a new run seeded with that node. Expects at
     * least one node, since the first node seeds prevNode.
     */
    private List<float[]> calculatePathArrayForLevel(MapDrawable drawablePath, int currentLevel) {

        if (drawablePath == null || !(drawablePath instanceof Path)) {
            Plog.v("MapDrawable is null or not an instance of path");
            return null;
        }

        List<float[]> arrays = new ArrayList<>();
        Path path = (Path) drawablePath;
        Facility currentFacility = map.getCurrentFacility();

        List<NodeInterface> nodes = path.getNodes();

        boolean lookForTransitionEnd = false;

        if (path.getDirections().size() > 0) {
            PathDirection nextDirection = path.getDirections().get(0);
            lookForTransitionEnd = nextDirection.getType() == PathDirection.PathDirectionType.CHANGE_FACILITY ||
                    nextDirection.getType() == PathDirection.PathDirectionType.CHANGE_LEVEL;
        }

        List<NodeInterface> currentGoal = new ArrayList<>();
        List<List<NodeInterface>> goals = new ArrayList<>();

        // Starting prevNode at the first node makes the first pass compare that node with itself,
        // so no enter or leave is seen there.
        NodeInterface prevNode = nodes.get(0);
        Plog.v("Will draw " + nodes.size() + " nodes");
        for (int i = 0; i < nodes.size(); i++) {

            NodeInterface currentNode = nodes.get(i);
            Integer currentNodeLevel = currentNode.getLocation().getLevel();

            boolean prevNodeWasInFacility =
                    prevNode.getLocation().getFacilityId() == currentFacility.getFacilityId();
            boolean currentNodeNotInFacility =
                    currentNode.getLocation().getFacilityId() != currentFacility.getFacilityId();

            boolean prevNodeNotInFacility =
                    prevNode.getLocation().getFacilityId() != currentFacility.getFacilityId();
            boolean currentNodeIsInFacility =
                    currentNode.getLocation().getFacilityId() == currentFacility.getFacilityId();

            boolean goingToLeaveFacility = prevNodeWasInFacility && currentNodeNotInFacility;
            boolean goingToEnterFacility = prevNodeNotInFacility && currentNodeIsInFacility;


            boolean prevNodeWasOnLevel = prevNode.getLocation().getLevel() == currentLevel;
            boolean currentNodeNotOnLevel = currentNodeLevel != currentLevel;
            boolean prevNodeWasNotOnLevel = prevNode.getLocation().getLevel() != currentLevel;
            boolean currentNodeIsOnLevel = currentNodeLevel == currentLevel;

            boolean goingToLeaveLevel = prevNodeWasOnLevel && currentNodeNotOnLevel;
            boolean goingToEnterLevel = prevNodeWasNotOnLevel && currentNodeIsOnLevel;

            if (goingToEnterFacility || goingToEnterLevel) {
                lookForTransitionEnd = false;
            }

            // skip nodes until the path enters the shown facility or level
            if (lookForTransitionEnd) {
                continue;
            }

            // Consecutive portal nodes on the same level start a new segment
            if (prevNode instanceof PortalNode && currentNode instanceof PortalNode &&
                    prevNode.getLocation().getLevel() == currentNodeLevel) {
                // The run built so far is closed and the second portal starts a new one.
                goals.add(currentGoal);
                currentGoal = new ArrayList<>();
                currentGoal.add(currentNode);
            } else {

                if (currentNode.getLocation().getFacilityId() == currentFacility.getFacilityId()) {
                    if (currentNodeLevel.equals(currentLevel)) {
                        currentGoal.add(currentNode);
                    }
                }

                if (goingToLeaveFacility) {
                    goals.add(currentGoal);
                    currentGoal = new ArrayList<>();
                } else if (goingToEnterFacility) {
                    // The node was just added to the old run, but that run is discarded and the
                    // new one starts with this node.
                    currentGoal = new ArrayList<>();
                    currentGoal.add(currentNode);
                }

                if (!goingToLeaveFacility && goingToLeaveLevel) {
                    goals.add(currentGoal);
                    currentGoal = new ArrayList<>();
                } else if (!goingToEnterFacility && goingToEnterLevel) {
                    currentGoal = new ArrayList<>();
                    currentGoal.add(currentNode);

                }
            }

            prevNode = currentNode;

        }

        // contains compares lists by their elements, so the open run is added only when no equal
        // run is already stored and it is not empty.
        if (!goals.contains(currentGoal)) {
            if (currentGoal.size() != 0) {
                goals.add(currentGoal);
            }
        }


        // Runs with fewer than one node give null and are dropped; a run of one node gives an
        // empty array.
        for (List<NodeInterface> nodePathList : goals) {
            float[] array = calculatePathArray(getLocationArrayFromNodes(nodePathList));
            if (array != null) arrays.add(array);
        }
        return arrays;
    }

    private List<Location> getLocationArrayFromNodes(List<NodeInterface> nodesList) {
        List<Location> locations = new ArrayList<>();
        for (NodeInterface nodeInterface : nodesList) {
            locations.add(nodeInterface.getLocation());
        }
        return locations;
    }

    /**
     * Packs each pair of consecutive locations into one segment of four floats translated by the
     * map's coordinate translater. Example: three locations give two segments, an array of 8. One
     * location gives an array of length 0, and null or empty input gives null.
     */
    private float[] calculatePathArray(List<Location> locationList) {
        if (locationList == null || locationList.isEmpty()) {
            Plog.v("No nodes to draw.");
            return null;
        }

        int gap = 4;
        // each segment takes start x, start y, end x, end y
        float[] pathArray = new float[(locationList.size() - 1) * gap];

        CoordinateTranslater coordinateTranslater = map.getCoordinateTranslater();
        for (int i = 0; i < locationList.size() - 1; i++) {
            int index = i * gap;
            Location location1 = locationList.get(i);
            Location location2 = locationList.get(i + 1);

            pathArray[index] = coordinateTranslater.translateX(location1.getX());
            pathArray[index + 1] = coordinateTranslater.translateY(location1.getY());

            pathArray[index + 2] = coordinateTranslater.translateX(location2.getX());
            pathArray[index + 3] = coordinateTranslater.translateY(location2.getY());
        }

        return pathArray;
    }

    @Override
    public void onDrawablePointViewTouched(BasePointrMapView source,
            DrawablePointView drawablePointView) {
        // Any touched marker is centred first; POI markers also become the selection, but only
        // while no route is shown.
        source.moveToMarker(drawablePointView, true);
        if (drawablePointView instanceof POIView) {
            Poi poi = (Poi) ((POIView) drawablePointView).getDrawable();

            // -- Only change selected poi if there is no path -- //
            if (!map.hasPath()) {
                PoiContainer pc = new PoiContainer(poi);
                setSelectedPoi(pc);
            }
        }
    }

    @Override
    public void onMapLevelChangedTo(BasePointrMapView mapView, int level) {

        // A level that differs from what the map view reports as current switches the map to Free
        // mode.
        if (level != mapView.getCurrentLevel()) {
            mapView.getMapModeCoordinator().setMapMode(MapMode.Free);
        }

        notifyDataManagerOfLevelChange(level);

        // POIs are redrawn for the new level before the store layout is applied and the selector
        // is updated.
        updatePoisInMap();

        adjustLevelForStoreLayout(mapView, level, mapView.getMapModeCoordinator().getMapMode());

        // Initialize map scale
        if (!isFirstMapShown) {
            map.setScaleForFill();
            isFirstMapShown = true;
        }

        levelSelectorPresenter.onMapLevelChangedTo(level);

        Plog.v("Map level changed to " + level);
    }

    private void notifyDataManagerOfLevelChange(int level) {
        DataManager dataManager = Pointr.getPointr().getDataManager();
        if (dataManager != null) {
            dataManager.handleMapViewLevelChange(level);
        }
    }

    /**
     * This method gets the Poi defining active region of Store and its level
     */
    private void adjustLevelForStoreLayout(BasePointrMapView mapView, int newLevel) {
        PoiManager poiManager = pointr.getPoiManager();
        Poi storeLayoutPoi = poiManager == null ? null : poiManager.getStoreLayoutPoi(newLevel);
        if (storeLayoutPoi != null) {
            Map<String, Float> region = storeLayoutConstraintsFromRegionArray(storeLayoutPoi.getRegion());

            mapView.setConstraintSize(region.get("minWidth"), region.get("maxWidth"),
                    region.get("minHeight"), region.get("maxHeight"));

            float width_mid__points =
                    region.get("minWidth") + (region.get("maxWidth") - region.get("minWidth")) / 2;
            float height_mid_points =
                    region.get("minHeight") + (region.get("maxHeight") - region.get("minHeight"))
                            / 2;

            mapView.setCenterX(width_mid__points);
            mapView.setCenterY(height_mid_points);

            mapView.scrollToAndCenter(mapView.getCenterX(), mapView.getCenterY());

        } else {
            mapView.unsetConstraintSize();
            mapView.setCenterX(0.5f);
            mapView.setCenterY(0.5f);
        }
    }

    /**
     * In PathTracking and RotationalTracking the map is freed from any store bounds and centred at
     * 0.5, 0.5. In other modes the map is bounded to the store layout POI's region on that level
     * and its centre set to the middle of that region; with no such POI the bounds are left as
     * they were.
     */
    private void adjustLevelForStoreLayout(BasePointrMapView mapView, int newLevel,
            MapMode mode) {
        if (mode == MapMode.PathTracking || mode == MapMode.RotationalTracking) {
            mapView.unsetConstraintSize();

            mapView.setCenterX(0.5f);
            mapView.setCenterY(0.5f);

            return;
        }

        PoiManager poiManager = pointr.getPoiManager();
        Poi storeLayoutPoi = poiManager == null ? null : poiManager.getStoreLayoutPoi(newLevel);
        if (storeLayoutPoi == null) {
            return;
        }

        Map<String, Float> region = storeLayoutConstraintsFromRegionArray(
                storeLayoutPoi.getRegion());

        mapView.setConstraintSize(region.get("minWidth"), region.get("maxWidth"),
                region.get("minHeight"), region.get("maxHeight"));

        // Example: a region spanning x 0.2 to 0.6 and y 0.3 to 0.8 gives centre 0.2 + 0.4 / 2 =
        // 0.4 and 0.3 + 0.5 / 2 = 0.55.
        float width_mid__points =
                region.get("minWidth") + (region.get("maxWidth") - region.get("minWidth")) / 2;
        float height_mid_points =
                region.get("minHeight") + (region.get("maxHeight") - region.get("minHeight")) / 2;

        mapView.setCenterX(width_mid__points);
        mapView.setCenterY(height_mid_points);
    }

    /**
     * Reduces the region points to a bounding box. Minimums start at 1 and maximums at 0, so
     * points inside 0 to 1 always set all four. With an empty list min stays 1 and max 0, and the
     * centre computed by the caller is 0.5, 0.5.
     */
    private Map<String, Float> storeLayoutConstraintsFromRegionArray(List<Point> regionArray) {
        float maxHeight = 0;
        float maxWidth = 0;
        float minHeight = 1;
        float minWidth = 1;
        for (Point point : regionArray) {
            minWidth = (float) Math.min(minWidth, point.getX());
            minHeight = (float) Math.min(minHeight, point.getY());
            maxWidth = (float) Math.max(maxWidth, point.getX());
            maxHeight = (float) Math.max(maxHeight, point.getY());
        }
        Map<String, Float> regionMap = new HashMap<>();
        regionMap.put("minWidth", minWidth);
        regionMap.put("minHeight", minHeight);
        regionMap.put("maxWidth", maxWidth);
        regionMap.put("maxHeight", maxHeight);
        return regionMap;
    }

    @Override
    public void onMapModeChangedTo(BasePointrMapView mapView, MapMode newMapMode) {
        Plog.v("Mode changed : " + getMessageForMapMode(newMapMode));

        // Each mode change, including ones made by this class, is checked against the available
        // position and the store layout.
        doModeChangeEventsWithMapMode(newMapMode);
    }

    /**
     * @see #transitStateTo(ContainerFragmentState)
     *
     * This method receives a single tap from the map view. We call the appropriate state change method
     * in this.
     */
    @Override
    public void didReceiveSingleFingerTap(BasePointrMapView mapView, MotionEvent event) {
        Plog.i("- received single tap");
        onSingleTap(event);
    }

    @Override
    public void didReceiveDoubleFingerTap(BasePointrMapView mapView, MotionEvent event) {
        // Double taps only zoom; they never change the display state.
        mapView.doubleTapZoom(event);
    }

    private String getMessageForMapMode(MapMode mode) {
        switch (mode) {
            case Tracking:
                return getString(com.almefen.unionsquare.R.string.auto_tracking_active_message);
            case RotationalTracking:
                return getString(com.almefen.unionsquare.R.string.auto_tracking_rotation_active_message);
            case Free:
                return getString(com.almefen.unionsquare.R.string.free_mode_active_message);
            case PathTracking:
                return getString(com.almefen.unionsquare.R.string.path_tracking_mode_active_message);
            default:
                // Modes not listed give an empty message, which userDidTapOnMapModeView still
                // shows as a toast.
                return "";
        }
    }

    @Override
    public void onLocatorClicked() {
        // Does nothing without a valid position; otherwise it previews the user's level, slides
        // there at quarter zoom, sets Tracking and points the level selector at that level.
        Position currentPosition = getCurrentPosition();
        if (currentPosition != null && currentPosition.isValidNormalisedPosition()) {
            map.previewLevel(currentPosition.getLevel());
            map.slideToAndCenterWithScale(currentPosition.getX(), currentPosition.getY(),
                    getQuarterZoomValue());
            PathManager pathManager = pointr.getPathManager();
            if (pathManager != null && pathManager.isPathfindingStarted()) {
                map.getMapModeCoordinator().setMapMode(MapMode.Tracking);
            } else {
                map.getMapModeCoordinator().setMapMode(MapMode.Tracking);
            }

            int levelId = currentPosition.getLevel();
            String levelName = mapManager.getLevelName(levelId, map.getCurrentFacility().getFacilityId());
            // The model is built with both flags false; only id and name are needed by
            // changeCurrentLevelTo.
            LevelModel levelModel = new LevelModel(levelId, levelName, false, false);

            levelSelectorPresenter.changeCurrentLevelTo(levelModel);
        }
    }

    /**
     * Returns null for a missing or invalid position, so callers need only a null check.
     */
    public Position getCurrentPosition() {
        if (currentPosition != null && currentPosition.isValidNormalisedPosition()) {
            return currentPosition;
        }
        return null;
    }

    /**
     * The locate-me button shows only while the pin is off screen and the button is tracking the
     * pin. Losing the pin frees the map; a pin coming back sets Tracking.
     */
    public void onPinEnterOrExit(boolean pinIsOnScreen) {

        if (getLocateMeButton().isDetectable()) {
            getActivity().runOnUiThread(() -> getLocateMeButton().setVisibility(!pinIsOnScreen));
        }

        if (!pinIsOnScreen) {
            map.getMapModeCoordinator().setMapMode(MapMode.Free);
        } else {
            PathManager pathManager = pointr.getPathManager();

            if (pathManager != null && pathManager.isPathfindingStarted()) {
                map.getMapModeCoordinator().setMapMode(MapMode.Tracking);
            } else {
                map.getMapModeCoordinator().setMapMode(MapMode.Tracking);
            }
        }
    }

    /**
     * Any mode other than Free needs a position. The shown facility's position is centred when
     * present; otherwise a stored position from another facility is adopted if the map can switch
     * facility. Without either, the mode falls back to Free. Store layout bounds are then applied
     * for the resulting mode.
     */
    private void doModeChangeEventsWithMapMode(MapMode newMapMode) {

        if (newMapMode != MapMode.Free) {
            if (currentPosition == null && positionInOtherFacility.getLevel() == PositioningTypes.INVALID_LEVEL) {
                Plog.w("Position is null no chance to put map mode to another mode than free");
                map.getMapModeCoordinator().setMapMode(MapMode.Free);
                return;
            }

            if (currentPosition != null && currentPosition.getLevel() != PositioningTypes.INVALID_LEVEL) {
                map.scrollToAndCenter(currentPosition.getX(), currentPosition.getY());
            } else if (positionInOtherFacility.getLevel() != PositioningTypes.INVALID_LEVEL && switchFacilityAutomaticallyIfAvailable()) {
                // The stored position becomes current and the store is emptied, so it is adopted
                // once only.
                currentPosition = positionInOtherFacility;
                positionInOtherFacility = new Position();

                map.scrollToAndCenter(currentPosition.getX(), currentPosition.getY());
            }

            // we check it again after facilities swapped
            if (currentPosition == null || currentPosition.getLevel() == PositioningTypes.INVALID_LEVEL) {
                Plog.w("Position is invalid no chance to put map mode to another mode than free");
                map.getMapModeCoordinator().setMapMode(MapMode.Free);
            }
        }
        adjustLevelForStoreLayout(map, map.getCurrentLevel(), newMapMode);
    }

    /**
     * Returns false when configuration turns automatic facility switching off; otherwise, if the
     * map shows another facility than the user's physical one, it clears the forced facility and
     * returns true.
     */
    private boolean switchFacilityAutomaticallyIfAvailable() {
        boolean mapViewChanged = false;
        ConfigurationManager configurationManager = pointr.getConfigurationManager();

        /**
         * automatic facility switching may be disabled in the configuration
         */
        if (configurationManager != null) {
            CoreConfiguration configuration = configurationManager.getCurrentConfiguration();
            if(configuration != null && !configuration.getGeofenceManagerConfig().getIsAutomaticFacilitySwitchEnabled()) {
                return mapViewChanged;
            }
        }

            /**
             * we only switch when the map view shows another facility than the physical one
             */
            if (!physicalAndMapViewFacilitiesAreSame()) {
                map.setForcedFacility(null);
                mapViewChanged = true;
            }
        return mapViewChanged;
    }



    @Override
    public void userDidTapOnMapModeView(MapModeChangerView mapModeChangerView) {
        // Tapping the mode view always selects Free and shows its message; other modes come from
        // locate-me and pin visibility.
        MapMode newMapMode = MapMode.Free;
        map.getMapModeCoordinator().setMapMode(newMapMode);

        final String message = getMessageForMapMode(newMapMode);
        getActivity().runOnUiThread(
                () -> Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show());

    }

    public List<Integer> getLevelList() {
        MapManager mapManager = Pointr.getPointr().getMapManager();
        if (mapManager != null) {
            return mapManager.getLevelList();
        }
        // A new empty list is returned when no map manager exists, so callers never get null.
        return new ArrayList<>(0);
    }

    public int getCurrentLevel(BasePointrMapView mapView) {
        return mapView.getCurrentLevel();
    }

    // -- Map Level Picker Contract Conforms -- //
    @Override
    public void onLevelClicked(LevelModel newLevel) {
        int levelId = newLevel.getLevelId();
        // Only previews the level; the map's level change callback then updates POIs and the
        // selector.
        map.previewLevel(levelId);
    }

    /**
     * When maps are just created, first show the level where current position is located at. If
     * current position is not calculated yet, show the first map
     */
    @Override
    public void onMapsUpdated() {
        Plog.v("+ onMapsUpdated");

        // With no level yet, the user's level is shown when the map's location is in the map's
        // facility and that level exists; otherwise the first listed level. When a level is
        // already shown it is reloaded.
        if (map.getCurrentLevel() == PositioningTypes.INVALID_LEVEL) { // if current level of the mapview is not known for some reason

            if (mapManager == null) {
                Plog.w("Map manager is null, map view cannot update maps");
                return;
            }

            List<Integer> levelNumbers = mapManager.getLevelList();

            if (levelNumbers.isEmpty()) {
                Plog.w("Levels are empty, map view cannot update maps");
                return;
            }

            CalculatedLocation currentLocation = map.getCurrentLocation();
            Facility currentFacility = map.getCurrentFacility();
            if (currentLocation == null || currentFacility == null ||
                    currentLocation.getFacilityId() != currentFacility.getFacilityId()) {
                map.setCurrentLevel(levelNumbers.get(0));
            } else {
                int userLevelId = currentLocation.getLevel();
                if (levelNumbers.contains(userLevelId)) {
                    map.setCurrentLevel(userLevelId);
                } else {
                    map.setCurrentLevel(levelNumbers.get(0));
                }
            }

        } else {

            map.updateMapForCurrentLevel();
        }

        // The selector is rebuilt after every maps update so new or removed levels appear.
        updateLevelViewLevels();
    }

    /**
     * Loads the map for the given level if the the facility is same as the current facility that map
     * view is showing
     */
    @Override
    public void onMapsUpdated(Venue venue, Facility facility, int level, DataType dataType) {

        Plog.v("+ onMapsUpdated for facility " + facility + " level " + level + " type " + dataType);

        if (mapManager == null) {
            Plog.w("Map manager is null, map view cannot update maps");
            return;
        }

        if (map.getCurrentFacility() == null) {
            Plog.i("There is no facility set yet.");
            return;
        }

        // Updates for any facility other than the one on screen are ignored.
        if (map.getCurrentFacility().getFacilityId() != facility.getFacilityId()) {
            Plog.w("Will ignore map manager update - current facility id is " + map
                    .getCurrentFacility().getFacilityId() + " and the updated facility id is "
                    + facility.getFacilityId());
            return;
        }

        List<Integer> levelNumbers = mapManager.getLevelList();
        // Before any map has been shown, the user's level is used when the location is valid and
        // in the shown facility, otherwise the updated level. After that, only an update for the
        // shown level reloads it.
        if (!map.getIsFirstMapShown()) {

            Plog.v("No maps shown yet - show first map");
            Plog.v("Set current level to " + level);
            if (levelNumbers.isEmpty()) {
                Plog.w("Levels are empty, map view cannot update maps");
                return;
            }

            CalculatedLocation currentLocation = map.getCurrentLocation();
            Facility currentFacility = map.getCurrentFacility();

            boolean isValidLocation =
                    currentLocation != null && currentLocation.isValid() && currentFacility != null;

            if (isValidLocation && currentLocation.getFacilityId() == currentFacility.getFacilityId()) {
                map.setCurrentLevel(
                        currentLocation.getLevel());
            } else {
                map.setCurrentLevel(level);
            }

        } else { // if level is updated, we reload the current displayed level, otherwise ignore

            if (map.getCurrentLevel() == level) {
                map.updateMapForCurrentLevel();
            }
        }

        updateLevelViewLevels();
    }

    /**
     * Subclasses can return another layout, which must contain the view ids looked up in
     * onCreateView and the initialize methods.
     */
    public int getLayoutId() {
        return com.almefen.unionsquare.R.layout.fragment_pointr_map_appside;
    }

}
