/*
 * Connects Java map and location models to a native path-finding core loaded from the
 * "multiplatform" library. Java hands data over in staged steps: populate calls queue
 * destinations, region corners, neighbours and nodes, and a closing call (populateRegion0,
 * populateGraphNode0, populateVenueGraph0, updateGraph0, calculatePath0 or
 * startPathFindingWithArrivalRegions0) uses what was queued. In the other direction, the static
 * populate methods fill the shared static lists neighbours, portalNeighbours and pathNodes, and
 * setPathVariables wraps pathNodes in currentPath, which getCurrentPath and calculatePath copy and
 * then reset. Wall data is read back by index through the wall accessors after updateWalls0
 * receives only a count, and core events reach each registered listener on its own new thread.
 */
package com.brabevel.core.management;

import com.brabevel.core.dataaccess.datamanager.models.Point;
import com.brabevel.core.dataaccess.models.graph.FacilityGraph;
import com.brabevel.core.dataaccess.models.graph.GraphInterface;
import com.brabevel.core.dataaccess.models.graph.GraphNode;
import com.brabevel.core.dataaccess.models.graph.GraphNodeNeighbour;
import com.brabevel.core.dataaccess.models.graph.InterFacilityPortalNode;
import com.brabevel.core.dataaccess.models.graph.LevelGraph;
import com.brabevel.core.dataaccess.models.graph.NeighbourInterface;
import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dataaccess.models.graph.PortalNode;
import com.brabevel.core.dataaccess.models.graph.StartEndNode;
import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dataaccess.models.wall.Corner;
import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.PathFindingMode;
import com.brabevel.core.pathfinding.directions.TurnByTurnDirectionManager;
import com.brabevel.core.pathfinding.models.PathManagementError;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.Location;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class PathManagerWrapper {

    /**
     * Tuning values that updateConfiguration passes field by field to the native core; the period
     * and calculation-limit fields are package-private, so only code in this package can change
     * them.
     */
    public static class PTRPathManagerConfiguration {
        public float mapWidthInMeters = 100.0f;
        public float mapHeightInMeters = 100.0f;
        float pathFindingPeriodInSeconds = 0.25f;
        public float arrivalThresholdInMeters = 4.0f;
        int closestPathCalculationLimit = 3;
    }

    /**
     * Static handle from createPathManager. Each new instance overwrites it, so the static methods
     * abortPathFinding and getCurrentPath always act on the most recently created native manager.
     */
    private static long cppPathManager;
    /**
     * Handle returned by addListener0. It means something only while isCppListenerAdded is true,
     * and removeListener0 needs it to unregister.
     */
    private long cppPathManagerListener;

    private boolean isCppListenerAdded = false;

    /**
     * Kept so the index-based wall accessors can answer queries after updateWalls0; only
     * updateWalls assigns it, so it stays null until a non-empty list arrives.
     */
    private List<Wall> walls;

    @Dependency
    private static TurnByTurnDirectionManager directionManager;

    /**
     * Built by setPathVariables from pathNodes. cleanPathVariables replaces it with an empty Path
     * after each read.
     */
    private static Path currentPath;

    /**
     * Null whenever no listener is registered. addListener creates it on demand, and
     * removeListener sets it back to null when the last listener leaves.
     */
    private static Set<PathManager.Listener> listeners;

    /**
     * Collects nodes appended by the populate callbacks for the path being delivered;
     * getCurrentPath and calculatePath treat an empty list as "no path".
     */
    static List<NodeInterface> pathNodes = new ArrayList<>();
    /**
     * Staging buffers for the node being built next: populateGraphNode copies both, portal nodes
     * attach the contents of neighbours, and only cleanGraphNodeVariables empties them.
     */
    private static List<Long> portalNeighbours = new ArrayList<>();
    private static List<NeighbourInterface> neighbours = new ArrayList<>();
    private static boolean isTurnByTurnDirectionEnabled = false;

    /**
     * Stored by updateGraph so populateGraphNodePortalNeighbours can turn string node ids into
     * original ids; it is null until updateGraph has run once.
     */
    private static VenueGraph graph;

    static {
        // Loads the native library when the class initialises, before any native method is called;
        // if loading fails, class initialisation fails with it.
        System.loadLibrary( "multiplatform" );
    }

    public PathManagerWrapper() {
        Injector.satisfyDependencies( this );
        ObjectFactory.mapClassToObject( PathManagerWrapper.class, this );
        cppPathManager = createPathManager();
    }

    public void start() {
        start0( cppPathManager );
    }

    public void stop() {
        stop0( cppPathManager );
    }

    /**
     * All destinations are queued first. Then each region's corners are queued and closed by
     * populateRegion0, so two regions of 4 and 3 corners make four corner calls, one region call,
     * three corner calls and a second region call before the start call.
     */
    public void startPathFinding( List<Location> points, List<List<Point>> regions ) {
        for ( Location point : points ) {
            populateDestination0( point.getVenueId(), point.getFacilityId(), point.getLevel(), point.getX(), point.getY() );
        }
        for ( List<Point> pointBorders: regions ) {
            for ( Point pointBorder : pointBorders ) {
                populateRegionCorner0( (float)pointBorder.getX(), (float)pointBorder.getY() );
            }
            populateRegion0();
        }
        startPathFindingWithArrivalRegions0( cppPathManager );
    }

    /**
     * Static so it can be called without an instance, through the shared handle.
     */
    public static void abortPathFinding() {
        abortPathFinding0( cppPathManager );
    }

    public boolean isPathFindingStarted() {
        return isPathFindingStarted0( cppPathManager );
    }

    public void updateConfiguration(PTRPathManagerConfiguration configuration) {
        updateConfiguration0(
                cppPathManager,
                configuration.mapWidthInMeters,
                configuration.mapHeightInMeters,
                configuration.pathFindingPeriodInSeconds,
                configuration.arrivalThresholdInMeters,
                configuration.closestPathCalculationLimit
        );
    }

    /**
     * A null or empty list returns early and keeps the previous walls. walls must be assigned
     * before updateWalls0, because the native side gets only the count and reads each wall back
     * through the accessors below.
     */
    public void updateWalls( List<Wall> wallList ) {
        if ( wallList == null || wallList.size() <= 0 ) {
            return;
        }
        walls = wallList;
        updateWalls0( cppPathManager, wallList.size() );
    }

    /**
     * Sends the venue graph in a fixed order: inter-facility portal nodes, then for each facility
     * its portal nodes, then each level's graph nodes followed by populateLevelGraph0, then
     * populateFacilityGraph0, and last populateVenueGraph0 and updateGraph0. For every node, its
     * neighbours are queued before the node call. A null graph is ignored, and a GraphInterface
     * that is not a VenueGraph fails the cast.
     */
    public void updateGraph( GraphInterface graph ) {
        if (graph == null) {
            return;
        }
        // Assigns the static field, so populateGraphNodePortalNeighbours resolves ids against this
        // graph from now on.
        this.graph = (VenueGraph) graph;
        int venueId = this.graph.getVenue().getVenueId();
        for ( InterFacilityPortalNode interFacilityPortalNode : this.graph.getInterFacilityPortalNodes().values() ) {
            // Each neighbour's facility id comes from looking up its target node in the graph.
            // This lookup sits outside the try below, so an exception here ends the whole update
            // before updateGraph0 runs.
            for ( NeighbourInterface interFacilityPortalNodeNeighbour : interFacilityPortalNode.getNeighbours() ) {
                populateGraphNodeNeighbours0(
                        ( (GraphNodeNeighbour) interFacilityPortalNodeNeighbour ).getSpeed(),
                        ( (GraphNodeNeighbour) interFacilityPortalNodeNeighbour ).getOriginalNodeId(),
                        this.graph.getNode( ( (GraphNodeNeighbour) interFacilityPortalNodeNeighbour ).getUniqueIdentifier() ).getLocation().getFacilityId()
                );
            }
            // Only the node call is guarded: a failure is logged and the loop moves on to the next
            // inter-facility node.
            try {
                populateInterFacilityNode0(
                        interFacilityPortalNode.getStartNode().getId(),
                        interFacilityPortalNode.getStartNode().getX(),
                        interFacilityPortalNode.getStartNode().getY(),
                        interFacilityPortalNode.getStartNode().getLevel(),
                        interFacilityPortalNode.getEndNode().getId(),
                        interFacilityPortalNode.getEndNode().getX(),
                        interFacilityPortalNode.getEndNode().getY(),
                        interFacilityPortalNode.getEndNode().getLevel(),
                        interFacilityPortalNode.getStartFacilityId(),
                        interFacilityPortalNode.getEndFacilityId(),
                        venueId,
                        NodeInterface.stringFromType( interFacilityPortalNode.getType() ),
                        interFacilityPortalNode.getTravelTime(),
                        interFacilityPortalNode.isStartNode(),
                        interFacilityPortalNode.getIsAccessible(),
                        interFacilityPortalNode.isComfortable()
                );
            } catch ( Exception e ) {
                Plog.e( "Exception while trying to populater interfacility node (" + e.getLocalizedMessage() + ")" );
            }
        }
        // Runs after all inter-facility nodes, once per facility graph, with facilityId tagging
        // every portal, node and level call inside it.
        for ( FacilityGraph facilityGraph : this.graph.getFacilityGraphMap().values() ) {
            int facilityId = facilityGraph.getFacility().getFacilityId();
            for ( PortalNode portalNode : facilityGraph.getPortalNodeMap().values() ) {
                for ( NeighbourInterface portalNodeNeighbour : portalNode.getNeighbours() ) {
                    populateGraphNodeNeighbours0(
                            ( (GraphNodeNeighbour) portalNodeNeighbour ).getSpeed(),
                            ( (GraphNodeNeighbour) portalNodeNeighbour ).getOriginalNodeId(),
                            this.graph.getNode( ( (GraphNodeNeighbour) portalNodeNeighbour ).getUniqueIdentifier() ).getLocation().getFacilityId()
                    );
                }
                // As above, a failing portal node is logged and skipped while its facility's
                // traversal continues.
                try {
                    populatePortalNode0(
                            portalNode.getStartNode().getId(),
                            portalNode.getStartNode().getX(),
                            portalNode.getStartNode().getY(),
                            portalNode.getStartNode().getLevel(),
                            portalNode.getEndNode().getId(),
                            portalNode.getEndNode().getX(),
                            portalNode.getEndNode().getY(),
                            portalNode.getEndNode().getLevel(),
                            NodeInterface.stringFromType( portalNode.getType() ),
                            portalNode.getTravelTime(),
                            portalNode.isStartNode(),
                            portalNode.getIsAccessible(),
                            portalNode.isComfortable(),
                            facilityId,
                            venueId
                    );
                } catch ( Exception e ) {
                    Plog.e( "Exception while trying to populate portal node (" + e.getLocalizedMessage() + ")" );
                }
            }
            for ( LevelGraph levelGraph : facilityGraph.getLevelGraphMap().values() ) {
                final int level = levelGraph.getLevel();
                for ( NodeInterface node : levelGraph.getAllNodes().values() ) {
                    // Portal neighbours are sent as string node ids, queued ahead of this node's
                    // regular neighbours and before populateGraphNode0.
                    for ( String graphNodePortalNeighbour : ( (GraphNode) node ).getPortalNeighbours() ) {
                        populateGraphNodePortalNeighbours0( graphNodePortalNeighbour );
                    }
                    for ( NeighbourInterface graphNodeNeighbour : ( (GraphNode) node).getNeighbours() ) {
                        populateGraphNodeNeighbours0(
                                ( (GraphNodeNeighbour) graphNodeNeighbour ).getSpeed(),
                                ( (GraphNodeNeighbour) graphNodeNeighbour ).getOriginalNodeId(),
                                this.graph.getNode( ( (GraphNodeNeighbour) graphNodeNeighbour ).getUniqueIdentifier() ).getLocation().getFacilityId()
                        );
                    }
                    // Location coordinates are narrowed from double to float for the native call.
                    populateGraphNode0(
                            ( (GraphNode) node ).getOriginalNodeId(),
                            (float)( (GraphNode) node ).getLocation().getX(),
                            (float)( (GraphNode) node ).getLocation().getY(),
                            level,
                            venueId,
                            facilityId
                    );
                }
                // Closes the level only after every node on it has been sent.
                populateLevelGraph0( venueId, facilityId, level );
            }
            populateFacilityGraph0( venueId, facilityId );
        }
        populateVenueGraph0( venueId );
        updateGraph0( cppPathManager );
    }

    /**
     * The direction manager sees the position before the native core does. Enums become integers:
     * orientation accuracy HIGH is 1 and anything else 0; state FADED is 1, ACTIVE 2, UNKNOWN 3
     * and any other value 0. Orientation goes from degrees to radians, so 90 becomes about 1.5708.
     */
    public void updateCurrentLocation(CalculatedLocation location) {
        directionManager.updatePosition(location.convertToPosition());
        int orientationAccuracyClass = 0;
        if (location.getOrientationAccuracyClass() == CalculatedLocation.OrientationAccuracyClass.HIGH) {
            orientationAccuracyClass = 1;
        }
        int locationState = 0;
        if (location.getState() == CalculatedLocation.LocationState.FADED) {
            locationState = 1;
        } else if (location.getState() == CalculatedLocation.LocationState.ACTIVE) {
            locationState = 2;
        } else if (location.getState() == CalculatedLocation.LocationState.UNKNOWN) {
            locationState = 3;
        }
        updateCurrentLocation0(
                cppPathManager,
                location.getX(),
                location.getY(),
                location.getAccuracy(),
                location.getVenueId(),
                location.getFacilityId(),
                location.getLevel(),
                (float)Math.toRadians(location.getOrientation()),
                orientationAccuracyClass,
                locationState
        );
    }

    /**
     * EASY maps to 1, ACCESSIBLE to 2, and any other value, null included, to 0.
     */
    public void setCurrentMode(PathFindingMode pathFindingMode) {
        int mode = 0;
        if (pathFindingMode == PathFindingMode.EASY) {
            mode = 1;
        } else if (pathFindingMode == PathFindingMode.ACCESSIBLE) {
            mode = 2;
        }
        setCurrentMode0(cppPathManager, mode);
    }

    /**
     * The code relies on getCurrentPath0 filling pathNodes and currentPath through the populate
     * callbacks and setPathVariables. An empty list returns null without resetting anything. The
     * copy is taken before cleanPathVariables clears pathNodes, the list setPathVariables gave to
     * currentPath.
     */
    public static Path getCurrentPath() {
        getCurrentPath0(cppPathManager);
        if (pathNodes.isEmpty()) {
            return null;
        }
        Path path = currentPath.copy();
        cleanPathVariables();
        return path;
    }

    /**
     * Queues one destination and the real-time flag, then runs the calculation from the source;
     * the result is read from the same shared state as in getCurrentPath.
     */
    public Path calculatePath(Location source, Location destination, boolean isRealTime) {
        populateDestination0( destination.getVenueId(), destination.getFacilityId(), destination.getLevel(), destination.getX(), destination.getY() );
        assignIsRealTime0(isRealTime);
        calculatePath0(cppPathManager, source.getVenueId(), source.getFacilityId(), source.getLevel(), source.getX(), source.getY());
        if (pathNodes.isEmpty()) {
            return null;
        }
        Path path = currentPath.copy();
        cleanPathVariables();
        return path;
    }

    /**
     * Like the single-destination form, but every destination is queued before the calculation; an
     * empty list queues none.
     */
    public Path calculatePath(Location source, List<Location> destinations, boolean isRealTime) {
        for ( Location destination : destinations ) {
            populateDestination0( destination.getVenueId(), destination.getFacilityId(), destination.getLevel(), destination.getX(), destination.getY() );
        }
        assignIsRealTime0(isRealTime);
        calculatePath0(cppPathManager, source.getVenueId(), source.getFacilityId(), source.getLevel(), source.getX(), source.getY());
        if (pathNodes.isEmpty()) {
            return null;
        }
        Path path = currentPath.copy();
        cleanPathVariables();
        return path;
    }

    /**
     * A value of -1 in either X or Y is the marker for "no destination", reported as null.
     */
    public Location getCurrentDestination() {
        Location location = getCurrentDestination0(cppPathManager);
        if ( location.getX() == -1 || location.getY() == -1 ) {
            return null;
        }
        return location;
    }

    /**
     * Sends both locations' coordinates narrowed to float, together with level, venue and
     * facility, and returns the native result unchanged.
     */
    public float calculateActualDistanceBetweenLocations( Location locationA, Location locationB ) {
        return calculateActualDistanceBetweenLocations0(
                cppPathManager, (float)locationA.getX(), (float)locationA.getY(), locationA.getLevel(), locationA.getVenueId(), locationA.getFacilityId(),
                (float)locationB.getX(), (float)locationB.getY(), locationB.getLevel(), locationB.getVenueId(), locationB.getFacilityId()
        );
    }

    // Native methods

    private native long   createPathManager();
    /**
     * Closes the region built from the corners queued by populateRegionCorner0 since the previous
     * region; startPathFinding calls it once per region.
     */
    private native void   populateRegion0();
    private native void   populateRegionCorner0( float latitude, float longitude );
    /**
     * updateGraph calls it after queueing that node's portal neighbours and neighbours.
     */
    private native void   populateGraphNode0( long originalNodeId, float latitude, float longitude, int level, int venueId, int facilityId );
    private native void   populateGraphNodeNeighbours0( int speed, long nodeOriginalId, int facilityId );
    private native void   populateGraphNodePortalNeighbours0( String nodeId );
    private native void   populateLevelGraph0( int venueId, int facilityId, int level );
    private native void   populateFacilityGraph0( int venueId, int facilityId );
    private native void   populatePortalNode0( long nodeStartId, float nodeStartLatitude, float nodeStartLongitude, int nodeStartLevel, long nodeEndId, float nodeEndLatitude, float nodeEndLongitude,
                                               int nodeEndLevel, String portalType, int travelTime, boolean startNode, boolean nodeIsAccessible, boolean isComfortable, int facilityId, int venueId );
    private native void   populateInterFacilityNode0( long nodeStartId, float nodeStartLatitude, float nodeStartLongitude, int nodeStartLevel, long nodeEndId, float nodeEndLatitude,
                                                      float nodeEndLongitude, int nodeEndLevel, int startFacilityId, int endFacilityId, int venueId, String portalType, int travelTime, boolean startNode,
                                                      boolean nodeIsAccessible, boolean isComfortable );
    private native void   populateVenueGraph0( int venueId );

    private native void   updateConfiguration0(long pathManager, float mapWidthInMeters, float mapHeightInMeters, float pathFindingPeriodInSeconds,
                                               float arrivalThresholdInMeters, int closestPathCalculationLimit);
    /**
     * Receives only the number of walls; details come back through sizeOfWall, idOfWall, cornerX
     * and the other wall accessors.
     */
    private native void   updateWalls0( long pathManager, int wallCount );
    private native void   updateGraph0( long pathManager );
    private static native void   abortPathFinding0( long pathManager );
    private native boolean   isPathFindingStarted0( long pathManager );

    private native void start0( long pathManager );
    private native void stop0( long pathManager );
    private native void assignIsRealTime0(boolean isRealTime);
    /**
     * The Java callers pass the source location here, after queueing the destinations with
     * populateDestination0.
     */
    private native void calculatePath0(long pathManager, int destinationVenueId, int destinationFacilityId,
                                       int destinationLevel, float longitude, float latitude);
    private native void updateCurrentLocation0( long pathManager, float latitude, float longitude, float accuracy,
                                                int venueId, int facilityId, int level, float orientationInRadians,
                                                int orientationAccuracyClass, int locationState );
    private native void populateDestination0( int venueId, int facilityId, int level, float latitude, float longitude );
    private native void startPathFindingWithArrivalRegions0( long pathManager );
    private native Location getCurrentDestination0( long pathManager );
    private native float    calculateActualDistanceBetweenLocations0(
            long pathManager,
            float latitudeA,
            float longitudeA,
            int   levelA,
            int   venueIdA,
            int   facilityIdA,
            float latitudeB,
            float longitudeB,
            int   levelB,
            int   venueIdB,
            int   facilityIdB
    );
    private native void setCurrentMode0( long pathManager, int mode );
    private static native void getCurrentPath0( long pathManager );

    /**
     * Returns the handle that removeListener0 later needs.
     */
    private native long addListener0( long pathManager );
    private native void removeListener0(long pathManager, long listener);

    // Jni callback methods

    static void onPathManagerHasArrivedAtDestination() {
        cleanPathVariables();
        notifyArrival();
    }

    /**
     * getCurrentPath may return null when no nodes were collected, and listeners then receive
     * null.
     */
    static void onPathManagerHasCalculatedPath() {
        notifyPathCalculated( getCurrentPath() );
    }

    /**
     * Resets path state and wraps the native message in a PATH_CALCULATION_FAILED error for the
     * listeners.
     */
    static void onPathManagerPathCalculationFailedWithErrorMessage(String message) {
        cleanPathVariables();
        notifyPathCalculationFailed( new PathManagementError( PathManagementError.Type.PATH_CALCULATION_FAILED, message ) );
    }

    /**
     * Resets any partly collected path before reporting the abort.
     */
    static void onPathManagerPathCalculationAborted() {
        cleanPathVariables();
        notifyPathCalculationAborted();
    }

    static void onPathManagerStartedPathFindingToLocation( int venueId, int facilityId, int level, float latitude, float longitude ) {

    }

    // Populating of entities from c++

    public static void populateInterFacilityNode( long nodeStartId, float nodeStartLatitude, float nodeStartLongitude, int nodeStartLevel, long nodeEndId, float nodeEndLatitude,
                                                  float nodeEndLongitude, int nodeEndLevel, int startFacilityId, int endFacilityId, String portalType, int travelTime, boolean startNode,
                                                  boolean nodeIsAccessible, boolean isComfortable ) {
        // The portal type string is turned into a type through a new empty PortalNode. Only a
        // valid node gets every queued neighbour attached and is appended to pathNodes; an invalid
        // one is logged and dropped. neighbours is not emptied here either way.
        StartEndNode start = new StartEndNode( nodeStartId, nodeStartLatitude, nodeStartLongitude, nodeStartLevel );
        StartEndNode end = new StartEndNode( nodeEndId, nodeEndLatitude, nodeEndLongitude, nodeEndLevel );
        InterFacilityPortalNode node = new InterFacilityPortalNode(
                start,
                end,
                startNode,
                startFacilityId,
                endFacilityId,
                new PortalNode().typeFromString( portalType ),
                travelTime,
                nodeIsAccessible,
                isComfortable
        );
        // Returns right after appending, so the warning below is reached only for invalid nodes.
        if ( node.isValid() ) {
            for ( NeighbourInterface neighbour : neighbours ) {
                node.addNeighbour( neighbour );
            }
            pathNodes.add( node );
            Plog.v( "Adding interfacility portal node " + node );
            return;
        }
        Plog.w( "Interfacility portal node is not valid. " + node );
    }

    public static void populatePortalNode( long nodeStartId, float nodeStartLatitude, float nodeStartLongitude, int nodeStartLevel, long nodeEndId, float nodeEndLatitude, float nodeEndLongitude,
                                           int nodeEndLevel, String portalType, int travelTime, boolean startNode, boolean nodeIsAccessible, boolean isComfortable, int facilityId ) {
        StartEndNode start = new StartEndNode( nodeStartId, nodeStartLatitude, nodeStartLongitude, nodeStartLevel );
        StartEndNode end = new StartEndNode( nodeEndId, nodeEndLatitude, nodeEndLongitude, nodeEndLevel );
        // Built like the inter-facility node, but with a single Facility made from facilityId and
        // travelTime boxed to Integer.
        PortalNode node = new PortalNode(
                start,
                end,
                startNode,
                new PortalNode().typeFromString( portalType ),
                Integer.valueOf( travelTime ),
                nodeIsAccessible,
                isComfortable,
                new Facility( facilityId )
        );
        // Same rule: a valid node gets the queued neighbours and goes into pathNodes, an invalid
        // one is logged and dropped.
        if ( node.isValid() ) {
            for ( NeighbourInterface neighbour : neighbours ) {
                node.addNeighbour( neighbour );
            }
            pathNodes.add( node );
            return;
        }
        Plog.e( "Portal node (start) is not valid." );
    }

    public static void populateGraphNode( long originalNodeId, float latitude, float longitude, int level, int venueId, int facilityId ) {
        // Both staging lists are copied into new ArrayLists, so clearing them later leaves this
        // node's neighbours intact. Graph nodes are not checked for validity before being
        // appended.
        GraphNode node = new GraphNode(
                originalNodeId,
                latitude,
                longitude,
                level,
                venueId,
                facilityId,
                new ArrayList<>( neighbours ),
                new ArrayList<>( portalNeighbours )
        );
        pathNodes.add( node );
    }

    public static void populateGraphNodeNeighbours( int speed, long originalNodeId, int facilityId ) {
        // Neighbours that fail isValid are dropped without logging.
        NeighbourInterface neighbourInterface = new GraphNodeNeighbour( speed, originalNodeId, facilityId );
        if ( neighbourInterface.isValid() ) {
            neighbours.add( neighbourInterface );
        }
    }

    public static void populateGraphNodePortalNeighbours( String nodeId ) {
        // Needs updateGraph to have set graph; while graph is still null this call throws a
        // NullPointerException.
        portalNeighbours.add( graph.getNode( nodeId ).getOriginalNodeId() );
    }

    /**
     * Empties both staging buffers so the next node starts with no neighbours.
     */
    public static void cleanGraphNodeVariables() {
        if ( portalNeighbours != null ) {
            portalNeighbours.clear();
        }
        if ( neighbours != null ) {
            neighbours.clear();
        }
    }

    /**
     * currentPath takes the shared pathNodes list itself, which is why readers copy the path
     * before cleanPathVariables clears that list. Directions are added only when turn-by-turn is
     * enabled, using the injected direction manager.
     */
    public static void setPathVariables(float travelCost, float walkingDistance, float travelTime, boolean isReal) {
        currentPath = new Path();
        currentPath.setNodes( pathNodes );
        currentPath.setTravelCost( travelCost );
        currentPath.setWalkingDistance( walkingDistance );
        currentPath.setTravelTime( travelTime );

        if (isTurnByTurnDirectionEnabled) {
            directionManager.addDirections(currentPath, isReal);
        }
    }

    /**
     * Empties the shared node list and starts a fresh empty Path.
     */
    private static void cleanPathVariables() {
        pathNodes.clear();
        currentPath = new Path();
    }

    /**
     * Takes effect on the next setPathVariables call.
     */
    public void setTurnByTurnDirectionStatus(boolean turnByTurnDirectionEnabled)
    {
        isTurnByTurnDirectionEnabled = turnByTurnDirectionEnabled;
    }

    /**
     * The wall accessors index into the list from the last updateWalls; valid indices run from 0
     * to the count minus one, and any other index throws from the list.
     */
    public int sizeOfWall(int wallIndex) {
        return walls.get( wallIndex ).getCorners().size();
    }

    public int idOfWall(int wallIndex) {
        // Passes the wall id through Integer.valueOf so the native side gets an int.
        return Integer.valueOf( walls.get( wallIndex ).getId() );
    }

    public int venueOfWall(int wallIndex) {
        return walls.get( wallIndex ).getVenueId();
    }

    public int facilityOfWall(int wallIndex) {
        return walls.get( wallIndex ).getFacilityId();
    }

    public int levelOfWall(int wallIndex) {
        return walls.get( wallIndex ).getLevel();
    }

    public String typeOfWall(int wallIndex) {
        return walls.get( wallIndex ).getType();
    }

    /**
     * Each corner entry is cast to Corner before its coordinate is read.
     */
    public double cornerX(int wallIndex, int cornerIndex) {
        return ( (Corner) walls.get( wallIndex ).getCorners().get( cornerIndex ) ).getX();
    }

    public double cornerY(int wallIndex, int cornerIndex) {
        return ( (Corner) walls.get( wallIndex ).getCorners().get( cornerIndex ) ).getY();
    }

    // Listening to the cpp core

    public synchronized  void addListener( PathManager.Listener listener ) {
        // A CopyOnWriteArraySet lets the notify methods iterate while listeners are added or
        // removed, and adding the same listener twice stores it once.
        if ( listeners == null ) {
            listeners = new CopyOnWriteArraySet<>();
        }
        listeners.add( listener );
        // The native listener is registered once, for the first Java listener, no matter how many
        // are added later.
        if ( !isCppListenerAdded ) {
            cppPathManagerListener = addListener0(cppPathManager);
            isCppListenerAdded = true;
        }
    }

    public synchronized void removeListener( PathManager.Listener listener ) {
        // When the set becomes empty it is set to null and the native listener is removed.
        // Removing a listener that is not registered from a non-empty set changes nothing.
        if ( listeners != null ) {
            listeners.remove( listener );
            if ( listeners.size() == 0 ) {
                listeners = null;
            }
            if ( listeners == null ) {
                removeListener0(cppPathManager, cppPathManagerListener);
                isCppListenerAdded = false;
            }
        }
    }

    private static synchronized void notifyArrival() {
        // The arrival payload is the first POI of the current selection. It stays null when no
        // Pointr instance exists or nothing is selected.
        Pointr pointr = Pointr.getPointr();
        PoiContainer container = null;
        if ( pointr != null ) {
            container = pointr.getPoiManager().getSelectedPoi();
        }

        Poi poi = null;
        if ( container != null ) {
            poi = (Poi) container.getPoiList().get( 0 );
        }

        final Poi finalPoi = poi;

        // The set is read into a local once, so a concurrent removeListener that nulls the field
        // does not disturb this loop.
        final Set<PathManager.Listener> currentListeners = listeners;
        if ( currentListeners != null ) {
            for ( final PathManager.Listener listener : currentListeners ) {
                Plog.v( "Notifying " + listener.getClass().getSimpleName() + "" );
                // Each listener runs on its own new thread: a slow listener does not hold up the
                // others, the order between listeners is not fixed, and one listener's exception
                // is only logged.
                new Thread( () -> {
                    try {
                        listener.onDestinationReached(finalPoi);
                        Plog.v( "Done notifying" + listener.getClass().getSimpleName() + "" );
                    } catch ( Exception e ) {
                        Plog.w( "Exception while notifying - " + e.getLocalizedMessage() );
                    }
                } ).start();
            }
        }
    }

    private static synchronized void notifyPathCalculated( final Path path ) {
        // Uses the same local snapshot and thread-per-listener pattern as notifyArrival, and hands
        // every listener the same Path object.
        final Set<PathManager.Listener> currentListeners = listeners;
        if ( currentListeners != null ) {
            for ( final PathManager.Listener listener : currentListeners ) {
                Plog.v( "Notifying " + listener + " (" + listener.getClass().getSimpleName() + ")" );
                new Thread( () -> {
                    try {
                        listener.onPathCalculated(path);
                        Plog.v( "Done notifying" + listener.getClass().getSimpleName() + "" );
                    } catch ( Exception e ) {
                        Plog.w( "Exception while notifying - " + e.getLocalizedMessage() );
                    }
                } ).start();
            }
        }
    }

    private static synchronized void notifyPathCalculationAborted() {
        // An abort reaches listeners with no payload, each on its own thread, with exceptions
        // logged.
        final Set<PathManager.Listener> currentListeners = listeners;
        if ( currentListeners != null ) {
            for ( final PathManager.Listener listener : currentListeners ) {
                Plog.v( "Notifying " + listener.getClass().getSimpleName() + "" );
                new Thread( () -> {
                    try {
                        listener.onPathCalculationAborted();
                        Plog.v( "Done notifying" + listener.getClass().getSimpleName() + "" );
                    } catch ( Exception e ) {
                        Plog.w( "Exception while notifying - " + e.getLocalizedMessage() );
                    }
                } ).start();
            }
        }
    }

    private static synchronized void notifyPathCalculationFailed( final PathManagementError error ) {
        // Every listener receives the same error object, each on its own thread.
        final Set<PathManager.Listener> currentListeners = listeners;
        if ( currentListeners != null ) {
            for ( final PathManager.Listener listener : currentListeners ) {
                Plog.v( "Notifying " + listener.getClass().getSimpleName() + "" );
                new Thread( () -> {
                    try {
                        listener.onPathCalculationFailed(error);
                        Plog.v( "Done notifying" + listener.getClass().getSimpleName() + "" );
                    } catch ( Exception e ) {
                        Plog.w( "Exception while notifying - " + e.getLocalizedMessage() );
                    }
                } ).start();
            }
        }
    }

}
