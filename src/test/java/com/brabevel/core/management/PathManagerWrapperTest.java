/*
 * Drives the native path engine through PathManagerWrapper on a hand-built graph. sampleGraph
 * replays the parser's callbacks through GraphParserWrapper, and setUp loads the result with a
 * short path-finding period. Each test either calls calculatePath directly and compares the node
 * ids, distances and times it returns, or starts a live session and reads the listener callbacks
 * that Recorder queues. The helpers at, wall and fix build locations, walls and position fixes on
 * venue 10, facility 1 unless told otherwise; setUp resets shared state and tearDown stops the
 * wrapper after each test.
 */
package com.brabevel.core.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brabevel.core.dataaccess.datamanager.models.Point;
import com.brabevel.core.dataaccess.models.graph.InterFacilityPortalNode;
import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dataaccess.models.graph.PortalNode;
import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dataaccess.models.wall.Corner;
import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.nativecore.wrappers.GraphParserWrapper;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.PathFindingMode;
import com.brabevel.core.pathfinding.models.PathManagementError;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.testsupport.PointrTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The native path engine through PathManagerWrapper, on a small two-level facility fed through
 * GraphParserWrapper's callbacks (the calls the graph parser makes) and PathManagerWrapper.updateGraph.
 *
 * Facility 1 of venue 10, maps 100 m x 100 m. Level 0: 1 (0.1,0.5) - 2 (0.5,0.5) - 3 (0.9,0.5, lift),
 * 1 - 5 (0.1,0.9, stairs). Level 1: 11 (0.9,0.5, lift) - 12 (0.9,0.1) - 13 (0.5,0.1) - 16 (0.1,0.1) -
 * 15 (0.1,0.9, stairs). The lift 3-11 takes 30 s (= 20 m), the stairs 5-15 60 s (= 40 m) and are neither accessible
 * nor comfortable. Facility 2 (one level) is reached by a shuttle of 300 s from beside node 2.
 */
@RunWith(RobolectricTestRunner.class)
public class PathManagerWrapperTest {

    static final int VENUE = 10;
    static final int FACILITY = 1;

    private PathManagerWrapper wrapper;

    /** Builds the graph the way the native graph parser reports it. */
    static VenueGraph sampleGraph() {
        // Each node is reported the same way: its neighbours, then the node, then a clean before
        // the next. Levels, facilities and the venue follow in that order, each populate step
        // followed by its clean.
        GraphParserWrapper p = new GraphParserWrapper();
        // Only the plain nodes are added here; the portal ends 3, 5, 11 and 15 appear only as
        // neighbours at this point and are created by portal() at facility level.
        node(p, 1, 0.1f, 0.5f, 0, 2, 5);
        node(p, 2, 0.5f, 0.5f, 0, 1, 3);
        p.populateLevelGraph(0, FACILITY);
        p.cleanLevelGraphVariables();
        node(p, 12, 0.9f, 0.1f, 1, 11, 13);
        node(p, 13, 0.5f, 0.1f, 1, 12, 16);
        node(p, 16, 0.1f, 0.1f, 1, 13, 15);
        p.populateLevelGraph(1, FACILITY);
        p.cleanLevelGraphVariables();
        portal(p, "Lift", 30, 3, 0.9f, 0.5f, 0, 11, 0.9f, 0.5f, 1, true, 2, 12);
        portal(p, "Angular Stairs", 60, 5, 0.1f, 0.9f, 0, 15, 0.1f, 0.9f, 1, false, 1, 16);
        p.populateFacilityGraph(FACILITY);
        p.cleanFacilityVariables();
        // facility 2: 1 (0.2,0.5) - 2 (0.6,0.5); a shuttle from 50 (facility 1, by node 2) to 60 (facility 2, by node 1)
        node(p, 2, 1, 0.2f, 0.5f, 0, 2);
        node(p, 2, 2, 0.6f, 0.5f, 0, 1);
        p.populateLevelGraph(0, 2);
        p.cleanLevelGraphVariables();
        p.populateFacilityGraph(2);
        p.cleanFacilityVariables();
        // The shuttle is reported twice with the same ids and coordinates: once as the start side
        // with neighbour 2 of facility 1, and once as the end side with neighbour 1 of facility 2.
        for (boolean start : new boolean[]{true, false}) {
            p.populateGraphNodeNeighbours(1, start ? 2 : 1, start ? FACILITY : 2);
            p.populateInterFacilityNode(50, 0.5f, 0.9f, 0, 60, 0.2f, 0.6f, 0, FACILITY, 2, "Shuttle", 300, start, true, true);
            p.cleanGraphNodeVariables();
        }
        p.populateVenueGraph(VENUE);
        return p.getVenueGraph();
    }

    private static void node(GraphParserWrapper p, long id, float x, float y, int level, long... neighbours) {
        node(p, FACILITY, id, x, y, level, neighbours);
    }

    /**
     * Queues each neighbour id in the given facility before the node itself is populated, then
     * cleans before the next node.
     */
    private static void node(GraphParserWrapper p, int facility, long id, float x, float y, int level, long... neighbours) {
        for (long n : neighbours) {
            p.populateGraphNodeNeighbours(1, n, facility);
        }
        p.populateGraphNode(id, x, y, level, VENUE, facility);
        p.cleanGraphNodeVariables();
    }

    /**
     * Reports both ends of a portal with the same arguments apart from the start flag and the
     * neighbour: the start end joins startNeighbour and the end end joins endNeighbour. accessible
     * fills both of the flags that follow the start flag.
     */
    private static void portal(GraphParserWrapper p, String type, int seconds, long s, float sx, float sy, int sl, long e, float ex,
                               float ey, int el, boolean accessible, long startNeighbour, long endNeighbour) {
        p.populateGraphNodeNeighbours(1, startNeighbour, FACILITY);
        p.populatePortalNode(s, sx, sy, sl, e, ex, ey, el, type, seconds, true, accessible, accessible, FACILITY);
        p.cleanGraphNodeVariables();
        p.populateGraphNodeNeighbours(1, endNeighbour, FACILITY);
        p.populatePortalNode(s, sx, sy, sl, e, ex, ey, el, type, seconds, false, accessible, accessible, FACILITY);
        p.cleanGraphNodeVariables();
    }

    /**
     * x and y are fractions of the 100 m map, so 0.1 apart is 10 m.
     */
    static Location at(float x, float y, int level) {
        return new Location(x, y, level, VENUE, FACILITY);
    }

    /**
     * Takes corners as x, y pairs, so an odd count of numbers throws at xy[i + 1]. The result is a
     * wall with id "1" and type "solid wall".
     */
    static Wall wall(int level, float... xy) {
        List<Corner> corners = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            Corner c = new Corner();
            c.setX(xy[i]);
            c.setY(xy[i + 1]);
            corners.add(c);
        }
        return new Wall("1", "solid wall", level, VENUE, FACILITY, corners);
    }

    @Before
    public void setUp() throws Exception {
        // a Pointr left running by an earlier test would share the engine handle (a static)
        PointrTestSupport.reset();
        wrapper = new PathManagerWrapper();
        // a static: an earlier started Pointr may have switched directions on (they are tested apart)
        wrapper.setTurnByTurnDirectionStatus(false);
        PathManagerWrapper.PTRPathManagerConfiguration configuration = new PathManagerWrapper.PTRPathManagerConfiguration();
        // A 0.05 s period lets live updates arrive well inside Recorder's 5 s wait.
        configuration.closestPathCalculationLimit = 1;
        configuration.pathFindingPeriodInSeconds = 0.05f;
        wrapper.updateConfiguration(configuration);
        wrapper.updateGraph(sampleGraph());
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never called start().
        wrapper.stop();
    }

    /**
     * Start and destination points are not graph nodes and show up as id 0, as the expected lists
     * show.
     */
    private static List<Long> ids(Path path) {
        List<Long> ids = new ArrayList<>();
        for (NodeInterface node : path.getNodes()) {
            ids.add(node.getOriginalNodeId());
        }
        return ids;
    }

    @Test
    public void pathToUpperLevelGoesThroughTheLift() {
        Path path = wrapper.calculatePath(at(0.1f, 0.5f, 0), at(0.5f, 0.1f, 1), false);

        assertNotNull(path);
        // start (on node 1), 2, lift bottom, lift top, 12, destination (on node 13)
        assertEquals(Arrays.asList(0L, 2L, 3L, 11L, 12L, 0L), ids(path));
        PortalNode bottom = (PortalNode) path.getNodes().get(2);
        PortalNode top = (PortalNode) path.getNodes().get(3);
        assertEquals(NodeInterface.NodeType.Lift, bottom.getType());
        assertEquals(NodeInterface.NodeType.Lift, top.getType());
        assertEquals(0, bottom.getLocation().getLevel());
        assertEquals(1, top.getLocation().getLevel());
        // walking 40 + 40 + 40 + 40 m at 1 m/s, plus the lift's 30 s; cost counts the lift as 20 m
        assertEquals(160f, path.getWalkingDistance(), 0.01f);
        assertEquals(190, path.getTravelTime());
        assertEquals(180f, path.getTravelCost(), 0.01f);
    }

    @Test
    public void nearestOfTwoDestinationsIsChosen() {
        // Route costs are 40 + 40 + 20 + 40 + 40 = 180 m to (0.5, 0.1) and 140 m to (0.9, 0.1),
        // which lies on node 12. The second is therefore chosen, and the path joins it straight
        // from 11.
        List<Location> destinations = Arrays.asList(at(0.5f, 0.1f, 1), at(0.9f, 0.1f, 1));

        Path path = wrapper.calculatePath(at(0.1f, 0.5f, 0), destinations, false);

        assertEquals(Arrays.asList(0L, 2L, 3L, 11L, 0L), ids(path));
        // The chosen destination is kept on the wrapper and read back here.
        Location chosen = wrapper.getCurrentDestination();
        assertEquals(0.9f, chosen.getX(), 1e-6f);
        assertEquals(0.1f, chosen.getY(), 1e-6f);
    }

    @Test
    public void accessibleAndEasyModesAvoidTheStairs() {
        // Nearer through the stairs (40 + 40 + 80 m) than through the lift (80 + 20 + 120 m).
        assertTrue(ids(wrapper.calculatePath(at(0.1f, 0.5f, 0), at(0.1f, 0.1f, 1), false)).contains(15L));

        for (PathFindingMode mode : new PathFindingMode[]{PathFindingMode.ACCESSIBLE, PathFindingMode.EASY}) {
            // The mode stays set on the wrapper for the calculatePath that follows; the mode's
            // name labels a failing assertion.
            wrapper.setCurrentMode(mode);
            Path path = wrapper.calculatePath(at(0.1f, 0.5f, 0), at(0.1f, 0.1f, 1), false);

            assertEquals(mode.toString(), Arrays.asList(0L, 2L, 3L, 11L, 12L, 13L, 0L), ids(path));
        }
    }

    @Test
    public void shuttleToTheOtherFacility() {
        // The destination is node 2 of facility 2, reached from shuttle end 60 by way of node 1.
        Path path = wrapper.calculatePath(at(0.1f, 0.5f, 0), new Location(0.6f, 0.5f, 0, VENUE, 2), false);

        assertEquals(Arrays.asList(0L, 2L, 50L, 60L, 1L, 0L), ids(path));
        InterFacilityPortalNode from = (InterFacilityPortalNode) path.getNodes().get(2);
        InterFacilityPortalNode to = (InterFacilityPortalNode) path.getNodes().get(3);
        assertEquals(NodeInterface.NodeType.Train, from.getType());
        assertEquals(FACILITY, from.getLocation().getFacilityId());
        assertEquals(2, to.getLocation().getFacilityId());
        // 40 + 40 m in facility 1, 10 + 40 m in facility 2, plus the shuttle's 300 s
        assertEquals(130f, path.getWalkingDistance(), 0.01f);
        assertEquals(430, path.getTravelTime());
    }

    @Test
    public void wallBetweenTwoNodesMakesTheRouteGoRoundIt() {
        // A wall across the corridor between 1 and 2: the way to 2 is up the stairs and down the lift.
        wrapper.updateWalls(Collections.singletonList(wall(0, 0.3f, 0.3f, 0.3f, 0.7f, 0.31f, 0.7f, 0.31f, 0.3f)));

        Path path = wrapper.calculatePath(at(0.1f, 0.5f, 0), at(0.5f, 0.5f, 0), false);

        assertEquals(Arrays.asList(0L, 5L, 15L, 16L, 13L, 12L, 11L, 3L, 0L), ids(path));
    }

    @Test
    public void snappingSkipsTheNearestNodeBehindAWall() {
        // Start right of node 1 and nearest to it, but a wall hides node 1: the start joins node 2.
        wrapper.updateWalls(Collections.singletonList(wall(0, 0.15f, 0.4f, 0.15f, 0.6f)));

        Path path = wrapper.calculatePath(at(0.2f, 0.5f, 0), at(0.9f, 0.1f, 1), false);

        // Index 1 is the first graph node after the start point.
        assertEquals(Long.valueOf(2L), ids(path).get(1));
    }

    @Test
    public void transparentWallsDoNotBlock() {
        Wall glass = wall(0, 0.3f, 0.3f, 0.3f, 0.7f, 0.31f, 0.7f, 0.31f, 0.3f);
        // Same corners as the solid wall, but with the type "Transparent Wall" the straight route
        // 1 to 2 stays in use.
        wrapper.updateWalls(Collections.singletonList(new Wall("2", "Transparent Wall", 0, VENUE, FACILITY, glass.getCorners())));

        Path path = wrapper.calculatePath(at(0.1f, 0.5f, 0), at(0.5f, 0.52f, 0), false);

        assertEquals(Arrays.asList(0L, 2L, 0L), ids(path));
    }

    @Test
    public void destinationWithNoRouteGivesNoPath() {
        // Facility 3 is not in the graph, so no path is returned.
        assertNull(wrapper.calculatePath(at(0.1f, 0.5f, 0), new Location(0.5f, 0.5f, 0, VENUE, 3), false));
        // The staged destination is consumed: the next request routes normally.
        assertNotNull(wrapper.calculatePath(at(0.1f, 0.5f, 0), at(0.5f, 0.5f, 0), false));
    }

    @Test
    public void everyPortalTypeSurvivesTheTripThroughTheEngine() {
        // updateGraph sends stringFromType, the path comes back through typeFromString
        for (NodeInterface.NodeType type : NodeInterface.NodeType.values()) {
            if (type != NodeInterface.NodeType.Regular && type != NodeInterface.NodeType.Rotation && type != NodeInterface.NodeType.Turn) {
                // Regular, Rotation and Turn are left out of the round trip; every other type must
                // map to a string and back to itself.
                assertEquals(type, new PortalNode().typeFromString(NodeInterface.stringFromType(type)));
            }
        }
    }

    @Test
    public void distanceBetweenLocationsAddsLevelAndFacilityPenalties() {
        // (0.1, 0.1) to (0.4, 0.5) is 30 m by 40 m, or 50 m straight. A level change adds 40 m,
        // giving 90, and a facility change adds a further 200 m, giving 290.
        assertEquals(50f, wrapper.calculateActualDistanceBetweenLocations(at(0.1f, 0.1f, 0), at(0.4f, 0.5f, 0)), 0.01f);
        assertEquals(90f, wrapper.calculateActualDistanceBetweenLocations(at(0.1f, 0.1f, 0), at(0.4f, 0.5f, 1)), 0.01f);
        assertEquals(290f, wrapper.calculateActualDistanceBetweenLocations(at(0.1f, 0.1f, 0),
                new Location(0.4f, 0.5f, 1, VENUE, 2)), 0.01f);
    }

    /** Records the session callbacks. */
    static class Recorder implements PathManager.Listener {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        @Override
        public void onPathCalculated(Path path) {
            events.add(path);
        }

        @Override
        public void onPathCalculationAborted() {
            events.add("aborted");
        }

        @Override
        public void onPathCalculationFailed(PathManagementError error) {
            events.add(error.getErrorType());
        }

        @Override
        public void onDestinationReached(Poi arrivedDestination) {
            events.add("arrived");
        }

        /**
         * Waits up to 5 s for the next marker and fails the test if none came, so a missing
         * callback fails instead of hanging.
         */
        Object next() throws InterruptedException {
            Object event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull("no path event", event);
            return event;
        }
    }

    private static CalculatedLocation fix(float x, float y, int level) {
        return new CalculatedLocation(new Location(x, y, level, VENUE, FACILITY), CalculatedLocation.LocationState.ACTIVE,
                1f, -999, 0, CalculatedLocation.OrientationAccuracyClass.LOW);
    }

    private static List<List<Point>> noRegions() {
        // One empty region, the entry for the single destination it is passed with.
        List<List<Point>> regions = new ArrayList<>();
        regions.add(new ArrayList<>());
        return regions;
    }

    @Test
    public void liveNavigationUpdatesThePathAndArrives() throws Exception {
        Recorder recorder = new Recorder();
        wrapper.addListener(recorder);
        wrapper.start();
        try {
            // The position is set before the session starts, and the first path is calculated from
            // it.
            wrapper.updateCurrentLocation(fix(0.1f, 0.5f, 0));
            wrapper.startPathFinding(Collections.singletonList(at(0.9f, 0.1f, 1)), noRegions());
            assertTrue(wrapper.isPathFindingStarted());

            Path first = (Path) recorder.next();
            assertEquals(Arrays.asList(0L, 2L, 3L, 11L, 0L), ids(first));

            // (0.9, 0.45) on level 1 is 5 m from lift top 11, which is 40 m from the destination,
            // and the new path replaces the first.
            wrapper.updateCurrentLocation(fix(0.9f, 0.45f, 1));
            Path second = (Path) recorder.next();
            assertEquals(Arrays.asList(0L, 11L, 0L), ids(second));
            assertEquals(40f + 5f, second.getWalkingDistance(), 0.01f);

            // within the 4 m arrival threshold
            wrapper.updateCurrentLocation(fix(0.9f, 0.13f, 1));
            // The fix at (0.9, 0.13) is 3 m from the destination, so the session ends with an
            // arrival rather than another path.
            assertEquals("arrived", recorder.next());
            assertFalse(wrapper.isPathFindingStarted());
        } finally {
            wrapper.removeListener(recorder);
        }
    }

    @Test
    public void arrivalInsideTheDestinationRegion() throws Exception {
        Recorder recorder = new Recorder();
        wrapper.addListener(recorder);
        wrapper.start();
        try {
            List<List<Point>> regions = new ArrayList<>();
            // A 20 m square from 0.4 to 0.6 around the destination; the first region goes with the
            // first destination.
            regions.add(Arrays.asList(new Point(0.4f, 0.4f), new Point(0.6f, 0.4f), new Point(0.6f, 0.6f), new Point(0.4f, 0.6f)));
            wrapper.updateCurrentLocation(fix(0.45f, 0.55f, 0));
            // 7 m from the destination, but inside its region
            wrapper.startPathFinding(Collections.singletonList(at(0.5f, 0.5f, 0)), regions);

            // The first marker is the arrival, so no path is queued before it.
            assertEquals("arrived", recorder.next());
        } finally {
            wrapper.removeListener(recorder);
        }
    }

    @Test
    public void abortAndFailureReachTheListeners() throws Exception {
        Recorder recorder = new Recorder();
        wrapper.addListener(recorder);
        wrapper.start();
        try {
            wrapper.updateCurrentLocation(fix(0.1f, 0.5f, 0));
            // A destination in facility 3 cannot be reached, so the listener gets
            // PATH_CALCULATION_FAILED.
            wrapper.startPathFinding(Collections.singletonList(new Location(0.5f, 0.5f, 0, VENUE, 3)), noRegions());
            assertEquals(PathManagementError.Type.PATH_CALCULATION_FAILED, recorder.next());

            // The failure left the session open: aborting it yields "aborted" and clears
            // isPathFindingStarted.
            PathManagerWrapper.abortPathFinding();
            assertEquals("aborted", recorder.next());
            assertFalse(wrapper.isPathFindingStarted());
            // no session: a second abort reports nothing
            PathManagerWrapper.abortPathFinding();
            // A new position after the abort must bring no event within 300 ms, showing the
            // session is gone.
            wrapper.updateCurrentLocation(fix(0.2f, 0.5f, 0));
            assertNull(recorder.events.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            wrapper.removeListener(recorder);
        }
    }
}
