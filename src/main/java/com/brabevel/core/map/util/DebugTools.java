/*
 * Draws optional debugging overlays on a map view: wall outlines, navigation graph nodes with
 * their edges, beacon markers, clone markers and a joystick control, each gated by the debug tools
 * the user interface configuration enables. The constructor reads that enabled set and subscribes
 * to the position, wall and configuration managers, whose callbacks then re-post drawing onto the
 * activity's UI thread. The show calls remember currentFacility and currentLevel so later wall and
 * configuration updates can redraw the same level; before any show call has run, those update
 * callbacks do nothing. destroy undoes the subscriptions made here and the listener added by
 * tryAttachJoystick.
 */
package com.brabevel.core.map.util;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.brabevel.core.R;
import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.UserInterfaceConfiguration;
import com.brabevel.core.dataaccess.models.graph.FacilityGraph;
import com.brabevel.core.dataaccess.models.graph.LevelGraph;
import com.brabevel.core.dataaccess.models.graph.NeighbourInterface;
import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.dataaccess.models.wall.Corner;
import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.GraphManager;
import com.brabevel.core.management.MapManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.WallManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.map.DebugTool;
import com.brabevel.core.map.ui.BasePointrMapView;
import com.brabevel.core.map.ui.BeaconView;
import com.brabevel.core.map.ui.MapDrawable;
import com.brabevel.core.map.ui.NodeView;
import com.brabevel.core.map.ui.PinControlView;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.positioning.model.DisplayBeacon;
import com.brabevel.core.positioning.model.DisplayPeripheralWithTimestamp;
import com.qozix.tileview.geom.CoordinateTranslater;
import com.qozix.tileview.paths.CompositePathView;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Singleton
public class DebugTools implements ConfigurationManagerBase.Listener,
        PositionManager.DebugListener, WallManager.Listener {

    private static final String NO_MAP_ERROR = "There should be a PointrTileMap in the same hierarchy level with DebugConsole";
    private static final String TAG = DebugTools.class.getSimpleName();
    private BasePointrMapView map;
    /**
     * Overlay colours resolved once from resources in the constructor: cyan fills walls, purple
     * strokes node edges.
     */
    private final int transparentCyan;
    private final int transparentPurple;
    private final MapManager mapManager;
    private List<Integer> levels;
    private UserInterfaceConfiguration mapConfig;
    /**
     * Starts as an empty set and is never left null, so every contains check below is safe to call
     * even after the constructor returns early.
     */
    private EnumSet<DebugTool> tools = EnumSet.noneOf(DebugTool.class);
    private PinControlView pinControlView;
    /**
     * Nullable boxed values: null means no show call has run yet, which onWallUpdated and
     * onConfigurationUpdate test before redrawing.
     */
    private Integer currentLevel;
    private Facility currentFacility;

    private List<BeaconView> beaconViews = new ArrayList<>();
    private List<View> cloneViews = new ArrayList<>();

    private static final String beaconDrawablePrefix = "beacon_";
    private static final String cloneDrawablePrefix = "clone_";

    /**
     * Beacons currently added to the map, kept so the next tryShowBeacons call can remove exactly
     * these before adding the new set.
     */
    private List<DisplayBeacon> internalBeacons = new ArrayList<>();

    public DebugTools(BasePointrMapView map) {
        // Registers this instance under its class before any check below can return, so it stays
        // reachable even when configuration is missing.
        ObjectFactory.mapClassToObject(DebugTools.class, this);
        this.map = map;

        transparentCyan = map.getResources().getColor(R.color.transparent_cyan);
        transparentPurple = map.getResources().getColor(R.color.transparent_purple);

        mapManager = Pointr.getPointr().getMapManager();
        levels = mapManager != null ? mapManager.getLevelList() : new ArrayList<>(0);

        CoreConfiguration coreConfiguration = Injector.findObjectForClass(CoreConfiguration.class);
        if (coreConfiguration == null) {
            Plog.w("There is something wrong, cannot create CoreConfiguration from injector");
            // Each early return below leaves tools empty and mapConfig possibly null, and no
            // listeners are registered.
            return;
        }

        mapConfig = coreConfiguration.getUserInterfaceConfiguration();
        if (mapConfig == null) {
            Plog.w("Cannot get userInterfaceConfig from coreconfig");
            return;
        }

        tools = mapConfig.getEnabledDebugTools();
        if (tools == null) {
            Plog.w("Cannot get enabledDebugTools from userInterfaceConfig");
            // Replaced with an empty set so later contains checks do not throw on the null the
            // configuration returned.
            tools = EnumSet.noneOf(DebugTool.class);
            return;
        }

        if (tools.contains(DebugTool.Beacons)) {
            PositionManager positionManager = Pointr.getPointr().getPositionManager();
            if (positionManager != null) {
                positionManager.addDebugListener(this);
            }
        }

        if (tools.contains(DebugTool.Walls)) {
            WallManager wallManager = Pointr.getPointr().getWallManager();
            if (wallManager != null) {
                wallManager.addListener(this);
            }
        }

        // Subscribes to configuration changes whatever tools are enabled; onConfigurationUpdate
        // does its own tool check.
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager != null) {
            configurationManager.addListener(this);
        }
    }

    public void tryAttachJoystick() {
        // Proceeds when either the simulation joystick flag is TRUE or the Joystick tool is
        // enabled; a null flag counts as false.
        if ((mapConfig == null || !Boolean.TRUE.equals(mapConfig.getShouldShowSimulationJoystick())) && !tools.contains(DebugTool.Joystick)) {
            return;
        }

        // The map's parent is cast to ViewGroup; the CoordinatorLayout params below take effect
        // only when that parent is a CoordinatorLayout.
        ViewGroup parentView = (ViewGroup) map.getParent();
        this.pinControlView = new PinControlView(map.getContext());
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout
                .LayoutParams(
                CoordinatorLayout.LayoutParams.WRAP_CONTENT,
                CoordinatorLayout.LayoutParams.WRAP_CONTENT);

        // Anchors the control to the map view by id, pinned to its bottom end corner.
        layoutParams.setAnchorId(map.getId());
        layoutParams.anchorGravity = Gravity.BOTTOM | Gravity.END;

        pinControlView.setLayoutParams(layoutParams);

        if (mapManager != null) {
            mapManager.addListener(pinControlView);
        }

        parentView.addView(pinControlView);
    }


    public void tryShowWalls(Facility facility, int currentLevel) {
        // Facility and level are stored before the tool check so update callbacks can redraw this
        // level even when walls are not shown.
        this.currentLevel = currentLevel;
        this.currentFacility = facility;

        if (!tools.contains(DebugTool.Walls)) {
            return;
        }

        if (map == null) {
            Plog.w(NO_MAP_ERROR + ", walls won't drawn");
            return;
        }

        Paint paint = new Paint();
        paint.setColor(transparentCyan);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(3);

        WallManager wallManager = Pointr.getPointr().getWallManager();

        if (wallManager == null) {
            Plog.w("Wall manager is null, cannot get the walls to paint.");
            return;
        }

        List<Wall> wallsCollection = wallManager.getWalls(currentLevel, facility.getFacilityId());

        if (wallsCollection == null || wallsCollection.isEmpty()) {
            Plog.w("Cannot draw walls (yet)");
            return;
        }

        // Converts map coordinates into the tile view's pixel coordinates for the Path calls
        // below.
        final CoordinateTranslater coordinateTranslater = map.getCoordinateTranslater();

        // Each wall becomes one path in map pixel space, starting at its first corner and running
        // through every corner in list order; the FILL style fills the enclosed area.
        for (int i = 0; i < wallsCollection.size(); i++) {
            Wall wall = wallsCollection.get(i);
            List<Corner> corners = wall.getCorners();
            Corner startCorner = corners.get(0);
            Path wallPath = new Path();
            wallPath.moveTo(coordinateTranslater.translateX(startCorner.getX()),
                    coordinateTranslater.translateY(startCorner.getY()));

            for (int j = 0; j < corners.size(); j++) {
                Corner corner = corners.get(j);

                wallPath.lineTo(coordinateTranslater.translateX(corner.getX()),
                        coordinateTranslater.translateY(corner.getY()));
            }

            CompositePathView.DrawablePath drawablePath = new CompositePathView.DrawablePath();
            drawablePath.paint = paint;
            drawablePath.path = wallPath;
            map.drawPath(drawablePath);
        }
    }

    public void tryShowBeacons(final List<DisplayBeacon> beacons) {
        // An empty list returns without clearing, so the previous beacons stay drawn.
        if (beacons.size() == 0) {
            return;
        }

        // The caller's list is copied before posting so the UI thread works on a fixed snapshot,
        // whatever later happens to it. internalBeacons is read only on the UI thread.
        final List<DisplayBeacon> newBeacons = new ArrayList<>(beacons);

        map.getActivity().runOnUiThread(() -> {
            // Works on a copy so removing drawables does not touch the list being iterated, then
            // rebuilds internalBeacons from the new snapshot.
            final List<DisplayBeacon> oldBeacons = new ArrayList<>(internalBeacons);
            for (final DisplayBeacon beacon : oldBeacons) {
                map.removeDrawable(beacon);
            }

            internalBeacons.clear();

            for (final DisplayBeacon drawableBeacon : newBeacons) {
                // The beacon_ prefix is what cloneOrBeaconViewForDrawable uses to recognise this
                // drawable as a beacon.
                drawableBeacon.setIdentifier(beaconDrawablePrefix + drawableBeacon.key());
                // Only beacons on the level the map currently shows are added and tracked; the
                // others are skipped until the next update.
                if (drawableBeacon.getFloor() == map.getCurrentLevel()) {
                    map.addDrawable(drawableBeacon);
                    internalBeacons.add(drawableBeacon);
                }
            }
        });
    }

    /**
     * x and y are parallel coordinate lists read later on the UI thread; y must hold at least as
     * many entries as x.
     */
    public void tryShowClones(List<Double> x, List<Double> y) {
        map.getActivity().runOnUiThread(() -> {
            // Removes the previous clone markers first so only the latest positions are shown.
            clearClones();

            for (int i = 0; i < x.size(); i++) {
                Double cloneX = x.get(i);
                Double cloneY = y.get(i);
                BeaconView beaconView = new BeaconView(map.getContext());
                beaconView.setAlpha(1);
                // Anchor offsets of -0.5 centre the marker view on the point.
                map.addMarker(beaconView, cloneX, cloneY, -0.5f, -0.5f);

                cloneViews.add(beaconView);
            }
        });

    }

    public void tryShowNodes(Facility facility, int currentLevel) {
        if (!tools.contains(DebugTool.Nodes)) {
            return;
        }

        if (map == null) {
            Plog.w(NO_MAP_ERROR + ", nodes won't drawn");
            return;
        }

        // Unlike tryShowWalls, the state is stored only once the Nodes tool is enabled and the map
        // exists.
        this.currentFacility = facility;
        this.currentLevel = currentLevel;

        Paint paint = new Paint();
        paint.setColor(transparentPurple);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);

        GraphManager graphManager = Pointr.getPointr().getGraphManager();

        if (graphManager == null) {
            Plog.w("Graph manager is null. Cannot show nodes.");
            return;
        }


        VenueGraph graph = graphManager.getGraph();

        if (graph == null) {
            Plog.w("Venue graph is null. Cannot show nodes.");
            return;
        }

        FacilityGraph facilityGraph = graph.getFacilityGraphMap().get(facility.getFacilityId());

        if (facilityGraph == null) {
            Plog.w("Facility graph is null. Cannot show nodes.");
            return;
        }

        LevelGraph levelGraph = facilityGraph.getLevelGraphMap().get(currentLevel);

        if (levelGraph == null) {
            Plog.w("Level graph is null. Cannot show nodes.");
            return;
        }

        Map<String, NodeInterface> allNodesMap = levelGraph.getAllNodes();

        // Each node on the level gets a centred NodeView marker, then one straight line from the
        // node to each of its neighbours.
        for (Map.Entry<String, NodeInterface> nodeEntry : allNodesMap.entrySet()) {
            NodeInterface node = nodeEntry.getValue();

            NodeView debugNodeView = new NodeView(map.getContext());
            map.addMarker(debugNodeView, node.getX(), node.getY(), -0.5f, -0.5f, node.isRotatable());

            final CoordinateTranslater coordinateTranslater = map.getCoordinateTranslater();

            for (int i = 0; i < node.getNeighbours().size(); i++) {
                NeighbourInterface neighbour = node.getNeighbours().get(i);

                String neighbourId = neighbour.getUniqueIdentifier();

                Path linePath = new Path();
                linePath.moveTo(coordinateTranslater.translateX(node.getLocation().getX()),
                        coordinateTranslater.translateY(node.getLocation().getY()));

                // Neighbours are looked up in the whole venue graph by unique identifier, not only
                // in this level's node map.
                NodeInterface actualNeighbourNode = graph.getNode(neighbourId);
                linePath.lineTo(coordinateTranslater.translateX(actualNeighbourNode.getLocation().getX()),
                        coordinateTranslater.translateY(actualNeighbourNode.getLocation().getY()));

                CompositePathView.DrawablePath drawablePath = new CompositePathView.DrawablePath();
                drawablePath.paint = paint;
                drawablePath.path = linePath;
                map.drawPath(drawablePath);
            }
        }

    }

    /**
     * Marker removal clears every marker view, including node markers, beacon views and clones;
     * path clearing drops walls and node edges together, so both must be redrawn after this call.
     */
    public void tryClear() {
        if (tools.contains(DebugTool.Nodes) || tools.contains(DebugTool.Beacons)) {
            map.getMarkerLayout().removeAllViews();
        }
        if (tools.contains(DebugTool.Nodes) || tools.contains(DebugTool.Walls)) {
            map.getCompositePathView().clear();
        }
    }

    public void destroy() {
        ConfigurationManager configurationManager = Pointr.getPointr().getConfigurationManager();
        if (configurationManager != null) {
            configurationManager.removeListener(this);
        }

        if (tools.contains(DebugTool.Beacons)) {
            Pointr.getPointr().getPositionManager().removeDebugListener(this);
        }

        if (tools.contains(DebugTool.Walls)) {
            Pointr.getPointr().getWallManager().removeListener(this);
        }

        // Same condition as tryAttachJoystick, so the pin control created there is unsubscribed
        // and its controls unbound.
        if ((mapConfig != null && Boolean.TRUE.equals(mapConfig.getShouldShowSimulationJoystick())) || tools.contains(DebugTool.Joystick)) {
            mapManager.removeListener(pinControlView);
            pinControlView.bindPinControls(false);
        }
    }

    @Override
    public void onChosenBeacons(List<DisplayBeacon> beacons) {
        if (tools.contains(DebugTool.Beacons)) {
            tryShowBeacons(beacons);
        }
    }

    private Pair<Float, Float> calculateMinMax(List<DisplayBeacon> beacons) {
        // Seeds min and max with the first distance, so the list must be non-empty. Example:
        // distances 3, 1, 5 give min 1 and max 5.
        float min = beacons.get(0).getDistance();
        float max = min;

        for (int i = 0; i < beacons.size(); i++) {
            DisplayBeacon displayBeacon = beacons.get(i);

            if (displayBeacon.getDistance() < min) {
                min = displayBeacon.getDistance();
            } else if (displayBeacon.getDistance() > max) {
                max = displayBeacon.getDistance();
            }
        }

        return new Pair<>(min, max);
    }

    private void clearBeacons() {
        for (int i = 0; i < beaconViews.size(); i++) {
            map.removeMarker(beaconViews.get(i));
        }

        beaconViews.clear();
    }

    private void clearClones() {
        for (int i = 0; i < cloneViews.size(); i++) {
            map.removeMarker(cloneViews.get(i));
        }

        cloneViews.clear();
    }

    @Override
    public void onWallUpdated() {
        if (currentLevel == null || currentFacility == null) {
            return;
        }

        // Returns unless Walls or Nodes is enabled.
        if (!tools.contains(DebugTool.Walls) && !tools.contains(DebugTool.Nodes)) {
            return;
        }

        // The clear and the redraws are posted in this order to the UI thread, so they run in it
        // and walls and nodes reappear after the shared clear.
        map.getActivity().runOnUiThread(() -> tryClear());

        if (tools.contains(DebugTool.Walls)) {
            map.getActivity().runOnUiThread(() -> tryShowWalls(currentFacility, currentLevel));
        }

        if (tools.contains(DebugTool.Nodes)) {
            map.getActivity().runOnUiThread(() -> tryShowNodes(currentFacility, currentLevel));
        }
    }

    @Override
    public void onConfigurationUpdate() {
        // Configuration updates redraw only when Walls is enabled; nodes are redrawn alongside
        // walls, not on their own.
        if (currentLevel == null || currentFacility == null || !tools.contains(DebugTool.Walls)) {
            return;
        }

        map.getActivity().runOnUiThread(() -> {
            tryClear();
            tryShowWalls(currentFacility, currentLevel);
            if (tools.contains(DebugTool.Nodes)) {
                tryShowNodes(currentFacility, currentLevel);
            }
        });
    }

    /**
     * Runs on the calling thread rather than posting to the UI thread, clearing and then redrawing
     * walls and nodes for the given level.
     */
    public void reloadMarkers(Facility facility, int currentLevel) {
        tryClear();
        if (tools.contains(DebugTool.Walls)) {
            tryShowWalls(facility, currentLevel);
        }
        if (tools.contains(DebugTool.Nodes)) {
            tryShowNodes(facility, currentLevel);
        }
    }

    @Override
    public void onConfigurationUpdateFail() {
        //Do nothing;
    }

    @Override
    public void onDiscoveredPeripherals(HashMap<String, DisplayPeripheralWithTimestamp> peripherals) {
        //Do nothing;
    }


    /**
     * Beacon view logic
     **/


    private int getColorFromDistance(float distance) {
        // Maps distance bands to colours. Example: 1.5 is not below 1 but is below 2, giving RGB
        // 255, 165, 0; 25 falls through to gray.
        if (distance < 1) {
            return Color.RED;
        } else if (distance < 2) {
            return Color.rgb(255, 165, 0);
        } else if (distance < 10) {
            return Color.YELLOW;
        } else if (distance < 20) {
            return Color.BLUE;
        } else {
            return Color.GRAY;
        }
    }

    /**
     * Builds the view for a map drawable from its identifier prefix; beacon_ drawables get a
     * BeaconView coloured by distance, and every other case returns null.
     */
    public View cloneOrBeaconViewForDrawable(MapDrawable drawable) {
        if (drawable.getIdentifier() == null) {
            Plog.w("Cannot determine the type of drawable");
            return null;
        }

        if (drawable.getIdentifier().startsWith(beaconDrawablePrefix)) {
            // The prefix is set only on DisplayBeacon instances in tryShowBeacons, which is what
            // this cast relies on.
            DisplayBeacon displayBeacon = (DisplayBeacon) drawable;
            BeaconView beaconView = new BeaconView(map.getContext());
            beaconView.setBeacon(displayBeacon, getColorFromDistance(displayBeacon.getDistance()));
            return beaconView;
        }

        if (drawable.getIdentifier().startsWith(cloneDrawablePrefix)) {
            return null;
        }

        return null;
    }
}
