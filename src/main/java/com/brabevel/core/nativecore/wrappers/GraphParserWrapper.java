/*
 * Assembles a routing graph bottom up from a series of populate calls, through shared buffers.
 * Neighbour calls fill the neighbours and portalNeighbours buffers, which populateGraphNode,
 * populatePortalNode and populateInterFacilityNode read. Valid graph nodes gather into a per-level
 * list, which populateLevelGraph snapshots. Portals and level graphs gather into per-facility
 * maps, which populateFacilityGraph snapshots, and populateVenueGraph wraps the facility and
 * inter-facility maps. No method clears the buffer it reads, so the clean methods must be called
 * between nodes, levels and facilities.
 */
package com.brabevel.core.nativecore.wrappers;

import com.brabevel.core.dataaccess.models.graph.FacilityGraph;
import com.brabevel.core.dataaccess.models.graph.GraphNode;
import com.brabevel.core.dataaccess.models.graph.GraphNodeNeighbour;
import com.brabevel.core.dataaccess.models.graph.InterFacilityPortalNode;
import com.brabevel.core.dataaccess.models.graph.LevelGraph;
import com.brabevel.core.dataaccess.models.graph.NeighbourInterface;
import com.brabevel.core.dataaccess.models.graph.PortalNode;
import com.brabevel.core.dataaccess.models.graph.StartEndNode;
import com.brabevel.core.dataaccess.models.graph.VenueGraph;
import com.brabevel.core.management.models.Facility;
import com.brabevel.core.management.models.Venue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GraphParserWrapper {
    private static final String TAG = GraphParserWrapper.class.getSimpleName();

    /**
     * Set only by populateVenueGraph. It stays null until then, and getVenueGraph reports that as
     * invalid.
     */
    private VenueGraph venueGraph;
    private Map<Integer, FacilityGraph> facilityGraphMap;
    private Map<String, PortalNode> portalNodeMap;
    private Map<String, InterFacilityPortalNode> interFacilityPortalMap;
    private Map<Integer, LevelGraph> levelGraphMap;
    private List<GraphNode> outstandingNodes;
    private List<GraphNode> graphNodesForLevelGraph;
    /**
     * Buffers for the node currently being built. The neighbour calls fill them, and they are
     * reused after each clean.
     */
    private List<Long> portalNeighbours;
    private List<NeighbourInterface> neighbours;

    static {
        System.loadLibrary("multiplatform");
    }

    public GraphParserWrapper() {
        facilityGraphMap = new HashMap<>();
        portalNodeMap = new HashMap<>();
        interFacilityPortalMap = new HashMap<>();
        levelGraphMap = new HashMap<>();
        outstandingNodes = new ArrayList<>();
        graphNodesForLevelGraph = new ArrayList<>();
        portalNeighbours = new ArrayList<>();
        neighbours = new ArrayList<>();
    }

    public void populateVenueGraph(
            int venueId) {
        Venue venue = new Venue(venueId);
        // Unlike populateFacilityGraph, this passes the wrapper's own maps rather than copies, and
        // parseGraphJson clears those same map objects.
        venueGraph = new VenueGraph(venue, facilityGraphMap, interFacilityPortalMap);
    }

    public void populateInterFacilityNode(
            long nodeStartId,
            float nodeStartPositionX,
            float nodeStartPositionY,
            int nodeStartLevel,
            long nodeEndId,
            float nodeEndPositionX,
            float nodeEndPositionY,
            int nodeEndLevel,
            int waitTime,
            int penalty,
            String type,
            int facilityId,
            boolean bidirectional,
            boolean directlyAccessible,
            boolean enabled) {
        StartEndNode nodeStart = new StartEndNode(nodeStartId, nodeStartPositionX, nodeStartPositionY, nodeStartLevel);
        StartEndNode nodeEnd = new StartEndNode(nodeEndId, nodeEndPositionX, nodeEndPositionY, nodeEndLevel);
        // This PortalNode is created only to call typeFromString on the type string.
        PortalNode portalNode = new PortalNode();
        InterFacilityPortalNode interFacilityPortalNode = new InterFacilityPortalNode(
                nodeStart,
                nodeEnd,
                bidirectional,
                waitTime,
                penalty,
                portalNode.typeFromString(type),
                facilityId,
                directlyAccessible,
                enabled
        );
        // An invalid inter-facility portal is logged and dropped before any neighbours are
        // attached.
        if (!interFacilityPortalNode.isValid()) {
            Plog.w("Interfacility portal node is not valid. " + interFacilityPortalNode);
            return;
        }
        // for start node of a valid inter facility portal loop through neighbours and add them to this start node
        for (NeighbourInterface neighbour : neighbours) {
            interFacilityPortalNode.addNeighbour(neighbour);
        }

        // Keyed by the node's unique identifier, so a repeated identifier replaces the earlier
        // portal.
        interFacilityPortalMap.put(interFacilityPortalNode.getUniqueIdentifier(), interFacilityPortalNode);
        Plog.v("Adding interfacility portal node " + interFacilityPortalNode);
    }

    public void populateFacilityGraph(
            int id) {
        // Copies are taken so that cleanFacilityVariables can clear portalNodeMap and
        // levelGraphMap for the next facility without touching the maps given to this
        // FacilityGraph.
        Map<String, PortalNode> innerPortalMap = new HashMap<>(portalNodeMap);
        Map<Integer, LevelGraph> innerLevelMap = new HashMap<>(levelGraphMap);

        Facility facility = new Facility(id);
        FacilityGraph facilityGraph = new FacilityGraph(facility, innerPortalMap, innerLevelMap);
        // A repeated facility id replaces the earlier facility graph.
        facilityGraphMap.put(id, facilityGraph);
    }

    public void populatePortalNode(
            long nodeStartId,
            float nodeStartPositionX,
            float nodeStartPositionY,
            int nodeStartLevel,
            long nodeEndId,
            float nodeEndPositionX,
            float nodeEndPositionY,
            int nodeEndLevel,
            String type,
            int floorsTravelled,
            boolean bidirectional,
            boolean directlyAccessible,
            boolean enabled,
            int facilityId) {
        StartEndNode nodeStart = new StartEndNode(nodeStartId, nodeStartPositionX, nodeStartPositionY, nodeStartLevel);
        StartEndNode nodeEnd = new StartEndNode(nodeEndId, nodeEndPositionX, nodeEndPositionY, nodeEndLevel);
        PortalNode portalNode = new PortalNode();

        PortalNode portalNodeStart = new PortalNode(
                nodeStart,
                nodeEnd,
                bidirectional,
                portalNode.typeFromString(type),
                floorsTravelled,
                directlyAccessible,
                enabled,
                new Facility(facilityId)
        );
        // An invalid portal is logged and skipped, and the neighbour buffer is left for the caller
        // to clean.
        if (!portalNodeStart.isValid()) {
            Plog.e("Portal node (start) is not valid.");
            return;
        }

        // for start node of a valid portal loop through neighbours and add them to this start node
        for (NeighbourInterface neighbour : neighbours) {
            portalNodeStart.addNeighbour(neighbour);
        }

        portalNodeMap.put(portalNodeStart.getUniqueIdentifier(), portalNodeStart);
    }

    public void populateLevelGraph(
            int level,
            int facilityId) {
        // Snapshot of the nodes gathered so far, so cleanLevelGraphVariables can empty the buffer
        // for the next level.
        List<GraphNode> innerNodesList = new ArrayList<>(graphNodesForLevelGraph);
        LevelGraph levelGraph = new LevelGraph(facilityId, level, innerNodesList);
        // Keyed by the level the LevelGraph reports, so when two level graphs share a level only
        // the later one is kept.
        levelGraphMap.put(levelGraph.getLevel(), levelGraph);
    }

    public void populateGraphNode(
            long id,
            float positionX,
            float positionY,
            int positionLevel,
            int categories,
            int penalty) {
        // The neighbour buffers are copied into the node, so clearing them for the next node
        // leaves this node intact. If they are not cleared, the next node also gets these
        // neighbours.
        GraphNode graphNode = new GraphNode(
                id,
                positionX,
                positionY,
                positionLevel,
                categories,
                penalty,
                new ArrayList<>(neighbours),
                new ArrayList<>(portalNeighbours)
        );

        // An invalid node is logged and not added to the level's node list.
        if (!graphNode.isValid()) {
            Plog.e("Node is not valid " + graphNode);
            return;
        }

        // add graph node to the nodes of the current level graph
        graphNodesForLevelGraph.add(graphNode);
    }

    public void populateGraphNodeNeighbours(
            int id,
            long neighbourId,
            int neighbourDistance) {
        GraphNodeNeighbour graphNodeNeighbour = new GraphNodeNeighbour(id, neighbourId, neighbourDistance);

        // An invalid neighbour is dropped without a log entry.
        if (!graphNodeNeighbour.isValid()) {
            return;
        }
        neighbours.add(graphNodeNeighbour);
    }

    public void populateGraphNodePortalNeighbours(
            long neighbourId) {
        // Portal neighbours are stored by id only and are not validated.
        portalNeighbours.add(neighbourId);
    }

    /**
     * Clears everything below facility level. facilityGraphMap and interFacilityPortalMap are kept
     * because they collect across facilities.
     */
    public void cleanFacilityVariables() {
        if(portalNodeMap != null){
            portalNodeMap.clear();
        }
        if(levelGraphMap != null){
            levelGraphMap.clear();
        }
        if(graphNodesForLevelGraph != null){
            graphNodesForLevelGraph.clear();
        }
        if(portalNeighbours != null){
            portalNeighbours.clear();
        }
        if (neighbours != null) {
            neighbours.clear();
        }
    }

    /**
     * Clears the level's node list and the neighbour buffers, but keeps the facility's portals and
     * level graphs.
     */
    public void cleanLevelGraphVariables() {
        if(graphNodesForLevelGraph != null){
            graphNodesForLevelGraph.clear();
        }
        if(portalNeighbours != null){
            portalNeighbours.clear();
        }
        if (neighbours != null) {
            neighbours.clear();
        }
    }

    /**
     * Clears only the neighbour buffers, ready for the next node or portal.
     */
    public void cleanGraphNodeVariables() {
        if(portalNeighbours != null){
            portalNeighbours.clear();
        }
        if (neighbours != null) {
            neighbours.clear();
        }
    }

    /**
     * Empties every collection before native parsing, so a new parse does not mix with the
     * previous one.
     */
    public void parseGraphJson(String json) {
        if(facilityGraphMap != null){
            facilityGraphMap.clear();
        }
        if(interFacilityPortalMap != null){
            interFacilityPortalMap.clear();
        }
        if(outstandingNodes != null){
            outstandingNodes.clear();
        }
        if(portalNodeMap != null){
            portalNodeMap.clear();
        }
        if(levelGraphMap != null){
            levelGraphMap.clear();
        }
        if(graphNodesForLevelGraph != null){
            graphNodesForLevelGraph.clear();
        }
        if(portalNeighbours != null){
            portalNeighbours.clear();
        }
        if (neighbours != null) {
            neighbours.clear();
        }
        parseGraphJson0(json);
    }

    public VenueGraph getVenueGraph() {
        // Returns null, after logging, when populateVenueGraph was never called or when the graph
        // reports itself as invalid.
        if (venueGraph == null || !venueGraph.isValid()) {
            Plog.e("Venue graph is not valid.");
            return null;
        }
        return venueGraph;
    }

    private native void parseGraphJson0(String json);

}
