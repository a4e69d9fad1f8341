/*
 * Connects the platform's managers to a PathManagerWrapper that does the path work. start
 * registers this object as a listener on the configuration, position, graph and wall managers
 * reached through Pointr.getPointr(). It then pushes the initial configuration, graph and walls
 * into the wrapper and starts it; stop unregisters from the same managers and stops the wrapper.
 * Later changes arrive as listener callbacks: locations are forwarded directly, graph and wall
 * changes are pushed from newly started threads, and configuration changes are rebuilt into a
 * wrapper configuration. Path requests read the selected PoiContainer from PoiManager and turn its
 * pois into destination locations.
 */
package com.brabevel;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.dataaccess.datamanager.models.Point;
import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.management.ConfigurationManager;
import com.brabevel.core.management.ConfigurationManagerBase;
import com.brabevel.core.management.GeofenceManager;
import com.brabevel.core.management.GraphManager;
import com.brabevel.core.management.PathManager;
import com.brabevel.core.management.PathManagerWrapper;
import com.brabevel.core.management.PoiManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.WallManager;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.PathFindingMode;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.GeoPosition;
import com.brabevel.core.positioning.model.Location;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * PathManager manages the path calculation process.
 * It takes the calculated locations from PositionManager and the selected poi from PoiManager,
 * calculates a path to them and passes the information to listeners.
 * @see CalculatedLocation
 * @see Point
 * @see Path
 */
@Singleton
public class PathManagerImpl implements PathManager,
    PositionManager.Listener,
    WallManager.Listener,
    GraphManager.Listener,
    ConfigurationManagerBase.Listener {
	/**
	 * Guards start against running twice; stop clears it, so a later start registers and starts
	 * the wrapper again.
	 */
	private boolean started;

	/**
	 * Receives every configuration, graph, wall and location update and answers the path queries;
	 * it is created in the constructor and also holds the PathManager listeners.
	 */
	public PathManagerWrapper pathManagerWrapper;


	//----------------------------------------------------
	//	Constructors & Singleton
	//----------------------------------------------------

	private PathManagerImpl() {
		Plog.i("PathManager: Constructing...");
		Injector.satisfyDependencies(this);

        // Maps PathManager.class to this instance in ObjectFactory, so lookups by the interface
        // yield this object.
        ObjectFactory.mapClassToObject(PathManager.class, this);
        pathManagerWrapper = new PathManagerWrapper();
		started = false;
		Plog.i("PathManager: Constructed.");
	}

	//----------------------------------------------------
	//	Methods to conform to PathManager
	//----------------------------------------------------

    @Override
    public void start() {
        Plog.i("[PathManager START]");
        // A second start would repeat every listener registration and the wrapper start, so it is
        // refused until stop clears the flag.
        if (started) {
            Plog.w("Trying to start PathManager but it's already started - won't start");
            return;
        }

        // The flag is set before any registration, so it stays true even when Pointr or some
        // managers are missing and only part of the setup runs.
        started = true;
        Pointr pointr = Pointr.getPointr();

        if (pointr != null) {
            // Register to configuration manager
            ConfigurationManager configurationManager = pointr.getConfigurationManager();
            if (configurationManager != null) {
                configurationManager.addListener(this);

                // fetchConfiguration prefers the current facility's configuration and returns null
                // when none can be resolved; in that case nothing is pushed here, and the wrapper
                // first gets a configuration from onConfigurationUpdate.
                CoreConfiguration coreConfiguration = fetchConfiguration();
                if (coreConfiguration != null) {
                    PathManagerWrapper.PTRPathManagerConfiguration wrapperConfiguration = buildWrapperConfiguration(coreConfiguration);
                    pathManagerWrapper.updateConfiguration(wrapperConfiguration);
                }
            } else {
                Plog.e("Cannot access configuration manager. Will not listen for configuration updates");
            }

            // Register to position manager
            PositionManager positionManager = pointr.getPositionManager();
            if (positionManager != null) {
                positionManager.addListener(this);
            } else {
                Plog.e("Cannot access position manager. Will not listen for position updates");
            }

            // Register to graph manager
            GraphManager graphManager = pointr.getGraphManager();
            if (graphManager != null) {
                graphManager.addListener(this);

                // Graph manager exists, fetched initial graph
                VenueGraph graph = graphManager.getGraph();
                // A null graph is skipped; the wrapper then gets a graph only when onGraphUpdated
                // fires.
                if (graph != null) {
                    pathManagerWrapper.updateGraph(graph);
                }
            } else {
                Plog.e("Cannot access graph manager. Will not listen for graph updates");
            }

            // Register to wall manager
            WallManager wallManager = pointr.getWallManager();
            if (wallManager != null) {
                wallManager.addListener(this);

                // Wall manager exists, fetching initial walls
                List<Wall> walls = wallManager.getWalls();
                // A null wall list is skipped here in the same way; walls then arrive only through
                // onWallUpdated.
                if (walls != null) {
                    pathManagerWrapper.updateWalls(walls);
                }
            } else {
                Plog.e("Cannot access wall manager. Will not listen for wall updates");
            }
        } else {
            Plog.e("Cannot access Pointr - won't register to other managers");
        }

        // The wrapper is started even when Pointr or any manager is missing, so it can be running
        // without a graph, walls or configuration.
        pathManagerWrapper.start();
    }

    @Override
    public void stop() {
        Plog.i("[PathManager STOP]");
        // Cleared first so that start can run again; the unregistering below mirrors start manager
        // by manager, and the wrapper is stopped whether or not Pointr is reachable.
        started = false;

        Pointr pointr = Pointr.getPointr();

        if (pointr != null) {
            ConfigurationManager configurationManager = pointr.getConfigurationManager();
            if (configurationManager != null) {
                configurationManager.removeListener(this);
            }

            PositionManager positionManager = pointr.getPositionManager();
            if (positionManager != null) {
                positionManager.removeListener(this);
            }

            GraphManager graphManager = pointr.getGraphManager();
            if (graphManager != null) {
                graphManager.removeListener(this);
            }

            WallManager wallManager = pointr.getWallManager();
            if (wallManager != null) {
                wallManager.removeListener(this);
            }
        } else {
            Plog.e("Cannot access Pointr - won't unregister from other managers");
        }


        pathManagerWrapper.stop();
    }

    /**
     * Starts continuous path finding toward the selected Poi or PoiGroup; each failed precondition
     * logs a warning and returns without calling the wrapper.
     */
    @Override
    public void startPathFinding() {
        Pointr pointr = Pointr.getPointr();

        PoiManager poiManager = null;
        if (pointr != null) {
            poiManager = pointr.getPoiManager();
        }

        if (poiManager == null) {
            Plog.w("calculatePath: Cannot calculate path - poimanager is null.");
            return ;
        }

        PoiContainer container = poiManager.getSelectedPoi();
        // A null container and one that fails isContainerValid are handled the same way.
        if (container == null || !container.isContainerValid()){
            Plog.w("calculatePath: Cannot calculate path - no Poi or PoiGroup selected (needs to be selected through PoiManager)");
            return ;
        }

        // Only the first poi's facility id is checked, and -999 marks an invalid facility, as in
        // fetchConfiguration; get(0) requires a valid container to hold at least one poi, or it
        // throws IndexOutOfBoundsException.
        Facility selectedPoiFacility = new Facility(container.getPoiList().get(0).getFacilityId());
        if (selectedPoiFacility.getFacilityId() == -999) {
            Plog.w("Selected poi's facility is invalid - pathfinding won't work.");
            return;
        }

        // destinations and containedPoints are built from the same list in the same order, so
        // index i in both refers to the same poi; for a group of three pois where only the second
        // has a region, containedPoints is [[], region, []].
        List<Location> destinations = toLocationList(container.getPoiList());
        List<List<Point>> containedPoints = new ArrayList<>();
        for (Poi poi: container.getPoiList()) {
            List<Point> points = new ArrayList<>();
            // A poi without a region contributes an empty list rather than null, which keeps both
            // lists the same length.
            if (poi != null && poi.getRegion() != null) {
                points = poi.getRegion();
            }

            containedPoints.add(points);
        }

        pathManagerWrapper.startPathFinding(destinations, containedPoints);
    }

    @Override
    public void abortPathFinding() {
        // Abort, like getCurrentPath, goes through a static wrapper method rather than the
        // instance held in pathManagerWrapper.
        PathManagerWrapper.abortPathFinding();
    }

    @Override
    public void setCurrentMode(PathFindingMode pathFindingMode) {
        pathManagerWrapper.setCurrentMode(pathFindingMode);
    }

    @Override
    public boolean isPathfindingStarted() {
        return pathManagerWrapper.isPathFindingStarted();
    }

	@Override
	public Path getCurrentPath() {
        return PathManagerWrapper.getCurrentPath();
	}

    /**
     * Maps the wrapper's current destination Location back to a Poi by searching the current
     * selection; returns null if there is no destination, no PoiManager, no valid selection, or no
     * poi with an equal location.
     */
    @Override
    public Poi getCurrentDestinationPoi() {
        Location currentDestination = pathManagerWrapper.getCurrentDestination();
        if (currentDestination == null) return null; // If destination null - no destination Poi

        Pointr pointr = Pointr.getPointr();
        PoiManager poiManager = null;
        if (pointr != null) {
            poiManager = pointr.getPoiManager();
        }

        if (poiManager == null) {
            Plog.w("Cannot find destination poi - poimanager is null.");
            return null;
        }

        PoiContainer container = poiManager.getSelectedPoi();
        if (container == null || !container.isContainerValid()){
            Plog.w("Cannot find destination poi - no Poi or PoiGroup selected (needs to be selected through PoiManager)");
            return null;
        }

        // Matching uses Location.equals, so the first poi in list order with an equal location
        // wins; if the selection changed after path finding began, the destination may not be
        // found and null is returned.
        for (Poi poi : container.getPoiList()) {
            if (currentDestination.equals(poi.getLocation())) {
                return poi;
            }
        }

        return null;
    }

    /**
     * Calculates the path using the last CalculatedLocation in PositionManager as start,
     * and the currently selected Poi in {@link PoiManager} or the group of Poi as the destination
     * @return {@link Path} object that contains the path
     */
	@Override
	public Path calculatePath() {
        Pointr pointr = Pointr.getPointr();
        if (pointr == null) {
            Plog.e("Cannot calculate path - cannot access Pointr");
            return null;
        }

        PositionManager positionManager = pointr.getPositionManager();
        // A missing PositionManager is treated like a missing position: both give the same warning
        // and a null result.
        CalculatedLocation startLocation = positionManager != null ? positionManager.getLastCalculatedLocation() : null;
		if (startLocation == null) {
            Plog.w("Cannot calculate path - cannot get user position. Make sure your bluetooth is open");
            return null;
        }

        PoiManager poiManager = pointr.getPoiManager();
        if (poiManager == null) {
            Plog.w("Cannot calculate path - cannot access PoiManager.");
            return null;
        }

        PoiContainer container = poiManager.getSelectedPoi();
        if (container == null || !container.isContainerValid()){
            Plog.w("calculatePath: Cannot calculate path - no Poi or PoiGroup selected (needs to be selected through PoiManager)");
            return null;
        }

        // Same facility check as startPathFinding: an id of -999 on the first poi aborts with
        // null.
        if (container.getPoiList().get(0).getFacilityId() == -999) {
            Plog.w("Selected poi's facility is invalid - pathfinding won't work.");
            return null;
        }

        List<Location> destinations = toLocationList(container.getPoiList());

        // Passes true where the overloads with an explicit start pass false; this is the only
        // variant whose start comes from the live position.
        return pathManagerWrapper.calculatePath(startLocation, destinations, true);
    }

    /**
     * Calculates the path between the two points provided.
     * @param start The start location of the path.
     * @param end The end location of the path.
     * @return {@link Path} object that contains the path
     */
	@Override
	public Path calculatePath(Location start, Location end) {
		// No position or selected poi is looked up; the caller supplies both ends.
		return pathManagerWrapper.calculatePath(start, end, false);
	}

    /**
     * Calculates the path between the start and the destinations provided.
     *
     * @param start       The start location of the path.
     * @param destination The list of destinations that contains the end locations of the path.
     * @return {@link Path} object that contains the path
     */
    @Override
    public Path calculatePath(Location start, List<Location> destination) {
		// The same as the two-location form but with several candidate destinations, the shape the
		// no-argument version builds from a PoiGroup.
		return pathManagerWrapper.calculatePath(start, destination, false);
	}


    //----------------------------------------------------
	//	Private methods
	//----------------------------------------------------
    private static List<Location> toLocationList(List<Poi> poiList) {
        // Keeps the input order and length, so location i comes from poi i; an empty list gives an
        // empty result, and a null element throws NullPointerException on getLocation.
        List<Location> locationList = new ArrayList<Location>();
        for (Poi poi : poiList) {
            locationList.add(poi.getLocation());
        }

        return locationList;
    }

    /**
     * Picks GeofenceManager's current facility configuration when that facility exists and its id
     * is not -999, and otherwise ConfigurationManager's current configuration; returns null when
     * Pointr or ConfigurationManager is missing. For example, with no GeofenceManager the facility
     * stays null, so the current configuration is returned.
     */
    private static CoreConfiguration fetchConfiguration() {
        Pointr pointr = Pointr.getPointr();
        if (pointr == null) {
            Plog.e("Cannot fetch physical configuration - cannot access pointr");
            return null;
        }

        GeofenceManager geofenceManager = pointr.getGeofenceManager();
        Facility currentFacility = null;
        if (geofenceManager != null) {
            currentFacility = geofenceManager.getCurrentFacility();
        } else {
            Plog.e("Cannot access geofence manager to check the current facility");
        }

        ConfigurationManager manager = pointr.getConfigurationManager();
        if (currentFacility == null || currentFacility.getFacilityId() == -999) {
            // No valid current facility, fall back to the current configuration
            if (manager != null) {
                return manager.getCurrentConfiguration();
            } else {
                Plog.e("Cannot access configuration manager to get current configuration");
                return null;
            }
        }

        if (manager != null) {
            return manager.getConfigurationForFacility(currentFacility);
        } else {
            Plog.e("Cannot access configuration manager to get configuration of the facility with id " + currentFacility.getFacilityId());
        }

        return null;
    }

    //----------------------------------------------------
    //  To conform with listener pattern
    //----------------------------------------------------
    @Override
    public synchronized void addListener(PathManager.Listener listener) {
        // The listeners are stored by the wrapper, not here; synchronized only serializes add and
        // remove calls on this object.
        pathManagerWrapper.addListener(listener);
    }
    @Override
    public synchronized void removeListener(PathManager.Listener listener) {
        pathManagerWrapper.removeListener(listener);
    }


    //----------------------------------------------------
	//	Overrides that conform to Listener interfaces
	//----------------------------------------------------

    @Override
    public void onGraphUpdated() {
        Plog.i("PathManager - graph updated");
        // Each graph event starts its own thread, so the notifying manager is not blocked; a burst
        // of updates starts one thread per event, and they can finish in any order.
        new Thread(GraphUpdateRunnable.create(this)).start();
    }

    // Pushes the current graph from GraphManager to the wrapper
    static void refreshGraph(PathManagerImpl pathManager) {
        // Re-reads the graph from GraphManager instead of taking it from the event, so each run
        // pushes the graph that is current when it executes; a missing Pointr, GraphManager or
        // graph logs an error and skips updateGraph.
        Pointr pointr = Pointr.getPointr();
        if (pointr == null) {
            Plog.e("Cannot fetch graph - cannot access Pointr");
            return;
        }

        GraphManager graphManager = pointr.getGraphManager();
        if (graphManager == null) {
            Plog.e("Cannot fetch graph - cannot access GraphManager");
            return;
        }

        VenueGraph graph = graphManager.getGraph();
        if (graph == null) {
            Plog.e("Cannot fetch graph - graph does not exist");
            return;
        }

        pathManager.pathManagerWrapper.updateGraph(graph);
    }

    @Override
    public void onWallUpdated() {
        Plog.i("PathManager - walls updated");
        // Same threading as onGraphUpdated, through WallUpdateRunnable, which calls refreshWalls.
        new Thread(WallUpdateRunnable.create(this)).start();
    }

    // Pushes the current walls from WallManager to the wrapper
    static void refreshWalls(PathManagerImpl pathManager) {
        // Mirrors refreshGraph for walls: a null Pointr, WallManager or wall list logs an error
        // and skips updateWalls.
        Pointr pointr = Pointr.getPointr();
        if (pointr == null) {
            Plog.e("Cannot fetch walls - cannot access Pointr");
            return;
        }

        WallManager wallManager = pointr.getWallManager();
        if (wallManager == null) {
            Plog.e("Cannot fetch walls - cannot access WallManager");
            return;
        }

        List<Wall> walls = wallManager.getWalls();
        if (walls == null) {
            Plog.e("Cannot fetch walls - walls array does not exist");
            return;
        }

        pathManager.pathManagerWrapper.updateWalls(walls);
    }

    /**
     * Level, fading, lost, state and geolocation events are ignored; the only position input to
     * the wrapper is onLocationCalculated.
     */
    @Override
    public void onLevelChanged(int i) {}

    @Override
    public void onPositionIsFading() {}

    @Override
    public void onPositionIsLost() {}

    @Override
    public void onStateChanged(EnumSet<PositionManager.State> enumSet) {}

    @Override
    public void onGeolocationCalculated(GeoPosition position) {}

    @Override
    public void onLocationCalculated(CalculatedLocation location) {
		// A null location is replaced by a newly constructed CalculatedLocation, so the wrapper is
		// always passed an object.
		if (location != null) {
			pathManagerWrapper.updateCurrentLocation(location);
		} else {
			pathManagerWrapper.updateCurrentLocation(new CalculatedLocation());
		}
    }

    @Override
    public void onConfigurationUpdate() {
        // Re-resolves the configuration instead of using an event payload, so a facility change
        // seen by GeofenceManager is picked up here.
        CoreConfiguration coreConfiguration = fetchConfiguration();
        if (coreConfiguration == null) {
            Plog.e("Cannot process configuration update, configuration problem");
            return;
        }

        FacilityConfiguration manager = coreConfiguration.getFacilityConfiguration();

        // An invalid or missing facility configuration only logs a warning; the update still goes
        // ahead, and map dimensions are copied only if the facility configuration is non-null.
        if (manager == null || !manager.isValid()) {
            Plog.w("Path manager cannot work without valid facility configuration");
        }

        PathManagerWrapper.PTRPathManagerConfiguration wrapperConfiguration = buildWrapperConfiguration(coreConfiguration);
        pathManagerWrapper.updateConfiguration(wrapperConfiguration);
    }

    /**
     * A failed configuration update pushes nothing to the wrapper.
     */
    @Override
    public void onConfigurationUpdateFail() {}

    /**
     * Copies the map width and height (when a facility configuration exists) and the arrival
     * threshold into a new wrapper configuration; as a side effect it sets the turn-by-turn status
     * directly on the wrapper, before the caller applies the configuration.
     */
    private PathManagerWrapper.PTRPathManagerConfiguration buildWrapperConfiguration(CoreConfiguration configuration) {
        PathManagerWrapper.PTRPathManagerConfiguration ptrPathManagerConfiguration;
        ptrPathManagerConfiguration = new PathManagerWrapper.PTRPathManagerConfiguration();

        // Null input returns the default-constructed configuration and skips the turn-by-turn
        // setting.
        if (configuration == null) {
            Plog.e("Trying to build invalid configuration for PathManager - will use default");
            return ptrPathManagerConfiguration;
        }

        if (configuration.getFacilityConfiguration() != null) {
            ptrPathManagerConfiguration.mapWidthInMeters = configuration.getFacilityConfiguration().getMapWidthMeters();
            ptrPathManagerConfiguration.mapHeightInMeters = configuration.getFacilityConfiguration().getMapHeightMeters();
        }


        // Unlike the facility configuration, the path manager configuration is not null-checked,
        // so the CoreConfiguration must supply one or this line throws NullPointerException.
        ptrPathManagerConfiguration.arrivalThresholdInMeters = configuration.getPathManagerConfiguration().getArrivalThresholdInMetres();

        pathManagerWrapper.setTurnByTurnDirectionStatus(configuration.getPathManagerConfiguration().getTurnByTurnDirectionsEnabled());
        return ptrPathManagerConfiguration;
    }
}
