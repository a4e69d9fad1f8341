/*
 * Builds paths by hand from GraphNode objects and lift PortalNode objects, runs addDirections, and
 * checks the resulting direction types, the merging of consecutive level changes, and the dropping
 * of a short walk before a portal. setUp resets the SDK, calls Pointr.with, and maps a fresh
 * CoreConfiguration into ObjectFactory before the manager is fetched from Injector. The manager's
 * metre scaling follows that configuration, and the second test swaps the facility configuration
 * on the same object to change it. Node coordinates are fractions of the map, so 0.4 units across
 * a 100 m map is 40 m.
 */
package com.brabevel.core.pathfinding.directions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.dataaccess.models.graph.GraphNode;
import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dataaccess.models.graph.PortalNode;
import com.brabevel.core.dataaccess.models.graph.StartEndNode;
import com.brabevel.core.dependencyinjection.Injector;
import com.brabevel.core.dependencyinjection.ObjectFactory;
import com.brabevel.core.license.LicenseKey;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.testsupport.PointrTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of the turn-by-turn directions on hand-made paths (facility 1, maps 100 m x 100 m). */
@RunWith(RobolectricTestRunner.class)
public class TurnByTurnDirectionManagerTest {

    private TurnByTurnDirectionManager manager;
    private CoreConfiguration configuration;

    @Before
    public void setUp() throws Exception {
        PointrTestSupport.reset();
        Context context = RuntimeEnvironment.getApplication();
        Pointr.with(context, new LicenseKey("YOUR_LICENSE_KEY"), Plog.LogLevel.VERBOSE);
        // The test keeps this object so it can later replace its facility configuration, which the
        // manager reads.
        configuration = new CoreConfiguration();
        configuration.setFacilityConfiguration(new FacilityConfiguration(1, "1", "Facility", 100f, 100f, 0f, 0, 2,
                0, 0, 0, 0, 0, 0, 0));
        ObjectFactory.mapClassToObject(CoreConfiguration.class, configuration);
        manager = Injector.objectForClass(TurnByTurnDirectionManager.class);
    }

    private static GraphNode node(long id, float x, float y, int level) {
        return new GraphNode(id, x, y, level, 10, 1, new ArrayList<>(), new ArrayList<>());
    }

    /**
     * Both ends share x and y and differ only in level. The start flag decides which end is the
     * portal's start, so true makes this node the entry into the lift.
     */
    private static PortalNode lift(long id, float x, float y, int level, long otherId, int otherLevel, boolean start) {
        StartEndNode self = new StartEndNode(id, x, y, level);
        StartEndNode other = new StartEndNode(otherId, x, y, otherLevel);
        return new PortalNode(start ? self : other, start ? other : self, start, NodeInterface.NodeType.Lift, 30, true, true,
                new Facility(1));
    }

    /**
     * Copies the direction types in path order so they can be compared as a list.
     */
    private static List<PathDirection.PathDirectionType> types(Path path) {
        List<PathDirection.PathDirectionType> types = new ArrayList<>();
        for (PathDirection direction : path.getDirections()) {
            types.add(direction.getType());
        }
        return types;
    }

    @Test
    public void straightTurnAndMergedLevelChanges() {
        // east 40 m, left (north) 40 m, then the lift from level 0 through level 1 to level 2, then on.
        PortalNode bottom = lift(3, 0.5f, 0.1f, 0, 13, 1, true);
        PortalNode middle = lift(13, 0.5f, 0.1f, 1, 23, 2, true);
        PortalNode top = lift(23, 0.5f, 0.1f, 2, 13, 1, false);
        Path path = new Path();
        // The y value falls from 0.5 to 0.12 between nodes 2 and 4, which is northward on this map
        // and so counts as a left turn after heading east.
        path.setNodes(new ArrayList<>(Arrays.asList(node(1, 0.1f, 0.5f, 0), node(2, 0.5f, 0.5f, 0), node(4, 0.5f, 0.12f, 0),
                bottom, middle, top, node(24, 0.9f, 0.1f, 2))));

        manager.addDirections(path, false);

        assertEquals(Arrays.asList(PathDirection.PathDirectionType.GO_STRAIGHT, PathDirection.PathDirectionType.TURN_LEFT,
                PathDirection.PathDirectionType.GO_STRAIGHT, PathDirection.PathDirectionType.GO_STRAIGHT,
                PathDirection.PathDirectionType.CHANGE_LEVEL, PathDirection.PathDirectionType.GO_STRAIGHT), types(path));
        // the two level changes are one, from the bottom to the top of the lift
        PathDirection change = path.getDirections().get(4);
        assertSame(bottom, change.getStartNode());
        assertSame(top, change.getEndNode());
        assertEquals("Follow the line", path.getDirections().get(0).getMessage());
    }

    @Test
    public void slightBendsAndNearlyStraightLegs() {
        Path path = new Path();
        // 10° (no turn), then about 45° to the right (slight right)
        path.setNodes(new ArrayList<>(Arrays.asList(node(1, 0.1f, 0.5f, 0), node(2, 0.5f, 0.5f, 0),
                node(3, 0.7f, 0.5f + 0.2f * (float) Math.tan(Math.toRadians(10)), 0), node(4, 0.9f, 0.75f, 0))));

        manager.addDirections(path, false);

        assertEquals(Arrays.asList(PathDirection.PathDirectionType.GO_STRAIGHT, PathDirection.PathDirectionType.GO_STRAIGHT,
                PathDirection.PathDirectionType.TURN_SLIGHTLY_RIGHT_AND_KEEP_STRAIGHT,
                PathDirection.PathDirectionType.GO_STRAIGHT), types(path));

        // On a map 50 m wide and 100 m tall the same 45° in map units is 63° in metres: a full turn.
        configuration.setFacilityConfiguration(new FacilityConfiguration(1, "1", "Facility", 100f, 50f, 0f, 0, 2,
                0, 0, 0, 0, 0, 0, 0));
        // The same 0.2 x 0.2 step now spans unequal distances in metres, so the angle in metres
        // crosses the full-turn threshold.
        path.setNodes(new ArrayList<>(Arrays.asList(node(1, 0.1f, 0.5f, 0), node(2, 0.5f, 0.5f, 0), node(3, 0.7f, 0.7f, 0))));

        manager.addDirections(path, false);

        assertEquals(Arrays.asList(PathDirection.PathDirectionType.GO_STRAIGHT, PathDirection.PathDirectionType.TURN_RIGHT,
                PathDirection.PathDirectionType.GO_STRAIGHT), types(path));
    }

    @Test
    public void nearPortalDropsTheWalkBeforeItWithItsNodes() {
        // 5 m to the lift: the directions start at the level change, and so do the nodes.
        PortalNode bottom = lift(3, 0.15f, 0.5f, 0, 13, 1, true);
        PortalNode top = lift(13, 0.15f, 0.5f, 1, 3, 0, false);
        Path path = new Path();
        path.setNodes(new ArrayList<>(Arrays.asList(node(1, 0.1f, 0.5f, 0), bottom, top, node(14, 0.5f, 0.5f, 1))));

        manager.addDirections(path, false);

        assertEquals(Arrays.asList(PathDirection.PathDirectionType.CHANGE_LEVEL, PathDirection.PathDirectionType.GO_STRAIGHT),
                types(path));
        // The walk from node 1 was removed from the node list as well, so the path now begins at
        // the lift's bottom portal.
        assertSame(bottom, path.getNodes().get(0));
    }
}
