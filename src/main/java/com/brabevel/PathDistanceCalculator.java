/*
 * Measures distances in meters between map graph nodes. Coordinates are scaled by the facility
 * map's width and height in meters, and each level of difference adds a fixed floor height.
 * pathDistance sums this over consecutive node pairs of a path, while distanceToNode measures a
 * single position-to-node hop. Both read the facility configuration through coreConfiguration on
 * every call, so it must be injected before either is used.
 */
package com.brabevel;

import com.brabevel.core.configuration.CoreConfiguration;
import com.brabevel.core.configuration.FacilityConfiguration;
import com.brabevel.core.dataaccess.models.graph.GraphNode;
import com.brabevel.core.dataaccess.models.graph.NodeInterface;
import com.brabevel.core.dataaccess.models.graph.PortalNode;
import com.brabevel.core.dependencyinjection.Dependency;
import com.brabevel.core.dependencyinjection.Singleton;
import com.brabevel.core.pathfinding.Path;
import com.brabevel.core.pathfinding.PathFindingMode;
import com.brabevel.core.positioning.model.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class PathDistanceCalculator {
    private static final String logTag = PathDistanceCalculator.class.getSimpleName();    

    /**
     * Meters added per level of difference in both distance methods, so two levels apart adds 80.
     */
    public final float floorHeightMeters = 40.0f;
    public final float searchRadiusMeters = 200.0f;

    private static long shortDelayMs = 100000L;
    private static long mediumDelayMs = 200000L;
    private static long longDelayMs = 300000L;
    private static long extraLongDelayMs = 400000L;
    private static long maxDelayMs = 500000L;
    private static int maxEntries = 10000;

    @Dependency public CoreConfiguration coreConfiguration;

    private PathFindingMode pathFindingMode = PathFindingMode.NORMAL;

    /**
     * Float arguments are autoboxed for this call and unboxed for the multiply.
     */
    public static float square(Float a)
    {
        return a * a;
    }

    /**
     * Sums the segment lengths in meters along the path, stopping once the arrival node is reached.
     * Each level change adds the floor height.
     */
    public final float pathDistance(Path path, NodeInterface arrivalNode)
    {
        float distance = 0;
        // Pairs node i with node i+1, so a path with zero or one node skips the loop and yields 0.
        for (int indxNode=0;indxNode<(path.getNodes().size()-1);indxNode++) {

            NodeInterface sourceNode = path.getNodes().get(indxNode);
            NodeInterface targetNode = path.getNodes().get(indxNode+1);

            Position asourcePosition = new Position(sourceNode.getLocation().getX(),sourceNode.getLocation().getY(),sourceNode.getLocation().getLevel());
            Position atargetPosition = new Position(targetNode.getLocation().getX(),targetNode.getLocation().getY(),targetNode.getLocation().getLevel());

            float xdm = 0.0f;
            float ydm = 0.0f;
            float xd = asourcePosition.getX()-atargetPosition.getX();
            float yd = asourcePosition.getY()-atargetPosition.getY();

            // Fetched for each segment. With no facility configuration the horizontal part stays 0
            // and only level changes count.
            FacilityConfiguration facilityConf = this.coreConfiguration.getFacilityConfiguration();

            if (facilityConf!=null) {
                xdm = xd*facilityConf.getMapWidthMeters();
                ydm = yd*facilityConf.getMapHeightMeters();
            }

            // Example: xd 0.1 on a 300 m wide map and yd 0.1 on a 400 m tall map give 30 and 40,
            // whose root is 50. One level change adds 40, so this segment adds 90.
            distance = distance + (float) Math.sqrt(PathDistanceCalculator.square(xdm)+PathDistanceCalculator.square(ydm))+Math.abs(asourcePosition.getLevel()-atargetPosition.getLevel())*floorHeightMeters;
            // Stop once the arrival node has been reached.
            if (targetNode.isEqual(arrivalNode)) {
                // Only target nodes are tested, so an arrival node equal to the first node is
                // never matched, and the whole path is summed unless it appears again later.
                break;
            }
        }
        return distance;
    }

    /**
     * Distance in meters from a position to a node; each level change adds the floor height.
     */
    public final float distanceToNode(Position sourcePosition, NodeInterface targetNode)
    {
        final float xd = sourcePosition.getX()-targetNode.getLocation().getX();
        final float yd = sourcePosition.getY()-targetNode.getLocation().getY();
        float xdm = 0.0f;
        float ydm = 0.0f;

        FacilityConfiguration facilityConf = this.coreConfiguration.getFacilityConfiguration();

        if (facilityConf!=null) {
            xdm = xd * facilityConf.getMapWidthMeters();
            ydm = yd * facilityConf.getMapHeightMeters();
        }

        // Uses the same formula as one pathDistance segment, but the source is a Position rather
        // than a node; without a facility configuration the result is only the level term.
        return (float) Math.sqrt(PathDistanceCalculator.square(xdm) + PathDistanceCalculator.square(ydm)) + Math.abs(sourcePosition.getLevel()-targetNode.getLocation().getLevel()) * this.floorHeightMeters;
    }

    private GraphNode startNode = null;
    private GraphNode endNode = null;

    private ArrayList<String> nodeIds = new ArrayList<>();
    private ArrayList<GraphNode> pathNodes = new ArrayList<>();
    private ArrayList<GraphNode> candidateNodes = new ArrayList<>();
    private ArrayList<GraphNode> visitedNodes = new ArrayList<>();

    private HashMap<Integer,HashMap<Integer,BspTree>> portalGrid  = null;
    private Map<String, PortalNode> portalsById = new HashMap<>();
    private Map<String, PortalNode> entrancePortals = new HashMap<>();

    private AtomicBoolean isCalculating = new AtomicBoolean(false);
    private AtomicBoolean isCancelled  = new AtomicBoolean(false);

    private int lastLevel = -999;
    private int lastIndex = -999;

    private Position lastPosition = null;
}
