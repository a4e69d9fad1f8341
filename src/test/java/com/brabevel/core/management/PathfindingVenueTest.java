package com.brabevel.core.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dataaccess.models.graph.PortalNode;
import com.brabevel.core.dataaccess.models.poi.Poi;
import com.brabevel.core.dataaccess.models.wall.Wall;
import com.brabevel.core.license.LicenseKey;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.directions.PathDirection;
import com.brabevel.core.poi.models.PoiContainer;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.Location;
import com.brabevel.testsupport.PointrTestSupport;
import com.brabevel.BspTree;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Pathfinding on the sample venue (venue 1, facility 1, maps 50 m x 37.5 m, levels 0 and 1 joined by
 * a lift of 20 s), behind the licence check: Pointr starts, the graph and walls come from the
 * sample assets through the parsers, and PathManagerImpl feeds them to the native engine.
 */
@RunWith(RobolectricTestRunner.class)
public class PathfindingVenueTest {

    private static final float WIDTH = 50f;
    private static final float HEIGHT = 37.5f;

    private PathManager pathManager;

    private static <T> T waitFor(String what, Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.call();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    private static Location at(float x, float y, int level) {
        return new Location(x, y, level, 1, 1);
    }

    @Before
    public void startPointr() throws Exception {
        PointrTestSupport.reset();
        Context context = RuntimeEnvironment.getApplication();
        PointrTestSupport.useBackend(context);
        PointrTestSupport.behindLicenceCheck(context);
        Pointr.with(context, new LicenseKey("YOUR_LICENSE_KEY"), Plog.LogLevel.VERBOSE);
        Pointr.getPointr().start();
        waitFor("RUNNING", () -> Pointr.getPointr().getState() == PointrBase.State.RUNNING);
        pathManager = Pointr.getPointr().getPathManager();
        // the engine has the graph once a path comes back
        waitFor("graph in the engine", () -> pathManager.calculatePath(at(0.1f, 0.5f, 0), at(0.3f, 0.5f, 0)));
    }

    /** Metres along the path's walking legs (same level), from the node coordinates. */
    private static float walking(Path path) {
        float sum = 0;
        List<NodeInterface> nodes = path.getNodes();
        for (int i = 1; i < nodes.size(); i++) {
            Location a = nodes.get(i - 1).getLocation();
            Location b = nodes.get(i).getLocation();
            if (a.getLevel() == b.getLevel()) {
                sum += (float) Math.hypot((a.getX() - b.getX()) * WIDTH, (a.getY() - b.getY()) * HEIGHT);
            }
        }
        return sum;
    }

    @Test
    public void sampleVenuePathsDirectionsAndWalls() throws Exception {
        // Main Entrance (level 0) to the Library (level 1)
        Path path = pathManager.calculatePath(at(0.1f, 0.5f, 0), at(0.7f, 0.45f, 1));

        assertEquals("[0, 3, 5, 100, 110, 11, 0]", ids(path));
        assertEquals(NodeInterface.NodeType.Lift, ((PortalNode) path.getNodes().get(3)).getType());
        assertEquals(NodeInterface.NodeType.Lift, ((PortalNode) path.getNodes().get(4)).getType());
        assertEquals(walking(path), path.getWalkingDistance(), 0.01f);
        // 1 m/s on foot plus the lift's 20 s
        assertEquals(Math.round(walking(path) + 20f), path.getTravelTime(), 1);

        List<PathDirection.PathDirectionType> types = new ArrayList<>();
        for (PathDirection direction : path.getDirections()) {
            types.add(direction.getType());
            if (direction.getType() == PathDirection.PathDirectionType.CHANGE_LEVEL) {
                // the level's title from the sample's map versions
                assertEquals("Take the lift up to First Floor", direction.getMessage());
            }
        }
        assertTrue(types.toString(), types.contains(PathDirection.PathDirectionType.GO_STRAIGHT));
        assertTrue(types.toString(), types.contains(PathDirection.PathDirectionType.CHANGE_LEVEL));

        // Walls: level 0 has the outline, a solid and a transparent wall; level 1 the outline and a solid wall.
        WallManager wallManager = Pointr.getPointr().getWallManager();
        // all five of the sample (the cache may first hold a part, while they are being stored)
        waitFor("walls", () -> {
            List<Wall> walls = wallManager.getWalls();
            return walls != null && walls.size() == 5 ? walls : null;
        });
        assertEquals(3, wallManager.getWalls(0, 1).size());
        assertEquals(2, wallManager.getWalls(1, 1).size());
        @SuppressWarnings("unchecked")
        Map<Integer, Map<Integer, BspTree<Integer>>> trees = (Map<Integer, Map<Integer, BspTree<Integer>>>) wallManager.getInternalWalls();
        assertNotNull(trees.get(1).get(0).root);
        assertNotNull(trees.get(1).get(1).root);

        // Node 2 to the Toilets (node 4): once the engine has the walls (PathManagerImpl.onWallUpdated),
        // the straight corridor, crossing the solid wall at x = 0.45, is no longer used; without the
        // wall the path is [0, 0] (nodes 2 and 4 lie on the start and the end).
        waitFor("route round the wall", () -> "[0, 3, 0]".equals(ids(pathManager.calculatePath(at(0.3f, 0.5f, 0), at(0.7f, 0.65f, 0)))) ? true : null);
    }

    @Test
    public void liveNavigationToTheLibraryArrivesAndAborts() throws Exception {
        PoiManager poiManager = Pointr.getPointr().getPoiManager();
        Poi library = waitFor("the Library", () -> {
            PoiContainer all = poiManager.getAllPoi();
            for (Poi poi : all == null ? new ArrayList<Poi>() : all.getPoiList()) {
                if ("Library".equals(poi.getName())) {
                    return poi;
                }
            }
            return null;
        });
        poiManager.setSelectedPoi(new PoiContainer(library));
        PathManagerWrapperTest.Recorder recorder = new PathManagerWrapperTest.Recorder();
        pathManager.addListener(recorder);
        // positions as PositionManager hands them to its listeners
        PositionManager.Listener positions = (PositionManager.Listener) pathManager;
        try {
            positions.onLocationCalculated(fix(0.1f, 0.5f, 0));
            pathManager.startPathFinding();

            Path first = (Path) recorder.next();
            assertEquals("[0, 3, 5, 100, 110, 11, 0]", ids(first));
            // out of the lift on level 1: the update starts at the new position; the Library is in view
            positions.onLocationCalculated(fix(0.8f, 0.3f, 1));
            Path update = (Path) recorder.next();
            assertEquals(0.8f, update.getNodes().get(0).getLocation().getX(), 1e-6f);
            assertEquals(1, update.getNodes().get(0).getLocation().getLevel());
            assertEquals(library.getLocation().getX(), update.getLastNode().getLocation().getX(), 1e-6f);
            assertEquals(walking(update), update.getWalkingDistance(), 0.01f);
            // inside the Library's region (3 m square around it)
            positions.onLocationCalculated(fix(0.68f, 0.44f, 1));
            assertEquals("arrived", recorder.next());
            assertTrue(!pathManager.isPathfindingStarted());

            positions.onLocationCalculated(fix(0.1f, 0.5f, 0));
            pathManager.startPathFinding();
            assertTrue(recorder.next() instanceof Path);
            pathManager.abortPathFinding();
            assertEquals("aborted", recorder.next());
        } finally {
            pathManager.removeListener(recorder);
        }
    }

    private static CalculatedLocation fix(float x, float y, int level) {
        return new CalculatedLocation(at(x, y, level), CalculatedLocation.LocationState.ACTIVE, 1f, -999, 0,
                CalculatedLocation.OrientationAccuracyClass.LOW);
    }

    private static String ids(Path path) {
        List<Long> ids = new ArrayList<>();
        for (NodeInterface node : path.getNodes()) {
            ids.add(node.getOriginalNodeId());
        }
        return ids.toString();
    }
}
